package com.atlassian.upm.core.impl;

import com.atlassian.plugin.metadata.PluginMetadataManager;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.upm.PluginControlHandlerRegistry;
import com.atlassian.upm.api.util.Option;
import com.atlassian.upm.core.DefaultHostApplicationInformation;
import com.atlassian.upm.core.HostingType;
import com.atlassian.upm.core.Plugin;
import com.atlassian.upm.core.PluginMetadataAccessor;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import static com.atlassian.upm.api.util.Option.none;
import static com.atlassian.upm.api.util.Option.some;

/**
 * Reads a plugin's metadata from the host's metadata and the plugin's information parameters, with the overrides
 * that system properties give.
 */
public class PluginMetadataAccessorImpl implements PluginMetadataAccessor
{
    /**
     * Comma-separated keys of plugins that count as required and not user-installed.
     */
    static final String REQUIRED_PLUGINS_OVERRIDE = "atlassian.upm.required.plugins.override";

    /**
     * Comma-separated complete keys ({@code pluginKey:moduleKey}) of modules that count as required.
     */
    static final String REQUIRED_MODULES_OVERRIDE = "atlassian.upm.required.modules.override";

    /**
     * Plugins of the plugin manager itself, never user-installed.
     */
    private static final ImmutableSet<String> SYSTEM_PLUGIN_KEYS = ImmutableSet.of(
        "com.atlassian.upm.plugin-license-storage-plugin",
        "com.atlassian.upm.upm-application-plugin",
        "com.atlassian.upm.role-based-licensing-plugin");

    private final ApplicationProperties applicationProperties;
    private final PluginMetadataManager metadataManager;
    private final DefaultHostApplicationInformation hostApplicationInformation;

    /**
     * The control handler registry is accepted for the callers' wiring; no rule here reads it.
     */
    public PluginMetadataAccessorImpl(ApplicationProperties applicationProperties,
                                      PluginControlHandlerRegistry pluginControlHandlerRegistry,
                                      PluginMetadataManager metadataManager,
                                      DefaultHostApplicationInformation hostApplicationInformation)
    {
        this.applicationProperties = applicationProperties;
        this.metadataManager = metadataManager;
        this.hostApplicationInformation = hostApplicationInformation;
    }

    @Override
    public boolean isUserInstalled(Plugin plugin)
    {
        return isUserInstalled(plugin.getPlugin());
    }

    /**
     * False for the plugin manager's own plugins and those named by the override; a bundled plugin that needs a
     * server license is user-installed on a server host only; otherwise the host's metadata decides.
     */
    @Override
    public boolean isUserInstalled(com.atlassian.plugin.Plugin plugin)
    {
        String key = plugin.getKey();
        // The property is read again at each call. The plugin manager's own plugins and the
        // override win over every rule below, including the server-licensing one.
        if (SYSTEM_PLUGIN_KEYS.contains(key) || overrides(REQUIRED_PLUGINS_OVERRIDE).contains(key))
        {
            return false;
        }
        // For a bundled, server-licensed plugin the host's metadata is never consulted; on any
        // non-server host such a plugin is not user-installed.
        if (plugin.isBundledPlugin() && LicensingUsageVerifierImpl.isServerLicensed(plugin.getPluginInformation()))
        {
            return hostApplicationInformation.getHostingType() == HostingType.SERVER;
        }
        return metadataManager.isUserInstalled(plugin);
    }

    /**
     * Whether the host counts the plugin optional, unless the override names it required.
     */
    @Override
    public boolean isOptional(Plugin plugin)
    {
        // The override is checked first, so a plugin named there is required whatever the host's
        // metadata says.
        return !overrides(REQUIRED_PLUGINS_OVERRIDE).contains(plugin.getKey())
            && metadataManager.isOptional(plugin.getPlugin());
    }

    /**
     * Whether the host counts the module optional, unless the override names it required.
     */
    @Override
    public boolean isOptional(Plugin.Module module)
    {
        // Only the complete key matches; a plain module key in the property has no effect.
        return !overrides(REQUIRED_MODULES_OVERRIDE).contains(module.getCompleteKey())
            && metadataManager.isOptional(module.getModuleDescriptor());
    }

    @Override
    public Option<URI> getConfigureUrl(Plugin plugin)
    {
        return getUri(plugin, "configure.url");
    }

    @Override
    public Option<URI> getPostInstallUri(Plugin plugin)
    {
        return getUri(plugin, "post.install.url");
    }

    @Override
    public Option<URI> getPostUpdateUri(Plugin plugin)
    {
        return getUri(plugin, "post.update.url");
    }

    /**
     * The plugin's information parameter, trimmed, as an address below the host's base address; none when it is
     * blank or not a valid address.
     */
    private Option<URI> getUri(Plugin plugin, String parameter)
    {
        // A missing parameter is treated as blank, so an absent, empty or whitespace-only value
        // gives none.
        String path = Strings.nullToEmpty(plugin.getPluginInformation().getParameters().get(parameter)).trim();
        if (path.isEmpty())
        {
            return none();
        }
        try
        {
            // The path is appended as text with no separator added, so it needs its own leading
            // slash. Even a full address in the parameter gets the base prefixed.
            return some(new URI(applicationProperties.getBaseUrl() + path));
        }
        catch (URISyntaxException e)
        {
            // An invalid address gives none rather than an error.
            return none();
        }
    }

    /**
     * The comma-separated values of the system property.
     */
    private static List<String> overrides(String property)
    {
        // Read at each call, so a changed property applies at once; an unset property gives an
        // empty list.
        return Splitter.on(',').trimResults().omitEmptyStrings().splitToList(System.getProperty(property, ""));
    }
}
