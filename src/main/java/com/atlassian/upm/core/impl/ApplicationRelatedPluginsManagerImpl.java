/*
 * Supplies the shared application-plugin listing with a data-center-only rule that looks at no
 * installed plugin. Each key is checked against the list read from a system property, so a listed
 * key is left out on a server host whether or not it is installed.
 */
package com.atlassian.upm.core.impl;

import com.atlassian.plugin.metadata.PluginMetadataManager;
import com.atlassian.upm.core.ApplicationRelatedPluginsManager;
import com.atlassian.upm.core.DefaultHostApplicationInformation;

/**
 * The plugins of applications, where the data-center-only plugins are those that {@link DCOnlyBundledPlugins}
 * lists.
 */
public class ApplicationRelatedPluginsManagerImpl extends AbstractApplicationPluginsManager
    implements ApplicationRelatedPluginsManager
{
    public ApplicationRelatedPluginsManagerImpl(DefaultHostApplicationInformation hostApplicationInformation,
        UpmAppManager upmAppManager, PluginMetadataManager metadata)
    {
        super(hostApplicationInformation::getHostingType, upmAppManager, metadata);
    }

    @Override
    protected boolean isDcOnly(String pluginKey)
    {
        // The set reflects the last read of the property, so a change takes effect only after
        // DCOnlyBundledPlugins.refresh runs.
        return DCOnlyBundledPlugins.contains(pluginKey);
    }
}
