/*
 * Unit tests for ApplicationPluginsManagerImpl. They check how it finds an application key among a
 * plugin's module descriptors, and which plugin keys it reports as application-related on Server
 * and Data Center hosts. The manager is a Mockito spy built from mocked host information, app
 * manager, metadata and plugin retriever, and getPluginsInApplication is stubbed to a fixed list
 * of three keys. Each plugin looked up through the retriever carries PluginInformation whose
 * "server-licensing-enabled" parameter is "true", "false" or absent. The tests expect entries
 * marked "true" to be dropped on a SERVER host, and everything to be kept on DATA_CENTER or when
 * the flag is not "true".
 */
package com.atlassian.upm.core.impl;

import com.atlassian.application.api.Application;
import com.atlassian.application.api.ApplicationAccess;
import com.atlassian.application.api.ApplicationKey;
import com.atlassian.application.api.ApplicationManager;
import com.atlassian.application.api.ApplicationPlugin;
import com.atlassian.application.api.PluginApplication;
import com.atlassian.application.host.plugin.ApplicationMetaDataModuleDescriptor;
import com.atlassian.plugin.DummyPlugin;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugin.metadata.PluginMetadataManager;
import com.atlassian.sal.api.license.SingleProductLicenseDetailsView;
import com.atlassian.upm.MockApplicationPlugin;
import com.atlassian.upm.api.util.Option;
import com.atlassian.upm.api.util.Pair;
import com.atlassian.upm.core.ApplicationPluginsManager;
import com.atlassian.upm.core.HostingType;
import com.atlassian.upm.core.PluginRetriever;
import com.atlassian.upm.core.VersionAwareHostApplicationInformation;
import com.google.common.collect.ImmutableList;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnitRunner;

import static com.atlassian.application.api.ApplicationKey.valueOf;
import static com.atlassian.upm.api.util.Option.none;
import static com.atlassian.upm.api.util.Option.some;
import static com.atlassian.upm.api.util.Pair.pair;
import static org.hamcrest.CoreMatchers.equalTo;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;

@RunWith(MockitoJUnitRunner.class)
public class ApplicationPluginsManagerTest {
    @Mock UpmAppManager upmAppManager;
    @Mock PluginMetadataManager metadata;
    @Mock ApplicationManager applicationManager;
    @Mock VersionAwareHostApplicationInformation versionAwareHostApplicationInformation;
    @Mock PluginRetriever pluginRetriever;
    /**
     * This host-framework plugin has its module descriptors scanned for an application key; the
     * UPM-core plugin mocks below are fully qualified because both types are named Plugin.
     */
    @Mock private Plugin plugin;
    @Mock private com.atlassian.upm.core.Plugin dcBundle1Plugin;
    @Mock private com.atlassian.upm.core.Plugin dcBundle2Plugin;
    @Mock private com.atlassian.upm.core.Plugin regularApplicationPlugin;
    @Mock private com.atlassian.upm.core.Plugin regularPlugin;
    @Mock private ApplicationMetaDataModuleDescriptor applicationMetaDataModuleDescriptor;
    /**
     * It has no parameters, so it stands for a plugin with no server-licensing flag at all.
     */
    private PluginInformation pluginInformation = new PluginInformation();
    /**
     * Set to "true" in setUp and handed to both DC bundle plugins.
     */
    private PluginInformation pluginInformationServerLicensing = new PluginInformation();
    /**
     * Set to "false" in setUp and handed to the regular application plugin.
     */
    private PluginInformation pluginInformationNoServerLicensing = new PluginInformation();

    /**
     * Returned by plugin.getModuleDescriptors(); setUp puts three plain descriptor mocks in it and
     * some tests append the application metadata descriptor after them. JUnit builds a new test
     * instance per method, so these appends do not carry over between tests.
     */
    List<ModuleDescriptor<?>> descriptors = new ArrayList<>();

    ApplicationPluginsManager applicationPluginsManager;

