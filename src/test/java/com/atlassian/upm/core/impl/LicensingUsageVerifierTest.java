/*
 * Unit tests for the separate checks of LicensingUsageVerifierImpl, each run on a real instance
 * built over a mocked host information, plugin retriever and application plugins manager. setUp
 * wires the mocked plugin to one shared PluginInformation, so each test shapes the plugin's
 * descriptor by adding parameters such as server-licensing-enabled or carebear-licensed-with
 * before it calls a check. Each test stubs the hosting type and the post-Carebear flag it needs.
 * Several tests cast the field to LicensingUsageVerifierImpl to call isTCOnDataCenter,
 * isCarebearLicensedPlugin and isParentPluginNotInstalled.
 */
package com.atlassian.upm.core.impl;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.upm.api.util.Option;
import com.atlassian.upm.core.ApplicationPluginsManager;
import com.atlassian.upm.core.HostingType;
import com.atlassian.upm.core.LicensingUsageVerifier;
import com.atlassian.upm.core.PluginRetriever;
import com.atlassian.upm.core.VersionAwareHostApplicationInformation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnitRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;

@RunWith(MockitoJUnitRunner.class)
public class LicensingUsageVerifierTest
{
    @Mock
    VersionAwareHostApplicationInformation versionAwareHostApplicationInformation;
    @Mock
    PluginRetriever pluginRetriever;
    /**
     * Only its key is stubbed, to the team-calendars plugin key that isTCOnDataCenter is checked
     * against.
     */
    @Mock
    private Plugin teamCalendarsPlugin;
    @Mock
    private Plugin plugin;
    /**
     * This is the UPM core Plugin type, not the framework Plugin; it is wrapped in a non-empty
     * Option to stand for an installed parent.
     */
    @Mock
    private com.atlassian.upm.core.Plugin parentPlugin;
    @Mock
    private ApplicationPluginsManager applicationPluginsManager;

    /**
     * JUnit creates a new test instance for each test method, so parameters added here by one test
     * do not carry over to the next.
     */
    private PluginInformation pluginInformation = new PluginInformation();
    private PluginInformation pluginInformationServerLicensing = new PluginInformation();
    private PluginInformation pluginInformationNoServerLicensing = new PluginInformation();

    LicensingUsageVerifier licensingUsageVerifier;

    @Before
    public void setUp()
    {
        // The spy wraps a real instance, so every check runs the real implementation against the
        // mocks.
        licensingUsageVerifier = spy(new LicensingUsageVerifierImpl(versionAwareHostApplicationInformation, pluginRetriever, applicationPluginsManager));
        when(teamCalendarsPlugin.getKey()).thenReturn("com.atlassian.confluence.extra.team-calendars");
        // Because the plugin hands out this same object, parameters added later in a test are seen
        // by the verifier without re-stubbing.
        when(plugin.getPluginInformation()).thenReturn(pluginInformation);
        pluginInformationServerLicensing.addParameter("server-licensing-enabled", "true");
        pluginInformationNoServerLicensing.addParameter("server-licensing-enabled", "false");
    }

    @Test
    public void shouldReturnFalseIfPluginIsTCOnServerHost()
    {
        when(versionAwareHostApplicationInformation.getHostingType()).thenReturn(HostingType.SERVER);
        // The Team Calendars check holds only on a Data Center host.
        assertFalse(((LicensingUsageVerifierImpl) licensingUsageVerifier).isTCOnDataCenter(teamCalendarsPlugin));
    }

    @Test
    public void shouldReturnTrueIfPluginIsTCOnDCHost()
    {
        // The plugin is the same as in the SERVER case above and only the hosting type changes,
        // which flips the expected result to true.
        when(versionAwareHostApplicationInformation.getHostingType()).thenReturn(HostingType.DATA_CENTER);
        assertTrue(((LicensingUsageVerifierImpl) licensingUsageVerifier).isTCOnDataCenter(teamCalendarsPlugin));
    }

    @Test
    public void shouldReturnTrueIfPluginUseServerLicensing()
    {
        // No hosting type is stubbed here, so the expected result depends only on the parameter
        // text.
        pluginInformation.addParameter("server-licensing-enabled", "true");
        assertTrue(licensingUsageVerifier.isCarebearSpecificPlugin(plugin));
    }

    @Test
    public void shouldReturnFalseIfPluginNotUseServerLicensing()
    {
        pluginInformation.addParameter("server-licensing-enabled", "false");
        assertFalse(licensingUsageVerifier.isCarebearSpecificPlugin(plugin));
    }

    @Test
    public void shouldReturnTrueIfPluginIsLicensedOnServerHost()
    {
        // isCarebearLicensedPlugin is expected true only when the host is SERVER and the parameter
        // is "true". The next four tests change one of these, or leave the parameter out, and each
        // expects false.
        when(versionAwareHostApplicationInformation.getHostingType()).thenReturn(HostingType.SERVER);
        pluginInformation.addParameter("server-licensing-enabled", "true");
        assertTrue(((LicensingUsageVerifierImpl) licensingUsageVerifier).isCarebearLicensedPlugin(plugin));
    }

