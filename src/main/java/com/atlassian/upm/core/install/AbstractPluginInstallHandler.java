package com.atlassian.upm.core.install;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginArtifact;
import com.atlassian.upm.api.util.Option;
import com.atlassian.upm.core.ContentTypes;
import com.atlassian.upm.core.DefaultHostApplicationInformation;
import com.atlassian.upm.core.rest.resources.permission.PermissionEnforcer;
import com.atlassian.upm.spi.PluginInstallException;
import com.atlassian.upm.spi.PluginInstallHandler;
import com.atlassian.upm.spi.PluginInstallResult;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.io.File;
import java.io.IOException;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.osgi.framework.Constants;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * What the project's install handlers share: the on-demand check before each install, the checks of a plugin JAR,
 * and installing one artifact.
 */
abstract class AbstractPluginInstallHandler implements PluginInstallHandler
{
    /**
     * System property read with Boolean.getBoolean, so only the value "true", in any case, turns
     * the on-demand check on.
     */
    static final String ON_DEMAND = "atlassian.upm.on.demand";
    /**
     * Marks an OBR archive when present at the archive root, and names the repository descriptor
     * after extraction.
     */
    static final String OBR_DESCRIPTOR = "obr.xml";
    private static final String PLUGIN_DESCRIPTOR = "atlassian-plugin.xml";
    private static final String JAR_TYPE = "application/java-archive";
    /**
     * Accepted non-legacy versions; an empty or "1" version is handled as legacy before this set
     * is consulted.
     */
    private static final ImmutableSet<String> KNOWN_PLUGINS_VERSIONS = ImmutableSet.of("2", "3");

    protected final DefaultHostApplicationInformation hostApplicationInformation;
    protected final PluginArtifactInstaller artifactInstaller;
    private final PermissionEnforcer permissionEnforcer;

    protected AbstractPluginInstallHandler(DefaultHostApplicationInformation hostApplicationInformation,
        PermissionEnforcer permissionEnforcer, PluginArtifactInstaller artifactInstaller)
    {
        this.hostApplicationInformation = hostApplicationInformation;
        this.permissionEnforcer = permissionEnforcer;
        this.artifactInstaller = artifactInstaller;
    }

    /**
     * Installs the file; in an on-demand host, only for a system administrator.
     */
    @Override
    public PluginInstallResult installPlugin(File plugin, Option<String> contentType)
    {
        // Read on every install, so setting the property takes effect at once; the permission
        // check runs only when it is set.
        if (Boolean.getBoolean(ON_DEMAND) && !permissionEnforcer.isSystemAdmin())
        {
            throw new CannotInstallInOnDemandException("Only a system administrator installs plugins on demand");
        }
        return install(plugin);
    }

    /**
     * Installs the file, once the on-demand check is passed.
     */
    protected abstract PluginInstallResult install(File plugin);

    /**
     * Installs the artifact, which must give exactly one plugin.
     */
    protected PluginInstallResult installOne(PluginArtifact artifact)
    {
        // A single artifact is passed so that a result of zero or several plugins is refused
        // below.
        Iterable<Plugin> plugins = artifactInstaller.installPlugins(ImmutableList.of(artifact));
        if (Iterables.size(plugins) != 1)
        {
            throw new PluginInstallException(artifact.getName() + " gave " + Iterables.size(plugins) + " plugins");
        }
        return new PluginInstallResult(Iterables.getOnlyElement(plugins));
    }

    /**
     * Whether the file is a JAR archive that holds an OBR descriptor (or holds none), and came with no content type or
     * a JAR one.
     */
    static boolean isArchive(File file, Option<String> contentType, boolean obr)
    {
        // Option iterates zero or one time: with no content type the loop is skipped and only the
        // archive's contents decide.
        for (String type : contentType)
        {
            if (!JAR_TYPE.equals(ContentTypes.mediaType(type)))
            {
                return false;
            }
        }
        try (JarFile jar = new JarFile(file))
        {
            // obr true accepts only archives holding obr.xml, false only those without, so the JAR
            // and OBR handlers never both accept one file.
            return (jar.getEntry(OBR_DESCRIPTOR) != null) == obr;
        }
        catch (IOException e)
        {
            // A file that cannot be opened as a JAR is simply not accepted, so the handler search
            // moves on.
            return false;
        }
    }

    /**
     * Refuses a JAR with neither a plugin descriptor nor a bundle name, a legacy plugin where the host installs none,
     * and a plugins version that is not known.
     */
    protected void checkPluginJar(File file)
    {
        // The descriptor is read first: a JAR with one is judged by its plugins version alone,
        // whatever its manifest says.
        Option<Element> descriptor = descriptor(file);
        if (!descriptor.isDefined())
        {
            if (!bundleName(file).isDefined())
            {
                throw new UnknownPluginTypeException(file.getName() + " is neither a plugin nor an OSGi bundle");
            }
            // A bare OSGi bundle with a symbolic name passes without a version check.
            return;
        }
        String version = descriptor.get().getAttribute("plugins-version");
        // getAttribute gives an empty string for a missing attribute, so a descriptor without
        // plugins-version counts as legacy.
        if (version.isEmpty() || version.equals("1"))
        {
            if (!hostApplicationInformation.canInstallLegacyPlugins())
            {
                throw new LegacyPluginsUnsupportedException(file.getName() + " is a legacy plugin");
            }
        }
        else if (!KNOWN_PLUGINS_VERSIONS.contains(version))
        {
            throw new UnrecognisedPluginVersionException(file.getName() + " has plugins version " + version);
        }
    }

    /**
     * The key that the JAR's plugin descriptor declares, if any.
     */
    static Option<String> descriptorKey(File file)
    {
        // getAttribute gives an empty string for a missing key; emptyToNull turns that, and an
        // empty key, into null.
        return descriptor(file).map(root -> Strings.emptyToNull(root.getAttribute("key")));
    }

    /**
     * The bundle name that the JAR's manifest declares, if any.
     */
    static Option<String> bundleName(File file)
    {
        try (JarFile jar = new JarFile(file))
        {
            Manifest manifest = jar.getManifest();
            // A JAR without a manifest, or whose manifest has no Bundle-SymbolicName, gives none.
            return manifest == null
                ? Option.<String>none()
                : Option.option(manifest.getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME));
        }
        catch (IOException e)
        {
            // Unlike isArchive, an unreadable file here fails the install.
            throw new PluginInstallException(file.getName() + " could not be read", e);
        }
    }

    /**
     * The root element of the JAR's plugin descriptor, if it has one.
     */
    private static Option<Element> descriptor(File file)
    {
        try (JarFile jar = new JarFile(file))
        {
            ZipEntry entry = jar.getEntry(PLUGIN_DESCRIPTOR);
            // No descriptor gives none; a descriptor that is not well-formed XML fails the install
            // as unreadable.
            return entry == null
                ? Option.<Element>none()
                : Option.some(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(jar.getInputStream(entry)).getDocumentElement());
        }
        catch (IOException | SAXException | ParserConfigurationException e)
        {
            throw new PluginInstallException(file.getName() + " could not be read", e);
        }
    }
}
