/*
 * Tests isDcOnlyBundleOnDC on UpmAppManagerImpl for a key that is in the DC-only list, under each
 * hosting type. The result is expected to be true only when the host reports DATA_CENTER.
 */
package com.atlassian.upm.core.impl;

import com.atlassian.upm.core.DefaultHostApplicationInformation;
import com.atlassian.upm.core.HostingType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnitRunner;
import org.osgi.framework.BundleContext;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.when;

@RunWith(MockitoJUnitRunner.class)
public class UpmAppManagerImplTest
{

    @Mock DefaultHostApplicationInformation hostApplicationInformation;
    /**
     * Passed to the constructor but never stubbed; these tests only involve the hosting type and
     * the property list.
     */
    @Mock BundleContext bundleContext;

    UpmAppManager appManager;

    final String dcBundle1Key = "com.test.dc.applugin";
    final String dcBundle2Key = "com.atlassian.test.dc-app-plugin";

    @Before
    public void setUp()
    {
        // The property is set and refreshed before the manager is built, so it uses this list no
        // matter which order the tests run in.
        System.setProperty("dcOnlyBundledPlugins", dcBundle1Key.concat(",").concat(dcBundle2Key));
        DCOnlyBundledPlugins.refresh();
        appManager = new UpmAppManagerImpl(bundleContext, hostApplicationInformation);
    }

    @Test
    public void assertThatPluginIsNotDcOnlyBundleOnDCWhileOnServer()
    {
        // The key is in the list, but SERVER hosting should still give false.
        when(hostApplicationInformation.getHostingType()).thenReturn(HostingType.SERVER);
        assertFalse(appManager.isDcOnlyBundleOnDC(dcBundle1Key));
    }

    @Test
    public void assertThatPluginIsDcOnlyBundleOnDCWhileOnDataCenter()
    {
        when(hostApplicationInformation.getHostingType()).thenReturn(HostingType.DATA_CENTER);
        assertTrue(appManager.isDcOnlyBundleOnDC(dcBundle1Key));
    }
}
