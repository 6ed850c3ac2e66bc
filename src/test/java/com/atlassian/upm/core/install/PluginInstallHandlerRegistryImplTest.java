/*
 * Tests the registry that lists plugin install handlers. The handlers passed to its constructor
 * come first, in their given order, followed by handlers found through an OSGi ServiceTracker.
 * Only the tracked handlers registered by the bundle whose symbolic name is the connect plugin's
 * are added. setUp gives the two mock bundles their symbolic names and injects the tracker through
 * a setter.
 */
package com.atlassian.upm.core.install;

import com.atlassian.upm.api.util.Option;
import com.atlassian.upm.spi.PluginInstallHandler;
import com.google.common.collect.ImmutableSet;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

import static com.atlassian.upm.api.util.Option.none;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.mockito.Mockito.when;

@RunWith(MockitoJUnitRunner.class)
public class PluginInstallHandlerRegistryImplTest
{
    @Mock BundleContext bundleContext;
    @Mock ServiceTracker serviceTracker;
    @Mock Bundle atlassianConnectBundle;
    @Mock Bundle foreignBundle;
    @Mock ServiceReference serviceReference1;
    @Mock ServiceReference serviceReference2;
    @Mock PluginInstallHandler internalHandler1;
    @Mock PluginInstallHandler internalHandler2;
    @Mock PluginInstallHandler externalHandler1;
    @Mock PluginInstallHandler externalHandler2;
    
    ConnectPluginInstallHandlerRegistryImpl registry;

    static File PLUGIN_JAR_FILE = new File("nonexistent.jar");
    static String PLUGIN_NAME = "the name";
    static String PLUGIN_KEY = "the.key";
    static String PLUGIN_VERSION = "the version";

    static Option<String> NO_TYPE  = none(String.class);

    @Before
    public void setUp()
    {
        when(atlassianConnectBundle.getSymbolicName()).thenReturn("com.atlassian.plugins.atlassian-connect-plugin");
        when(foreignBundle.getSymbolicName()).thenReturn("bogus");
        // ImmutableSet keeps insertion order, which fixes internalHandler1 before internalHandler2
        // in the expected results.
        registry = new ConnectPluginInstallHandlerRegistryImpl(bundleContext, ImmutableSet.of(internalHandler1, internalHandler2));
        registry.setServiceTracker(serviceTracker);
    }

    @Test
    public void internalHandlersAreReturnedIfNoExternalHandlersExist()
    {
        // The tracker is left unstubbed, so it reports no service references and only the two
        // internal handlers remain.
        assertThat(registry.getHandlers(), contains(internalHandler1, internalHandler2));
    }

    @Test
    public void externalHandlersAreAddedOnlyFromAtlassianConnectPlugin()
    {
        // arrange ordered responses for handler references
        when(serviceReference1.getBundle()).thenReturn(foreignBundle);
        // Reference 1 comes from the bundle named bogus and reference 2 from the connect plugin,
        // so externalHandler1 must be dropped by the owning bundle's symbolic name.
        when(serviceReference2.getBundle()).thenReturn(atlassianConnectBundle);
        when(serviceTracker.getService(serviceReference1)).thenReturn(externalHandler1);
        when(serviceTracker.getService(serviceReference2)).thenReturn(externalHandler2);
        when(serviceTracker.getServiceReferences()).thenReturn(new ServiceReference[] { serviceReference1, serviceReference2 });

        // assert handlers are ordered correctly and only external handler from atlassian-connect plugin is included
        assertThat(registry.getHandlers(), contains(internalHandler1, internalHandler2, externalHandler2));
    }
}
