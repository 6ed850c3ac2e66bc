/*
 * Tests for the handler that installs plugins packaged as OBR archives. It should accept only OBR
 * files, whatever content type is declared. It then looks up the main bundle through a mocked OBR
 * RepositoryAdmin, adds it to the resolver, resolves, and hands the main artifact plus any
 * required or optional dependency artifacts to PluginArtifactInstaller. setUp wires the tracker,
 * admin and resolver mocks, and setupObrInstall stubs one install scenario: the filter query, the
 * resolver results, the artifact factory and the installer's expected input and output. Other
 * tests cover legacy and unknown plugin versions, malformed archives, a failed resolve and the
 * on-demand permission check.
 */
package com.atlassian.upm.core.install;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginArtifact;
import com.atlassian.plugin.PluginArtifactFactory;
import com.atlassian.upm.api.util.Option;
import com.atlassian.upm.core.DefaultHostApplicationInformation;
import com.atlassian.upm.core.PluginInstallationService;
import com.atlassian.upm.core.install.TestJarUtil.FileNameAndContent;
import com.atlassian.upm.core.rest.resources.permission.PermissionEnforcer;
import com.atlassian.upm.spi.PluginInstallException;
import com.atlassian.upm.spi.PluginInstallResult;
import com.google.common.collect.Iterables;

import java.io.File;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;
import org.osgi.framework.BundleContext;
import org.osgi.service.obr.RepositoryAdmin;
import org.osgi.service.obr.Resolver;
import org.osgi.service.obr.Resource;
import org.osgi.util.tracker.ServiceTracker;

import static com.atlassian.upm.api.util.Option.some;
import static com.atlassian.upm.core.install.TestJarUtil.EMPTY_OBR_FILE;
import static com.atlassian.upm.core.install.TestJarUtil.OSGI_BUNDLE;
import static com.atlassian.upm.core.install.TestJarUtil.PLUGINS_1_JAR;
import static com.atlassian.upm.core.install.TestJarUtil.PLUGINS_2_JAR;
import static com.atlassian.upm.core.install.TestJarUtil.PLUGINS_99_JAR;
import static com.atlassian.upm.core.install.TestJarUtil.UNKNOWN_TYPE_FILE;
import static com.atlassian.upm.core.install.TestJarUtil.createObr;
import static com.atlassian.upm.core.install.TestJarUtil.createTmpJarContaining;
import static com.atlassian.upm.impl.CollectionUtils.immutableListOf;
import static com.google.common.collect.ImmutableList.copyOf;
import static com.google.common.collect.ImmutableList.of;
import static java.net.URI.create;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.sameInstance;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

@RunWith(MockitoJUnitRunner.class)
public class ObrPluginInstallHandlerTest
{
    @Mock BundleContext bundleContext;
    @Mock DefaultHostApplicationInformation hostApplicationInformation;
    @Mock PermissionEnforcer permissionEnforcer;
    @Mock PluginArtifactFactory pluginArtifactFactory;
    @Mock PluginArtifactInstaller artifactInstaller;
    @Mock Plugin plugin;
    @Mock Resource resource;
    @Mock PluginInstallationService accessor;
    @Mock ServiceTracker serviceTracker;
    @Mock RepositoryAdmin repositoryAdmin;
    @Mock Resolver resolver;

    private ObrPluginInstallHandler handler;

    @Before
    public void setUp() throws Exception
    {
        // The handler reaches RepositoryAdmin only through this tracker, so stubbing getService
        // here is what connects it to the admin and resolver mocks.
        when(serviceTracker.getService()).thenReturn(repositoryAdmin);
        when(repositoryAdmin.resolver()).thenReturn(resolver);
        // Start with no required or optional dependencies; setupObrInstall overrides one of these
        // when a test passes dependency files.
        when(resolver.getRequiredResources()).thenReturn(new Resource[0]);
        when(resolver.getOptionalResources()).thenReturn(new Resource[0]);
        handler = new ObrPluginInstallHandler(bundleContext, hostApplicationInformation,
                permissionEnforcer, artifactInstaller);
        // The tracker and artifact factory are injected through setters rather than the
        // constructor, so both must be set before any installPlugin call.
        handler.setRepositoryAdminServiceTracker(serviceTracker);
        handler.setPluginArtifactFactory(pluginArtifactFactory);
    }
    
    @Test
    public void canInstallReturnsFalseForNonJarFileWithNoContentType() throws Exception
    {
        // A file that is not a jar is rejected both with no content type and, in the next test,
        // with an XML one.
        assertFalse(handler.canInstallPlugin(UNKNOWN_TYPE_FILE, Option.<String>none(String.class)));
    }

    @Test
    public void canInstallReturnsFalseForNonJarFileWithXmlContentType() throws Exception
    {
        assertFalse(handler.canInstallPlugin(UNKNOWN_TYPE_FILE, some("application/xml")));
    }

