package com.atlassian.upm.license;

import com.atlassian.plugin.Plugin;
import com.atlassian.upm.core.impl.LicensingUsageVerifierImpl;
import com.atlassian.upm.core.impl.UpmAppManager;

import static com.atlassian.upm.core.impl.LicensingUsageVerifierImpl.LICENSING_ENABLED;
import static com.atlassian.upm.core.impl.LicensingUsageVerifierImpl.TEAM_CALENDARS_KEY;

/**
 * The older rule of whether a plugin uses licensing.
 */
public final class LicensedPlugins
{
    private LicensedPlugins()
    {
    }

    /**
     * Application plugins never use licensing; Team Calendars does unless it is a data-center-only bundle on data
     * center; any other plugin does when its {@value LicensingUsageVerifierImpl#LICENSING_ENABLED} parameter is {@code true}.
     */
    public static boolean usesLicensing(Plugin plugin, UpmAppManager appManager)
    {
        String key = plugin.getKey();
        // This check comes first, so an application plugin never uses licensing, even under the
        // Team Calendars key.
        if (appManager.getApplicationRelatedPluginKeys().contains(key))
        {
            return false;
        }
        if (TEAM_CALENDARS_KEY.equals(key))
        {
            // For Team Calendars the licensing parameter is never read.
            return !appManager.isDcOnlyBundleOnDC(key);
        }
        // Only the exact text "true" counts: "TRUE" or a missing parameter gives false. The
        // constant on the left keeps a null value from throwing.
        return "true".equals(plugin.getPluginInformation().getParameters().get(LICENSING_ENABLED));
    }
}
