package com.atlassian.upm.core.impl;

import com.atlassian.application.api.ApplicationPlugin;
import com.atlassian.application.host.plugin.ApplicationMetaDataModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.metadata.PluginMetadataManager;
import com.atlassian.upm.api.util.Option;
import com.atlassian.upm.api.util.Pair;
import com.atlassian.upm.core.HostingType;
import com.atlassian.upm.core.impl.UpmAppManager.ApplicationDescriptorModuleInfo;
import com.atlassian.upm.core.impl.UpmAppManager.ApplicationPluginType;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import static com.atlassian.upm.api.util.Pair.pair;

/**
 * What the application plugins managers share: the plugins of applications, read from each application's
 * descriptor module, leaving out on a server host the plugins that are bundled only on data center. Subclasses
 * say which plugins are data-center-only.
 */
abstract class AbstractApplicationPluginsManager
{
    protected final UpmAppManager upmAppManager;
    private final PluginMetadataManager metadata;
    private final Supplier<HostingType> hostingType;

    /**
     * The hosting type is read from its source at each use.
     */
    AbstractApplicationPluginsManager(Supplier<HostingType> hostingType, UpmAppManager upmAppManager,
        PluginMetadataManager metadata)
    {
        this.hostingType = hostingType;
        this.upmAppManager = upmAppManager;
        this.metadata = metadata;
    }

    /**
     * How the host is run.
     */
    protected HostingType getHostingType()
    {
        return hostingType.get();
    }

    /**
     * Whether the plugin is one that the host bundles only on data center.
     */
    protected abstract boolean isDcOnly(String pluginKey);

    /**
     * The plugins of the user-installed applications among the given plugins, by key, without the
     * data-center-only ones on a server host; none when the host has no application support.
     */
    public Map<String, ApplicationDescriptorModuleInfo> getApplicationRelatedPlugins(Iterable<Plugin> plugins)
    {
        // Without application support the result is an empty immutable map; otherwise it is a new
        // mutable map.
        if (!upmAppManager.isApplicationSupportEnabled())
        {
            return ImmutableMap.of();
        }
        // Read once, so every plugin in this call is judged against the same hosting type even if
        // the source changes meanwhile.
        HostingType hostingType = getHostingType();
        // Keys keep the order in which they are first seen. A key named by two applications keeps
        // its first position but holds the info of the last one put.
        Map<String, ApplicationDescriptorModuleInfo> related = new LinkedHashMap<>();
        for (Plugin plugin : plugins)
        {
            // Only user-installed plugins contribute, so the descriptors of bundled applications
            // add nothing here.
            if (metadata.isUserInstalled(plugin))
            {
                for (Pair<String, ApplicationDescriptorModuleInfo> inApplication : getPluginsInApplication(plugin))
                {
                    if (!isLeftOut(hostingType, inApplication.first()))
                    {
                        related.put(inApplication.first(), inApplication.second());
                    }
                }
            }
        }
        return related;
    }

    /**
     * The plugins that the plugin's application descriptor names, with the application's key and each one's part.
     */
    protected Iterable<Pair<String, ApplicationDescriptorModuleInfo>> getPluginsInApplication(Plugin plugin)
    {
        ImmutableList.Builder<Pair<String, ApplicationDescriptorModuleInfo>> plugins = ImmutableList.builder();
        // At most one descriptor is used, so a plugin that declares several applications
        // contributes only the first one's plugins.
        for (ApplicationMetaDataModuleDescriptor descriptor : applicationDescriptor(plugin))
        {
            String applicationKey = descriptor.getApplicationKey().value();
            for (ApplicationPlugin applicationPlugin : descriptor.getModule().getPlugins())
            {
                // Enum valueOf throws IllegalArgumentException when the type's name has no
                // matching ApplicationPluginType constant.
                plugins.add(pair(applicationPlugin.getPluginKey(), new ApplicationDescriptorModuleInfo(applicationKey,
                    ApplicationPluginType.valueOf(applicationPlugin.getType().name()))));
            }
        }
        return plugins.build();
    }

    /**
     * Whether a host so run leaves out the plugin: a server host leaves out the data-center-only plugins.
     */
    boolean isLeftOut(HostingType hostingType, String pluginKey)
    {
        // Outside a server host nothing is left out. The subclass lookup runs only on server,
        // because of the short-circuit.
        return hostingType == HostingType.SERVER && isDcOnly(pluginKey);
    }

    /**
     * The plugin's first module descriptor that declares an application, if any.
     */
    static Option<ApplicationMetaDataModuleDescriptor> applicationDescriptor(Plugin plugin)
    {
        // The first match goes by the order in which the plugin returns its descriptors.
        for (Object descriptor : plugin.getModuleDescriptors())
        {
            if (descriptor instanceof ApplicationMetaDataModuleDescriptor)
            {
                return Option.some((ApplicationMetaDataModuleDescriptor) descriptor);
            }
        }
        return Option.none();
    }
}
