package com.atlassian.application.api;

/**
 * Stand-in for the application API's access to an application. This project only names the type.
 */
public interface ApplicationAccess
{
}
