/*
 * Base type for analytics events, carrying the plugin key and version. `AnalyticsLoggerImpl`
 * publishes the event object itself through the host's event publisher.
 */
package com.atlassian.upm.core.analytics;

/**
 * An analytics event about one plugin.
 */
public abstract class AnalyticsEvent
{
    private final String pluginKey;
    private final String pluginVersion;

    protected AnalyticsEvent(String pluginKey, String pluginVersion)
    {
        this.pluginKey = pluginKey;
        this.pluginVersion = pluginVersion;
    }

    public String getPluginKey()
    {
        return pluginKey;
    }

    public String getPluginVersion()
    {
        return pluginVersion;
    }
}
