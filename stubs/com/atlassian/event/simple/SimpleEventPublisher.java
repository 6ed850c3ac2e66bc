package com.atlassian.event.simple;

import com.atlassian.event.api.EventPublisher;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the host's event system: calls, in the publishing thread, each public one-argument method of a
 * registered listener whose parameter takes the event and is narrower than {@code Object}.
 */
public class SimpleEventPublisher implements EventPublisher
{
    private final List<Object> listeners = new CopyOnWriteArrayList<Object>();

    @Override
    public void register(Object listener)
    {
        listeners.add(listener);
    }

    @Override
    public void publish(Object event)
    {
        for (Object listener : listeners)
        {
            for (Method method : listener.getClass().getMethods())
            {
                if (method.getParameterCount() == 1 && method.getParameterTypes()[0] != Object.class
                    && method.getParameterTypes()[0].isInstance(event))
                {
                    try
                    {
                        method.invoke(listener, event);
                    }
                    catch (IllegalAccessException | InvocationTargetException e)
                    {
                        // A failing listener ends the whole publish here; the host's publisher
                        // logs listener failures and carries on.
                        throw new IllegalStateException("Listener " + method + " failed", e);
                    }
                }
            }
        }
    }
}
