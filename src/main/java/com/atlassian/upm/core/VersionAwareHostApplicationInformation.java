package com.atlassian.upm.core;

/**
 * What the plugin manager knows of its host application, including the host's version.
 */
public interface VersionAwareHostApplicationInformation
{
    /**
     * The same question as DefaultHostApplicationInformation.getHostingType, asked through an
     * interface.
     */
    HostingType getHostingType();

    /**
     * Whether the host is Jira at or past the build that brought server licensing for apps.
     */
    boolean isJiraPostCarebear();
}