    @Test
    public void canInstallReturnsFalseForNonObrJarFileWithNoContentType() throws Exception
    {
        // A plain plugin jar is not an OBR, so the handler refuses it even when the content type
        // says java-archive.
        assertFalse(handler.canInstallPlugin(PLUGINS_2_JAR, Option.<String>none(String.class)));
    }

    @Test
    public void canInstallReturnsFalseForNonObrJarFileWithJarContentType() throws Exception
    {
        assertFalse(handler.canInstallPlugin(PLUGINS_2_JAR, some("application/java-archive")));
    }

    @Test
    public void canInstallReturnsTrueForObrFileWithNoContentType() throws Exception
    {
        assertTrue(handler.canInstallPlugin(EMPTY_OBR_FILE, Option.<String>none(String.class)));
    }

    @Test
    public void canInstallReturnsTrueForObrFileWithJarContentType() throws Exception
    {
        assertTrue(handler.canInstallPlugin(EMPTY_OBR_FILE, some("application/java-archive")));
    }

    @Test
    public void canInstallReturnsTrueForObrFileWithJarContentTypeAndAnyCharset() throws Exception
    {
        // Parameters after the media type, even a nonsense charset, must not stop an OBR from
        // being accepted.
        assertTrue(handler.canInstallPlugin(EMPTY_OBR_FILE, some("application/java-archive; charset=bogus")));
    }

    @Test
    public void obrWithNoDependenciesIsInstalledUsingBundleNameFromFilename() throws Exception
    {
        // The OBR wraps PLUGINS_2_JAR under the name plugin.key, and only the filter
        // (symbolicname=plugin.key) finds the resource, so the verify on add shows the bundle name
        // was taken from the file name.
        File obr = createObr(PLUGINS_2_JAR, "plugin.key");
        setupObrInstall("plugin.key", false);

        PluginInstallResult result = handler.installPlugin(obr, Option.<String>none(String.class));

        assertThat(result.getPlugin(), sameInstance(plugin));
        verify(resolver).add(resource);
    }

    @Test
    public void obrWithNoDependenciesIsInstalledUsingBundleNameFromManifest() throws Exception
    {
        // OSGI_BUNDLE carries its own manifest bundle name, osgi-bundle, and only that name is
        // stubbed in the lookup, so finding the resource shows the manifest name wins over the
        // plugin.key file name.
        File obr = createObr(OSGI_BUNDLE, "plugin.key");
        setupObrInstall("osgi-bundle", false);

        PluginInstallResult result = handler.installPlugin(obr, Option.<String>none(String.class));

        assertThat(result.getPlugin(), sameInstance(plugin));
        verify(resolver).add(resource);
    }

    @Test
    public void obrWithRequiredDependenciesIsInstalled() throws Exception
    {
        File obr = createObr(PLUGINS_2_JAR, "plugin.key");
        // Two required dependencies are stubbed; the installer stub only answers when they precede
        // the main artifact, so getting the main plugin back shows all three were installed
        // together.
        setupObrInstall("plugin.key", true, OSGI_BUNDLE, PLUGINS_2_JAR);

        PluginInstallResult result = handler.installPlugin(obr, Option.<String>none(String.class));

        assertThat(result.getPlugin(), sameInstance(plugin));
    }

    @Test
    public void obrWithOptionalDependenciesIsInstalled() throws Exception
    {
        File obr = createObr(PLUGINS_2_JAR, "plugin.key");
        // Same as above, but the dependencies come from getOptionalResources, which must be
        // included too.
        setupObrInstall("plugin.key", false, OSGI_BUNDLE, PLUGINS_2_JAR);

        PluginInstallResult result = handler.installPlugin(obr, Option.<String>none(String.class));

        assertThat(result.getPlugin(), sameInstance(plugin));
    }

    @Test
    public void obrWithMainBundleNameDifferentThanPluginKeyIsInstalled() throws Exception
    {
        // The bundle is looked up as osgi-bundle while the installed plugin reports key
        // plugin.key; the main plugin must still be picked out of the installer's result.
        File obr = createObr(PLUGINS_2_JAR, "osgi-bundle");
        setupObrInstall("osgi-bundle", "plugin.key", false, new File[0]);

        PluginInstallResult result = handler.installPlugin(obr, Option.<String>none(String.class));

        assertThat(result.getPlugin(), sameInstance(plugin));
        verify(resolver).add(resource);
    }

    @Test
    public void installationReturnsDependencies() throws Exception
    {
        File obr = createObr(PLUGINS_2_JAR, "plugin.key");
        Plugin[] deps = setupObrInstall("plugin.key", true, OSGI_BUNDLE, PLUGINS_2_JAR);

        PluginInstallResult result = handler.installPlugin(obr, Option.<String>none(String.class));

        // The installer returns deps[0], deps[1] and then the main plugin, so getDependencies must
        // hold exactly the first two, in that order, and not the main plugin.
        assertThat(result.getDependencies(), contains(sameInstance(deps[0]), sameInstance(deps[1])));
    }

