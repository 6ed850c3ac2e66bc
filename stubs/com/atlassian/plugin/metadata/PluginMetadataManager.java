package com.atlassian.plugin.metadata;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;

/**
 * Stand-in for the host plugin system's metadata: whether plugins and modules are user-installed or optional.
 */
public interface PluginMetadataManager
{
    boolean isUserInstalled(Plugin plugin);

    boolean isOptional(Plugin plugin);

    boolean isOptional(ModuleDescriptor<?> moduleDescriptor);
}