    @Test
    public void shouldReturnFalseIfPluginIsNotLicensedOnServerHost()
    {
        when(versionAwareHostApplicationInformation.getHostingType()).thenReturn(HostingType.SERVER);
        pluginInformation.addParameter("server-licensing-enabled", "false");
        assertFalse(((LicensingUsageVerifierImpl) licensingUsageVerifier).isCarebearLicensedPlugin(plugin));
    }

    @Test
    public void shouldReturnFalseIfPluginIsServerLicensedOnDataCenterHost()
    {
        when(versionAwareHostApplicationInformation.getHostingType()).thenReturn(HostingType.DATA_CENTER);
        pluginInformation.addParameter("server-licensing-enabled", "true");
        assertFalse(((LicensingUsageVerifierImpl) licensingUsageVerifier).isCarebearLicensedPlugin(plugin));
    }

    @Test
    public void shouldReturnFalseIfNoPluginIsServerLicensedParamOnDataCenterHost()
    {
        // No server-licensing-enabled parameter is added, so the descriptor lacks the key
        // entirely.
        when(versionAwareHostApplicationInformation.getHostingType()).thenReturn(HostingType.DATA_CENTER);
        assertFalse(((LicensingUsageVerifierImpl) licensingUsageVerifier).isCarebearLicensedPlugin(plugin));
    }

    @Test
    public void shouldReturnFalseIfNoPluginIsServerLicensedParamOnServerHost()
    {
        when(versionAwareHostApplicationInformation.getHostingType()).thenReturn(HostingType.SERVER);
        assertFalse(((LicensingUsageVerifierImpl) licensingUsageVerifier).isCarebearLicensedPlugin(plugin));
    }

    @Test
    public void shouldReturnTrueIfHostIsJiraCarebearDataCenterAndParentPluginNotExists()
    {
        // given
        when(versionAwareHostApplicationInformation.getHostingType()).thenReturn(HostingType.DATA_CENTER);
        // The true result needs all three of these: a DATA_CENTER host, a post-Carebear host, and
        // a parent named by carebear-licensed-with that the retriever cannot find.
        when(versionAwareHostApplicationInformation.isJiraPostCarebear()).thenReturn(true);
        pluginInformation.addParameter("carebear-licensed-with", "plugin.parent");
        // An empty Option is how the retriever reports that the named parent is not installed.
        when(pluginRetriever.getPlugin("plugin.parent")).thenReturn(Option.none());
        assertTrue(((LicensingUsageVerifierImpl) licensingUsageVerifier).isParentPluginNotInstalled(plugin));
    }


    @Test
    public void shouldReturnFalseIfHostIsJiraCarebearDataCenterAndParentPluginExists()
    {
        // given
        when(versionAwareHostApplicationInformation.getHostingType()).thenReturn(HostingType.DATA_CENTER);
        when(versionAwareHostApplicationInformation.isJiraPostCarebear()).thenReturn(true);
        pluginInformation.addParameter("carebear-licensed-with", "plugin.parent");
        // A non-empty Option means the parent is installed, so the plugin is not missing its
        // parent.
        when(pluginRetriever.getPlugin("plugin.parent")).thenReturn(Option.option(parentPlugin));
        assertFalse(((LicensingUsageVerifierImpl) licensingUsageVerifier).isParentPluginNotInstalled(plugin));
    }

    @Test
    public void shouldReturnFalseIfHostIsJiraCarebearServerAndParentPluginNotExists()
    {
        // given
        when(versionAwareHostApplicationInformation.getHostingType()).thenReturn(HostingType.SERVER);
        when(versionAwareHostApplicationInformation.isJiraPostCarebear()).thenReturn(true);
        pluginInformation.addParameter("carebear-licensed-with", "plugin.parent");
        // The retriever is not stubbed here, so the expected false rests on the SERVER hosting
        // type.
        assertFalse(((LicensingUsageVerifierImpl) licensingUsageVerifier).isParentPluginNotInstalled(plugin));
    }


    @Test
    public void shouldReturnFalseIfHostIsNotJiraCarebearDataCenterAndParentPluginExists()
    {
        // given
        when(versionAwareHostApplicationInformation.isJiraPostCarebear()).thenReturn(false);
        pluginInformation.addParameter("carebear-licensed-with", "plugin.parent");
        assertFalse(((LicensingUsageVerifierImpl) licensingUsageVerifier).isParentPluginNotInstalled(plugin));
    }

    @Test
    public void shouldReturnFalseIfCarebearLicensedWithIsNull()
    {
        // given
        when(versionAwareHostApplicationInformation.getHostingType()).thenReturn(HostingType.DATA_CENTER);
        when(versionAwareHostApplicationInformation.isJiraPostCarebear()).thenReturn(true);
        // A parameter with a null value is added. The expected false rests on that null, because
        // the retriever is not stubbed.
        pluginInformation.addParameter("carebear-licensed-with", null);
        assertFalse(((LicensingUsageVerifierImpl) licensingUsageVerifier).isParentPluginNotInstalled(plugin));
    }
}
