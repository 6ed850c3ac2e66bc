/*
 * Unit tests for PluginMetadataAccessorImpl, built from mocked ApplicationProperties and host
 * information plus a MockPlugins fixture that supplies the control-handler registry and metadata
 * manager. Each test defines or adjusts plugins on the fixture, then asks the accessor whether a
 * plugin is user installed or optional, or for its post-install, post-update or configure URI.
 * Tests that set override system properties clear them in a finally block, so the setting cannot
 * leak into later tests in the same JVM. The URL tests expect the accessor to trim the parameter
 * and resolve it against the base URL, and to return none when it is absent, blank or unparseable.
 */
package com.atlassian.upm.core.impl;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.upm.api.util.Option;
import com.atlassian.upm.core.DefaultHostApplicationInformation;
import com.atlassian.upm.core.HostingType;
import com.atlassian.upm.core.PluginMetadataAccessor;
import com.atlassian.upm.test.MockPlugins;

import java.net.URI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnitRunner;

import static com.atlassian.upm.api.util.Option.none;
import static com.atlassian.upm.api.util.Option.some;
import static org.hamcrest.Matchers.equalTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.when;

/**
 * The Silent runner keeps stubs that go unused, such as getBaseUrl in the tests that never read a
 * URL, from failing the test.
 */
@RunWith (MockitoJUnitRunner.Silent.class)
public class PluginMetadataAccessorImplTest
{
    // Key of the default fixture plugin; PLUGIN_KEY2 appears only as the second entry of the
    // comma-separated override lists.
    private static final String PLUGIN_KEY = "some-plugin-key";
    private static final String PLUGIN_KEY2 = "another-plugin-key";
    private static final String PLUGIN_VERSION = "1.0";
    // These three keys are expected to be reported as not user installed even when the fixture
    // flags them as user installed.
    private static final String LICENSE_STORAGE_PLUGIN_KEY = "com.atlassian.upm.plugin-license-storage-plugin";
    private static final String APP_MANAGER_PLUGIN_KEY = "com.atlassian.upm.upm-application-plugin";
    private static final String ROLE_BASED_LICENSING_PLUGIN_KEY = "com.atlassian.upm.role-based-licensing-plugin";

    // Returned by the mocked getBaseUrl; each expected URI is this prefix followed by the relative
    // path, e.g. "/bar" becomes BASE_URI + "/bar".
    private static final String BASE_URI = "http://foo";

    @Mock
    private ApplicationProperties applicationProperties;

    @Mock
    private DefaultHostApplicationInformation hostApplicationInformation;

    // JUnit creates a fresh test instance per method, so each test starts with an empty fixture.
    private MockPlugins mockPlugins = new MockPlugins();

    private MockPlugins.MockPluginInfo mockPlugin;
    private PluginMetadataAccessor metadata;

    @Before
    public void setup() {
        // The default plugin starts as not user installed, so the negative tests need no extra
        // setup.
        mockPlugin = mockPlugins.definePlugin(PLUGIN_KEY).setVersion(PLUGIN_VERSION).setUserInstalled(false);
        when(applicationProperties.getBaseUrl()).thenReturn(BASE_URI);
        // Built after the plugin is defined and the base URL is stubbed; it reads plugin state
        // through the fixture's registry and metadata manager.
        this.metadata = new PluginMetadataAccessorImpl(applicationProperties,
            mockPlugins.pluginControlHandlerRegistry, mockPlugins.metadataManager, hostApplicationInformation);
    }

    @Test
    public void assertThatActualUserInstalledPluginIsMarkedAsUserInstalledByDefault()
    {
        mockPlugin.setUserInstalled(true);
        // isUserInstalled is checked here with the OSGi form of the plugin; other tests pass the
        // UPM form.
        assertTrue(metadata.isUserInstalled(mockPlugin.osgiPlugin));
    }

    @Test
    public void assertThatNonUserInstalledPluginIsNotMarkedAsUserInstalledByDefault()
    {
        assertFalse(metadata.isUserInstalled(mockPlugin.osgiPlugin));
    }

    @Test
    public void licenseStoragePluginIsAlwaysSystem()
    {
        // The flag says user installed, yet false is expected: the key alone decides.
        MockPlugins.MockPluginInfo p = mockPlugins.definePlugin(LICENSE_STORAGE_PLUGIN_KEY).setUserInstalled(true);
        assertFalse(metadata.isUserInstalled(p.upmPlugin));
    }

