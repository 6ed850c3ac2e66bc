/*
 * Installs a batch of plugin artifacts in one controller call, then turns the plugin keys the
 * controller reports into installed plugins through the accessor. Safe mode is checked first,
 * outside the transaction template, so a refused install never starts one. The controller call,
 * the error wrapping and the key lookups all run inside the single template call.
 */
package com.atlassian.upm.core.install;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginArtifact;
import com.atlassian.plugin.PluginController;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.upm.UpmPluginAccessor;
import com.atlassian.upm.core.SafeModeAccessor;
import com.atlassian.upm.spi.PluginInstallException;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.Set;

/**
 * Installs artifacts through the plugin controller in one call, in a transaction, unless in safe mode.
 */
public class PluginArtifactInstallerImpl implements PluginArtifactInstaller
{
    private final UpmPluginAccessor pluginAccessor;
    private final PluginController pluginController;
    private final SafeModeAccessor safeMode;
    private final TransactionTemplate txTemplate;

    public PluginArtifactInstallerImpl(UpmPluginAccessor pluginAccessor, PluginController pluginController,
        SafeModeAccessor safeMode, TransactionTemplate txTemplate)
    {
        this.pluginAccessor = pluginAccessor;
        this.pluginController = pluginController;
        this.safeMode = safeMode;
        this.txTemplate = txTemplate;
    }

    /**
     * The installed plugins, in the order of the keys that the controller gives; a key whose plugin is not found is
     * left out.
     */
    @Override
    public Iterable<Plugin> installPlugins(Iterable<PluginArtifact> artifacts)
    {
        // Refusing here means no artifact reaches the controller at all while in safe mode.
        if (safeMode.isSafeMode())
        {
            throw new PluginInstallException("Plugins cannot be installed in safe mode");
        }
        return txTemplate.execute(() ->
        {
            Set<String> keys;
            try
            {
                // The artifacts go to the controller as one array, so it installs them together
                // and returns one set of plugin keys for the whole batch.
                keys = pluginController.installPlugins(Iterables.toArray(artifacts, PluginArtifact.class));
            }
            catch (PluginParseException e)
            {
                // Only parse failures are wrapped, keeping the cause and prefixing its message;
                // any other exception from the controller passes through unchanged.
                throw new PluginInstallException("The plugin could not be read: " + e.getMessage(), e);
            }
            ImmutableList.Builder<Plugin> plugins = ImmutableList.builder();
            for (String key : keys)
            {
                // getPlugin gives an option, so a key with no plugin adds nothing; for keys a and
                // b where only a is found, the list holds just a's plugin.
                plugins.addAll(pluginAccessor.getPlugin(key));
            }
            return plugins.build();
        });
    }
}