    final String dcBundle1Key = "com.test.dc.applugin";
    final String dcBundle2Key = "com.atlassian.test.dc-app-plugin";
    final String regularBundleKey = "org.test.regular-app-plugin";
    final String primaryApplicationKey = "com.test.jira-software";
    /**
     * Passed as the application list to getApplicationRelatedPlugins; because
     * getPluginsInApplication is stubbed for any argument, this plugin's contents do not change
     * the canned input.
     */
    final Plugin application = new DummyPlugin();


    /**
     * Canned result of getPluginsInApplication: three distinct plugin keys, all pointing at the
     * same primary application key with type APPLICATION, so the tests tell them apart only by the
     * licensing flag each key's plugin carries.
     */
    final Iterable<Pair<String, UpmAppManager.ApplicationDescriptorModuleInfo>> applicationPlugins = ImmutableList.copyOf(new Pair[]{
        pair(dcBundle1Key, new UpmAppManager.ApplicationDescriptorModuleInfo(primaryApplicationKey, UpmAppManager.ApplicationPluginType.APPLICATION)),
        pair(regularBundleKey, new UpmAppManager.ApplicationDescriptorModuleInfo(primaryApplicationKey, UpmAppManager.ApplicationPluginType.APPLICATION)),
        pair(dcBundle2Key, new UpmAppManager.ApplicationDescriptorModuleInfo(primaryApplicationKey, UpmAppManager.ApplicationPluginType.APPLICATION))
    });

    @Before
    public void setUp() {
        // Every test runs with application support reported as enabled.
        when(upmAppManager.isApplicationSupportEnabled()).thenReturn(true);
        when(metadata.isUserInstalled(any())).thenReturn(true);

        // Spied so that one real method can be replaced below while the rest of the manager runs
        // as written.
        applicationPluginsManager = spy(new ApplicationPluginsManagerImpl(versionAwareHostApplicationInformation,
                upmAppManager, metadata, pluginRetriever));

        // doReturn/when is used because when(spy.getPluginsInApplication(...)) would invoke the
        // real method during stubbing; the call goes through the implementation type rather than
        // the interface-typed field.
        doReturn(applicationPlugins).when((ApplicationPluginsManagerImpl) applicationPluginsManager).getPluginsInApplication(any());
        pluginInformationServerLicensing.addParameter("server-licensing-enabled", "true");
        pluginInformationNoServerLicensing.addParameter("server-licensing-enabled", "false");
        // Each retriever lookup returns a mock whose PluginInformation carries the flag: dcBundle1
        // and dcBundle2 get "true", the regular application plugin gets "false".
        when(pluginRetriever.getPlugin(dcBundle1Key)).thenReturn(Option.option(dcBundle1Plugin));
        when(dcBundle1Plugin.getPluginInformation()).thenReturn(pluginInformationServerLicensing);
        when(pluginRetriever.getPlugin(dcBundle2Key)).thenReturn(Option.option(dcBundle2Plugin));
        when(dcBundle2Plugin.getPluginInformation()).thenReturn(pluginInformationServerLicensing);
        when(pluginRetriever.getPlugin(regularBundleKey)).thenReturn(Option.option(regularApplicationPlugin));
        when(regularApplicationPlugin.getPluginInformation()).thenReturn(pluginInformationNoServerLicensing);
        // regularPlugin has no flag; it backs the two non-DC keys in the SERVER key-set test.
        when(regularPlugin.getPluginInformation()).thenReturn(pluginInformation);
        // Tests add to descriptors after the stub below is set, and those additions still show
        // because thenReturn hands back this same list object.
        setModuleDescriptorsForPlugin();
        when(plugin.getModuleDescriptors()).thenReturn(descriptors);
    }

