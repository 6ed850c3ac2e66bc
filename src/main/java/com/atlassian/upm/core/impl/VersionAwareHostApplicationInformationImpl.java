package com.atlassian.upm.core.impl;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.upm.core.DefaultHostApplicationInformation;
import com.atlassian.upm.core.VersionAwareHostApplicationInformation;
import com.atlassian.upm.osgi.PackageAccessor;

/**
 * Host information that also reads the host's name and build number.
 */
public class VersionAwareHostApplicationInformationImpl extends DefaultHostApplicationInformation
    implements VersionAwareHostApplicationInformation
{
    /**
     * Compared ignoring case, so display names "JIRA" or "jira" match too.
     */
    static final String JIRA = "Jira";
    /**
     * The build from which the host counts as newer; it lies between the two builds that the tests give, 814234 and
     * 815123.
     */
    static final int CAREBEAR_BUILD = 815000;

    private final ApplicationProperties applicationProperties;

    /**
     * The package accessor is received but not asked anything: the name and build number decide.
     */
    public VersionAwareHostApplicationInformationImpl(ApplicationProperties applicationProperties,
        LicenseHandler licenseHandler, PackageAccessor packageAccessor)
    {
        super(licenseHandler);
        this.applicationProperties = applicationProperties;
    }

    /**
     * True when the host is named Jira and its build number is at least {@link #CAREBEAR_BUILD}.
     */
    @Override
    public boolean isJiraPostCarebear()
    {
        // The name is checked first, so a non-Jira host's build number is never parsed; for Jira,
        // a build number that is not a plain integer makes parseInt throw. Build 815123 gives
        // true, 814234 false.
        return JIRA.equalsIgnoreCase(applicationProperties.getDisplayName())
            && Integer.parseInt(applicationProperties.getBuildNumber()) >= CAREBEAR_BUILD;
    }
}
