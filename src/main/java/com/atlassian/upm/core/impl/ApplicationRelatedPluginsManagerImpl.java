package com.atlassian.upm.core.impl;

import com.atlassian.plugin.metadata.PluginMetadataManager;
import com.atlassian.upm.core.ApplicationRelatedPluginsManager;
import com.atlassian.upm.core.DefaultHostApplicationInformation;
import com.atlassian.upm.core.HostingType;

/**
 * The plugins of applications, where the data-center-only plugins are those that {@link DCOnlyBundledPlugins}
 * lists.
 */
public class ApplicationRelatedPluginsManagerImpl extends AbstractApplicationPluginsManager
    implements ApplicationRelatedPluginsManager
{
    private final DefaultHostApplicationInformation hostApplicationInformation;

    public ApplicationRelatedPluginsManagerImpl(DefaultHostApplicationInformation hostApplicationInformation,
        UpmAppManager upmAppManager, PluginMetadataManager metadata)
    {
        super(upmAppManager, metadata);
        this.hostApplicationInformation = hostApplicationInformation;
    }

    @Override
    protected HostingType getHostingType()
    {
        return hostApplicationInformation.getHostingType();
    }

    @Override
    protected boolean isDcOnly(String pluginKey)
    {
        return DCOnlyBundledPlugins.contains(pluginKey);
    }
}
