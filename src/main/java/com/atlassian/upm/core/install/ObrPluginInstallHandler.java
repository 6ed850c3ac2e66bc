package com.atlassian.upm.core.install;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginArtifact;
import com.atlassian.plugin.PluginArtifactFactory;
import com.atlassian.upm.api.util.Option;
import com.atlassian.upm.core.DefaultHostApplicationInformation;
import com.atlassian.upm.core.rest.resources.permission.PermissionEnforcer;
import com.atlassian.upm.spi.PluginInstallException;
import com.atlassian.upm.spi.PluginInstallResult;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.osgi.framework.BundleContext;
import org.osgi.service.obr.RepositoryAdmin;
import org.osgi.service.obr.Resolver;
import org.osgi.service.obr.Resource;
import org.osgi.util.tracker.ServiceTracker;

import static java.util.Arrays.asList;

/**
 * Installs an OBR archive: one plugin JAR beside its repository descriptor {@code obr.xml}, with the bundles that the
 * OSGi bundle repository resolves as its dependencies.
 */
public class ObrPluginInstallHandler extends AbstractPluginInstallHandler
{
    private final BundleContext bundleContext;
    /**
     * Guarded by the instance lock; null until set or first used.
     */
    private ServiceTracker<RepositoryAdmin, RepositoryAdmin> repositoryAdminServiceTracker;
    /**
     * Must be set before an OBR is installed: every resolved bundle's artifact is made through it.
     */
    private PluginArtifactFactory pluginArtifactFactory;

    public ObrPluginInstallHandler(BundleContext bundleContext,
        DefaultHostApplicationInformation hostApplicationInformation, PermissionEnforcer permissionEnforcer,
        PluginArtifactInstaller artifactInstaller)
    {
        super(hostApplicationInformation, permissionEnforcer, artifactInstaller);
        this.bundleContext = bundleContext;
    }

    /**
     * Replaces the tracker of the repository admin service that is otherwise opened on the bundle context at first use.
     */
    public synchronized void setRepositoryAdminServiceTracker(
        ServiceTracker<RepositoryAdmin, RepositoryAdmin> repositoryAdminServiceTracker)
    {
        this.repositoryAdminServiceTracker = repositoryAdminServiceTracker;
    }

    /**
     * Sets the factory that makes the artifacts of the resolved bundles.
     */
    public void setPluginArtifactFactory(PluginArtifactFactory pluginArtifactFactory)
    {
        this.pluginArtifactFactory = pluginArtifactFactory;
    }

    /**
     * Whether the file is a JAR archive that holds {@code obr.xml}, with no content type or a JAR one.
     */
    @Override
    public boolean canInstallPlugin(File plugin, Option<String> contentType)
    {
        return isArchive(plugin, contentType, true);
    }

    /**
     * Extracts the archive, checks its plugin JAR, and installs that JAR's bundle, found in the archive's repository
     * by its bundle name (from its manifest, else its file name), with its dependencies.
     */
    @Override
    protected PluginInstallResult install(File plugin)
    {
        // Null until created, so the finally block deletes only what was made;
        // FileUtils.deleteQuietly accepts null.
        File dir = null;
        try
        {
            dir = Files.createTempDirectory("obr").toFile();
            File mainJar = extract(plugin, dir);
            // Without a manifest name the file's base name is used: "my-plugin-1.0.jar" gives
            // "my-plugin-1.0".
            String bundleName = bundleName(mainJar).getOrElse(FilenameUtils.getBaseName(mainJar.getName()));
            checkPluginJar(mainJar);
            // Points at the extracted copy of obr.xml, beside the extracted JAR.
            URL repository = new File(dir, OBR_DESCRIPTOR).toURI().toURL();
            RepositoryAdmin repositoryAdmin = getRepositoryAdmin();
            // Added for this install only; the inner finally removes it even when resolving or
            // installing fails, so later resolutions do not see it.
            repositoryAdmin.addRepository(repository);
            try
            {
                return install(repositoryAdmin, bundleName);
            }
            finally
            {
                repositoryAdmin.removeRepository(repository);
            }
        }
        catch (PluginInstallException e)
        {
            // Rethrown as is, so specific install exceptions keep their type; anything else is
            // wrapped with the file's name.
            throw e;
        }
        catch (Exception e)
        {
            throw new PluginInstallException(plugin.getName() + " could not be installed", e);
        }
        finally
        {
            // Runs after the repository has been removed, so the admin no longer refers to the
            // deleted files.
            FileUtils.deleteQuietly(dir);
        }
    }

