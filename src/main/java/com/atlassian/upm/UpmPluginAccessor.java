/*
 * Read-only lookups of the host's plugins by key or by a module's complete key; `getPlugin` gives
 * none for an unknown key.
 */
package com.atlassian.upm;

import com.atlassian.plugin.Plugin;
import com.atlassian.upm.api.util.Option;

import java.util.Collection;

/**
 * Read access to the host's plugins.
 */
public interface UpmPluginAccessor
{
    Option<Plugin> getPlugin(String key);

    Collection<Plugin> getPlugins();

    boolean isPluginEnabled(String key);

    boolean isPluginModuleEnabled(String completeKey);
}
