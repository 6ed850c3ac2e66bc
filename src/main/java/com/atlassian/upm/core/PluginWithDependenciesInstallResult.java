package com.atlassian.upm.core;

/**
 * The outcome of installing a plugin together with the plugins it depends on.
 */
public interface PluginWithDependenciesInstallResult
{
}
