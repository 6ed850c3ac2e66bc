package com.atlassian.upm.core;

/**
 * Enables plugins.
 */
public interface PluginEnablementService
{
    /**
     * Enables the plugin and tells whether it came up enabled.
     */
    boolean enablePlugin(String pluginKey);
}
