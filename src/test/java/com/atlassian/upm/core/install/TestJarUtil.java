/*
 * Builds temporary files on disk for install tests: plugin jars with a given atlassian-plugin.xml
 * descriptor, bare XML and JSON plugin files, OBR archives that bundle another jar, and jars that
 * carry only a manifest. The public static fields are created once, when the class is loaded, in
 * declaration order, and are shared by every test that imports them. Jar entries are described by
 * FileNameAndContent values, mostly built through file(), and are handed to
 * createTmpJarContaining, which writes them in order into a JarOutputStream. Each helper rethrows
 * an IOException unchecked, so the helpers can be called from field initialisers.
 */
package com.atlassian.upm.core.install;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.joda.time.DateTime;
import org.junit.Ignore;

@Ignore
public class TestJarUtil
{
    public static final String OSGI_BUNDLE_NAME = "osgi-bundle";

    public static final String PLUGIN_KEY = "plugin.key";

    /**
     * The descriptor has no key or plugins-version attribute, unlike the versioned jars below,
     * which all share PLUGIN_KEY.
     */
    public static final File PLUGINS_1_JAR = createTmpJarContaining(".jar",
        file("atlassian-plugin.xml", "<atlassian-plugin></atlassian-plugin>"));

    public static final File PLUGINS_2_JAR = createTmpJarContaining(".jar",
        file("atlassian-plugin.xml", "<atlassian-plugin key='" + PLUGIN_KEY + "' plugins-version='2'></atlassian-plugin>"));

    public static final File PLUGINS_3_JAR = createTmpJarContaining(".jar",
        file("atlassian-plugin.xml", "<atlassian-plugin key='" + PLUGIN_KEY + "' plugins-version='3'></atlassian-plugin>"));

    public static final File PLUGINS_99_JAR = createTmpJarContaining(".jar",
            file("atlassian-plugin.xml", "<atlassian-plugin key='" + PLUGIN_KEY + "' plugins-version='99'></atlassian-plugin>"));

    /**
     * Two Strings select the private (entry name, suffix) overload, so this is a .obr archive with
     * one empty obr.xml entry and no bundled plugin jar.
     */
    public static final File EMPTY_OBR_FILE = createTmpJarContaining("obr.xml", ".obr");

    /**
     * A jar with one empty entry named junk and no atlassian-plugin.xml.
     */
    public static final File NON_PLUGIN_JAR = createTmpJarContaining("junk", ".jar");

    /**
     * An empty file whose only distinguishing feature is its .txt suffix.
     */
    public static final File UNKNOWN_TYPE_FILE = createTmpFile(".txt");

    public static final File XML_PLUGIN = createTmpPluginFile(
        file("xml-plugin", "<atlassian-plugin plugins-version='2'></atlassian-plugin>"), ".xml");

    public static final File REMOTE_XML_PLUGIN = createTmpPluginFile(
            file("remote-xml-plugin", "<atlassian-plugin plugins-version='3'><remote-plugin-container/></atlassian-plugin>"), ".xml");

    public static final File JSON_PLUGIN = createTmpPluginFile(
        file("json-plugin", "{ key : 'jsonPlugin' }"), ".json");

    /**
     * A jar holding only a manifest whose Bundle-SymbolicName is osgi-bundle; the file name has
     * the form osgi-bundle<random>-1.0.jar.
     */
    public static final File OSGI_BUNDLE = createTmpJarWithManifest(OSGI_BUNDLE_NAME, createManifest(OSGI_BUNDLE_NAME));

