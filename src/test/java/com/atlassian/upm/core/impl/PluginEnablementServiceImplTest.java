/*
 * Checks that PluginEnablementServiceImpl reports a failed enable to analytics. The service is
 * built on the accessor and retriever of a MockPlugins fixture, so plugins defined there are the
 * ones it sees, together with a mocked PluginController, audit log and analytics logger, a simple
 * transaction template and a registry with no control handlers. A plugin is left disabled,
 * enabling it goes through a controller that does nothing, and the test expects exactly one
 * PluginFailedToEnableAnalyticsEvent to be logged.
 */
package com.atlassian.upm.core.impl;

import com.atlassian.plugin.PluginController;
import com.atlassian.test.TransactionTemplates;
import com.atlassian.upm.PluginControlHandlerRegistry;
import com.atlassian.upm.core.PluginEnablementService;
import com.atlassian.upm.core.analytics.AnalyticsLogger;
import com.atlassian.upm.core.analytics.event.PluginFailedToEnableAnalyticsEvent;
import com.atlassian.upm.core.log.AuditLogService;
import com.atlassian.upm.spi.PluginControlHandler;
import com.atlassian.upm.test.MockPlugins;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

import static org.mockito.Matchers.any;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * The Silent runner keeps Mockito from failing the test over stubs that a test never uses.
 */
@RunWith(org.mockito.junit.MockitoJUnitRunner.Silent.class)
public class PluginEnablementServiceImplTest
{
    private static final String PLUGIN_KEY = "some-plugin-key";
    private static final String PLUGIN_KEY2 = "another-plugin-key";
    private static final String PLUGIN_VERSION = "1.0";

    @Mock private PluginController pluginController;
    @Mock private AuditLogService auditLogger;
    @Mock private AnalyticsLogger analytics;
    @Mock private PluginControlHandlerRegistry pluginControlHandlerRegistry;

    MockPlugins mockPlugins = new MockPlugins();
    private PluginEnablementService enabler;

    @Before
    public void setup()
    {
        mockPlugins.definePlugin(PLUGIN_KEY).setVersion(PLUGIN_VERSION);
        mockPlugins.definePlugin(PLUGIN_KEY2).setVersion(PLUGIN_VERSION);

        when(pluginControlHandlerRegistry.getHandlers()).thenReturn(Collections.<PluginControlHandler>emptyList());

        enabler = new PluginEnablementServiceImpl(mockPlugins.plugAccessor,
                                                  pluginController,
                                                  auditLogger,
                                                  TransactionTemplates.<Exception>simpleTransaction(),
                                                  analytics,
                                                  mockPlugins.retriever,
                                                  pluginControlHandlerRegistry);
    }
    
    @Test
    public void assertThatPluginWhichFailsToEnableIsLogged() throws Exception
    {
        // Marking the plugin as not enabled, with the mocked controller taking no action, leaves
        // it disabled after the enable call, which is the failure the service is expected to log.
        mockPlugins.definePlugin(PLUGIN_KEY).setEnabled(false);
        
        enabler.enablePlugin(PLUGIN_KEY);
        
        verify(analytics).log(any(PluginFailedToEnableAnalyticsEvent.class));
    }
}
