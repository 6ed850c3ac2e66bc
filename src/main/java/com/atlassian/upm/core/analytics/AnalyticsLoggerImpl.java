package com.atlassian.upm.core.analytics;

import com.atlassian.event.api.EventPublisher;

/**
 * Records analytics events by publishing them through the host's event publisher.
 */
public class AnalyticsLoggerImpl implements AnalyticsLogger
{
    private final EventPublisher eventPublisher;

    public AnalyticsLoggerImpl(EventPublisher eventPublisher)
    {
        this.eventPublisher = eventPublisher;
    }

    @Override
    public void log(AnalyticsEvent event)
    {
        // Listeners on the host's publisher receive the event; what happens to it after that is up
        // to them.
        eventPublisher.publish(event);
    }
}
