package com.atlassian.upm.core.permission;

/**
 * What a user may be permitted to do in the plugin manager.
 */
public enum Permission
{
    /**
     * Which of these need a system administrator is decided in DefaultPermissionService, not here.
     */
    GET_AUDIT_LOG,
    MANAGE_AUDIT_LOG,
    GET_INSTALLED_PLUGINS,
    GET_PLUGIN_MODULES,
    MANAGE_IN_PROCESS_PLUGIN_INSTALL_FROM_FILE,
    MANAGE_IN_PROCESS_PLUGIN_INSTALL_FROM_URI,
    MANAGE_PLUGIN_ENABLEMENT,
    MANAGE_PLUGIN_LICENSE,
    MANAGE_PLUGIN_MODULE_ENABLEMENT,
    MANAGE_PLUGIN_UNINSTALL
}
