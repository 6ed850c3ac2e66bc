/*
 * Enables one plugin by key and reports whether it ended up enabled. The whole sequence runs
 * inside the transaction template. The request goes to a control handler when one controls the
 * key, and otherwise to the host's plugin controller. The host's accessor is then asked whether
 * the plugin is enabled, and that answer decides both the audit message and whether an analytics
 * event is sent. The result comes from this check rather than from the enabling call, so a request
 * that fails without an exception still reports false.
 */
package com.atlassian.upm.core.impl;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginController;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.upm.PluginControlHandlerRegistry;
import com.atlassian.upm.api.util.Option;
import com.atlassian.upm.core.Plugin;
import com.atlassian.upm.core.PluginEnablementService;
import com.atlassian.upm.core.PluginRetriever;
import com.atlassian.upm.core.analytics.AnalyticsLogger;
import com.atlassian.upm.core.analytics.event.PluginFailedToEnableAnalyticsEvent;
import com.atlassian.upm.core.log.AuditLogService;
import com.atlassian.upm.spi.PluginControlHandler;

import static com.atlassian.upm.core.Plugins.controlHandlerFor;

/**
 * Enables plugins through the control handler that controls them or else through the host, in a transaction, and
 * records the outcome in the audit log, and in analytics when the plugin does not come up enabled.
 */
public class PluginEnablementServiceImpl implements PluginEnablementService
{
    private final PluginAccessor pluginAccessor;
    private final PluginController pluginController;
    private final AuditLogService auditLogService;
    private final TransactionTemplate transactionTemplate;
    private final AnalyticsLogger analyticsLogger;
    private final PluginRetriever pluginRetriever;
    private final PluginControlHandlerRegistry pluginControlHandlerRegistry;

    public PluginEnablementServiceImpl(PluginAccessor pluginAccessor, PluginController pluginController,
                                       AuditLogService auditLogService, TransactionTemplate transactionTemplate,
                                       AnalyticsLogger analyticsLogger, PluginRetriever pluginRetriever,
                                       PluginControlHandlerRegistry pluginControlHandlerRegistry)
    {
        this.pluginAccessor = pluginAccessor;
        this.pluginController = pluginController;
        this.auditLogService = auditLogService;
        this.transactionTemplate = transactionTemplate;
        this.analyticsLogger = analyticsLogger;
        this.pluginRetriever = pluginRetriever;
        this.pluginControlHandlerRegistry = pluginControlHandlerRegistry;
    }

    @Override
    public boolean enablePlugin(String pluginKey)
    {
        // The callback's boolean is what the template returns, so callers get the post-enable
        // state.
        return transactionTemplate.execute(() ->
        {
            enable(pluginKey);
            // The state is read only after the enable request, so it shows the outcome: a plugin
            // that stayed disabled gives false, the failure audit message and an analytics event.
            boolean enabled = pluginAccessor.isPluginEnabled(pluginKey);
            // The option loops at most once. If the retriever cannot find the key, no audit or
            // analytics entry is written, but the enabled state is still returned.
            for (Plugin plugin : pluginRetriever.getPlugin(pluginKey))
            {
                auditLogService.logI18nMessage(enabled ? "upm.auditLog.enable.plugin.success"
                    : "upm.auditLog.enable.plugin.failure", plugin.getName(), pluginKey);
                // Analytics record only failures, with the version of the wrapped plugin.
                if (!enabled)
                {
                    analyticsLogger.log(new PluginFailedToEnableAnalyticsEvent(pluginKey, plugin.getVersion()));
                }
            }
            return enabled;
        });
    }

    /**
     * Asks the first control handler that controls the plugin to enable it, or else the host.
     */
    private void enable(String pluginKey)
    {
        // The two paths exclude each other: a plugin that a handler controls is never passed to
        // the host's controller.
        Option<PluginControlHandler> handler = controlHandlerFor(pluginControlHandlerRegistry, pluginKey);
        if (handler.isDefined())
        {
            handler.get().enablePlugins(pluginKey);
        }
        else
        {
            pluginController.enablePlugins(pluginKey);
        }
    }
}
