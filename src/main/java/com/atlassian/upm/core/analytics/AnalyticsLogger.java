package com.atlassian.upm.core.analytics;

/**
 * Records analytics events.
 */
public interface AnalyticsLogger
{
    /**
     * The event's class tells what happened; the event itself carries only plugin key and version.
     */
    void log(AnalyticsEvent event);
}
