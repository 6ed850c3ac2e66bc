/*
 * Answers permission checks for whoever is signed in to the current request by wrapping the host's
 * user manager in UserAttributes and handing them to the permission service. Each check builds a
 * fresh attributes object, so the roles reflect the user manager at the moment of that call.
 */
package com.atlassian.upm.core.rest.resources.permission;

import com.atlassian.sal.api.user.UserManager;
import com.atlassian.upm.core.Plugin;
import com.atlassian.upm.core.permission.Permission;
import com.atlassian.upm.core.permission.PermissionService;
import com.atlassian.upm.core.permission.UserAttributes;

/**
 * Tells whether the current user, as the host's user lookup names them, holds a permission.
 */
public class PermissionEnforcerImpl implements PermissionEnforcer
{
    private final PermissionService permissionService;
    private final UserManager userManager;

    public PermissionEnforcerImpl(PermissionService permissionService, UserManager userManager)
    {
        this.permissionService = permissionService;
        this.userManager = userManager;
    }

    @Override
    public boolean hasPermission(Permission permission)
    {
        // True exactly when the service returns no error; which kind of error it was is dropped.
        return !permissionService.getPermissionError(currentUser(), permission).isDefined();
    }

    @Override
    public boolean hasPermission(Permission permission, Plugin plugin)
    {
        return !permissionService.getPermissionError(currentUser(), permission, plugin).isDefined();
    }

    @Override
    public boolean isSystemAdmin()
    {
        return currentUser().isSystemAdmin();
    }

    /**
     * The roles of the current user; none for a request that no one is signed in to.
     */
    private UserAttributes currentUser()
    {
        // The username is read once per check and captured; the role questions reach the user
        // manager only when the service asks them.
        String username = userManager.getRemoteUsername();
        return new UserAttributes()
        {
            @Override
            public boolean isAdmin()
            {
                // An anonymous request has a null username, so it is neither an admin nor a system
                // admin.
                return username != null && userManager.isAdmin(username);
            }

            @Override
            public boolean isSystemAdmin()
            {
                return username != null && userManager.isSystemAdmin(username);
            }
        };
    }
}
