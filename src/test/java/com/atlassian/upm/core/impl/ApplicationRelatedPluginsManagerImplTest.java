/*
 * Tests that the application-related plugin lookup drops plugins named in the DC-only bundled list
 * only when the host reports SERVER hosting. Each test first sets or clears the
 * dcOnlyBundledPlugins system property and calls DCOnlyBundledPlugins.refresh(), then picks a
 * hosting type on the mocked host information. The plugin list comes from a stub that always
 * returns the same three plugins, so the size of the resulting map shows how many were filtered
 * out.
 */
package com.atlassian.upm.core.impl;

import com.atlassian.plugin.DummyPlugin;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.metadata.PluginMetadataManager;
import com.atlassian.upm.api.util.Pair;
import com.atlassian.upm.core.ApplicationRelatedPluginsManager;
import com.atlassian.upm.core.DefaultHostApplicationInformation;
import com.atlassian.upm.core.HostingType;
import com.google.common.collect.ImmutableList;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnitRunner;

import static com.atlassian.upm.api.util.Pair.pair;
import static java.util.Arrays.asList;
import static org.hamcrest.CoreMatchers.equalTo;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;

@RunWith(MockitoJUnitRunner.class)
public class ApplicationRelatedPluginsManagerImplTest
{
    /**
     * Mocked host information; each test stubs getHostingType to choose SERVER or DATA_CENTER.
     */
    @Mock DefaultHostApplicationInformation hostApplicationInformation;
    @Mock UpmAppManager upmAppManager;
    /**
     * Plugin metadata mock; setUp makes every plugin report as user installed.
     */
    @Mock PluginMetadataManager metadata;

    ApplicationRelatedPluginsManager applicationRelatedPluginsManager;

    /**
     * Two of the four keys, dcBundle1Key and dcBundle2Key, are the ones put into the DC-only
     * property; regularBundleKey never is.
     */
    final String dcBundle1Key = "com.test.dc.applugin";
    final String dcBundle2Key = "com.atlassian.test.dc-app-plugin";
    final String regularBundleKey = "org.test.regular-app-plugin";
    final String primaryApplicationKey = "com.test.jira-software";

    /**
     * Placeholder application handed to getApplicationRelatedPlugins; its contents do not matter
     * because getPluginsInApplication is stubbed for any argument.
     */
    final Plugin application = new DummyPlugin();

    /**
     * Three plugins all tied to the same primary application with type APPLICATION. Two match the
     * DC-only list, so on SERVER the expected map size is 3 - 2 = 1.
     */
    final Iterable<Pair<String, UpmAppManager.ApplicationDescriptorModuleInfo>> applicationPlugins =
            ImmutableList.copyOf(new Pair[] {
            pair(dcBundle1Key,new UpmAppManager.ApplicationDescriptorModuleInfo(primaryApplicationKey, UpmAppManager.ApplicationPluginType.APPLICATION)),
            pair(regularBundleKey,new UpmAppManager.ApplicationDescriptorModuleInfo(primaryApplicationKey, UpmAppManager.ApplicationPluginType.APPLICATION)),
            pair(dcBundle2Key,new UpmAppManager.ApplicationDescriptorModuleInfo(primaryApplicationKey, UpmAppManager.ApplicationPluginType.APPLICATION))
    });

    @Before
    public void setUp()
    {
        // Application support is switched on so the lookup goes through the plugin list below.
        when(upmAppManager.isApplicationSupportEnabled()).thenReturn(true);
        // Makes every plugin user installed, so hosting type and the DC-only list are the only
        // things that change between tests.
        when(metadata.isUserInstalled(any())).thenReturn(true);

        // A spy runs the real getApplicationRelatedPlugins while allowing one of its own methods
        // to be replaced.
        applicationRelatedPluginsManager = spy(new ApplicationRelatedPluginsManagerImpl(hostApplicationInformation, upmAppManager, metadata));

        // doReturn is used instead of when(...) because when would call the real
        // getPluginsInApplication on the spy while setting up the stub.
        doReturn(applicationPlugins)
                .when((ApplicationRelatedPluginsManagerImpl)applicationRelatedPluginsManager)
                .getPluginsInApplication(any());
    }

