/*
 * Drives DefaultPluginInstallationService through install and uninstall, with two mocked install
 * handlers and a MockPlugins fixture. MockPlugins supplies the plugin factory, retriever and
 * control-handler registry. Each install test stubs which handler accepts the file and what it
 * returns. It then checks which UPM plugin comes back, which audit-log messages are written and
 * which analytics events are sent. Uninstall tests change what the fixture reports after the call,
 * so the service sees the plugin as removed, still present, or pending a restart. Both operations
 * are expected to throw SafeModeException when safe mode is on.
 */
package com.atlassian.upm.core.install;

import com.atlassian.plugin.PluginController;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugin.PluginRestartState;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.test.TransactionTemplates;
import com.atlassian.upm.api.util.Option;
import com.atlassian.upm.core.Plugin;
import com.atlassian.upm.core.SafeModeAccessor;
import com.atlassian.upm.core.SafeModeException;
import com.atlassian.upm.core.analytics.AnalyticsLogger;
import com.atlassian.upm.core.analytics.event.PluginFailedToEnableAnalyticsEvent;
import com.atlassian.upm.core.analytics.event.PluginInstalledAnalyticsEvent;
import com.atlassian.upm.core.log.AuditLogService;
import com.atlassian.upm.spi.PluginInstallException;
import com.atlassian.upm.spi.PluginInstallHandler;
import com.atlassian.upm.spi.PluginInstallResult;
import com.atlassian.upm.test.MockPlugins;
import com.atlassian.upm.test.MockPlugins.MockPluginInfo;
import com.google.inject.internal.ImmutableList;

import java.io.File;
import java.io.Serializable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

import static com.atlassian.upm.api.util.Option.some;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.sameInstance;
import static org.junit.Assert.fail;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.isA;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyZeroInteractions;
import static org.mockito.Mockito.when;

/**
 * The silent runner keeps stubs that a given test never uses from failing that test, because setUp
 * and several tests stub more than each path calls.
 */
@RunWith(org.mockito.junit.MockitoJUnitRunner.Silent.class)
@SuppressWarnings("unchecked")
public class DefaultPluginInstallationServiceTest
{
    @Mock AnalyticsLogger analytics;
    @Mock AuditLogService auditLogger;
    @Mock I18nResolver i18nResolver;
    @Mock PluginController pluginController;
    @Mock ConnectPluginInstallHandlerRegistryImpl pluginInstallHandlerRegistry;
    @Mock SafeModeAccessor safeMode;
    @Mock PluginInstallHandler handler1;
    @Mock PluginInstallHandler handler2;
    /**
     * definePlugin on this fixture pairs a host plugin with the UPM plugin that the shared factory
     * returns for it. The service is built from the same factory and retriever, so tests that
     * define or undefine plugins here change what the service sees.
     */
    MockPlugins mockPlugins = new MockPlugins();

    Plugin plugin;
    com.atlassian.plugin.Plugin internalPlugin;

    DefaultPluginInstallationService service;

    /**
     * The path is only used as the argument the mocked handlers are stubbed against, so install
     * tests pass this same instance.
     */
    static File PLUGIN_JAR_FILE = new File("nonexistent.jar");

    static String SOURCE = "source";
    static String PLUGIN_NAME = "the name";
    static String PLUGIN_KEY = "the.key";
    static String PLUGIN_VERSION = "the version";
    /**
     * Handlers are stubbed with this absent type, so the service must hand them an equal none
     * value, or a stub won't match and the handler answers false.
     */
    static Option<String> NO_TYPE = Option.none(String.class);
    