    @Test
    public void appManagerPluginIsAlwaysSystem()
    {
        MockPlugins.MockPluginInfo p =  mockPlugins.definePlugin(APP_MANAGER_PLUGIN_KEY).setUserInstalled(true);
        assertFalse(metadata.isUserInstalled(p.upmPlugin));
    }

    @Test
    public void roleBasedLicensingPluginIsAlwaysSystem()
    {
        MockPlugins.MockPluginInfo p =  mockPlugins.definePlugin(ROLE_BASED_LICENSING_PLUGIN_KEY).setUserInstalled(true);
        assertFalse(metadata.isUserInstalled(p.upmPlugin));
    }

    @Test
    public void anyPluginCanBeOverriddenAsSystemViaSysprop()
    {
        try
        {
            // The property holds a comma-separated key list; the tested plugin is the first entry
            // and PLUGIN_KEY2 the second.
            System.setProperty("atlassian.upm.required.plugins.override", PLUGIN_KEY + "," + PLUGIN_KEY2);
            mockPlugin.setUserInstalled(true);
            // Even with the user-installed flag set, listing the key is expected to make the
            // plugin count as system.
            assertFalse(metadata.isUserInstalled(mockPlugin.upmPlugin));
        }
        finally
        {
            // Cleared in finally so the override does not affect other tests even when the
            // assertion fails.
            System.clearProperty("atlassian.upm.required.plugins.override");
        }
    }

    @Test
    public void actualOptionalPluginIsMarkedAsOptionalByDefault()
    {
        mockPlugin.setOptional(true);
        assertTrue(metadata.isOptional(mockPlugin.upmPlugin));
    }

    @Test
    public void actualRequiredPluginIsMarkedAsRequiredByDefault()
    {
        mockPlugin.setOptional(false);
        assertFalse(metadata.isOptional(mockPlugin.upmPlugin));
    }

    @Test
    public void anyPluginCanBeOverriddenAsRequiredViaSysprop()
    {
        try
        {
            System.setProperty("atlassian.upm.required.plugins.override", PLUGIN_KEY + "," + PLUGIN_KEY2);
            // The same required-plugins property is expected to make the plugin non-optional
            // without touching its optional flag.
            assertFalse(metadata.isOptional(mockPlugin.upmPlugin));
        }
        finally
        {
            System.clearProperty("atlassian.upm.required.plugins.override");
        }
    }

    @Test
    public void actualOptionalModuleIsMarkedAsOptionalByDefault()
    {
        String modKey = "mod1";
        mockPlugin.setModules(modKey);
        // Optionality is set per module key on the fixture plugin.
        mockPlugin.setModuleOptional(modKey, true);

        assertTrue(metadata.isOptional(mockPlugin.getModule(modKey)));
    }

    @Test
    public void actualRequiredModuleIsMarkedAsRequiredByDefault()
    {
        String modKey = "mod1";
        mockPlugin.setModules(modKey);
        mockPlugin.setModuleOptional(modKey, false);
        assertFalse(metadata.isOptional(mockPlugin.getModule(modKey)));
    }

    @Test
    public void anyModuleCanBeOverriddenAsRequiredViaSysprop()
    {
        String modKey = "mod1";
        mockPlugin.setModules(modKey);
        mockPlugin.setModuleOptional(modKey, true);

        try
        {
            // Module overrides use the form pluginKey:moduleKey, here "some-plugin-key:mod1".
            System.setProperty("atlassian.upm.required.modules.override", PLUGIN_KEY + ":" + modKey);
            assertFalse(metadata.isOptional(mockPlugin.getModule(modKey)));
        }
        finally
        {
            System.clearProperty("atlassian.upm.required.modules.override");
        }
    }

    @Test
    public void assertThatLegacyUserInstalledPluginsOverrideDoesNotWorkWhenBehindTheFirewall()
    {
        try
        {
            System.setProperty("atlassian.upm.user.installed.override", PLUGIN_KEY);
            // The fixture plugin is not user installed and naming it in this legacy property is
            // expected to leave the result false.
            assertFalse(metadata.isUserInstalled(mockPlugin.osgiPlugin));
        }
        finally
        {
            System.clearProperty("atlassian.upm.user.installed.override");
        }
    }

    @Test
    public void assertThatP2UserInstalledPluginsOverrideDoesNotWorkWhenBehindTheFirewall()
    {
        try
        {
            System.setProperty("atlassian.upm.user.installed.p2.override", PLUGIN_KEY);
            // Same expectation for the p2 variant of the user-installed override.
            assertFalse(metadata.isUserInstalled(mockPlugin.osgiPlugin));
        }
        finally
        {
            System.clearProperty("atlassian.upm.user.installed.p2.override");
        }
    }

