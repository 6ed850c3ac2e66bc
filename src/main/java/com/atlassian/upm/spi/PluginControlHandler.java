package com.atlassian.upm.spi;

import com.atlassian.upm.core.Plugin;

/**
 * Controls plugins of a kind that the host's plugin system does not control alone.
 */
public interface PluginControlHandler
{
    /**
     * Whether this handler controls the plugin with the given key.
     */
    boolean canControl(String pluginKey);

    /**
     * Enables the plugins with the given keys.
     */
    void enablePlugins(String... pluginKeys);

    /**
     * Uninstalls a plugin that this handler controls.
     */
    void uninstall(Plugin plugin);
}
