/*
 * Records a plugin install for analytics. It adds no fields, so only its class sets it apart from
 * other events.
 */
package com.atlassian.upm.core.analytics.event;

import com.atlassian.upm.core.analytics.AnalyticsEvent;

/**
 * A plugin that was installed.
 */
public class PluginInstalledAnalyticsEvent extends AnalyticsEvent
{
    public PluginInstalledAnalyticsEvent(String pluginKey, String pluginVersion)
    {
        super(pluginKey, pluginVersion);
    }
}
