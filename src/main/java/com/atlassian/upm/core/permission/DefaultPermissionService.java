package com.atlassian.upm.core.permission;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginDisabledEvent;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.upm.UpmPluginAccessor;
import com.atlassian.upm.api.util.Option;
import com.atlassian.upm.core.Plugin;
import com.atlassian.upm.core.PluginMetadataAccessor;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.net.URI;

import static com.atlassian.upm.api.util.Option.none;
import static com.atlassian.upm.api.util.Option.some;
import static com.atlassian.upm.core.install.ConnectBundleServices.CONNECT_PLUGIN_KEY;
import static com.atlassian.upm.core.permission.Permission.MANAGE_AUDIT_LOG;
import static com.atlassian.upm.core.permission.Permission.MANAGE_IN_PROCESS_PLUGIN_INSTALL_FROM_FILE;
import static com.atlassian.upm.core.permission.Permission.MANAGE_IN_PROCESS_PLUGIN_INSTALL_FROM_URI;
import static com.atlassian.upm.core.permission.Permission.MANAGE_PLUGIN_MODULE_ENABLEMENT;
import static com.atlassian.upm.core.permission.Permission.MANAGE_PLUGIN_UNINSTALL;

/**
 * Administrators may do what the plugin manager offers, except what only system administrators may: installing,
 * uninstalling, managing the audit log and switching modules that let their users run any markup. It follows the
 * connect plugin coming and going, since while it runs administrators may install add-ons from an address.
 */
public class DefaultPermissionService implements PermissionService
{
    /**
     * These need a system administrator; every other permission needs only isAdmin.
     */
    private static final ImmutableSet<Permission> SYSTEM_ADMIN_PERMISSIONS = Sets.immutableEnumSet(
        MANAGE_IN_PROCESS_PLUGIN_INSTALL_FROM_FILE,
        MANAGE_IN_PROCESS_PLUGIN_INSTALL_FROM_URI,
        MANAGE_PLUGIN_UNINSTALL,
        MANAGE_AUDIT_LOG);

    /**
     * Complete keys of modules that let users put raw markup on pages.
     */
    private static final ImmutableSet<String> SYSTEM_ADMIN_MODULES = ImmutableSet.of("confluence.macros.html:html-xhtml");

    /**
     * Volatile so that a change made by an event handler is seen by checks running on other
     * threads.
     */
    private volatile boolean connectPluginAvailable;

    /**
     * Registers for plugin events; the metadata and application properties are accepted for the callers' wiring,
     * no rule here reads them.
     */
    public DefaultPermissionService(PluginMetadataAccessor metadata, ApplicationProperties applicationProperties,
                                    EventPublisher eventPublisher, UpmPluginAccessor pluginAccessor)
    {
        // Read at construction, so a connect plugin that was already enabled counts before any
        // event arrives.
        this.connectPluginAvailable = pluginAccessor.isPluginEnabled(CONNECT_PLUGIN_KEY);
        // Registering is what lets onPluginEnabled and onPluginDisabled receive plugin events.
        eventPublisher.register(this);
    }

    @Override
    public Option<PermissionError> getPermissionError(UserAttributes user, Permission permission)
    {
        // For example, GET_INSTALLED_PLUGINS asks isAdmin and MANAGE_PLUGIN_UNINSTALL asks
        // isSystemAdmin. For the other permissions isSystemAdmin alone does not pass; only isAdmin
        // does.
        boolean permitted = SYSTEM_ADMIN_PERMISSIONS.contains(permission) ? user.isSystemAdmin() : user.isAdmin();
        return permitted ? Option.<PermissionError>none() : some(PermissionError.UNAUTHORIZED);
    }

    @Override
    public Option<PermissionError> getPermissionError(UserAttributes user, Permission permission, Plugin plugin)
    {
        // The plugin does not change the outcome; only the user and the permission do.
        return getPermissionError(user, permission);
    }

    @Override
    public Option<PermissionError> getPermissionError(UserAttributes user, Permission permission, Plugin.Module module)
    {
        // Only enabling or disabling a listed module is raised to system administrator. Any other
        // permission on such a module, and this one for other modules, falls through to the plugin
        // rule.
        if (permission == MANAGE_PLUGIN_MODULE_ENABLEMENT && SYSTEM_ADMIN_MODULES.contains(module.getCompleteKey())
            && !user.isSystemAdmin())
        {
            return some(PermissionError.UNAUTHORIZED);
        }
        return getPermissionError(user, permission, module.getPlugin());
    }

    /**
     * System administrators may install from any address; administrators from an address other than a file while the
     * connect plugin is available.
     */
    @Override
    public Option<PermissionError> getInProcessInstallationFromUriPermissionError(UserAttributes user, URI uri)
    {
        boolean permitted = user.isSystemAdmin()
            || (user.isAdmin() && connectPluginAvailable && !"file".equalsIgnoreCase(uri.getScheme()));
        return permitted ? Option.<PermissionError>none() : some(PermissionError.UNAUTHORIZED);
    }

    /**
     * Notes that the connect plugin is available when it is the plugin enabled.
     */
    public void onPluginEnabled(PluginEnabledEvent event)
    {
        // Events for every other plugin leave the flag as it is.
        if (CONNECT_PLUGIN_KEY.equals(event.getPlugin().getKey()))
        {
            connectPluginAvailable = true;
        }
    }

    /**
     * Notes that the connect plugin is gone when it is the plugin disabled.
     */
    public void onPluginDisabled(PluginDisabledEvent event)
    {
        // Only the connect plugin's own disabling clears the flag.
        if (CONNECT_PLUGIN_KEY.equals(event.getPlugin().getKey()))
        {
            connectPluginAvailable = false;
        }
    }
}
