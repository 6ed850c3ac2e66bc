package com.atlassian.upm.core;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.osgi.factory.OsgiPlugin;
import com.atlassian.upm.PluginControlHandlerRegistry;
import com.atlassian.upm.api.util.Option;
import com.atlassian.upm.spi.PluginControlHandler;

/**
 * Rules about the host's plugins.
 */
public final class Plugins
{
    /**
     * The bundle header that marks an OSGi plugin as a connect plugin.
     */
    static final String REMOTE_PLUGIN_HEADER = "Remote-Plugin";

    private Plugins()
    {
    }

    /**
     * Whether the plugin is a connect plugin: an OSGi plugin that has a {@code Remote-Plugin} bundle header, or whose
     * key a control handler controls.
     */
    public static boolean isConnectPlugin(Plugin plugin, PluginControlHandlerRegistry registry)
    {
        // Only OSGi plugins have bundle headers. Any other kind is never a connect plugin, even
        // when a handler controls its key.
        if (!(plugin instanceof OsgiPlugin))
        {
            return false;
        }
        // The header only has to be present; its value is not read.
        if (((OsgiPlugin) plugin).getBundle().getHeaders().get(REMOTE_PLUGIN_HEADER) != null)
        {
            return true;
        }
        return controlHandlerFor(registry, plugin.getKey()).isDefined();
    }

    /**
     * The first of the registry's control handlers that controls the plugin with the key, if any.
     */
    public static Option<PluginControlHandler> controlHandlerFor(PluginControlHandlerRegistry registry, String pluginKey)
    {
        // Handlers are asked in registry order; when several can control a key, the first one
        // wins.
        for (PluginControlHandler handler : registry.getHandlers())
        {
            if (handler.canControl(pluginKey))
            {
                return Option.some(handler);
            }
        }
        return Option.none();
    }
}
