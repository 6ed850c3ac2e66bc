/*
 * Table-driven check of usesLicensing over combinations of plugin key, hosting type and the
 * atlassian-licensing-enabled, server-licensing-enabled and carebear-licensed-with descriptor
 * parameters. The Parameterized runner builds one test instance for each row of data() through the
 * constructor. setUp fixes what every row shares: a post-Carebear host, one key listed as
 * application-related, and a retriever that knows one parent key as installed and another as
 * absent. The test method then writes the row's values into the descriptor and hosting type and
 * compares usesLicensing with the expected flag.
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
import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnit;
import org.mockito.junit.MockitoRule;

import static org.hamcrest.CoreMatchers.is;
import static org.junit.Assert.assertThat;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;

@RunWith(Parameterized.class)
public class LicensingUsageVerifierUsesLicensingParametrizedTest
{
    @Rule
    public MockitoRule rule = MockitoJUnit.rule();
    @Mock
    private VersionAwareHostApplicationInformation versionAwareHostApplicationInformation;
    @Mock
    private PluginRetriever pluginRetriever;
    @Mock
    private ApplicationPluginsManager applicationPluginsManager;
    @Mock
    private Plugin plugin;
    @Mock
    private com.atlassian.upm.core.Plugin parentPlugin;

    /**
     * Each row gets a new instance and so a fresh descriptor, so parameters from one row never
     * reach another.
     */
    private PluginInformation pluginInformation = new PluginInformation();
    LicensingUsageVerifier licensingUsageVerifier;

    private final String pluginKey;
    private final String usesLicensingParam;
    private final String usesLicensingOnServerParam;
    private final String licensedWithPlugin;
    private final HostingType hostingType;
    private final boolean expected;

    /**
     * This key is not in the application-related set, so rows that use it exercise the ordinary
     * licensing path.
     */
    private static final String regularPluginKey = "is.origo.jira.tempo-plugin";
    /**
     * This is the only key the stubbed manager reports as application-related.
     */
    private static final String applicationPluginKey = "com.atlassian.servicedesk";
    /**
     * The retriever returns the mocked parent for this key, so it stands for an installed parent.
     */
    private static final String licensedWithPluginKey = "com.atlassian.parent.exists";
    /**
     * The retriever returns an empty Option for this key, so it stands for a parent that is not
     * installed.
     */
    private static final String licensedWithPluginKeyThatNotExists = "com.atlassian.parent.not.exists";


    @Before
    public void setUp()
    {
        licensingUsageVerifier = spy(new LicensingUsageVerifierImpl(versionAwareHostApplicationInformation, pluginRetriever, applicationPluginsManager));
        when(plugin.getPluginInformation()).thenReturn(pluginInformation);
        when(applicationPluginsManager.getApplicationRelatedPluginKeys()).thenReturn(ImmutableSet.of(applicationPluginKey));
        // Every row runs on a post-Carebear host, so rows differ only in key, parameters and
        // hosting type.
        when(versionAwareHostApplicationInformation.isJiraPostCarebear()).thenReturn(true);
        when(pluginRetriever.getPlugin(licensedWithPluginKeyThatNotExists)).thenReturn(Option.none());
        when(pluginRetriever.getPlugin(licensedWithPluginKey)).thenReturn(Option.option(parentPlugin));
    }

    /**
     * The name pattern puts the row index and all six values into each test's name, so a failing
     * combination can be read straight from the report.
     */
    @Parameterized.Parameters(name = "{index}: usesLicensing ({0}, {1}, {2}, {3}, {4}): {5}")
    public static Collection<Object[]> data()
    {
        // Traced rows: a regular key with server-licensing "true" and no parent expects true on
        // SERVER but false on DATA_CENTER. With an absent parent on DATA_CENTER it expects true
        // even when server-licensing is "false", and with an installed parent there it expects
        // false. The application key expects false in every row and the bonfire key true in every
        // row. The team-calendars key expects false only for "false" on DATA_CENTER.
        return Arrays.asList(new Object[][] {
                //pluginkey, atlassian-licensing, server-licensing, licensed-with, hosting,  expected

                // third party plugin
                {regularPluginKey, "false", null, null, HostingType.SERVER, false},
                {regularPluginKey, "true", null, null, HostingType.SERVER, true},
                {regularPluginKey, "true", null, null, HostingType.DATA_CENTER, true},


                // carebear only plugin
                {regularPluginKey, null, null, null, HostingType.SERVER, false},
                {regularPluginKey, null, "true", null, HostingType.DATA_CENTER, false},

                {regularPluginKey, null, "true", null, HostingType.SERVER, true},
                {regularPluginKey, null, "true", licensedWithPluginKeyThatNotExists, HostingType.DATA_CENTER, true},
                {regularPluginKey, null, "false", licensedWithPluginKeyThatNotExists, HostingType.DATA_CENTER, true},
                {regularPluginKey, null, "true", licensedWithPluginKeyThatNotExists, HostingType.SERVER, true},
                {regularPluginKey, null, "false", licensedWithPluginKeyThatNotExists, HostingType.SERVER, false},
                {regularPluginKey, null, "false", licensedWithPluginKey, HostingType.DATA_CENTER, false},
                {regularPluginKey, null, "true", licensedWithPluginKey, HostingType.DATA_CENTER, false},
                {regularPluginKey, null, "true", licensedWithPluginKey, HostingType.SERVER, true},
                {regularPluginKey, null, "false", licensedWithPluginKey, HostingType.SERVER, false},

                // sd only plugin
                {applicationPluginKey, "false", null, null, HostingType.SERVER, false},
                {applicationPluginKey, "true", null, null, HostingType.SERVER, false},
                {applicationPluginKey, "true", null, null, HostingType.DATA_CENTER, false},

                {applicationPluginKey, null, null, null, HostingType.SERVER, false},
                {applicationPluginKey, null, "true", null, HostingType.DATA_CENTER, false},
                {applicationPluginKey, null, "true", null, HostingType.SERVER, false},


                // bonfire plugin
                {"com.atlassian.bonfire.plugin", "false", null, null, HostingType.SERVER, true},
                {"com.atlassian.bonfire.plugin", "true", null, null, HostingType.SERVER, true},
                {"com.atlassian.bonfire.plugin", null, null, null, HostingType.SERVER, true},
                {"com.atlassian.bonfire.plugin", null, null, null, HostingType.DATA_CENTER, true},

                // team calendars plugin
                {"com.atlassian.confluence.extra.team-calendars", "false", null, null, HostingType.SERVER, true},
                {"com.atlassian.confluence.extra.team-calendars", "true", null, null, HostingType.SERVER, true},
                {"com.atlassian.confluence.extra.team-calendars", "true", null, null, HostingType.DATA_CENTER, true},
                {"com.atlassian.confluence.extra.team-calendars", "false", null, null, HostingType.DATA_CENTER, false},


        });
    }

    /**
     * The arguments arrive in the same order as the columns of each row, so a row with a different
     * length or order cannot be bound to this constructor.
     */
    public LicensingUsageVerifierUsesLicensingParametrizedTest(String pluginKey, String usesLicensingParam, String usesLicensingOnServerParam, String licensedWithPlugin, HostingType hostingType, boolean expected)
    {
        this.pluginKey = pluginKey;
        this.usesLicensingParam = usesLicensingParam;
        this.usesLicensingOnServerParam = usesLicensingOnServerParam;
        this.licensedWithPlugin = licensedWithPlugin;
        this.hostingType = hostingType;
        this.expected = expected;
    }

    @Test
    public void usesLicensingReturnsExpectedResult()
    {
        when(plugin.getKey()).thenReturn(pluginKey);
        // Null values from the table are added as they are, so rows with null test the verifier's
        // handling of a parameter set to null.
        pluginInformation.addParameter("atlassian-licensing-enabled", usesLicensingParam);
        pluginInformation.addParameter("server-licensing-enabled", usesLicensingOnServerParam);
        when(versionAwareHostApplicationInformation.getHostingType()).thenReturn(hostingType);
        // The parent key is added after the hosting type is stubbed; all inputs are in place
        // before usesLicensing is called.
        pluginInformation.addParameter("carebear-licensed-with", licensedWithPlugin);

        // then
        assertThat(licensingUsageVerifier.usesLicensing(plugin), is(expected));
    }
}
