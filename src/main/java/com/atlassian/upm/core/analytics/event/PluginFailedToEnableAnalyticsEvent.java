package com.atlassian.upm.core.analytics.event;

import com.atlassian.upm.core.analytics.AnalyticsEvent;

/**
 * A plugin that did not come up enabled when it was meant to.
 */
public class PluginFailedToEnableAnalyticsEvent extends AnalyticsEvent
{
    /**
     * Only the class differs from other analytics events, so listeners tell them apart by type.
     */
    public PluginFailedToEnableAnalyticsEvent(String pluginKey, String pluginVersion)
    {
        super(pluginKey, pluginVersion);
    }
}
