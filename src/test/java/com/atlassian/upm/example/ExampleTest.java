package com.atlassian.upm.example;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Test;

import static com.atlassian.upm.core.install.TestJarUtil.UNKNOWN_TYPE_FILE;
import static com.atlassian.upm.core.install.TestJarUtil.createTmpJarContaining;
import static com.atlassian.upm.core.install.TestJarUtil.file;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.stringContainsInOrder;

public class ExampleTest
{
    @Test
    public void installsEnablesAndUninstallsAPluginAndRefusesAnUnknownFile() throws Exception
    {
        File jar = createTmpJarContaining(".jar", file("atlassian-plugin.xml",
            "<atlassian-plugin key='com.example.hello' name='Hello' plugins-version='2'>"
                + "<plugin-info><version>1.2</version></plugin-info></atlassian-plugin>"));
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try
        {
            Example.main(new String[] { jar.getPath(), UNKNOWN_TYPE_FILE.getPath() });
        }
        finally
        {
            System.setOut(out);
        }
        String text = printed.toString();
        assertThat(text, stringContainsInOrder(Arrays.asList("key:            com.example.hello", "name:           Hello",
            "version:        1.2", "enabled:        true", "user-installed: true", "uninstallable:  true",
            "enabled now:    true", "uninstalled:    true")));
        assertThat(text, containsString("not installed:  " + UNKNOWN_TYPE_FILE.getName()));
    }
}