    @Test (expected = LegacyPluginsUnsupportedException.class)
    public void legacyPluginCannotBeInstalledInDisallowedApp() throws Exception
    {
        // PLUGINS_1_JAR is the legacy plugin; setup still maps the resolved main artifact to
        // PLUGINS_2_JAR, so the rejection here rests on the jar packed inside the OBR.
        when(hostApplicationInformation.canInstallLegacyPlugins()).thenReturn(false);

        File obr = createObr(PLUGINS_1_JAR, "plugin.key");
        setupObrInstall("plugin.key", false);

        handler.installPlugin(obr, Option.<String>none(String.class));
    }

    @Test
    public void legacyPluginCanBeInstalledInAllowedApp() throws Exception
    {
        // With legacy installs allowed, the same archive goes through and yields the main plugin.
        when(hostApplicationInformation.canInstallLegacyPlugins()).thenReturn(true);

        File obr = createObr(PLUGINS_1_JAR, "plugin.key");
        setupObrInstall("plugin.key", false);

        PluginInstallResult result = handler.installPlugin(obr, Option.<String>none(String.class));

        assertThat(result.getPlugin(), sameInstance(plugin));
    }

    @Test (expected = LegacyPluginsUnsupportedException.class)
    public void legacyPluginCannotBeInstalledAsDependencyInDisallowedApp() throws Exception
    {
        when(hostApplicationInformation.canInstallLegacyPlugins()).thenReturn(false);

        File obr = createObr(PLUGINS_2_JAR, "plugin.key");
        // The main jar is current but a required dependency resolves to PLUGINS_1_JAR, so the
        // legacy check must also cover dependency artifacts.
        setupObrInstall("plugin.key", true, PLUGINS_1_JAR);

        handler.installPlugin(obr, Option.<String>none(String.class));
    }

    @Test (expected = UnrecognisedPluginVersionException.class)
    public void pluginWithUnknownPluginsVersionCannotBeInstalled() throws Exception
    {
        File obr = createObr(PLUGINS_2_JAR, "plugin.key");
        // PLUGINS_99_JAR is given as a required dependency, so the plugins-version check is
        // applied to resolved dependencies.
        setupObrInstall("plugin.key", true, PLUGINS_99_JAR);

        handler.installPlugin(obr, Option.<String>none(String.class));
    }

    @Test (expected = UnrecognisedPluginVersionException.class)
    public void pluginWithUnknownPluginsVersionCannotBeInstalledAsDependency() throws Exception
    {
        // Here PLUGINS_99_JAR is the jar inside the OBR itself, with no dependencies.
        File obr = createObr(PLUGINS_99_JAR, "plugin.key");
        setupObrInstall("plugin.key", false);

        handler.installPlugin(obr, Option.<String>none(String.class));
    }

    @Test (expected = PluginInstallException.class)
    public void cannotInstallObrWithNoMainPluginJar() throws Exception
    {
        // EMPTY_OBR_FILE holds no plugin jar, so there is no main bundle to look up.
        handler.installPlugin(EMPTY_OBR_FILE, Option.<String>none(String.class));
    }

    @Test (expected = PluginInstallException.class)
    public void cannotInstallObrWithMultipleMainPluginJars() throws Exception
    {
        // An archive with an empty obr.xml and two plugin jars leaves the main bundle ambiguous
        // and must be refused.
        File obr = createTmpJarContaining(".obr",
                new FileNameAndContent("obr.xml", ""),
                new FileNameAndContent(PLUGINS_2_JAR.getName(), PLUGINS_2_JAR),
                new FileNameAndContent(PLUGINS_1_JAR.getName(), PLUGINS_1_JAR));

        handler.installPlugin(obr, Option.<String>none(String.class));
    }

    @Test (expected = PluginInstallException.class)
    public void installationFailsIfResolveReturnsFalse() throws Exception
    {
        File obr = createObr(PLUGINS_2_JAR, "plugin.key");
        setupObrInstall("plugin.key", true, OSGI_BUNDLE, PLUGINS_2_JAR);
        // Overrides the true result stubbed by setupObrInstall, so the failure comes from resolve
        // alone.
        when(resolver.resolve()).thenReturn(false);

        handler.installPlugin(obr, Option.<String>none(String.class));
    }

