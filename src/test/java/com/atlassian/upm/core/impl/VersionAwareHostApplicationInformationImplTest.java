/*
 * Checks how VersionAwareHostApplicationInformationImpl answers isJiraPostCarebear from the
 * display name and build number it reads through a mocked ApplicationProperties. setUp makes the
 * host report the display name "Jira", and each test then stubs a build number or changes the
 * name.
 */
package com.atlassian.upm.core.impl;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.upm.core.VersionAwareHostApplicationInformation;
import com.atlassian.upm.osgi.PackageAccessor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnitRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.when;

@RunWith(MockitoJUnitRunner.class)
public class VersionAwareHostApplicationInformationImplTest
{
    @Mock
    ApplicationProperties applicationProperties;
    @Mock
    LicenseHandler licenseHandler;
    @Mock
    PackageAccessor packageAccessor;

    VersionAwareHostApplicationInformation versionAwareHostApplicationInformation;

    @Before
    public void setUp()
    {
        // The name is stubbed before construction, so whatever the constructor reads already sees
        // "Jira".
        when(applicationProperties.getDisplayName()).thenReturn("Jira");
        versionAwareHostApplicationInformation = new VersionAwareHostApplicationInformationImpl(applicationProperties, licenseHandler, packageAccessor);
    }

    @Test
    public void shouldReturnTrueForJiraVersionOverCarebear()
    {
        // The test expects build number 815123 to count as post-Carebear, while 814234 in the next
        // test does not.
        when(applicationProperties.getBuildNumber()).thenReturn("815123");
        assertTrue(versionAwareHostApplicationInformation.isJiraPostCarebear());
    }

    @Test
    public void shouldReturnFalseForJiraVersionUnderCarebear()
    {
        when(applicationProperties.getBuildNumber()).thenReturn("814234");
        assertFalse(versionAwareHostApplicationInformation.isJiraPostCarebear());
    }

    @Test
    public void shouldReturnFalseForConfluence()
    {
        // This re-stubs the name after construction and leaves the build number unstubbed, so the
        // expected false rests on the host not being Jira.
        when(applicationProperties.getDisplayName()).thenReturn("Confluence");
        assertFalse(versionAwareHostApplicationInformation.isJiraPostCarebear());
    }
}
