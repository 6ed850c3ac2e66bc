package com.atlassian.upm.core.impl;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.upm.core.ApplicationPluginsManager;
import com.atlassian.upm.core.HostingType;
import com.atlassian.upm.core.LicensingUsageVerifier;
import com.atlassian.upm.core.PluginRetriever;
import com.atlassian.upm.core.VersionAwareHostApplicationInformation;

/**
 * Decides licensing use from the plugin's information parameters, its key and the host.
 */
public class LicensingUsageVerifierImpl implements LicensingUsageVerifier
{
    public static final String LICENSING_ENABLED = "atlassian-licensing-enabled";
    static final String SERVER_LICENSING_ENABLED = "server-licensing-enabled";
    static final String LICENSED_WITH = "carebear-licensed-with";
    static final String BONFIRE_KEY = "com.atlassian.bonfire.plugin";
    public static final String TEAM_CALENDARS_KEY = "com.atlassian.confluence.extra.team-calendars";

    private final VersionAwareHostApplicationInformation hostApplicationInformation;
    private final PluginRetriever pluginRetriever;
    private final ApplicationPluginsManager applicationPluginsManager;

    public LicensingUsageVerifierImpl(VersionAwareHostApplicationInformation hostApplicationInformation,
        PluginRetriever pluginRetriever, ApplicationPluginsManager applicationPluginsManager)
    {
        this.hostApplicationInformation = hostApplicationInformation;
        this.pluginRetriever = pluginRetriever;
        this.applicationPluginsManager = applicationPluginsManager;
    }

    /**
     * Application plugins never use licensing, Bonfire always does, and Team Calendars does except on data
     * center. Otherwise an explicit {@value #LICENSING_ENABLED} decides; without it, a server-licensed plugin on
     * server or one whose licensing parent is missing does.
     */
    @Override
    public boolean usesLicensing(Plugin plugin)
    {
        String key = plugin.getKey();
        // Checked first, so neither the fixed keys nor an explicit parameter can make an
        // application's plugin use licensing.
        if (applicationPluginsManager.getApplicationRelatedPluginKeys().contains(key))
        {
            return false;
        }
        // Team Calendars on data center is not forced to false; it falls through to the parameter
        // checks below.
        if (BONFIRE_KEY.equals(key) || (TEAM_CALENDARS_KEY.equals(key) && !isTCOnDataCenter(plugin)))
        {
            return true;
        }
        // A value of null means the parameter is absent.
        String licensingEnabled = parameter(plugin, LICENSING_ENABLED);
        if (licensingEnabled != null)
        {
            // Only "true", in any case, gives true. Any other value that is present, such as
            // "yes", gives false and skips the checks below.
            return Boolean.parseBoolean(licensingEnabled);
        }
        return isCarebearLicensedPlugin(plugin) || isParentPluginNotInstalled(plugin);
    }

    @Override
    public boolean isCarebearSpecificPlugin(Plugin plugin)
    {
        return isServerLicensed(plugin.getPluginInformation());
    }

    /**
     * Whether the plugin information has {@value #SERVER_LICENSING_ENABLED} set to {@code true}.
     */
    static boolean isServerLicensed(PluginInformation information)
    {
        // An exact, case-sensitive match, unlike the parsing above: "TRUE" or a missing parameter
        // gives false.
        return "true".equals(information.getParameters().get(SERVER_LICENSING_ENABLED));
    }

    /**
     * Whether the plugin is Team Calendars on a data center host.
     */
    public boolean isTCOnDataCenter(Plugin plugin)
    {
        return TEAM_CALENDARS_KEY.equals(plugin.getKey())
            && hostApplicationInformation.getHostingType() == HostingType.DATA_CENTER;
    }

    /**
     * Whether the plugin has server licensing enabled and the host is a server.
     */
    public boolean isCarebearLicensedPlugin(Plugin plugin)
    {
        return hostApplicationInformation.getHostingType() == HostingType.SERVER && isCarebearSpecificPlugin(plugin);
    }

    /**
     * Whether, on post-Carebear Jira data center, the plugin names in {@value #LICENSED_WITH} a parent plugin that
     * is not installed.
     */
    public boolean isParentPluginNotInstalled(Plugin plugin)
    {
        // Both conditions must hold; on any other host this is always false.
        if (!hostApplicationInformation.isJiraPostCarebear()
            || hostApplicationInformation.getHostingType() != HostingType.DATA_CENTER)
        {
            return false;
        }
        String parentKey = parameter(plugin, LICENSED_WITH);
        // Without the parameter this is false, as it is when the named parent is installed.
        return parentKey != null && !pluginRetriever.getPlugin(parentKey).isDefined();
    }

    private static String parameter(Plugin plugin, String name)
    {
        return plugin.getPluginInformation().getParameters().get(name);
    }
}