    @Test
    public void postInstallUrlIsNoneIfParamIsAbsent()
    {
        // No post.install.url param was set, so none is expected.
        assertEquals(none(URI.class), metadata.getPostInstallUri(mockPlugin.upmPlugin));
    }

    @Test
    public void postInstallUrlIsNoneIfParamIsBlank()
    {
        // An empty value is treated like a missing one.
        mockPlugin.setPluginInfoParam("post.install.url", some(""));
        assertEquals(none(URI.class), metadata.getPostInstallUri(mockPlugin.upmPlugin));
    }

    @Test
    public void postInstallUrlIsPresentIfParamIsNotBlank()
    {
        // A relative path is resolved against the base URL: "/bar" becomes BASE_URI + "/bar".
        mockPlugin.setPluginInfoParam("post.install.url", some("/bar"));
        assertEquals(some(URI.create(BASE_URI + "/bar")),
            metadata.getPostInstallUri(mockPlugin.upmPlugin));
    }

    @Test
    public void spacesInPostInstallUrlIsTrimmed()
    {
        // Leading and trailing spaces are expected to be stripped before the URI is built.
        mockPlugin.setPluginInfoParam("post.install.url",
            some("  /foo/bar  "));
        assertThat(metadata.getPostInstallUri(mockPlugin.upmPlugin),
            equalTo(some(URI.create(BASE_URI + "/foo/bar"))));
    }

    @Test
    public void newLineInPostInstallUrlIsTrimmed()
    {
        // Newlines around the value are expected to be stripped like spaces.
        mockPlugin.setPluginInfoParam("post.install.url",
            some("\n\n/foo/bar\n"));
        assertThat(metadata.getPostInstallUri(mockPlugin.upmPlugin),
            equalTo(some(URI.create(BASE_URI + "/foo/bar"))));
    }

    @Test
    public void postInstallUrlIsNoneIfUriParamIsInvalid()
    {
        // A value with spaces cannot be parsed as a URI; the accessor is expected to return none
        // rather than throw.
        mockPlugin.setPluginInfoParam("post.install.url",
            some("this is an invalid url"));
        assertThat(metadata.getPostInstallUri(mockPlugin.upmPlugin), equalTo(Option.<URI> none()));
    }

    @Test
    public void postInstallUrlIsCorrectForUriWithQueryParams()
    {
        // The query string, including the & separator, is expected to survive resolution
        // unchanged.
        mockPlugin.setPluginInfoParam("post.install.url",
            some("/foo/bar?test=blah&again=aaa"));
        assertThat(metadata.getPostInstallUri(mockPlugin.upmPlugin),
            equalTo(some(URI.create(BASE_URI + "/foo/bar?test=blah&again=aaa"))));
    }

    // The post-update tests repeat the post-install cases against the post.update.url param.
    @Test
    public void postUpdateUrlIsNoneIfParamIsAbsent()
    {
        assertEquals(none(URI.class), metadata.getPostUpdateUri(mockPlugin.upmPlugin));
    }

    @Test
    public void postUpdateUrlIsNoneIfParamIsBlank()
    {
        mockPlugin.setPluginInfoParam("post.update.url", some(""));
        assertEquals(none(URI.class), metadata.getPostUpdateUri(mockPlugin.upmPlugin));
    }

    @Test
    public void postUpdateUrlIsPresentIfParamIsNotBlank()
    {
        mockPlugin.setPluginInfoParam("post.update.url", some("/bar"));
        assertEquals(some(URI.create(BASE_URI + "/bar")),
            metadata.getPostUpdateUri(mockPlugin.upmPlugin));
    }

    @Test
    public void spacesInPostUpdateUrlIsTrimmed()
    {
        mockPlugin.setPluginInfoParam("post.update.url", some("  /foo/bar  "));
        assertThat(metadata.getPostUpdateUri(mockPlugin.upmPlugin),
            equalTo(some(URI.create(BASE_URI + "/foo/bar"))));
    }

    @Test
    public void newLineInPostUpdateUrlIsTrimmed()
    {
        mockPlugin.setPluginInfoParam("post.update.url",
            some("\n\n/foo/bar\n"));
        assertThat(metadata.getPostUpdateUri(mockPlugin.upmPlugin),
            equalTo(some(URI.create(BASE_URI + "/foo/bar"))));
    }

