package com.atlassian.upm.core.install;

import com.atlassian.plugin.XmlPluginArtifact;
import com.atlassian.upm.api.util.Option;
import com.atlassian.upm.core.ContentTypes;
import com.atlassian.upm.core.DefaultHostApplicationInformation;
import com.atlassian.upm.core.rest.resources.permission.PermissionEnforcer;
import com.atlassian.upm.spi.PluginInstallResult;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.io.IOException;

/**
 * Installs an XML plugin: a plugin descriptor on its own, where the host application installs them.
 */
public class XmlPluginInstallHandler extends AbstractPluginInstallHandler
{
    private static final ImmutableSet<String> XML_TYPES = ImmutableSet.of("text/xml", "application/xml");

    public XmlPluginInstallHandler(DefaultHostApplicationInformation hostApplicationInformation,
        PermissionEnforcer permissionEnforcer, PluginArtifactInstaller artifactInstaller)
    {
        super(hostApplicationInformation, permissionEnforcer, artifactInstaller);
    }

    /**
     * Whether the file is XML, by its content type or else by its name, and not a connect descriptor.
     */
    @Override
    public boolean canInstallPlugin(File plugin, Option<String> contentType)
    {
        // A given content type decides alone, and the file name is looked at only when none came.
        // The name test ignores case, so "PLUGIN.XML" matches, while "a.xml" sent as
        // application/json does not.
        boolean xml = contentType.isDefined()
            ? XML_TYPES.contains(ContentTypes.mediaType(contentType.get()))
            : plugin.getName().toLowerCase().endsWith(".xml");
        // The connect check runs only for XML files, because && stops at a false left side.
        try
        {
            return xml && !ConnectDescriptors.isConnectDescriptor(plugin, contentType);
        }
        catch (IOException e)
        {
            // A file that cannot be read for the connect check is declined instead of failing the
            // check.
            return false;
        }
    }

    /**
     * Installs the file as exactly one plugin, where the host application installs XML plugins.
     */
    @Override
    protected PluginInstallResult install(File plugin)
    {
        // The host is checked at install time, not in canInstallPlugin, so this handler still
        // claims an XML file and then refuses it with this exception.
        if (!hostApplicationInformation.canInstallXmlPlugins())
        {
            throw new XmlPluginsUnsupportedException("The host application does not install XML plugins");
        }
        return installOne(new XmlPluginArtifact(plugin));
    }
}
