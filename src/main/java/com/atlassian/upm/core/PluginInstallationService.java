/*
 * Install and update take the plugin file, a source string and an optional content type, and
 * return a result covering the plugin and its dependencies. Uninstall takes a plugin that is
 * already wrapped.
 */
package com.atlassian.upm.core;

import com.atlassian.upm.api.util.Option;

import java.io.File;

/**
 * Installs, updates and uninstalls plugins.
 */
public interface PluginInstallationService
{
    PluginWithDependenciesInstallResult install(File artifactFile, String source, Option<String> contentType, boolean recheckForUpdates);

    PluginWithDependenciesInstallResult update(File artifactFile, String source, Option<String> contentType, boolean recheckForUpdates);

    void uninstall(Plugin plugin);
}
