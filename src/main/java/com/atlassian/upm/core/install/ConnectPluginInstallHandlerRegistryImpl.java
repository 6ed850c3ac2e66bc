package com.atlassian.upm.core.install;

import com.atlassian.upm.spi.PluginInstallHandler;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import org.osgi.framework.BundleContext;

/**
 * The install handlers: the project's own first, then those that the connect plugin's bundle registers as OSGi
 * services.
 */
public class ConnectPluginInstallHandlerRegistryImpl extends ConnectBundleServices<PluginInstallHandler>
{
    private final Iterable<PluginInstallHandler> handlers;

    public ConnectPluginInstallHandlerRegistryImpl(BundleContext bundleContext, Iterable<PluginInstallHandler> handlers)
    {
        super(bundleContext, PluginInstallHandler.class);
        // Copied once, so the project's own handlers are fixed at construction; Guava's copyOf
        // rejects null elements.
        this.handlers = ImmutableList.copyOf(handlers);
    }

    /**
     * The handlers in the order they are asked: the project's own, then the connect plugin's.
     */
    public Iterable<PluginInstallHandler> getHandlers()
    {
        // A fresh snapshot per call, with the connect plugin's services looked up again each time.
        return ImmutableList.copyOf(Iterables.concat(handlers, getServices()));
    }
}
