package com.atlassian.sal.api;

/**
 * Stand-in for the host's application properties: its name, build and base address.
 */
public interface ApplicationProperties
{
    String getDisplayName();

    String getBuildNumber();

    String getBaseUrl();
}
