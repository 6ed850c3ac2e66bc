package com.atlassian.sal.api.user;

/**
 * Stand-in for the host's user lookup: who the current user is and which roles a user holds.
 */
public interface UserManager
{
    /**
     * The name of the user of the current request, or null where none is signed in.
     */
    String getRemoteUsername();

    boolean isAdmin(String username);

    boolean isSystemAdmin(String username);
}
