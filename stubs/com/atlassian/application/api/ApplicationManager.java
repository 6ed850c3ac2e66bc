package com.atlassian.application.api;

/**
 * Stand-in for the application API's manager: the applications that the host runs.
 */
public interface ApplicationManager
{
    Iterable<Application> getApplications();
}
