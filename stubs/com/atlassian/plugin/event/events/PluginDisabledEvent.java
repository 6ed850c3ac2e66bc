package com.atlassian.plugin.event.events;

import com.atlassian.plugin.Plugin;

/**
 * Stand-in for the host plugin system's event that a plugin has been disabled.
 */
public class PluginDisabledEvent
{
    private final Plugin plugin;

    public PluginDisabledEvent(Plugin plugin)
    {
        this.plugin = plugin;
    }

    public Plugin getPlugin()
    {
        return plugin;
    }
}