    /**
     * Three unrelated descriptor mocks, so an application descriptor added by a test sits after
     * non-matching entries rather than first.
     */
    private void setModuleDescriptorsForPlugin() {
        ModuleDescriptor anotherModuleDescriptor1 = mock(ModuleDescriptor.class);
        ModuleDescriptor anotherModuleDescriptor2 = mock(ModuleDescriptor.class);
        ModuleDescriptor anotherModuleDescriptor3 = mock(ModuleDescriptor.class);
        descriptors.add(anotherModuleDescriptor1);
        descriptors.add(anotherModuleDescriptor2);
        descriptors.add(anotherModuleDescriptor3);
    }

    /**
     * The key comes from the metadata descriptor's ApplicationKey and is expected back as its
     * plain string inside some(...).
     */
    @Test
    public void shouldReturnApplicationPluginKey() {
        descriptors.add(applicationMetaDataModuleDescriptor);
        when(applicationMetaDataModuleDescriptor.getApplicationKey()).thenReturn(valueOf("atlassian.application"));
        Assert.assertEquals(some("atlassian.application"), applicationPluginsManager.getApplicationKey(plugin));
    }

    /**
     * Only the three plain descriptors are present, so the expected result is none().
     */
    @Test
    public void shouldReturnNoApplicationPluginKey() {
        Assert.assertEquals(none(), applicationPluginsManager.getApplicationKey(plugin));
    }

    /**
     * isApplication is checked the same way as getApplicationKey: true once the metadata
     * descriptor is present.
     */
    @Test
    public void shouldReturnTrueForPluginWithApplicationDescriptor() {
        descriptors.add(applicationMetaDataModuleDescriptor);
        when(applicationMetaDataModuleDescriptor.getApplicationKey()).thenReturn(valueOf("atlassian.application"));
        assertTrue(applicationPluginsManager.isApplication(plugin));
    }

    /**
     * With only the plain descriptors the plugin is not an application.
     */
    @Test
    public void shouldReturnFalseForPluginWithoutApplicationDescriptor() {
        assertFalse(applicationPluginsManager.isApplication(plugin));
    }

    /**
     * One application lists four plugins; on DATA_CENTER all four keys are expected, including the
     * two DC bundles whose flag is "true", even though the two non-DC keys have no retriever stub
     * in this test.
     */
    @Test
    public void shouldIncludeAllAppPluginsOnDCHost() {
        when(versionAwareHostApplicationInformation.getHostingType()).thenReturn(HostingType.DATA_CENTER);
        when(upmAppManager.getAppManager()).thenReturn(Option.option(applicationManager));
        when(applicationManager.getApplications()).thenReturn(Arrays.asList(createMockApplication()));

        Set<String> applicationPluginKeys = applicationPluginsManager.getApplicationRelatedPluginKeys();
        assertThat(applicationPluginKeys.size(), equalTo(4));
    }

    /**
     * On SERVER the two DC bundle keys carry "true" and are expected to be dropped; the two non-DC
     * keys resolve to regularPlugin with no flag and stay, giving 2 of 4.
     */
    @Test
    public void shouldExcludeDcBundledPluginsOnServerHost() {
        when(versionAwareHostApplicationInformation.getHostingType()).thenReturn(HostingType.SERVER);
        when(upmAppManager.getAppManager()).thenReturn(Option.option(applicationManager));
        when(applicationManager.getApplications()).thenReturn(Arrays.asList(createMockApplication()));
        when(pluginRetriever.getPlugin("com.atlassian.not-dc-plugin")).thenReturn(Option.option(regularPlugin));
        when(pluginRetriever.getPlugin("com.atlassian.not-dc-plugin2")).thenReturn(Option.option(regularPlugin));

        Set<String> applicationPluginKeys = applicationPluginsManager.getApplicationRelatedPluginKeys();
        assertThat(applicationPluginKeys.size(), equalTo(2));
    }