    @Test
    public void postUpdateUrlIsNoneIfUriParamIsInvalid()
    {
        mockPlugin.setPluginInfoParam("post.update.url", some("this is an invalid url"));
        assertThat(metadata.getPostUpdateUri(mockPlugin.upmPlugin), equalTo(Option.<URI> none()));
    }

    @Test
    public void postUpdateUrlIsCorrectForUriWithQueryParams()
    {
        mockPlugin.setPluginInfoParam("post.update.url",
            some("/foo/bar?test=blah&again=aaa"));
        assertThat(metadata.getPostUpdateUri(mockPlugin.upmPlugin),
            equalTo(some(URI.create(BASE_URI + "/foo/bar?test=blah&again=aaa"))));
    }

    // The configure URL tests repeat the same cases against the configure.url param.
    @Test
    public void configureUrlIsNoneIfParamIsAbsent()
    {
        assertEquals(none(URI.class), metadata.getConfigureUrl(mockPlugin.upmPlugin));
    }
    
    @Test
    public void configureUrlIsNoneIfParamIsBlank()
    {
        mockPlugin.setPluginInfoParam("configure.url", some(""));
        assertEquals(none(URI.class), metadata.getConfigureUrl(mockPlugin.upmPlugin));
    }
    
    @Test
    public void configureUrlIsPresentIfParamIsNotBlank()
    {
        mockPlugin.setPluginInfoParam("configure.url", some("/bar"));
        assertEquals(some(URI.create(BASE_URI + "/bar")), metadata.getConfigureUrl(mockPlugin.upmPlugin));
    }
    
    @Test
    public void spacesInConfigureUrlIsTrimmed()
    {
        mockPlugin.setPluginInfoParam("configure.url", some("  /foo/bar  "));
        assertThat(metadata.getConfigureUrl(mockPlugin.upmPlugin), equalTo(some(URI.create(BASE_URI + "/foo/bar"))));
    }
    
    @Test
    public void newLineInConfigureUrlIsTrimmed()
    {
        mockPlugin.setPluginInfoParam("configure.url", some("\n\n/foo/bar\n"));
        assertThat(metadata.getConfigureUrl(mockPlugin.upmPlugin), equalTo(some(URI.create(BASE_URI + "/foo/bar"))));
    }

    @Test
    public void configureUrlIsNoneIfUriParamIsInvalid()
    {
        mockPlugin.setPluginInfoParam("configure.url", some("this is an invalid url"));
        assertThat(metadata.getConfigureUrl(mockPlugin.upmPlugin), equalTo(Option.<URI> none()));
    }

    @Test
    public void configureUrlIsCorrectForUriWithQueryParams()
    {
        mockPlugin.setPluginInfoParam("configure.url", some("/foo/bar?test=blah&again=aaa"));
        assertThat(metadata.getConfigureUrl(mockPlugin.upmPlugin),
            equalTo(some(URI.create(BASE_URI + "/foo/bar?test=blah&again=aaa"))));
    }

    @Test
    public void dcOnlyBundledPluginShouldBeUserInstalledForServer() {
        // The default plugin is marked bundled, which would otherwise count against it being user
        // installed.
        mockPlugin.setBundled(true);
        // A second definePlugin call with the same key supplies the handle on which the
        // server-licensing param is set.
        MockPlugins.MockPluginInfo pluginInfo = mockPlugins.definePlugin(PLUGIN_KEY);
        pluginInfo.setServerLicensing("true");
        // On SERVER hosting, the bundled plugin with server licensing set to "true" is expected to
        // count as user installed.
        when(hostApplicationInformation.getHostingType()).thenReturn(HostingType.SERVER);
        assertThat(metadata.isUserInstalled(mockPlugin.upmPlugin), equalTo(true));
    }

    @Test
    public void dcOnlyBundledPluginShouldNotBeUserInstalledForDC() {
        mockPlugin.setBundled(true);
        MockPlugins.MockPluginInfo pluginInfo = mockPlugins.definePlugin(PLUGIN_KEY);
        pluginInfo.setServerLicensing("true");
        // The same plugin on DATA_CENTER hosting is expected not to count as user installed; this
        // check passes the OSGi form of the plugin.
        when(hostApplicationInformation.getHostingType()).thenReturn(HostingType.DATA_CENTER);
        assertThat(metadata.isUserInstalled(mockPlugin.osgiPlugin), equalTo(false));
    }
}
