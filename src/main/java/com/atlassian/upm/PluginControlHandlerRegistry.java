package com.atlassian.upm;

import com.atlassian.upm.spi.PluginControlHandler;

/**
 * The handlers that control plugins other than through the host's plugin system.
 */
public interface PluginControlHandlerRegistry
{
    /**
     * Order matters: controlHandlerFor takes the first handler that can control a key.
     */
    Iterable<PluginControlHandler> getHandlers();
}
