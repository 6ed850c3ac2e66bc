package com.atlassian.upm.core.rest.resources.permission;

import com.atlassian.upm.core.Plugin;
import com.atlassian.upm.core.permission.Permission;

/**
 * Tells whether the current user holds a permission.
 */
public interface PermissionEnforcer
{
    boolean hasPermission(Permission permission);

    boolean hasPermission(Permission permission, Plugin plugin);

    /**
     * This asks the role directly, with no permission rule in between.
     */
    boolean isSystemAdmin();
}
