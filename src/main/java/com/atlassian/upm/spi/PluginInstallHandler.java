package com.atlassian.upm.spi;

import com.atlassian.upm.api.util.Option;

import java.io.File;

/**
 * Installs plugin files of one kind.
 */
public interface PluginInstallHandler
{
    /**
     * Whether this handler installs the file, which came with the given content type, if any.
     */
    boolean canInstallPlugin(File plugin, Option<String> contentType);

    /**
     * Installs the file; throws {@link PluginInstallException} when it cannot.
     */
    PluginInstallResult installPlugin(File plugin, Option<String> contentType);
}