    /**
     * Traces the setUp flags on SERVER: dcBundle1 and dcBundle2 are "true" and removed, the
     * regular key with "false" remains, leaving a map of size 1.
     */
    @Test
    public void shouldExcludeDcBundledPluginsWhenHostIsServerType() {
        when(versionAwareHostApplicationInformation.getHostingType()).thenReturn(HostingType.SERVER);

        Map<String, UpmAppManager.ApplicationDescriptorModuleInfo> applicationRelatedPlugins =
                applicationPluginsManager.getApplicationRelatedPlugins(Arrays.asList(application));

        assertThat(applicationRelatedPlugins.size(), equalTo(1));
        assertFalse(applicationRelatedPlugins.containsKey(dcBundle1Key));
        assertFalse(applicationRelatedPlugins.containsKey(dcBundle2Key));
        assertTrue(applicationRelatedPlugins.containsKey(regularBundleKey));
    }

    /**
     * On DATA_CENTER all three entries are kept whatever their licensing flag says.
     */
    @Test
    public void shouldIncludeDcBundledPluginsWhenHostIsDataCenterType() {
        // Both DC bundles are still flagged "true" by setUp, so only the hosting type differs from
        // the SERVER test above.
        when(versionAwareHostApplicationInformation.getHostingType()).thenReturn(HostingType.DATA_CENTER);

        Map<String, UpmAppManager.ApplicationDescriptorModuleInfo> applicationPlugins =
                applicationPluginsManager.getApplicationRelatedPlugins(Arrays.asList(application));

        assertThat(applicationPlugins.size(), equalTo(3));
        assertTrue(applicationPlugins.containsKey(dcBundle1Key));
        assertTrue(applicationPlugins.containsKey(dcBundle2Key));
        assertTrue(applicationPlugins.containsKey(regularBundleKey));
    }

    @Test
    public void shouldReturnAllPluginsWhenDcBundledPluginsAreNotSet() {
        // All three keys are restubbed to the parameterless PluginInformation, so on SERVER a
        // missing flag is expected to keep every entry, 3 of 3.
        when(versionAwareHostApplicationInformation.getHostingType()).thenReturn(HostingType.SERVER);
        when(pluginRetriever.getPlugin(dcBundle1Key)).thenReturn(Option.option(dcBundle1Plugin));
        when(dcBundle1Plugin.getPluginInformation()).thenReturn(pluginInformation);
        when(pluginRetriever.getPlugin(dcBundle2Key)).thenReturn(Option.option(dcBundle2Plugin));
        when(dcBundle2Plugin.getPluginInformation()).thenReturn(pluginInformation);
        when(pluginRetriever.getPlugin(regularBundleKey)).thenReturn(Option.option(regularApplicationPlugin));
        when(regularApplicationPlugin.getPluginInformation()).thenReturn(pluginInformation);

        Map<String, UpmAppManager.ApplicationDescriptorModuleInfo> applicationPlugins =
                applicationPluginsManager.getApplicationRelatedPlugins(Arrays.asList(application));

        assertThat(applicationPlugins.size(), equalTo(3));
        assertTrue(applicationPlugins.containsKey(dcBundle1Key));
        assertTrue(applicationPlugins.containsKey(dcBundle2Key));
        assertTrue(applicationPlugins.containsKey(regularBundleKey));
    }