    @Before
    public void setUp()
    {
        MockPluginInfo mp = mockPlugins.definePlugin(PLUGIN_KEY)
                .setName(PLUGIN_NAME)
                .setVersion(PLUGIN_VERSION);
        this.plugin = mp.upmPlugin;
        this.internalPlugin = mp.osgiPlugin;

        // Handlers come back in this order, which the first-wins test relies on.
        when(pluginInstallHandlerRegistry.getHandlers()).thenReturn(
                ImmutableList.of(handler1, handler2));
        
        this.service = new DefaultPluginInstallationService(
            analytics, auditLogger, i18nResolver, pluginController,
            mockPlugins.factory, pluginInstallHandlerRegistry, mockPlugins.pluginControlHandlerRegistry,
            mockPlugins.retriever, safeMode, TransactionTemplates.simpleTransaction()
        );
    }

    /**
     * Builds a bare host plugin mock whose version is reached through PluginInformation. It is
     * used for dependencies and for the competing plugin that a second handler would return.
     */
    private com.atlassian.plugin.Plugin mockPlugin(String name, String key, String version)
    {
        com.atlassian.plugin.Plugin mockPlugin = mock(com.atlassian.plugin.Plugin.class);
        when(mockPlugin.getName()).thenReturn(name);
        when(mockPlugin.getKey()).thenReturn(key);
        
        PluginInformation info = mock(PluginInformation.class);
        when(info.getVersion()).thenReturn(version);
        when(mockPlugin.getPluginInformation()).thenReturn(info);
        return mockPlugin;
    }
    
    @Test(expected=SafeModeException.class)
    public void cannotInstallInSafeMode()
    {
        when(safeMode.isSafeMode()).thenReturn(true);
        // No handler is stubbed here, so they would all refuse with UnknownPluginTypeException.
        // Expecting SafeModeException instead shows the safe-mode check runs before the handlers
        // are consulted.
        service.install(PLUGIN_JAR_FILE, SOURCE, NO_TYPE, false);
    }
    
    @Test(expected=UnknownPluginTypeException.class)
    public void cannotInstallIfNoHandlersCanAcceptFile()
    {
        // Unstubbed mock handlers answer false to canInstallPlugin, so neither accepts the file.
        service.install(PLUGIN_JAR_FILE, SOURCE, NO_TYPE, false);
    }

    @Test
    public void canInstallIfOneHandlerAcceptsFile()
    {
        when(handler2.canInstallPlugin(PLUGIN_JAR_FILE, NO_TYPE)).thenReturn(true);
        when(handler2.installPlugin(PLUGIN_JAR_FILE, NO_TYPE)).thenReturn(
                new PluginInstallResult(internalPlugin));
        
        Plugin p = service.install(PLUGIN_JAR_FILE, SOURCE, NO_TYPE, false);
        // The result must be the exact UPM plugin the fixture maps internalPlugin to, not a new
        // wrapper.
        assertThat(p, sameInstance(plugin));
    }
    
    @Test
    public void ifMultipleHandlersAcceptFileFirstOneIsUsed()
    {
        when(handler1.canInstallPlugin(PLUGIN_JAR_FILE, NO_TYPE)).thenReturn(true);
        when(handler1.installPlugin(PLUGIN_JAR_FILE, NO_TYPE)).thenReturn(
                new PluginInstallResult(internalPlugin));
        
        com.atlassian.plugin.Plugin wrongPlugin = mockPlugin("bad",  "bad", "bad");
        
        when(handler2.canInstallPlugin(PLUGIN_JAR_FILE, NO_TYPE)).thenReturn(true);
        when(handler2.installPlugin(PLUGIN_JAR_FILE, NO_TYPE)).thenReturn(
                new PluginInstallResult(wrongPlugin));
        
        Plugin p = service.install(PLUGIN_JAR_FILE, SOURCE, NO_TYPE, false);
        // Had handler2 been used, the result would come from wrongPlugin ("bad"), so getting the
        // same instance shows handler1's result wins.
        assertThat(p, sameInstance(plugin));
    }
    
    @Test
    public void contentTypeIsPassedToHandlers()
    {
        Option<String> someType = Option.some("content");
        // Both stubs use the given type, so this only succeeds if the service forwards the content
        // type unchanged.
        when(handler1.canInstallPlugin(PLUGIN_JAR_FILE, someType)).thenReturn(true);
        when(handler1.installPlugin(PLUGIN_JAR_FILE, someType)).thenReturn(
                new PluginInstallResult(internalPlugin));
        
        Plugin p = service.install(PLUGIN_JAR_FILE, SOURCE, someType, false);
        assertThat(p, sameInstance(plugin));
    }
    
