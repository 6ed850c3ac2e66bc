/*
 * Checks which uploaded files ConnectDescriptors.isConnectDescriptor treats as Connect
 * descriptors, using sample files from TestJarUtil and an optional content type. A JSON file, or
 * an XML file with a remote plugin container, is expected to count. A plain XML plugin or a
 * plugins-2 jar is not. For a file of unknown type, only a JSON content type is expected to count.
 */
package com.atlassian.upm.core.install;

import com.atlassian.plugin.Plugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

import static com.atlassian.upm.api.util.Option.none;
import static com.atlassian.upm.api.util.Option.some;
import static com.atlassian.upm.core.install.TestJarUtil.JSON_PLUGIN;
import static com.atlassian.upm.core.install.TestJarUtil.PLUGINS_2_JAR;
import static com.atlassian.upm.core.install.TestJarUtil.REMOTE_XML_PLUGIN;
import static com.atlassian.upm.core.install.TestJarUtil.UNKNOWN_TYPE_FILE;
import static com.atlassian.upm.core.install.TestJarUtil.XML_PLUGIN;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(MockitoJUnitRunner.class)
@SuppressWarnings("unchecked")
public class ConnectDescriptorsTest
{
    @Mock
    Plugin plugin;

    @Test
    public void jsonPluginRepresentsConnectDescriptor() throws Exception
    {
        // With no content type supplied, the decision has to come from the file itself.
        assertTrue(ConnectDescriptors.isConnectDescriptor(JSON_PLUGIN, none(String.class)));
    }

    @Test
    public void xmlPluginWithRemotePluginContainerRepresentsConnectDescriptor() throws Exception
    {
        assertTrue(ConnectDescriptors.isConnectDescriptor(REMOTE_XML_PLUGIN, none(String.class)));
    }

    @Test
    public void xmlPluginWithoutRemotePluginContainerDoesNotRepresentConnectDescriptor() throws Exception
    {
        assertFalse(ConnectDescriptors.isConnectDescriptor(XML_PLUGIN, none(String.class)));
    }

    @Test
    public void p2JarDoesNotRepresentConnectDescriptor() throws Exception
    {
        assertFalse(ConnectDescriptors.isConnectDescriptor(PLUGINS_2_JAR, none(String.class)));
    }

    @Test
    public void applicationJsonContentTypeRepresentsConnectDescriptor() throws Exception
    {
        // The file's own type is unknown, so the "application/json" content type alone has to make
        // it count.
        assertTrue(ConnectDescriptors.isConnectDescriptor(UNKNOWN_TYPE_FILE, some("application/json")));
    }

    @Test
    public void applicationXmlContentTypeWithoutRemotePluginDescriptorDoesNotRepresentConnectDescriptor() throws Exception
    {
        // An XML content type is not enough on its own: without a remote plugin descriptor in the
        // file, the answer stays false.
        assertFalse(ConnectDescriptors.isConnectDescriptor(UNKNOWN_TYPE_FILE, some("application/xml")));
    }
}
