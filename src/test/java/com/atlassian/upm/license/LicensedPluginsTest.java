/*
 * Checks how LicensedPlugins.usesLicensing decides whether a plugin uses licensing, from a mocked
 * Plugin and UpmAppManager. Each test starts from the defaults set in setup and then changes one
 * input: the licensing parameter, the plugin key, the set of application-related keys, or the
 * DC-only bundle flag. The tests then assert the boolean result.
 */
package com.atlassian.upm.license;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.upm.core.impl.UpmAppManager;
import com.google.common.collect.ImmutableSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnitRunner;

import static com.atlassian.upm.license.LicensedPlugins.usesLicensing;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.when;

@RunWith(MockitoJUnitRunner.class)
public class LicensedPluginsTest
{
    /**
     * Default key. It is absent from the empty application-related set, so by default only the
     * licensing parameter decides the result.
     */
    private static final String PLUGIN_KEY = "some-plugin-key";
    @Mock
    private UpmAppManager appManager;
    @Mock
    private Plugin plugin;
    /**
     * A real object rather than a mock, so each test can add parameters to it. The plugin mock
     * returns this same instance, so those additions are visible to usesLicensing.
     */
    private PluginInformation pluginInformation;

    @Before
    public void setup()
    {
        when(plugin.getKey()).thenReturn(PLUGIN_KEY);
        pluginInformation = new PluginInformation();
        when(plugin.getPluginInformation()).thenReturn(pluginInformation);
        // An empty set means no plugin counts as application-related unless a test overrides this
        // stub.
        when(appManager.getApplicationRelatedPluginKeys()).thenReturn(ImmutableSet.of());
    }

    @Test
    public void usesLicensingReturnsFalseIfLicensingParamAbsent()
    {
        assertFalse(usesLicensing(plugin, appManager));
    }

    @Test
    public void usesLicensingReturnsFalseIfLicensingParamNotTrue()
    {
        // A value other than "true" still gives false, so the parameter must be present and equal
        // to "true".
        pluginInformation.addParameter("atlassian-licensing-enabled", "bogus");
        assertFalse(usesLicensing(plugin, appManager));
    }

    @Test
    public void usesLicensingReturnsTrueIfLicensingParamSet()
    {
        pluginInformation.addParameter("atlassian-licensing-enabled", "true");
        assertTrue(usesLicensing(plugin, appManager));
    }

    @Test
    public void usesLicensingReturnsTrueForTempoOnPremise()
    {
        // Tests for specific plugin keys confirm that the key alone does not exclude them once the
        // parameter is "true".
        when(plugin.getKey()).thenReturn("is.origo.jira.tempo-plugin");
        pluginInformation.addParameter("atlassian-licensing-enabled", "true");
        assertTrue(usesLicensing(plugin, appManager));
    }

    @Test
    public void usesLicensingReturnsTrueForBalsamiqOnPremise()
    {
        when(plugin.getKey()).thenReturn("com.balsamiq.confluence.plugins.mockups");
        pluginInformation.addParameter("atlassian-licensing-enabled", "true");
        assertTrue(usesLicensing(plugin, appManager));
    }

    @Test
    public void usesLicensingReturnsTrueForBonfireOnPremise()
    {
        when(plugin.getKey()).thenReturn("com.atlassian.bonfire.plugin");
        pluginInformation.addParameter("atlassian-licensing-enabled", "true");
        assertTrue(usesLicensing(plugin, appManager));
    }

    @Test
    public void usesLicensingReturnsTrueForJiraServiceDesk()
    {
        when(plugin.getKey()).thenReturn("com.atlassian.servicedesk");
        pluginInformation.addParameter("atlassian-licensing-enabled", "true");
        assertTrue(usesLicensing(plugin, appManager));
    }

    @Test
    public void usesLicensingReturnsFalseForJiraServiceDeskIfAnApplicationPlugin()
    {
        when(plugin.getKey()).thenReturn("com.atlassian.servicedesk");
        // With the key now in the application-related set, the result is false even though the
        // parameter is "true".
        when(appManager.getApplicationRelatedPluginKeys()).thenReturn(ImmutableSet.of("com.atlassian.servicedesk"));
        pluginInformation.addParameter("atlassian-licensing-enabled", "true");
        assertFalse(usesLicensing(plugin, appManager));
    }

    @Test
    public void assertThatTeamCalendarsUseLicenseForServer()
    {
        // No licensing parameter is added here, yet the result is true, so this key's answer comes
        // from isDcOnlyBundleOnDC returning false.
        when(plugin.getKey()).thenReturn("com.atlassian.confluence.extra.team-calendars");
        when(appManager.isDcOnlyBundleOnDC("com.atlassian.confluence.extra.team-calendars")).thenReturn(false);
        assertTrue(usesLicensing(plugin, appManager));
    }

    @Test
    public void assertThatTeamCalendarsNotUseLicenseForDC()
    {
        // Same key with isDcOnlyBundleOnDC returning true flips the result to false.
        when(plugin.getKey()).thenReturn("com.atlassian.confluence.extra.team-calendars");
        when(appManager.isDcOnlyBundleOnDC("com.atlassian.confluence.extra.team-calendars")).thenReturn(true);
        assertFalse(usesLicensing(plugin, appManager));
    }
}
