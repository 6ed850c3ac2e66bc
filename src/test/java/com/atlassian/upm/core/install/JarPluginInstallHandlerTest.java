/*
 * Exercises JarPluginInstallHandler against sample files from TestJarUtil. canInstallPlugin is
 * checked for jar and non-jar files, with and without a content type. installPlugin is checked
 * against a mocked PluginArtifactInstaller that, by default, returns a single mocked plugin for
 * any collection of artifacts. Legacy plugins, bare OSGi bundles, non-plugin jars and unknown
 * plugin versions each have a test for the expected result or exception. On-demand mode, switched
 * on through a system property, is expected to require system-admin permission.
 */
package com.atlassian.upm.core.install;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginArtifact;
import com.atlassian.upm.api.util.Option;
import com.atlassian.upm.core.DefaultHostApplicationInformation;
import com.atlassian.upm.core.rest.resources.permission.PermissionEnforcer;
import com.atlassian.upm.spi.PluginInstallException;
import com.atlassian.upm.spi.PluginInstallResult;
import com.google.common.collect.ImmutableList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

import static com.atlassian.upm.core.install.TestJarUtil.EMPTY_OBR_FILE;
import static com.atlassian.upm.core.install.TestJarUtil.NON_PLUGIN_JAR;
import static com.atlassian.upm.core.install.TestJarUtil.OSGI_BUNDLE;
import static com.atlassian.upm.core.install.TestJarUtil.PLUGINS_1_JAR;
import static com.atlassian.upm.core.install.TestJarUtil.PLUGINS_2_JAR;
import static com.atlassian.upm.core.install.TestJarUtil.PLUGINS_99_JAR;
import static com.atlassian.upm.core.install.TestJarUtil.UNKNOWN_TYPE_FILE;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.emptyIterable;
import static org.hamcrest.Matchers.sameInstance;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Matchers.anyCollectionOf;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

@RunWith(MockitoJUnitRunner.class)
public class JarPluginInstallHandlerTest
{
    @Mock DefaultHostApplicationInformation hostApplicationInformation;
    @Mock PermissionEnforcer permissionEnforcer;
    @Mock PluginArtifactInstaller artifactInstaller;
    @Mock Plugin plugin;
    
    @Rule public ExpectedException expectedException = ExpectedException.none();

    private JarPluginInstallHandler handler;
    
    @Before
    public void setUp() throws Exception
    {
        // Any artifact collection yields exactly this one plugin, so installs succeed unless a
        // test overrides the stub.
        when(artifactInstaller.installPlugins(anyCollectionOf(PluginArtifact.class)))
                .thenReturn(ImmutableList.of(plugin));
    
        handler = new JarPluginInstallHandler(hostApplicationInformation, permissionEnforcer, artifactInstaller);
    }
    
    @Test
    public void canInstallReturnsFalseForNonJarFileWithNoContentType() throws Exception
    {
        assertFalse(handler.canInstallPlugin(UNKNOWN_TYPE_FILE, Option.none(String.class)));
    }

    @Test
    public void canInstallReturnsFalseForNonJarFileWithXmlContentType() throws Exception
    {
        assertFalse(handler.canInstallPlugin(UNKNOWN_TYPE_FILE, Option.some("application/xml")));
    }

    @Test
    public void canInstallReturnsTrueForJarFileWithNoContentType() throws Exception
    {
        // A jar is accepted when no content type is given, so the file itself decides.
        assertTrue(handler.canInstallPlugin(PLUGINS_2_JAR, Option.none(String.class)));
    }

    @Test
    public void canInstallReturnsTrueForJarFileWithJarContentType() throws Exception
    {
        assertTrue(handler.canInstallPlugin(PLUGINS_2_JAR, Option.some("application/java-archive")));
    }

    @Test
    public void canInstallReturnsTrueForJarFileWithJarContentTypeAndAnyCharset() throws Exception
    {
        // The charset parameter is ignored; only the media type is compared.
        assertTrue(handler.canInstallPlugin(PLUGINS_2_JAR, Option.some("application/java-archive; charset=bogus")));
    }

    @Test
    public void canInstallReturnsFalseForObrFileWithNoContentType() throws Exception
    {
        assertFalse(handler.canInstallPlugin(EMPTY_OBR_FILE, Option.none(String.class)));
    }

    @Test
    public void canInstallReturnsFalseForObrFileWithJarContentType() throws Exception
    {
        // An OBR file is refused even when its content type claims a jar.
        assertFalse(handler.canInstallPlugin(EMPTY_OBR_FILE, Option.some("application/java-archive")));
    }
    