    @Test
    public void contentTypeIsNotPassedIfItIsOctetStream()
    {
        when(handler1.canInstallPlugin(PLUGIN_JAR_FILE, NO_TYPE)).thenReturn(true);
        when(handler1.installPlugin(PLUGIN_JAR_FILE, NO_TYPE)).thenReturn(
                new PluginInstallResult(internalPlugin));
        
        // Handlers are stubbed only for NO_TYPE, so this passes only if an octet-stream type, even
        // with a charset parameter, is turned into an absent type before reaching them.
        Plugin p = service.install(PLUGIN_JAR_FILE, SOURCE, some("application/octet-stream; charset=UTF-8"), false);
        assertThat(p, sameInstance(plugin));
    }
    
    @Test
    public void pluginInstallationIsLogged()
    {
        when(handler1.canInstallPlugin(PLUGIN_JAR_FILE, NO_TYPE)).thenReturn(true);
        when(handler1.installPlugin(PLUGIN_JAR_FILE, NO_TYPE)).thenReturn(
                new PluginInstallResult(internalPlugin));
        
        service.install(PLUGIN_JAR_FILE, SOURCE, NO_TYPE, false);
        // Name, key and version are those set on the fixture in setUp.
        verify(auditLogger).logI18nMessage("upm.auditLog.install.plugin.success", PLUGIN_NAME, PLUGIN_KEY, PLUGIN_VERSION);
    }
    
    @Test
    public void pluginDependenciesInstallationIsLogged()
    {
        com.atlassian.plugin.Plugin dep1 = mockPlugin("dependency 1", "dep1key", "dep1ver");
        com.atlassian.plugin.Plugin dep2 = mockPlugin("dependency 2", "dep2key", "dep2ver");
        
        when(handler1.canInstallPlugin(PLUGIN_JAR_FILE, NO_TYPE)).thenReturn(true);
        when(handler1.installPlugin(PLUGIN_JAR_FILE, NO_TYPE)).thenReturn(
                new PluginInstallResult(internalPlugin, ImmutableList.of(dep1, dep2)));
        // The cast makes the stub match getText called with the plugin name as its single
        // argument.
        when(i18nResolver.getText("upm.auditLog.install.plugins.dependencies", (Serializable) PLUGIN_NAME)).thenReturn("my dependencies");
        
        service.install(PLUGIN_JAR_FILE, SOURCE, NO_TYPE, false);
        // Each dependency is written as "name (key)" and joined with ", ": dep1 and dep2 give
        // "dependency 1 (dep1key), dependency 2 (dep2key)". The description text comes from the
        // stubbed i18n lookup.
        verify(auditLogger).logI18nMessage("upm.auditLog.install.plugins.success.withDescription", "dependency 1 (dep1key), dependency 2 (dep2key)", "my dependencies");
    }
    
    @Test(expected=SafeModeException.class)
    public void cannotUninstallInSafeMode()
    {
        when(safeMode.isSafeMode()).thenReturn(true);
        service.uninstall(plugin);
    }
    
    @Test
    public void pluginIsUninstalled()
    {
        // With the plugin removed from the fixture, the service finds it gone after uninstalling
        // and treats that as success.
        mockPlugins.undefinePlugin(PLUGIN_KEY);

        service.uninstall(plugin);
        
        verify(pluginController).uninstall(internalPlugin);
    }
    
    @Test
    public void pluginUninstallSuccessIsLogged()
    {
        mockPlugins.undefinePlugin(PLUGIN_KEY);
        
        service.uninstall(plugin);
        verify(auditLogger).logI18nMessage("upm.auditLog.uninstall.plugin.success", PLUGIN_NAME, PLUGIN_KEY, PLUGIN_VERSION);
    }
    
