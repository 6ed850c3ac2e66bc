/*
 * Unit tests for XmlPluginInstallHandler, using mocks for host information, permission enforcer,
 * artifact installer and plugin. The canInstallPlugin tests fix which files and content types are
 * accepted: the XML fixture is accepted with no content type, or with text/xml or application/xml
 * and any charset. The .txt file, the jar and XML containing remote-plugin-container are rejected.
 * The installPlugin tests cover the single-plugin result, the empty dependency list, failure when
 * the installer returns zero or several plugins, the host's XML-plugin switch, and the on-demand
 * system property with and without system-admin rights.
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

import static com.atlassian.upm.core.install.TestJarUtil.PLUGINS_2_JAR;
import static com.atlassian.upm.core.install.TestJarUtil.REMOTE_XML_PLUGIN;
import static com.atlassian.upm.core.install.TestJarUtil.UNKNOWN_TYPE_FILE;
import static com.atlassian.upm.core.install.TestJarUtil.XML_PLUGIN;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.emptyIterable;
import static org.hamcrest.Matchers.sameInstance;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Matchers.anyCollectionOf;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

@RunWith(MockitoJUnitRunner.class)
public class XmlPluginInstallHandlerTest
{
    @Mock DefaultHostApplicationInformation hostApplicationInformation;
    @Mock PermissionEnforcer permissionEnforcer;
    @Mock PluginArtifactInstaller artifactInstaller;
    @Mock Plugin plugin;

    @Rule public ExpectedException expectedException = ExpectedException.none();

    private XmlPluginInstallHandler handler;

    @Before
    public void setUp() throws Exception
    {
        // By default the installer reports exactly the one mocked plugin; tests that need zero or
        // two plugins replace this stub.
        when(artifactInstaller.installPlugins(anyCollectionOf(PluginArtifact.class))).thenReturn(ImmutableList.of(plugin));
        // The handler is rebuilt for each test so it uses that test's mocks.
        handler = new XmlPluginInstallHandler(hostApplicationInformation, permissionEnforcer, artifactInstaller);
    }

    @Test
    public void canInstallReturnsFalseForNonXmlFileWithNoContentType() throws Exception
    {
        // UNKNOWN_TYPE_FILE is an empty .txt file.
        assertFalse(handler.canInstallPlugin(UNKNOWN_TYPE_FILE, Option.none(String.class)));
    }

    @Test
    public void canInstallReturnsFalseForJarFileWithNoContentType() throws Exception
    {
        // PLUGINS_2_JAR holds a valid versioned descriptor, yet the handler refuses it because it
        // is a jar.
        assertFalse(handler.canInstallPlugin(PLUGINS_2_JAR, Option.none(String.class)));
    }

    @Test
    public void canInstallReturnsFalseForJarFileWithJarContentType() throws Exception
    {
        assertFalse(handler.canInstallPlugin(PLUGINS_2_JAR, Option.some("application/java-archive")));
    }

    @Test
    public void canInstallReturnsTrueForXmlFileWithNoContentType() throws Exception
    {
        assertTrue(handler.canInstallPlugin(XML_PLUGIN, Option.none(String.class)));
    }

    @Test
    public void canInstallReturnsTrueForXmlFileWithTextXmlContentType() throws Exception
    {
        assertTrue(handler.canInstallPlugin(XML_PLUGIN, Option.some("text/xml")));
    }

    @Test
    public void canInstallReturnsTrueForXmlFileWithTextXmlContentTypeAndAnyCharset() throws Exception
    {
        // Only the media type before the semicolon counts, so charset=bogus must not cause a
        // rejection.
        assertTrue(handler.canInstallPlugin(XML_PLUGIN, Option.some("text/xml; charset=bogus")));
    }

    @Test
    public void canInstallReturnsTrueForXmlFileWithApplicationXmlContentType() throws Exception
    {
        assertTrue(handler.canInstallPlugin(XML_PLUGIN, Option.some("application/xml")));
    }

    @Test
    public void canInstallReturnsTrueForXmlFileWithApplicationXmlContentTypeAndAnyCharset() throws Exception
    {
        assertTrue(handler.canInstallPlugin(XML_PLUGIN, Option.some("application/xml; charset=bogus")));
    }

    @Test
    public void canInstallReturnsFalseForXmlFileWithRemotePluginContainer() throws Exception
    {
        // Even with an XML content type, a descriptor containing remote-plugin-container is
        // declined.
        assertFalse(handler.canInstallPlugin(REMOTE_XML_PLUGIN, Option.some("application/xml")));
    }

    @Test
    public void pluginIsInstalled() throws Exception
    {
        // The host must allow XML plugins. Left unstubbed, the mock returns false, and the
        // disallowed-app test shows that this fails with XmlPluginsUnsupportedException.
        when(hostApplicationInformation.canInstallXmlPlugins()).thenReturn(true);

        PluginInstallResult result = handler.installPlugin(XML_PLUGIN, Option.none(String.class));
        assertThat(result.getPlugin(), sameInstance(plugin));
    }

    @Test
    public void pluginInstallsNoDependencies() throws Exception
    {
        when(hostApplicationInformation.canInstallXmlPlugins()).thenReturn(true);

        PluginInstallResult result = handler.installPlugin(XML_PLUGIN, Option.none(String.class));
        // emptyIterable passes only when the result lists no dependencies.
        assertThat(result.getDependencies(), emptyIterable());
    }

    @Test(expected=PluginInstallException.class)
    public void installThrowsExceptionIfArtifactInstallerReturnsNothing() throws Exception
    {
        when(hostApplicationInformation.canInstallXmlPlugins()).thenReturn(true);
        // Overrides the setUp stub with an empty list; the handler expects exactly one installed
        // plugin.
        when(artifactInstaller.installPlugins(anyCollectionOf(PluginArtifact.class))).thenReturn(ImmutableList.of());

        handler.installPlugin(XML_PLUGIN, Option.none(String.class));
    }

    @Test(expected=PluginInstallException.class)
    public void installThrowsExceptionIfArtifactInstallerReturnsMultiplePlugins() throws Exception
    {
        when(hostApplicationInformation.canInstallXmlPlugins()).thenReturn(true);
        // A second, distinct mock, so the returned list holds two different plugins.
        final Plugin plugin2 = mock(Plugin.class);
        when(artifactInstaller.installPlugins(anyCollectionOf(PluginArtifact.class))).thenReturn(ImmutableList.of(plugin, plugin2));

        handler.installPlugin(XML_PLUGIN, Option.none(String.class));
    }

    @Test(expected=XmlPluginsUnsupportedException.class)
    public void xmlPluginCannotBeInstalledInDisallowedApp() throws Exception
    {
        when(hostApplicationInformation.canInstallXmlPlugins()).thenReturn(false);

        handler.installPlugin(XML_PLUGIN, Option.none(String.class));
    }

    @Test(expected=CannotInstallInOnDemandException.class)
    public void cannotInstallInOnDemandWithoutPermission() throws Exception
    {
        // Neither canInstallXmlPlugins nor isSystemAdmin is stubbed, so both return false.
        // Expecting CannotInstallInOnDemandException therefore requires the on-demand permission
        // check to run before the XML-support check.
        try
        {
            System.setProperty("atlassian.upm.on.demand", "true");
            handler.installPlugin(XML_PLUGIN, Option.none(String.class));
        }
        finally
        {
            // System properties are shared across the JVM, so the flag is cleared even when the
            // test fails, to keep it out of other tests.
            System.clearProperty("atlassian.upm.on.demand");
        }
    }

    @Test
    public void canInstallInOnDemandWithPermission() throws Exception
    {
        when(hostApplicationInformation.canInstallXmlPlugins()).thenReturn(true);
        // System-admin rights let the install go ahead despite the on-demand flag.
        when(permissionEnforcer.isSystemAdmin()).thenReturn(true);

        try
        {
            System.setProperty("atlassian.upm.on.demand", "true");
            PluginInstallResult result = handler.installPlugin(XML_PLUGIN, Option.none(String.class));
            assertThat(result.getPlugin(), sameInstance(plugin));
        }
        finally
        {
            System.clearProperty("atlassian.upm.on.demand");
        }
    }
}