    @Test (expected = CannotInstallInOnDemandException.class)
    public void cannotInstallInOnDemandWithoutPermission() throws Exception
    {
        File obr = createObr(PLUGINS_2_JAR, "plugin.key");
        setupObrInstall("plugin.key", false);

        try
        {
            // This property puts the handler into on-demand mode; permissionEnforcer.isSystemAdmin
            // is unstubbed and so returns false, and the install must be refused.
            System.setProperty("atlassian.upm.on.demand", "true");

            handler.installPlugin(obr, Option.<String>none(String.class));
        }
        finally
        {
            // Cleared in finally so the property cannot leak into later tests run in the same JVM.
            System.clearProperty("atlassian.upm.on.demand");
        }
    }

    @Test
    public void canInstallInOnDemandWithPermission() throws Exception
    {
        File obr = createObr(PLUGINS_2_JAR, "plugin.key");
        setupObrInstall("plugin.key", false);
        // With system-admin rights, the on-demand install proceeds as normal.
        when(permissionEnforcer.isSystemAdmin()).thenReturn(true);

        try
        {
            System.setProperty("atlassian.upm.on.demand", "true");

            PluginInstallResult result = handler.installPlugin(obr, Option.<String>none(String.class));
            assertThat(result.getPlugin(), sameInstance(plugin));
        }
        finally
        {
            System.clearProperty("atlassian.upm.on.demand");
        }
    }

    /**
     * Uses the bundle name as the plugin key as well, the common case.
     */
    private Plugin[] setupObrInstall(String bundleName, boolean required, File... dependencyFiles) throws Exception
    {
        return setupObrInstall(bundleName, bundleName, required, dependencyFiles);
    }

    /**
     * Builds one install scenario and returns the mocked dependency plugins in the order of
     * dependencyFiles. Only the filter for bundleName finds the shared resource mock, which
     * resolve accepts and reports as added. Each dependency file gets its own resource, artifact
     * and plugin mock, and the set goes into either the required or the optional resources.
     * Example: with OSGI_BUNDLE and PLUGINS_2_JAR, the installer expects [dep0 artifact, dep1
     * artifact, main artifact] and returns [dep0 plugin, dep1 plugin, plugin].
     */
    private Plugin[] setupObrInstall(String bundleName, String pluginKey, boolean required, File... dependencyFiles) throws Exception
    {
        when(repositoryAdmin.discoverResources("(symbolicname=" + bundleName + ")")).thenReturn(new Resource[] { resource });
        when(resolver.resolve()).thenReturn(true);
        when(resolver.getAddedResources()).thenReturn(new Resource[] { resource });

        when(plugin.getKey()).thenReturn(pluginKey);

        PluginArtifact mainArtifact = setupInstallableResource(resource);
        // The main artifact maps to PLUGINS_2_JAR whatever jar the OBR held.
        when(mainArtifact.toFile()).thenReturn(PLUGINS_2_JAR);

        Resource[] dependencyResources = new Resource[dependencyFiles.length];
        PluginArtifact[] dependencyArtifacts = new PluginArtifact[dependencyFiles.length];
        Plugin[] dependencyPlugins = new Plugin[dependencyFiles.length];
        for (int i = 0; i < dependencyFiles.length; ++i)
        {
            dependencyResources[i] = mock(Resource.class);
            dependencyArtifacts[i] = setupInstallableResource(dependencyResources[i]);
            when(dependencyArtifacts[i].toFile()).thenReturn(dependencyFiles[i]);
            dependencyPlugins[i] = mock(Plugin.class);
            // Each dependency plugin's key is its file's name.
            when(dependencyPlugins[i].getKey()).thenReturn(dependencyFiles[i].getName());
        }

        if (required)
        {
            when(resolver.getRequiredResources()).thenReturn(dependencyResources);
        }
        else
        {
            when(resolver.getOptionalResources()).thenReturn(dependencyResources);
        }

        // Dependencies come first and the main artifact last; the stub matches only an argument
        // equal to this list, so a different order or a missing artifact leaves the installer
        // unstubbed.
        Iterable<PluginArtifact> allArtifacts = copyOf(Iterables.concat(immutableListOf(dependencyArtifacts), of(mainArtifact)));
        Iterable<Plugin> allPlugins = copyOf(Iterables.concat(immutableListOf(dependencyPlugins), of(plugin)));
        when(artifactInstaller.installPlugins(allArtifacts)).thenReturn(allPlugins);

        return dependencyPlugins;
    }

    private PluginArtifact setupInstallableResource(Resource resource) throws Exception
    {
        // Each resource gets its own URL from its identity hash, e.g. hash 12345 gives
        // file:/bogus-12345, and the factory returns this artifact only for that URI, tying
        // resource, URL and artifact together.
        String url = "file:/bogus-" + resource.hashCode();
        PluginArtifact artifact = mock(PluginArtifact.class);
        when(resource.getURL()).thenReturn(new URL(url));
        when(pluginArtifactFactory.create(create(url))).thenReturn(artifact);
        return artifact;
    }
}
