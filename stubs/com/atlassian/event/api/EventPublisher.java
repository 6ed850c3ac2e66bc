package com.atlassian.event.api;

/**
 * Stand-in for the host's event system: delivers published events to the listeners registered with it.
 */
public interface EventPublisher
{
    /**
     * Registers the listener, whose event methods then receive the events published.
     */
    void register(Object listener);

    /**
     * Delivers the event to each registered listener that has an event method taking it.
     */
    void publish(Object event);
}