    @Test
    public void pluginUninstallFailureIsLogged()
    {
        // The plugin is still defined in the fixture after the call, which is the case expected to
        // be logged as a failure.
        service.uninstall(plugin);
        verify(auditLogger).logI18nMessage("upm.auditLog.uninstall.plugin.failure", PLUGIN_NAME, PLUGIN_KEY, PLUGIN_VERSION);
    }
    
    @Test
    public void pluginUninstallRestartRequiredIsLogged()
    {
        // The plugin is redefined with a REMOVE restart state, so after uninstall it is still
        // present but pending removal, which should log the restart message.
        mockPlugins.definePlugin(PLUGIN_KEY)
            .setRestartState(PluginRestartState.REMOVE);
        
        service.uninstall(plugin);
        verify(auditLogger).logI18nMessage("upm.auditLog.uninstall.plugin.requires.restart", PLUGIN_NAME, PLUGIN_KEY, PLUGIN_VERSION);
    }

    @Test
    public void assertThatSuccessfulInstallLogsAnalyticsEvent() throws Exception
    {
        when(handler1.canInstallPlugin(PLUGIN_JAR_FILE, NO_TYPE)).thenReturn(true);
        when(handler1.installPlugin(PLUGIN_JAR_FILE, NO_TYPE))
            .thenReturn(new PluginInstallResult(internalPlugin));
        
        service.install(PLUGIN_JAR_FILE, SOURCE, NO_TYPE, false);

        // A successful install should produce a PluginInstalledAnalyticsEvent.
        verify(analytics).log(isA(PluginInstalledAnalyticsEvent.class));
    }

    @Test
    public void assertThatUnsuccessfulInstallDoesNotLogAnalyticsEvent() throws Exception
    {
        when(handler1.canInstallPlugin(PLUGIN_JAR_FILE, NO_TYPE)).thenReturn(true);
        when(handler1.installPlugin(PLUGIN_JAR_FILE, NO_TYPE))
            .thenReturn(new PluginInstallResult(internalPlugin));
        
        // The handler succeeds, but wrapping its plugin fails. The service is expected to surface
        // this as PluginInstallException, with no analytics sent.
        when(mockPlugins.factory.createPlugin(any(com.atlassian.plugin.Plugin.class))).thenThrow(new RuntimeException("something went wrong"));
        try
        {
            service.install(PLUGIN_JAR_FILE, SOURCE, NO_TYPE, false);
            // Reached only if install returns normally, which the test treats as a failure.
            fail();
        }
        catch (PluginInstallException e)
        {
            verifyZeroInteractions(analytics);
        }
    }

    @Test
    public void assertThatPluginWhichFailsToEnableIsLogged() throws Exception
    {
        // The installed plugin reports as disabled, which should be sent as a failed-to-enable
        // event.
        when(plugin.isEnabled()).thenReturn(false);
        when(handler1.canInstallPlugin(PLUGIN_JAR_FILE, NO_TYPE)).thenReturn(true);
        when(handler1.installPlugin(PLUGIN_JAR_FILE, NO_TYPE))
            .thenReturn(new PluginInstallResult(internalPlugin));

        service.install(PLUGIN_JAR_FILE, SOURCE, NO_TYPE, false);

        verify(analytics).log(isA(PluginFailedToEnableAnalyticsEvent.class));
    }

    @Test
    public void assertThatPluginWhichEnablesIsNotLogged() throws Exception
    {
        when(handler1.canInstallPlugin(PLUGIN_JAR_FILE, NO_TYPE)).thenReturn(true);
        when(handler1.installPlugin(PLUGIN_JAR_FILE, NO_TYPE))
            .thenReturn(new PluginInstallResult(internalPlugin));

        service.install(PLUGIN_JAR_FILE, SOURCE, NO_TYPE, false);

        // Here isEnabled is left as the fixture defines it, and no failed-to-enable event may be
        // logged.
        verify(analytics, never()).log(isA(PluginFailedToEnableAnalyticsEvent.class));
    }
}
