/*
 * Drives plugin installs and uninstalls and refuses both in safe mode. An install asks the
 * registry's handlers in order and runs the first one that accepts the file inside a transaction.
 * It then wraps the result with the plugin factory and writes audit log entries and analytics
 * events. An uninstall runs in a transaction through the plugin's control handler, else the plugin
 * controller. Afterwards the retriever is asked whether the plugin is still there, which picks the
 * audit message.
 */
package com.atlassian.upm.core.install;

import com.atlassian.plugin.PluginController;
import com.atlassian.plugin.PluginRestartState;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.upm.PluginControlHandlerRegistry;
import com.atlassian.upm.api.util.Option;
import com.atlassian.upm.core.ContentTypes;
import com.atlassian.upm.core.Plugin;
import com.atlassian.upm.core.PluginFactory;
import com.atlassian.upm.core.PluginRetriever;
import com.atlassian.upm.core.SafeModeAccessor;
import com.atlassian.upm.core.SafeModeException;
import com.atlassian.upm.core.analytics.AnalyticsLogger;
import com.atlassian.upm.core.analytics.event.PluginFailedToEnableAnalyticsEvent;
import com.atlassian.upm.core.analytics.event.PluginInstalledAnalyticsEvent;
import com.atlassian.upm.core.log.AuditLogService;
import com.atlassian.upm.spi.PluginControlHandler;
import com.atlassian.upm.spi.PluginInstallException;
import com.atlassian.upm.spi.PluginInstallHandler;
import com.atlassian.upm.spi.PluginInstallResult;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.io.File;

import static com.atlassian.upm.Iterables.toStream;
import static com.atlassian.upm.core.Plugins.controlHandlerFor;
import static java.util.stream.Collectors.joining;

/**
 * Installs plugin files through the install handlers and uninstalls plugins, outside safe mode, with audit log and
 * analytics entries.
 */
public class DefaultPluginInstallationService
{
    private final AnalyticsLogger analytics;
    private final AuditLogService auditLogger;
    private final I18nResolver i18nResolver;
    private final PluginController pluginController;
    private final PluginFactory pluginFactory;
    private final ConnectPluginInstallHandlerRegistryImpl installHandlers;
    private final PluginControlHandlerRegistry controlHandlers;
    private final PluginRetriever pluginRetriever;
    private final SafeModeAccessor safeMode;
    private final TransactionTemplate txTemplate;

    public DefaultPluginInstallationService(AnalyticsLogger analytics, AuditLogService auditLogger,
        I18nResolver i18nResolver, PluginController pluginController, PluginFactory pluginFactory,
        ConnectPluginInstallHandlerRegistryImpl installHandlers, PluginControlHandlerRegistry controlHandlers,
        PluginRetriever pluginRetriever, SafeModeAccessor safeMode, TransactionTemplate txTemplate)
    {
        this.analytics = analytics;
        this.auditLogger = auditLogger;
        this.i18nResolver = i18nResolver;
        this.pluginController = pluginController;
        this.pluginFactory = pluginFactory;
        this.installHandlers = installHandlers;
        this.controlHandlers = controlHandlers;
        this.pluginRetriever = pluginRetriever;
        this.safeMode = safeMode;
        this.txTemplate = txTemplate;
    }

    /**
     * Installs the file through the first handler that accepts it, telling it the content type unless that is a
     * generic one; logs the install and its dependencies, and each installed plugin and a plugin that did not come up
     * enabled to analytics. The source and the update check flag are the caller's: this core does not use them.
     */
    public Plugin install(File file, String source, Option<String> contentType, boolean recheckForUpdates)
    {
        // Runs before any handler is asked, so in safe mode no file is even inspected.
        checkSafeMode();
        // The narrowed type goes to both canInstallPlugin and installPlugin, so a handler decides
        // and installs on the same value.
        Option<String> type = ContentTypes.specific(contentType);
        // The first match wins, so the registry's own handlers take a file before any connect
        // handler. A file that no handler accepts fails here, before a transaction starts.
        PluginInstallHandler handler = toStream(installHandlers.getHandlers())
            .filter(h -> h.canInstallPlugin(file, type))
            .findFirst()
            .orElseThrow(() -> new UnknownPluginTypeException(
                file.getName() + " is not a plugin file that any install handler accepts"));
        // Any exception from the handler leaves this method before any audit or analytics entry is
        // written.
        PluginInstallResult result = txTemplate.execute(() -> handler.installPlugin(file, type));
        Plugin plugin;
        try
        {
            plugin = pluginFactory.createPlugin(result.getPlugin());
        }
        catch (RuntimeException e)
        {
            // At this point the plugin is already installed; only its wrapping failed.
            throw new PluginInstallException("The installed plugin could not be read", e);
        }
        auditLogger.logI18nMessage("upm.auditLog.install.plugin.success",
            plugin.getName(), plugin.getKey(), plugin.getVersion());
        // Written only when the handler reported dependencies. For example, two resolved bundles A
        // and B give one line "A (a), B (b)".
        if (!Iterables.isEmpty(result.getDependencies()))
        {
            auditLogger.logI18nMessage("upm.auditLog.install.plugins.success.withDescription",
                toStream(result.getDependencies()).map(p -> p.getName() + " (" + p.getKey() + ")")
                    .collect(joining(", ")),
                i18nResolver.getText("upm.auditLog.install.plugins.dependencies", plugin.getName()));
        }
        // One event per raw plugin: the main plugin first, then each dependency.
        for (com.atlassian.plugin.Plugin installed : Iterables.concat(ImmutableList.of(result.getPlugin()),
            result.getDependencies()))
        {
            analytics.log(new PluginInstalledAnalyticsEvent(installed.getKey(),
                installed.getPluginInformation().getVersion()));
        }
        // The plugin is still returned as installed; the failed enable only shows in analytics.
        if (plugin.isEnabledByDefault() && !plugin.isEnabled())
        {
            analytics.log(new PluginFailedToEnableAnalyticsEvent(plugin.getKey(), plugin.getVersion()));
        }
        return plugin;
    }

    /**
     * Uninstalls the plugin through the control handler that controls it, else the plugin controller, and logs
     * whether it is gone, waits for a restart, or stayed.
     */
    public void uninstall(Plugin plugin)
    {
        checkSafeMode();
        txTemplate.execute(() ->
        {
            Option<PluginControlHandler> handler = controlHandlerFor(controlHandlers, plugin.getKey());
            if (handler.isDefined())
            {
                handler.get().uninstall(plugin);
            }
            else
            {
                pluginController.uninstall(plugin.getPlugin());
            }
            return null;
        });
        String message = "upm.auditLog.uninstall.plugin.success";
        // Success is assumed unless the retriever still finds the key after the transaction.
        if (pluginRetriever.isPluginInstalled(plugin.getKey()))
        {
            // A plugin still present with restart state REMOVE goes at the next restart; any other
            // state means it stayed. get() relies on the installed check just above.
            message = pluginRetriever.getPlugin(plugin.getKey()).get().getRestartState() == PluginRestartState.REMOVE
                ? "upm.auditLog.uninstall.plugin.requires.restart"
                : "upm.auditLog.uninstall.plugin.failure";
        }
        // The name, key and version come from the plugin passed in, so they are the values from
        // before the uninstall.
        auditLogger.logI18nMessage(message, plugin.getName(), plugin.getKey(), plugin.getVersion());
    }

    private void checkSafeMode()
    {
        if (safeMode.isSafeMode())
        {
            throw new SafeModeException("Plugins cannot be installed or uninstalled in safe mode");
        }
    }
}
