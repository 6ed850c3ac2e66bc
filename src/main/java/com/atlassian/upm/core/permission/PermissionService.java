package com.atlassian.upm.core.permission;

import com.atlassian.upm.api.util.Option;
import com.atlassian.upm.core.Plugin;

import java.net.URI;

/**
 * Decides what a user may do; each check gives none when the user may, or the error to answer with.
 */
public interface PermissionService
{
    Option<PermissionError> getPermissionError(UserAttributes user, Permission permission);

    /**
     * The plugin lets an implementation narrow the check for one plugin.
     */
    Option<PermissionError> getPermissionError(UserAttributes user, Permission permission, Plugin plugin);

    /**
     * The module lets an implementation narrow the check for one module.
     */
    Option<PermissionError> getPermissionError(UserAttributes user, Permission permission, Plugin.Module module);

    /**
     * Whether the user may have a plugin installed from the address.
     */
    Option<PermissionError> getInProcessInstallationFromUriPermissionError(UserAttributes user, URI uri);

    /**
     * Why a user may not do something.
     */
    enum PermissionError
    {
        /**
         * DefaultPermissionService answers every refusal with this value.
         */
        UNAUTHORIZED,
        FORBIDDEN
    }
}
