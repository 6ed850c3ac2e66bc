package com.atlassian.upm.core;

import com.atlassian.plugin.ModuleDescriptor;

/**
 * Wraps the host's plugins and modules in this plugin manager's types.
 */
public interface PluginFactory
{
    Plugin createPlugin(com.atlassian.plugin.Plugin plugin);

    /**
     * Takes the plugin already wrapped, so the module points back to it.
     */
    Plugin.Module createModule(ModuleDescriptor<?> moduleDescriptor, Plugin plugin);
}
