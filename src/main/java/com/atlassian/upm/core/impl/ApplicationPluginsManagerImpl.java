/*
 * Answers application questions about plugins for the rest of the plugin manager. A plugin's
 * application key comes from its first application descriptor module, and the set of
 * application-related keys comes from the host's application manager, filtered by the base class's
 * server-host rule. The hosting type is asked of the host information at each use. A plugin is
 * judged data-center-only only if the plugin retriever finds it, so the rule depends on what is
 * installed at the time of the call.
 */
package com.atlassian.upm.core.impl;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.metadata.PluginMetadataManager;
import com.atlassian.upm.api.util.Option;
import com.atlassian.upm.core.ApplicationPluginsManager;
import com.atlassian.upm.core.HostingType;
import com.atlassian.upm.core.PluginRetriever;
import com.atlassian.upm.core.VersionAwareHostApplicationInformation;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import static com.google.common.collect.ImmutableSet.toImmutableSet;

/**
 * Applications and their plugins, where the data-center-only plugins are the installed ones whose information
 * has {@value LicensingUsageVerifierImpl#SERVER_LICENSING_ENABLED} set to {@code true}.
 */
public class ApplicationPluginsManagerImpl extends AbstractApplicationPluginsManager
    implements ApplicationPluginsManager
{
    private final PluginRetriever pluginRetriever;

    public ApplicationPluginsManagerImpl(VersionAwareHostApplicationInformation hostApplicationInformation,
        UpmAppManager upmAppManager, PluginMetadataManager metadata, PluginRetriever pluginRetriever)
    {
        super(hostApplicationInformation::getHostingType, upmAppManager, metadata);
        this.pluginRetriever = pluginRetriever;
    }

    @Override
    public Option<String> getApplicationKey(Plugin plugin)
    {
        // A plugin with no application descriptor gives none. Only the first descriptor's key is
        // used, even if a plugin declares more than one.
        return applicationDescriptor(plugin).map(descriptor -> descriptor.getApplicationKey().value());
    }

    @Override
    public boolean isApplication(Plugin plugin)
    {
        return getApplicationKey(plugin).isDefined();
    }

    @Override
    public Set<String> getApplicationRelatedPluginKeys()
    {
        // The hosting type is read once, before the stream, so every key is judged against the
        // same value. When the application manager is absent, the result is the empty set.
        HostingType hostingType = getHostingType();
        return upmAppManager.getAppManager()
            .map(manager -> UpmAppManagerImpl.pluginKeys(manager)
                .filter(key -> !isLeftOut(hostingType, key))
                .collect(toImmutableSet()))
            .getOrElse(ImmutableSet.of());
    }

    @Override
    protected boolean isDcOnly(String pluginKey)
    {
        // A key the retriever cannot find counts as not data-center-only, so it is kept even on a
        // server host.
        return pluginRetriever.getPlugin(pluginKey)
            .map(plugin -> LicensingUsageVerifierImpl.isServerLicensed(plugin.getPluginInformation()))
            .getOrElse(false);
    }
}
