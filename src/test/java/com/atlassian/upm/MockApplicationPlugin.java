package com.atlassian.upm;

import com.atlassian.application.api.ApplicationPlugin;

/**
 * A plugin of an application, with a fixed key and part.
 */
public class MockApplicationPlugin implements ApplicationPlugin
{
    private final String pluginKey;
    private final PluginType type;

    /**
     * Both values are given back unchanged, so a test fixes exactly the key and type the code
     * under test sees.
     */
    public MockApplicationPlugin(String pluginKey, PluginType type)
    {
        this.pluginKey = pluginKey;
        this.type = type;
    }

    @Override
    public String getPluginKey()
    {
        return pluginKey;
    }

    @Override
    public PluginType getType()
    {
        return type;
    }
}
