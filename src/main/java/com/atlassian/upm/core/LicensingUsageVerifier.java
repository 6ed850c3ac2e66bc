package com.atlassian.upm.core;

import com.atlassian.plugin.Plugin;

/**
 * Tells whether plugins use the plugin manager's licensing.
 */
public interface LicensingUsageVerifier
{
    /**
     * Whether the plugin uses licensing on this host.
     */
    boolean usesLicensing(Plugin plugin);

    /**
     * Whether the plugin has server licensing enabled.
     */
    boolean isCarebearSpecificPlugin(Plugin plugin);
}
