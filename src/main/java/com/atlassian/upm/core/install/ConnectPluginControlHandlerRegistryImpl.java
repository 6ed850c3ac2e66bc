/*
 * Gives the plugin control handlers that the connect plugin's bundle registers as OSGi services,
 * through the inherited tracker lookup. The list is rebuilt on each call, so handlers registered
 * later are included.
 */
package com.atlassian.upm.core.install;

import com.atlassian.upm.PluginControlHandlerRegistry;
import com.atlassian.upm.spi.PluginControlHandler;

import org.osgi.framework.BundleContext;

/**
 * The control handlers that the connect plugin's bundle registers as OSGi services.
 */
public class ConnectPluginControlHandlerRegistryImpl extends ConnectBundleServices<PluginControlHandler>
    implements PluginControlHandlerRegistry
{
    public ConnectPluginControlHandlerRegistryImpl(BundleContext bundleContext)
    {
        super(bundleContext, PluginControlHandler.class);
    }

    @Override
    public Iterable<PluginControlHandler> getHandlers()
    {
        return getServices();
    }
}
