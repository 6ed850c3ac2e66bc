package com.atlassian.sal.core.user;

import com.atlassian.sal.api.user.UserManager;

/**
 * Stand-in for the host's user lookup: one user, signed in to every request, with the roles the host gives them.
 */
public class SingleUserManager implements UserManager
{
    private final String username;
    private final boolean admin;
    private final boolean systemAdmin;

    public SingleUserManager(String username, boolean admin, boolean systemAdmin)
    {
        this.username = username;
        this.admin = admin;
        this.systemAdmin = systemAdmin;
    }

    @Override
    public String getRemoteUsername()
    {
        return username;
    }

    @Override
    public boolean isAdmin(String username)
    {
        return admin && this.username.equals(username);
    }

    @Override
    public boolean isSystemAdmin(String username)
    {
        return systemAdmin && this.username.equals(username);
    }
}
