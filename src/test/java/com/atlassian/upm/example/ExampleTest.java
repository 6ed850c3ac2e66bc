/*
 * Runs the example program end to end on three files: a plugin jar holding only a descriptor, an
 * OBR holding a main bundle and the bundle it depends on, and a file of unknown type. It then
 * checks what the program printed. Standard output is redirected into a buffer for the run and
 * restored afterwards.
 */
package com.atlassian.upm.example;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.jar.Manifest;

import org.junit.Test;

import static com.atlassian.upm.core.install.TestJarUtil.UNKNOWN_TYPE_FILE;
import static com.atlassian.upm.core.install.TestJarUtil.createManifest;
import static com.atlassian.upm.core.install.TestJarUtil.createTmpJarContaining;
import static com.atlassian.upm.core.install.TestJarUtil.createTmpJarWithManifest;
import static com.atlassian.upm.core.install.TestJarUtil.file;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.stringContainsInOrder;

public class ExampleTest
{
    @Test
    public void installsEnablesAndUninstallsAPluginAndAnObrWithADependencyAndRefusesAnUnknownFile() throws Exception
    {
        // The descriptor sets the key, name and version that the printed details are checked
        // against below.
        File jar = createTmpJarContaining(".jar", file("atlassian-plugin.xml",
            "<atlassian-plugin key='com.example.hello' name='Hello' plugins-version='2'>"
                + "<plugin-info><version>1.2</version></plugin-info></atlassian-plugin>"));
        // The OBR's main bundle imports a package that the bundle in its dependencies folder exports.
        Manifest main = createManifest("com.example.main");
        main.getMainAttributes().putValue("Import-Package", "com.example.lib");
        Manifest lib = createManifest("com.example.lib");
        lib.getMainAttributes().putValue("Export-Package", "com.example.lib");
        File obr = createTmpJarContaining(".obr", file("obr.xml", "<repository>"
            + "<resource symbolicname='com.example.main' uri='main.jar'><require name='package' filter='(package=com.example.lib)'/></resource>"
            + "<resource symbolicname='com.example.lib' uri='dependencies/lib.jar'><capability name='package'><p n='package' v='com.example.lib'/></capability></resource>"
            + "</repository>"));
        // The OBR is opened as a zip file system so its bundles can be added; closing it at the
        // end of the block writes them into the file before the example reads it. The null class
        // loader cast picks the (Path, ClassLoader) overload.
        try (FileSystem archive = FileSystems.newFileSystem(obr.toPath(), (ClassLoader) null))
        {
            Files.copy(createTmpJarWithManifest("main", main).toPath(), archive.getPath("main.jar"));
            // The dependency bundle goes under dependencies/, the path that obr.xml gives for it.
            Files.copy(createTmpJarWithManifest("lib", lib).toPath(),
                Files.createDirectory(archive.getPath("dependencies")).resolve("lib.jar"));
        }
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush makes each println reach the buffer.
        System.setOut(new PrintStream(printed, true));
        try
        {
            Example.main(new String[] { jar.getPath(), obr.getPath(), UNKNOWN_TYPE_FILE.getPath() });
        }
        finally
        {
            // Restored in finally, so a failing run does not leave System.out redirected for later
            // tests.
            System.setOut(out);
        }
        String text = printed.toString();
        // These lines must appear in this order, running from the plugin's details through
        // enabling to uninstalling.
        assertThat(text, stringContainsInOrder(Arrays.asList("key:            com.example.hello", "name:           Hello",
            "version:        1.2", "enabled:        true", "user-installed: true", "uninstallable:  true",
            "enabled now:    true", "uninstalled:    true")));
        assertThat(text, containsString("key:            com.example.main"));
        // The unknown-type file is reported by name, and the other two files are still processed.
        assertThat(text, containsString("not installed:  " + UNKNOWN_TYPE_FILE.getName()));
    }
}
