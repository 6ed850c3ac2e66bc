/*
 * Reads a plugin's key, name, i18n name key and version from an XML descriptor, a JAR's descriptor
 * entry or a bundle manifest; its state starts INSTALLED and changes only through the
 * package-private setter.
 */
package com.atlassian.plugin.memory;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginDependencies;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.PluginState;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Collections;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * Stand-in for the host plugin system's installed plugin: one read from its plugin descriptor (the XML file itself,
 * or a JAR's {@code atlassian-plugin.xml}), or else from an OSGi bundle's manifest. It has no modules.
 */
public class DescriptorPlugin implements Plugin
{
    private static final String DESCRIPTOR = "atlassian-plugin.xml";

    private final String key;
    private final String name;
    private final String i18nNameKey;
    private final PluginInformation information = new PluginInformation();
    private volatile PluginState state = PluginState.INSTALLED;

    private DescriptorPlugin(String key, String name, String i18nNameKey, String version)
    {
        // A missing or empty key fails the read; an empty name falls back to the key.
        if (key == null || key.isEmpty())
        {
            throw new PluginParseException("The plugin has no key");
        }
        this.key = key;
        this.name = name == null || name.isEmpty() ? key : name;
        this.i18nNameKey = i18nNameKey == null || i18nNameKey.isEmpty() ? null : i18nNameKey;
        information.setVersion(version);
    }

    /**
     * Reads the plugin that the file holds: an XML descriptor, or else a JAR.
     */
    public static DescriptorPlugin read(File file, boolean xml)
    {
        try
        {
            if (xml)
            {
                try (InputStream in = Files.newInputStream(file.toPath()))
                {
                    return fromDescriptor(in);
                }
            }
            try (JarFile jar = new JarFile(file))
            {
                ZipEntry descriptor = jar.getEntry(DESCRIPTOR);
                if (descriptor != null)
                {
                    return fromDescriptor(jar.getInputStream(descriptor));
                }
                // A JAR with no manifest gives empty attributes, so the key check then rejects it.
                Attributes manifest = jar.getManifest() == null ? new Attributes() : jar.getManifest().getMainAttributes();
                return new DescriptorPlugin(manifest.getValue("Bundle-SymbolicName"), manifest.getValue("Bundle-Name"),
                    null, manifest.getValue("Bundle-Version"));
            }
        }
        catch (IOException e)
        {
            throw new PluginParseException(file.getName() + " could not be read: " + e.getMessage());
        }
    }

    private static DescriptorPlugin fromDescriptor(InputStream in)
    {
        try
        {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            Element info = child(root, "plugin-info");
            Element version = info == null ? null : child(info, "version");
            return new DescriptorPlugin(root.getAttribute("key"), root.getAttribute("name"),
                root.getAttribute("i18n-name-key"), version == null ? null : version.getTextContent().trim());
        }
        catch (Exception e)
        {
            throw new PluginParseException("The plugin descriptor could not be read: " + e.getMessage());
        }
    }

    private static Element child(Element parent, String name)
    {
        // Takes the first match anywhere below the parent, not only direct children, or null if
        // none.
        return (Element) parent.getElementsByTagName(name).item(0);
    }

    void setPluginState(PluginState state)
    {
        this.state = state;
    }

    @Override
    public String getKey()
    {
        return key;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public PluginInformation getPluginInformation()
    {
        return information;
    }

    @Override
    public Collection getModuleDescriptors()
    {
        return Collections.emptyList();
    }

    @Override
    public PluginState getPluginState()
    {
        return state;
    }

    @Override
    public boolean isBundledPlugin()
    {
        return false;
    }

    @Override
    public PluginDependencies getDependencies()
    {
        return Collections::emptySet;
    }

    @Override
    public String getI18nNameKey()
    {
        return i18nNameKey;
    }

    @Override
    public boolean isEnabledByDefault()
    {
        return true;
    }

    @Override
    public boolean isDynamicallyLoaded()
    {
        return true;
    }

    @Override
    public boolean isUninstallable()
    {
        return true;
    }
}