    @Test
    public void pluginIsInstalled() throws Exception
    {
        PluginInstallResult result = handler.installPlugin(PLUGINS_2_JAR, Option.none(String.class));
        assertThat(result.getPlugin(), sameInstance(plugin));
    }
    
    @Test
    public void pluginInstallsNoDependencies() throws Exception
    {
        PluginInstallResult result = handler.installPlugin(PLUGINS_2_JAR, Option.none(String.class));
        // The jar handler reports no dependencies, even though the installer is given a collection
        // of artifacts.
        assertThat(result.getDependencies(), emptyIterable());
    }
    
    @Test(expected = PluginInstallException.class)
    public void installThrowsExceptionIfArtifactInstallerReturnsNothing() throws Exception
    {
        // An empty result from the installer must become PluginInstallException.
        when(artifactInstaller.installPlugins(anyCollectionOf(PluginArtifact.class)))
            .thenReturn(ImmutableList.<Plugin>of());

        handler.installPlugin(PLUGINS_2_JAR, Option.none(String.class));
    }
    
    @Test(expected = PluginInstallException.class)
    public void installThrowsExceptionIfArtifactInstallerReturnsMultiplePlugins() throws Exception
    {
        Plugin plugin2 = mock(Plugin.class);
        // Two installed plugins from one file are also rejected: the handler requires exactly one.
        when(artifactInstaller.installPlugins(anyCollectionOf(PluginArtifact.class)))
            .thenReturn(ImmutableList.of(plugin, plugin2));

        handler.installPlugin(PLUGINS_2_JAR, Option.none(String.class));
    }

    @Test(expected=LegacyPluginsUnsupportedException.class)
    public void legacyPluginCannotBeInstalledInDisallowedApp() throws Exception
    {
        // PLUGINS_1_JAR is the legacy sample; with the host disallowing legacy plugins,
        // installation must be refused.
        when(hostApplicationInformation.canInstallLegacyPlugins()).thenReturn(false);
        handler.installPlugin(PLUGINS_1_JAR, Option.none(String.class));
    }

    @Test
    public void legacyPluginCanBeInstalledInAllowedApp() throws Exception
    {
        when(hostApplicationInformation.canInstallLegacyPlugins()).thenReturn(true);
        PluginInstallResult result = handler.installPlugin(PLUGINS_1_JAR, Option.none(String.class));
        assertThat(result.getPlugin(), sameInstance(plugin));
    }

    @Test
    public void osgiBundleWithNoPluginXmlCanBeInstalled() throws Exception
    {
        // An OSGi bundle with no plugin descriptor is still installable.
        PluginInstallResult result = handler.installPlugin(OSGI_BUNDLE, Option.none(String.class));
        assertThat(result.getPlugin(), sameInstance(plugin));
    }

    @Test(expected=UnknownPluginTypeException.class)
    public void jarWithNoBundleNameAndNoPluginXmlCannotBeInstalled() throws Exception
    {
        // A jar that is neither a bundle nor a plugin is rejected as an unknown type.
        handler.installPlugin(NON_PLUGIN_JAR, Option.none(String.class));
    }

    @Test(expected=UnrecognisedPluginVersionException.class)
    public void pluginWithUnknownPluginsVersionCannotBeInstalled() throws Exception
    {
        // A plugins version the handler doesn't recognise gets its own exception.
        handler.installPlugin(PLUGINS_99_JAR, Option.none(String.class));
    }

    @Test(expected=CannotInstallInOnDemandException.class)
    public void cannotInstallInOnDemandWithoutPermission() throws Exception
    {
        // class under test contains logic to check system property of 'on-demand'.  Do minimal methods for success.
        try
        {
            // isSystemAdmin is left unstubbed and so answers false, which makes on-demand mode
            // reject the install.
            System.setProperty("atlassian.upm.on.demand", "true");

            handler.installPlugin(PLUGINS_2_JAR, Option.none(String.class));
        }
        finally
        {
            // The property is cleared in finally so later tests in the same JVM don't run in
            // on-demand mode, even if the install throws.
            System.clearProperty("atlassian.upm.on.demand");
        }
    }

    @Test
    public void canInstallInOnDemandWithPermission() throws Exception
    {
        // class under test contains logic to check system property of 'on-demand'.  Do minimal methods for success.
        when(permissionEnforcer.isSystemAdmin()).thenReturn(true);

        try
        {
            System.setProperty("atlassian.upm.on.demand", "true");

            PluginInstallResult result = handler.installPlugin(PLUGINS_2_JAR, Option.none(String.class));
            assertThat(result.getPlugin(), sameInstance(plugin));
        }
        finally
        {
            // Cleared here as well, because the property is process-wide.
            System.clearProperty("atlassian.upm.on.demand");
        }
    }
}
