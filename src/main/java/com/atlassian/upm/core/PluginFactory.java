package com.atlassian.upm.core;

/**
 * Wraps the host's plugins and modules in this plugin manager's types.
 */
public interface PluginFactory
{
    Plugin createPlugin(com.atlassian.plugin.Plugin plugin);
}