    private static File createTmpFile(final String suffix)
    {
        try
        {
            // createTempFile puts a generated part between prefix and suffix, for example
            // something123.txt.
            return File.createTempFile("something", suffix);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * The arguments are (entry name, suffix), the reverse of the public overload's (suffix,
     * entries) order, and the single entry is empty.
     */
    private static File createTmpJarContaining(final String fileName, final String extension)
    {
        return createTmpJarContaining(extension, file(fileName, ""));
    }

    public static File createPluginFileFor(String pluginKey)
    {
        return createPluginFileFor(pluginKey, new DateTime());
    }

    /**
     * The key goes into both the file suffix and the descriptor: key foo gives
     * plugin<random>-foo.jar containing key='foo'. lastModified becomes the file's modification
     * time.
     */
    public static File createPluginFileFor(String pluginKey, DateTime lastModified)
    {
        return createTmpJarContaining("-" + pluginKey + ".jar", lastModified,
                file("atlassian-plugin.xml", "<atlassian-plugin key='" + pluginKey + "' plugins-version='2'></atlassian-plugin>"));
    }

    /**
     * Stamps the jar with the current time.
     */
    public static File createTmpJarContaining(final String extension, final FileNameAndContent... files)
    {
        return createTmpJarContaining(extension, new DateTime(), files);
    }

    /**
     * Writes the entries in array order, so an empty array yields a jar with no entries. The temp
     * file is marked for deletion when the JVM exits.
     */
    public static File createTmpJarContaining(final String extension, final DateTime lastModified, final FileNameAndContent... files)
    {
        FileOutputStream fos = null;
        JarOutputStream jos = null;
        try
        {
            File file = File.createTempFile("plugin", extension);
            file.deleteOnExit();
            fos = new FileOutputStream(file);
            jos = new JarOutputStream(fos);
            
            for (FileNameAndContent fc: files)
            {
                jos.putNextEntry(new JarEntry(fc.name));
                // Writes the whole byte array as the current entry's data; the next putNextEntry
                // closes this entry.
                jos.write(fc.content);
            }
            fos.flush();
            // finish writes the archive's central directory, which the file needs to be read as a
            // jar.
            jos.finish();
            // Set after all data is written, because writing to the file would change its
            // modification time.
            file.setLastModified(lastModified.getMillis());
            return file;
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        finally
        {
            // The streams are closed inner first and quietly, so a failure while closing neither
            // replaces the returned file nor hides an exception already thrown.
            IOUtils.closeQuietly(jos);
            IOUtils.closeQuietly(fos);
        }
    }

    /**
     * Writes the raw bytes with no jar wrapping. The entry name becomes the temp-file prefix, so
     * xml-plugin with .xml gives xml-plugin<random>.xml.
     */
    private static File createTmpPluginFile(final FileNameAndContent fileNameAndContent, final String extension)
    {
        FileOutputStream fos = null;
        try
        {
            File file = File.createTempFile(fileNameAndContent.name, extension);
            file.deleteOnExit();
            fos = new FileOutputStream(file);
            
            fos.write(fileNameAndContent.content, 0, fileNameAndContent.content.length);
            fos.flush();
            return file;
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        finally
        {
            IOUtils.closeQuietly(fos);
        }
    }

    /**
     * Produces an archive with an empty obr.xml entry plus the whole of mainPlugin stored as
     * <mainPluginJarName>.jar. The IOException comes from reading mainPlugin into memory.
     */
    public static File createObr(final File mainPlugin, final String mainPluginJarName)
    {
        try
        {
            return createTmpJarContaining(".obr",
                file("obr.xml", ""),
                new FileNameAndContent(mainPluginJarName + ".jar", mainPlugin));
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    public static Manifest createManifest()
    {
        return createManifest(null);
    }

    /**
     * A null bundleName leaves only Manifest-Version, so the manifest names no bundle.
     */
    public static Manifest createManifest(String bundleName)
    {
        Manifest manifest = new Manifest();
        Attributes attributes = manifest.getMainAttributes();
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        if (bundleName != null)
        {
            attributes.putValue("Bundle-SymbolicName", bundleName);
        }
        return manifest;
    }

    /**
     * Adds the .jar suffix by default.
     */
    public static File createTmpJarWithManifest(String filename, Manifest manifest)
    {
        return createTmpJarWithManifest(filename, manifest, true);
    }

    /**
     * The JarOutputStream constructor writes the manifest as the only entry. filename is the
     * temp-file prefix and must have at least three characters, or createTempFile throws. With
     * addExtension false, the suffix is just -1.0.
     */
    public static File createTmpJarWithManifest(String filename, Manifest manifest, boolean addExtension)
    {
        FileOutputStream fos = null;
        JarOutputStream jos = null;
        try
        {
            File file = File.createTempFile(filename, "-1.0" + (addExtension ? ".jar" : ""));
            file.deleteOnExit();
            fos = new FileOutputStream(file);
            jos = new JarOutputStream(fos, manifest);
            // The streams are closed in the finally block after this return value is computed, and
            // closing completes the archive, so the caller receives a finished jar.
            return file;
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        finally
        {
            IOUtils.closeQuietly(jos);
            IOUtils.closeQuietly(fos);
        }
    }

    
    /**
     * Converts content to bytes at once, using the platform default charset.
     */
    public static FileNameAndContent file(final String name, final String content)
    {
        return new FileNameAndContent(name, content);
    }

    /**
     * Pairs an entry name with its bytes. The File constructor reads the whole file into memory
     * and can throw IOException.
     */
    @Ignore 
    public static class FileNameAndContent
    {
        final String name;
        final byte[] content;
        
        FileNameAndContent(String name, String content)
        {
            this(name, content.getBytes());
        }

        FileNameAndContent(String name, File content) throws IOException
        {
            this(name, FileUtils.readFileToByteArray(content));
        }

        FileNameAndContent(String name, byte[] content)
        {
            this.name = name;
            this.content = content;
        }        
    }
}