    /**
     * Resolves the bundle and installs it last, after its checked dependencies. The main plugin is the installed one
     * whose key is the bundle name or the key in the main artifact's plugin descriptor; the others are its
     * dependencies.
     */
    private PluginInstallResult install(RepositoryAdmin repositoryAdmin, String bundleName)
        throws URISyntaxException
    {
        // Several matching resources can come back; only the first is resolved.
        Resource[] resources = repositoryAdmin.discoverResources("(" + Resource.SYMBOLIC_NAME + "=" + bundleName + ")");
        if (resources.length == 0)
        {
            throw new PluginInstallException("The OBR holds no bundle " + bundleName);
        }
        Resolver resolver = repositoryAdmin.resolver();
        resolver.add(resources[0]);
        if (!resolver.resolve())
        {
            throw new PluginInstallException("The dependencies of " + bundleName + " could not be resolved");
        }
        ImmutableList.Builder<PluginArtifact> artifacts = ImmutableList.builder();
        // Required, then optional dependencies, each checked like the main JAR before anything is
        // installed, so one bad dependency stops the whole install.
        for (Resource dependency : Iterables.concat(asList(resolver.getRequiredResources()),
            asList(resolver.getOptionalResources())))
        {
            PluginArtifact artifact = artifact(dependency);
            checkPluginJar(artifact.toFile());
            artifacts.add(artifact);
        }
        // Exactly the one resource added to the resolver; getOnlyElement throws otherwise.
        PluginArtifact mainArtifact = artifact(Iterables.getOnlyElement(asList(resolver.getAddedResources())));
        // Listed last, after its dependencies.
        artifacts.add(mainArtifact);
        // Either the bundle name or the descriptor key identifies the main plugin, since a
        // plugin's key can differ from its bundle name; the set holds one entry when both agree.
        Set<String> mainKeys = ImmutableSet.<String>builder()
            .add(bundleName).addAll(descriptorKey(mainArtifact.toFile())).build();
        Plugin main = null;
        ImmutableList.Builder<Plugin> dependencies = ImmutableList.builder();
        for (Plugin installed : artifactInstaller.installPlugins(artifacts.build()))
        {
            // Only the first match is main; a later plugin with a matching key counts as a
            // dependency.
            if (main == null && mainKeys.contains(installed.getKey()))
            {
                main = installed;
            }
            else
            {
                dependencies.add(installed);
            }
        }
        // Nothing here undoes the plugins that this call did install.
        if (main == null)
        {
            throw new PluginInstallException("The plugin " + bundleName + " was not installed");
        }
        return new PluginInstallResult(main, dependencies.build());
    }

    private PluginArtifact artifact(Resource resource) throws URISyntaxException
    {
        return pluginArtifactFactory.create(resource.getURL().toURI());
    }

    /**
     * Extracts the archive into the directory and gives its one plugin JAR, the one at its top level.
     */
    private static File extract(File archive, File dir) throws IOException
    {
        ImmutableList.Builder<File> jars = ImmutableList.builder();
        try (JarFile jar = new JarFile(archive))
        {
            for (JarEntry entry : Collections.list(jar.entries()))
            {
                File file = new File(dir, entry.getName());
                if (!entry.isDirectory())
                {
                    // Every file is extracted, obr.xml and nested entries included, creating
                    // parent directories as needed.
                    FileUtils.copyInputStreamToFile(jar.getInputStream(entry), file);
                    // Only JARs at the top level count; those in subdirectories are extracted but
                    // not counted.
                    if (entry.getName().endsWith(".jar") && !entry.getName().contains("/"))
                    {
                        jars.add(file);
                    }
                }
            }
        }
        List<File> found = jars.build();
        // Zero or several top-level JARs refuse the archive: main.jar and lib.jar at the root give
        // 2.
        if (found.size() != 1)
        {
            throw new PluginInstallException("An OBR holds one plugin JAR, not " + found.size());
        }
        return found.get(0);
    }

    private synchronized RepositoryAdmin getRepositoryAdmin()
    {
        if (repositoryAdminServiceTracker == null)
        {
            repositoryAdminServiceTracker = new ServiceTracker<>(bundleContext, RepositoryAdmin.class, null);
            repositoryAdminServiceTracker.open();
        }
        // The tracker stays open for the handler's life; the service is fetched for each install.
        return repositoryAdminServiceTracker.getService();
    }
}
