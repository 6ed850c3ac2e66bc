package com.atlassian.upm.core.impl;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableSet;

/**
 * The keys of the plugins that the host bundles only on data center, read from the comma-separated system
 * property {@value #PROPERTY}.
 */
public final class DCOnlyBundledPlugins
{
    static final String PROPERTY = "dcOnlyBundledPlugins";

    /**
     * Volatile, so a refresh on one thread is seen by readers on others. The set is replaced whole
     * and never changed in place.
     */
    private static volatile ImmutableSet<String> pluginKeys = read();

    private DCOnlyBundledPlugins()
    {
    }

    /**
     * Reads the system property again.
     */
    public static void refresh()
    {
        pluginKeys = read();
    }

    /**
     * Whether the key is listed as a data-center-only bundled plugin.
     */
    static boolean contains(String pluginKey)
    {
        return pluginKeys.contains(pluginKey);
    }

    private static ImmutableSet<String> read()
    {
        // Example: " a, b,,c " gives {a, b, c}. Duplicates collapse, and an unset property gives
        // an empty set, so then no plugin is data-center-only.
        return ImmutableSet.copyOf(Splitter.on(',').trimResults().omitEmptyStrings()
            .split(System.getProperty(PROPERTY, "")));
    }
}
