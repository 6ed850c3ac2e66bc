package com.atlassian.upm.core.install;

import com.atlassian.plugin.JarPluginArtifact;
import com.atlassian.upm.api.util.Option;
import com.atlassian.upm.core.DefaultHostApplicationInformation;
import com.atlassian.upm.core.rest.resources.permission.PermissionEnforcer;
import com.atlassian.upm.spi.PluginInstallResult;

import java.io.File;

/**
 * Installs a JAR plugin or OSGi bundle.
 */
public class JarPluginInstallHandler extends AbstractPluginInstallHandler
{
    public JarPluginInstallHandler(DefaultHostApplicationInformation hostApplicationInformation,
        PermissionEnforcer permissionEnforcer, PluginArtifactInstaller artifactInstaller)
    {
        super(hostApplicationInformation, permissionEnforcer, artifactInstaller);
    }

    /**
     * Whether the file is a JAR archive but not an OBR one, with no content type or a JAR one.
     */
    @Override
    public boolean canInstallPlugin(File plugin, Option<String> contentType)
    {
        // False excludes archives holding obr.xml, leaving them to the OBR handler.
        return isArchive(plugin, contentType, false);
    }

    /**
     * Checks the JAR, then installs it as exactly one plugin.
     */
    @Override
    protected PluginInstallResult install(File plugin)
    {
        // Runs before installing, so an unknown, legacy or unrecognised-version JAR is refused
        // before the installer sees it.
        checkPluginJar(plugin);
        return installOne(new JarPluginArtifact(plugin));
    }
}
