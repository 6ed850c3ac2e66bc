/*
 * Checks how Plugins.isConnectPlugin classifies plugins, using Mockito mocks for an OSGi plugin,
 * its bundle headers and a registry holding a single control handler. The tests expect an OSGi
 * plugin to count as Connect when that handler can control its key or when its bundle headers
 * carry a Remote-Plugin entry, and a plain non-OSGi plugin not to count.
 */
package com.atlassian.upm.core;

import com.atlassian.plugin.osgi.factory.OsgiPlugin;
import com.atlassian.upm.core.install.ConnectPluginControlHandlerRegistryImpl;
import com.atlassian.upm.spi.PluginControlHandler;
import com.google.common.collect.ImmutableList;

import java.util.Dictionary;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;
import org.osgi.framework.Bundle;

import static com.atlassian.upm.core.Plugins.isConnectPlugin;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.when;

@RunWith(MockitoJUnitRunner.class)
public class PluginsTest
{
    /**
     * The OSGi plugin returns this key and the canControl stubs use it too; if the two differed,
     * the stubs would not match and Mockito would answer false.
     */
    private final String PLUGIN_KEY = "pluginkey";

    @Mock com.atlassian.plugin.Plugin nonOsgiPlugin;
    @Mock OsgiPlugin osgiPlugin;
    @Mock Bundle osgiBundle;
    @Mock Dictionary headers;
    @Mock ConnectPluginControlHandlerRegistryImpl pluginControlHandlerRegistry;
    @Mock PluginControlHandler controlHandler;

   @Before
    public void setup()
    {
       when(pluginControlHandlerRegistry.getHandlers()).thenReturn(ImmutableList.of(controlHandler));
       // Links plugin to bundle to headers so a header lookup reaches the headers mock, whose get
       // returns null for any name not stubbed.
       when(osgiBundle.getHeaders()).thenReturn(headers);
       when(osgiPlugin.getBundle()).thenReturn(osgiBundle);
       when(osgiPlugin.getKey()).thenReturn(PLUGIN_KEY);
    }

    @Test
    public void osgiPluginIsNotConnectIfConnectControlHandlersSaysNo()
    {
        when(controlHandler.canControl(PLUGIN_KEY)).thenReturn(false);
        assertFalse(isConnectPlugin(osgiPlugin, pluginControlHandlerRegistry));
    }

    @Test
    public void osgiPluginIsConnectIfConnectControlHandlersSaysYes()
    {
        when(controlHandler.canControl(PLUGIN_KEY)).thenReturn(true);
        assertTrue(isConnectPlugin(osgiPlugin, pluginControlHandlerRegistry));
    }

    @Test
    public void osgiPluginWithXmlConnectHeadersIsConnect()
    {
       // canControl is not stubbed here, so Mockito returns false and only the header can make the
       // plugin Connect.
       when(headers.get("Remote-Plugin")).thenReturn("foo");
       assertTrue(isConnectPlugin(osgiPlugin, pluginControlHandlerRegistry));
    }

    @Test
    public void nonOsgiPluginIsNotConnect()
    {
        assertFalse(isConnectPlugin(nonOsgiPlugin, pluginControlHandlerRegistry));
    }
}