    @Test
    public void shouldReturnAllPluginsWhenDcBundledPluginsAreNotInBundledPlugins() {
        // Only the two DC bundles lose their flag here; the regular plugin keeps "false" from
        // setUp, and all three keys are still expected.
        when(versionAwareHostApplicationInformation.getHostingType()).thenReturn(HostingType.SERVER);
        when(dcBundle1Plugin.getPluginInformation()).thenReturn(pluginInformation);
        when(dcBundle2Plugin.getPluginInformation()).thenReturn(pluginInformation);

        Map<String, UpmAppManager.ApplicationDescriptorModuleInfo> applicationPlugins =
                applicationPluginsManager.getApplicationRelatedPlugins(Arrays.asList(application));

        assertThat(applicationPlugins.size(), equalTo(3));
        assertTrue(applicationPlugins.containsKey(dcBundle1Key));
        assertTrue(applicationPlugins.containsKey(dcBundle2Key));
        assertTrue(applicationPlugins.containsKey(regularBundleKey));
    }
    /**
     * Builds one application whose four APPLICATION-type plugins are the two DC bundle keys plus
     * two keys that setUp never registers with the retriever.
     */
    private Application createMockApplication() {
        MockApplicationPlugin mockApplicationPlugin = new MockApplicationPlugin(dcBundle1Key, ApplicationPlugin.PluginType.APPLICATION);
        MockApplicationPlugin mockApplicationPlugin2 = new MockApplicationPlugin(dcBundle2Key, ApplicationPlugin.PluginType.APPLICATION);
        MockApplicationPlugin mockApplicationPlugin3 = new MockApplicationPlugin("com.atlassian.not-dc-plugin", ApplicationPlugin.PluginType.APPLICATION);
        MockApplicationPlugin mockApplicationPlugin4 = new MockApplicationPlugin("com.atlassian.not-dc-plugin2", ApplicationPlugin.PluginType.APPLICATION);
        MockApplication mockApplication = new MockApplication(valueOf("test.product.application"));
        mockApplication.setPlugins(Arrays.asList(mockApplicationPlugin, mockApplicationPlugin2, mockApplicationPlugin3, mockApplicationPlugin4));
        return mockApplication;
    }

    /**
     * Minimal PluginApplication stub: only getKey and getPlugins return real values. Every other
     * accessor returns null, including the Option-returning ones, which give null rather than an
     * empty Option.
     */
    static class MockApplication implements PluginApplication {

        private final ApplicationKey key;
        /**
         * Null until setPlugins is called; getPlugins returns it as is.
         */
        Iterable<ApplicationPlugin> applicationPlugins;

        MockApplication(ApplicationKey key) {
            this.key = key;
        }

        void setPlugins(Iterable<ApplicationPlugin> applicationPlugins) {
            this.applicationPlugins = applicationPlugins;
        }

        @Override
        public ApplicationKey getKey() {
            return key;
        }

        @Override
        public String getName() {
            return null;
        }

        @Override
        public String getDescription() {
            return null;
        }

        @Override
        public String getVersion() {
            return null;
        }

        @Override
        public String getUserCountDescription(io.atlassian.fugue.Option<Integer> users) {
            return null;
        }

        @Override
        public io.atlassian.fugue.Option<URI> getConfigurationURI() {
            return null;
        }

        @Override
        public io.atlassian.fugue.Option<URI> getPostInstallURI() {
            return null;
        }

        @Override
        public io.atlassian.fugue.Option<URI> getPostUpdateURI() {
            return null;
        }

        @Override
        public io.atlassian.fugue.Option<URI> getProductHelpServerSpaceURI() {
            return null;
        }

        @Override
        public io.atlassian.fugue.Option<URI> getProductHelpCloudSpaceURI() {
            return null;
        }

        @Override
        public DateTime buildDate() {
            return null;
        }

        @Override
        public io.atlassian.fugue.Option<SingleProductLicenseDetailsView> getLicense() {
            return null;
        }

        @Override
        public ApplicationAccess getAccess() {
            return null;
        }

        @Override
        public String getDefaultGroup() {
            return null;
        }

        @Override
        public void clearConfiguration() {

        }

        @Override
        public String getDefinitionModuleKey() {
            return null;
        }

        @Override
        public Iterable<ApplicationPlugin> getPlugins() {
            return applicationPlugins;
        }

        @Override
        public ApplicationPlugin getPrimaryPlugin() {
            return null;
        }

        /**
         * Returns null even though getPlugins holds the plugin list, so only getPlugins reflects
         * setPlugins.
         */
        @Override
        public Iterable<ApplicationPlugin> getApplicationPlugins() {
            return null;
        }

        @Override
        public Iterable<ApplicationPlugin> getUtilityPlugins() {
            return null;
        }
    }

}
