package com.atlassian.sal.core;

import com.atlassian.sal.api.ApplicationProperties;

/**
 * Stand-in for the host's application properties: the name, build and base address that the host gives it.
 */
public class SimpleApplicationProperties implements ApplicationProperties
{
    private final String displayName;
    private final String buildNumber;
    private final String baseUrl;

    public SimpleApplicationProperties(String displayName, String buildNumber, String baseUrl)
    {
        this.displayName = displayName;
        this.buildNumber = buildNumber;
        this.baseUrl = baseUrl;
    }

    @Override
    public String getDisplayName()
    {
        return displayName;
    }

    @Override
    public String getBuildNumber()
    {
        return buildNumber;
    }

    @Override
    public String getBaseUrl()
    {
        return baseUrl;
    }
}