    @Test
    public void shouldExcludeDcBundledPluginsWhenHostIsServerType()
    {
        // The property is a comma-separated list of plugin keys. System properties are shared
        // across the JVM, so every test sets or clears its own value before calling refresh.
        System.setProperty("dcOnlyBundledPlugins", dcBundle1Key.concat(",").concat(dcBundle2Key));
        DCOnlyBundledPlugins.refresh();

        when(hostApplicationInformation.getHostingType()).thenReturn(HostingType.SERVER);

        Map<String, UpmAppManager.ApplicationDescriptorModuleInfo> applicationRelatedPlugins = applicationRelatedPluginsManager.getApplicationRelatedPlugins(asList(application));
        assertThat(applicationRelatedPlugins.size(), equalTo(1));
        assertFalse(applicationRelatedPlugins.containsKey(dcBundle1Key));
        assertFalse(applicationRelatedPlugins.containsKey(dcBundle2Key));
        assertTrue(applicationRelatedPlugins.containsKey(regularBundleKey));
    }

    @Test
    public void shouldIncludeDcBundledPluginsWhenHostIsDataCenterType()
    {
        // Same DC-only list as the SERVER test. On DATA_CENTER all three plugins are expected to
        // stay.
        System.setProperty("dcOnlyBundledPlugins", dcBundle1Key.concat(",").concat(dcBundle2Key));
        DCOnlyBundledPlugins.refresh();

        when(hostApplicationInformation.getHostingType()).thenReturn(HostingType.DATA_CENTER);

        Map<String, UpmAppManager.ApplicationDescriptorModuleInfo> applicationPlugins = applicationRelatedPluginsManager.getApplicationRelatedPlugins(asList(application));
        assertThat(applicationPlugins.size(), equalTo(3));
        assertTrue(applicationPlugins.containsKey(dcBundle1Key));
        assertTrue(applicationPlugins.containsKey(dcBundle2Key));
        assertTrue(applicationPlugins.containsKey(regularBundleKey));
    }

    @Test
    public void shouldReturnAllPluginsWhenDcBundledPluginsAreNotSet()
    {
        // With no DC-only list, nothing is filtered even on SERVER, so the size stays 3.
        System.clearProperty("dcOnlyBundledPlugins");
        DCOnlyBundledPlugins.refresh();

        when(hostApplicationInformation.getHostingType()).thenReturn(HostingType.SERVER);

        Map<String, UpmAppManager.ApplicationDescriptorModuleInfo> applicationPlugins = applicationRelatedPluginsManager.getApplicationRelatedPlugins(asList(application));
        assertThat(applicationPlugins.size(), equalTo(3));
        assertTrue(applicationPlugins.containsKey(dcBundle1Key));
        assertTrue(applicationPlugins.containsKey(dcBundle2Key));
        assertTrue(applicationPlugins.containsKey(regularBundleKey));
    }

    @Test
    public void shouldReturnAllPluginsWhenDcBundledPluginsAreNotInBundledPlugins()
    {
        // The listed key matches none of the three plugins, so on SERVER nothing is removed and
        // the size stays 3.
        System.setProperty("dcOnlyBundledPlugins", "com.atlassian.another-plugin");
        DCOnlyBundledPlugins.refresh();

        when(hostApplicationInformation.getHostingType()).thenReturn(HostingType.SERVER);

        Map<String, UpmAppManager.ApplicationDescriptorModuleInfo> applicationPlugins = applicationRelatedPluginsManager.getApplicationRelatedPlugins(asList(application));
        assertThat(applicationPlugins.size(), equalTo(3));
        assertTrue(applicationPlugins.containsKey(dcBundle1Key));
        assertTrue(applicationPlugins.containsKey(dcBundle2Key));
        assertTrue(applicationPlugins.containsKey(regularBundleKey));
    }
}
