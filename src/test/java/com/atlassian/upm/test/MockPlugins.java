/*
 * Builds a connected set of Mockito mocks that stand in for the plugin system in tests: one
 * accessor, retriever, metadata accessor and factory per instance, plus a record of mocked plugin
 * objects for each key. definePlugin creates a MockPluginInfo. Its constructor stubs the shared
 * mocks for that key and applies defaults, and its chained setters re-stub the UPM plugin and the
 * OSGi plugin together so the two views agree. Lookups by key and whole-list queries are answered
 * from the mockPlugins map at call time, so they follow later definePlugin, undefinePlugin and
 * uninstall calls. Stubbing a value again replaces the earlier stub for the same arguments.
 */
package com.atlassian.upm.test;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.application.api.ApplicationPlugin;
import com.atlassian.application.api.ApplicationPlugin.PluginType;
import com.atlassian.application.host.plugin.ApplicationMetaDataModuleDescriptor;
import com.atlassian.application.host.plugin.PluginApplicationMetaData;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginDependencies;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugin.PluginRestartState;
import com.atlassian.plugin.PluginState;
import com.atlassian.plugin.metadata.PluginMetadataManager;
import com.atlassian.plugin.osgi.factory.OsgiPlugin;
import com.atlassian.upm.PluginControlHandlerRegistry;
import com.atlassian.upm.UpmPluginAccessor;
import com.atlassian.upm.api.util.Option;
import com.atlassian.upm.api.util.Pair;
import com.atlassian.upm.core.PluginFactory;
import com.atlassian.upm.core.PluginInstallationService;
import com.atlassian.upm.core.PluginMetadataAccessor;
import com.atlassian.upm.core.PluginRetriever;
import com.atlassian.upm.core.PluginWithDependenciesInstallResult;
import com.atlassian.upm.core.install.ConnectPluginControlHandlerRegistryImpl;
import com.atlassian.upm.spi.PluginControlHandler;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;
import org.osgi.framework.Bundle;

import static com.atlassian.upm.Functions.typedToString;
import static com.atlassian.upm.Iterables.toStream;
import static com.atlassian.upm.api.util.Option.option;
import static com.atlassian.upm.api.util.Option.some;
import static java.util.Arrays.stream;
import static java.util.Collections.unmodifiableList;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toSet;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

public class MockPlugins
{
    /**
     * These collaborators are shared and handed to the code under test; each MockPluginInfo stubs
     * key-specific calls on them, so one MockPlugins serves every plugin in a test.
     */
    public final UpmPluginAccessor accessor;
    public final PluginAccessor plugAccessor;
    public final PluginFactory factory;
    public final PluginInstallationService installationService;
    public final PluginMetadataAccessor metadata;
    public final PluginMetadataManager metadataManager;
    public final PluginRetriever retriever;
    public final PluginControlHandlerRegistry pluginControlHandlerRegistry;

    /**
     * This is the sole handler returned by pluginControlHandlerRegistry. canControl is false for
     * any key unless setJsonConnect or setXmlConnect re-stubs it for one key.
     */
    private final PluginControlHandler controlHandler;
    /**
     * Keyed by plugin key. Insertion order fixes the order of the getPlugins results, and the
     * answers read this map at call time.
     */
    private final Map<String, MockPluginInfo> mockPlugins = new LinkedHashMap();

    /**
     * Holds the mocks for one plugin. As an inner class it stubs the enclosing instance's mocks
     * directly, so it is created through definePlugin after the outer constructor has built them.
     */
    public class MockPluginInfo
    {
        public final String pluginKey;
        public final com.atlassian.upm.core.Plugin upmPlugin;
        public final OsgiPlugin osgiPlugin;
        public final PluginInformation pluginInfo;
        public final Bundle bundle;
        public final Dictionary<String, String> bundleHeaders;
        public final Map<String, String> pluginInfoParams;

        /**
         * Read by MockPluginInstallationService.uninstall; when true, the plugin stays defined
         * after an uninstall call.
         */
        private boolean shouldFailToUninstall;
        /**
         * Holds the extra module added by setApplicationDetails. It is kept apart from moduleList
         * so setModules can replace the ordinary modules without dropping it.
         */
        private Option<Pair<com.atlassian.upm.core.Plugin.Module, ModuleDescriptor>> applicationModule;
        private List<Pair<com.atlassian.upm.core.Plugin.Module, ModuleDescriptor>> moduleList;

        MockPluginInfo(String newPluginKey)
        {
            // Wires the UPM plugin to the OSGi plugin, the plugin information and the bundle
            // headers, and makes factory.createPlugin map this OSGi plugin back to its UPM plugin.
            pluginKey = newPluginKey;
            upmPlugin = mock(com.atlassian.upm.core.Plugin.class);
            osgiPlugin = mock(OsgiPlugin.class);
            bundle = mock(Bundle.class);
            pluginInfo = mock(PluginInformation.class);
            bundleHeaders = mock(Dictionary.class);

            when(upmPlugin.getKey()).thenReturn(pluginKey);
            when(upmPlugin.getPlugin()).thenReturn(osgiPlugin);
            when(upmPlugin.getPluginInformation()).thenReturn(pluginInfo);
            when(osgiPlugin.getKey()).thenReturn(pluginKey);
            // A placeholder until recalculateModuleList, reached through the defaults below, stubs
            // the real descriptor list.
            when(osgiPlugin.getModuleDescriptors()).thenReturn(Collections.emptyList());
            when(osgiPlugin.getPluginInformation()).thenReturn(pluginInfo);
            when(osgiPlugin.getBundle()).thenReturn(bundle);
            when(bundle.getHeaders()).thenReturn(bundleHeaders);
            when(factory.createPlugin(osgiPlugin)).thenReturn(upmPlugin);

            // This map stays live: the parameter setters change it after this stub, and
            // getParameters keeps returning the same map, so later changes are seen.
            pluginInfoParams = new HashMap();
            when(pluginInfo.getParameters()).thenReturn(pluginInfoParams);

            // Must exist before the defaults below, because setApplicationDetails and setModules
            // both call recalculateModuleList, which reads it.
            moduleList = new ArrayList();

            // setApplicationDetails runs before setModules so that applicationModule is set to
            // none before any recalculateModuleList reads it. The defaults are: enabled,
            // user-installed, uninstallable, version 1.0, no modules, no dependencies, and a name
            // such as "foo Plugin" for key "foo".
            setApplicationDetails(Option.<String>none());
            setConfigureUri(Option.<URI>none());
            setEnabled(true);
            setEnabledByDefault(true);
            setModules();
            setName(pluginKey + " Plugin");
            setPostInstallUri(Option.<URI>none());
            setPostUpdateUri(Option.<URI>none());
            setRequiredPlugins();
            setRestartState(PluginRestartState.NONE);
            setUninstallable(true);
            setUserInstalled(true);
            setVersion("1.0");
        }

        public MockPluginInfo setBundled(boolean bundled)
        {
            // Stubs through getPlugin(), which returns osgiPlugin, so the OSGi view matches.
            when(upmPlugin.isBundledPlugin()).thenReturn(bundled);
            when(upmPlugin.getPlugin().isBundledPlugin()).thenReturn(bundled);
            return this;
        }

        public MockPluginInfo setConfigureUri(Option<URI> uri)
        {
            when(metadata.getConfigureUrl(upmPlugin)).thenReturn(uri);
            return this;
        }

        public MockPluginInfo setLegacyDataCenterCompatible(boolean dataCenterCompatible)
        {
            // Stored as the text "true" or "false" among the plugin information parameters.
            pluginInfoParams.put("atlassian-data-center-compatible", Boolean.toString(dataCenterCompatible));
            return this;
        }

        public MockPluginInfo setDataCenterStatusAsCompatible()
        {
            return setDataCenterStatus("compatible");
        }

        public MockPluginInfo setDataCenterStatus(String status)
        {
            // The status is stored as given, with no check of its value.
            pluginInfoParams.put("atlassian-data-center-status", status);
            return this;
        }

        public MockPluginInfo setServerLicensing(String status)
        {
            pluginInfoParams.put("server-licensing-enabled", status);
            return this;
        }

        /**
         * Keeps the enabled flag consistent across the UPM plugin, all three accessors and the
         * plugin state, which becomes ENABLED or DISABLED.
         */
        public MockPluginInfo setEnabled(boolean enabled)
        {
            when(upmPlugin.isEnabled()).thenReturn(enabled);
            when(accessor.isPluginEnabled(pluginKey)).thenReturn(enabled);
            when(plugAccessor.isPluginEnabled(pluginKey)).thenReturn(enabled);
            // For this key, this key-specific stub takes precedence over the anyString answer set
            // in the outer constructor.
            when(retriever.isPluginEnabled(pluginKey)).thenReturn(enabled);

            PluginState state = enabled ? PluginState.ENABLED : PluginState.DISABLED;
            when(upmPlugin.getPluginState()).thenReturn(state);
            when(osgiPlugin.getPluginState()).thenReturn(state);

            return this;
        }

        public MockPluginInfo setEnabledByDefault(boolean enabled)
        {
            when(upmPlugin.isEnabledByDefault()).thenReturn(enabled);
            return this;
        }

        public MockPluginInfo setApplicationDetails(Option<String> applicationKey, ApplicationPlugin... aps)
        {
            // With none, any earlier application module is dropped. With a key, a mocked
            // ApplicationMetaDataModuleDescriptor becomes a module with key "application-module".
            if (applicationKey.isDefined())
            {
                ApplicationMetaDataModuleDescriptor descriptor = mock(ApplicationMetaDataModuleDescriptor.class);

                // Option is iterable with at most one element, so this loop runs once with the
                // key.
                for (String appKey : applicationKey)
                {
                    when(descriptor.getApplicationKey()).thenReturn(ApplicationKey.valueOf(appKey));
                }

                // Without application plugins, getModule on the descriptor is left unstubbed.
                if (aps.length > 0)
                {
                    List<ApplicationPlugin> plugins = new ArrayList<>(Arrays.asList(aps));

                    PluginApplicationMetaData appMetaData = mock(PluginApplicationMetaData.class);
                    when(appMetaData.getPlugins()).thenReturn(plugins);
                    // Each type list is filtered from the same list. For example, aps of types
                    // PRIMARY, UTILITY and APPLICATION yield one plugin in each list.
                    when(appMetaData.getApplicationPlugins()).thenReturn(
                            toStream(plugins)
                                    .filter(ap -> PluginType.APPLICATION.equals(ap.getType()))
                                    .collect(toList()));
                    when(appMetaData.getUtilityPlugins()).thenReturn(
                            toStream(plugins)
                                    .filter(ap -> PluginType.UTILITY.equals(ap.getType()))
                                    .collect(toList()));
                    // When aps are given, at least one must have type PRIMARY, or get() throws
                    // NoSuchElementException; the first such plugin is used.
                    when(appMetaData.getPrimaryPlugin()).thenReturn(
                            toStream(plugins)
                                    .filter(ap -> PluginType.PRIMARY.equals(ap.getType()))
                                    .findFirst().get());

                    when(descriptor.getModule()).thenReturn(appMetaData);
                }

                // createModule also stubs this module as enabled under the complete key
                // pluginKey:application-module.
                applicationModule = Option.<Pair<com.atlassian.upm.core.Plugin.Module, ModuleDescriptor>>some(
                                            createModule("application-module", descriptor));
            }
            else
            {
                applicationModule = Option.<Pair<com.atlassian.upm.core.Plugin.Module, ModuleDescriptor>>none();
            }

            // Refreshes the stubs so getModules and getModuleDescriptors include or drop the
            // application module.
            recalculateModuleList();
            return this;
        }

        public MockPluginInfo setLicensingEnabled(boolean licensingEnabled)
        {
            pluginInfoParams.put("atlassian-licensing-enabled", Boolean.toString(licensingEnabled));
            return this;
        }

        public MockPluginInfo setModules(String... moduleKeys)
        {
            // Replaces the modules rather than appending to them. Calling with no keys leaves only
            // the application module, if there is one.
            moduleList.clear();

            for (String key : moduleKeys)
            {
                // Each ordinary module gets a fresh plain ModuleDescriptor mock.
                moduleList.add(createModule(key, mock(ModuleDescriptor.class)));
            }

            recalculateModuleList();
            return this;
        }

        /**
         * Searches only the ordinary modules, in definition order, and returns null when no key
         * matches. The application module is never found here.
         */
        public com.atlassian.upm.core.Plugin.Module getModule(String moduleKey)
        {
            for (Pair<com.atlassian.upm.core.Plugin.Module, ModuleDescriptor> mmd : moduleList)
            {
                if (mmd.first().getKey().equals(moduleKey))
                {
                    return mmd.first();
                }
            }

            return null;
        }

        private void recalculateModuleList()
        {
            // Both getters are rebuilt from the same pair list, so module i of getModules and
            // descriptor i of getModuleDescriptors belong together. For example,
            // setModules("a","b") with an application key gives modules a, b and
            // application-module, in that order.
            List<Pair<com.atlassian.upm.core.Plugin.Module, ModuleDescriptor>> pairs =
                    new ArrayList<>();

            pairs.addAll(moduleList);

            if (applicationModule.isDefined())
            {
                pairs.add(applicationModule.get());
            }

            // The lists are collected now, so later changes to moduleList are not seen until this
            // method runs again.
            when(upmPlugin.getModules()).thenReturn(pairs.stream()
                    .map(Pair::first).collect(toList()));
            when(osgiPlugin.getModuleDescriptors()).thenReturn(pairs.stream()
                    .map(Pair::second).collect(toList()));
        }

        /**
         * Makes the module and stubs it as enabled. It neither records it in moduleList nor
         * refreshes the getters; the caller records an ordinary module in moduleList and must
         * call recalculateModuleList afterwards.
         */
        private Pair<com.atlassian.upm.core.Plugin.Module, ModuleDescriptor> createModule(String key,
                                                                                          ModuleDescriptor descriptor)
        {
            com.atlassian.upm.core.Plugin.Module m = mock(com.atlassian.upm.core.Plugin.Module.class);
            // For example, plugin "foo" and key "bar" give complete key "foo:bar" and name "bar
            // name".
            when(m.getCompleteKey()).thenReturn(pluginKey + ":" + key);
            when(m.getKey()).thenReturn(key);
            when(m.getName()).thenReturn(key + " name");
            when(m.getPlugin()).thenReturn(upmPlugin);
            when(m.getModuleDescriptor()).thenReturn(descriptor);

            Pair<com.atlassian.upm.core.Plugin.Module, ModuleDescriptor> pair = Pair.pair(m, descriptor);
            // Every new module starts enabled; call setModuleEnabled afterwards to change that.
            setModuleEnabled(key, true);

            return pair;
        }

        /**
         * Stubs by complete key only, so it does not check that the module exists and also works
         * for keys that have no defined module.
         */
        public MockPluginInfo setModuleEnabled(String moduleKey, boolean enabled)
        {
            String completeKey = pluginKey + ":" + moduleKey;

            when(plugAccessor.isPluginModuleEnabled(completeKey)).thenReturn(enabled);
            when(accessor.isPluginModuleEnabled(completeKey)).thenReturn(enabled);
            when(retriever.isPluginModuleEnabled(completeKey)).thenReturn(enabled);
            return this;
        }

        /**
         * Matches only modules in moduleList, and the stub is keyed by that module's descriptor.
         * An unknown key, or the application module's key, changes nothing.
         */
        public MockPluginInfo setModuleOptional(String moduleKey, boolean optional)
        {
            for (Pair<com.atlassian.upm.core.Plugin.Module, ModuleDescriptor> mmd : moduleList)
            {
                if (mmd.first().getKey().equals(moduleKey))
                {
                    when(metadataManager.isOptional(mmd.second())).thenReturn(optional);
                }
            }
            return this;
        }

        public MockPluginInfo setName(String name)
        {
            when(osgiPlugin.getName()).thenReturn(name);
            when(upmPlugin.getName()).thenReturn(name);
            return this;
        }

        /**
         * Sets both the UPM metadata accessor and the platform metadata manager so the two lookup
         * paths agree.
         */
        public MockPluginInfo setOptional(boolean optional)
        {
            when(metadata.isOptional(upmPlugin)).thenReturn(optional);
            when(metadataManager.isOptional(osgiPlugin)).thenReturn(optional);
            return this;
        }

        /**
         * A defined value is put under the key; none removes the key, so an earlier value does not
         * linger.
         */
        public MockPluginInfo setPluginInfoParam(String key, Option<String> value)
        {
            for (String s : value)
            {
                pluginInfoParams.put(key, s);
            }
            if (!value.isDefined())
            {
                pluginInfoParams.remove(key);
            }
            return this;
        }

        public MockPluginInfo setPostInstallUri(Option<URI> uri)
        {
            // The URI is recorded both as a plugin information parameter, holding its text or
            // removed when none, and as the metadata accessor's answer.
            setPluginInfoParam("post.install.url", uri.map(typedToString()));
            when(metadata.getPostInstallUri(upmPlugin)).thenReturn(uri);
            return this;
        }

        public MockPluginInfo setPostUpdateUri(Option<URI> uri)
        {
            setPluginInfoParam("post.update.url", uri.map(typedToString()));
            when(metadata.getPostUpdateUri(upmPlugin)).thenReturn(uri);
            return this;
        }

        /**
         * Connect plugins are set up here in the JSON form.
         */
        public MockPluginInfo setRemotable(boolean remotable)
        {
            return setJsonConnect(remotable);
        }

        public MockPluginInfo setXmlConnect(boolean remotable)
        {
            // The XML form is marked by the "Remote-Plugin" bundle header, while the control
            // handler declines the key.
            when(bundleHeaders.get("Remote-Plugin")).thenReturn(remotable ? "true" : null);
            when(controlHandler.canControl(pluginKey)).thenReturn(false);
            when(upmPlugin.isConnect()).thenReturn(remotable);
            return this;
        }

        public MockPluginInfo setJsonConnect(boolean remotable)
        {
            // The JSON form clears that header and instead lets the shared control handler claim
            // the key.
            when(bundleHeaders.get("Remote-Plugin")).thenReturn(null);
            when(controlHandler.canControl(pluginKey)).thenReturn(remotable);
            when(upmPlugin.isConnect()).thenReturn(remotable);
            return this;
        }

        public MockPluginInfo setRequiredPlugins(String... keys)
        {
            // Each call makes a new dependencies mock that replaces the earlier one. Duplicate
            // keys collapse in the set, and no keys give an empty set.
            PluginDependencies dependencies = mock(PluginDependencies.class);
            when(dependencies.getAll()).thenReturn(stream(keys).collect(toSet()));
            when(osgiPlugin.getDependencies()).thenReturn(dependencies);
            return this;
        }

        public MockPluginInfo setRestartState(PluginRestartState restartState)
        {
            when(plugAccessor.getPluginRestartState(pluginKey)).thenReturn(restartState);
            when(upmPlugin.getRestartState()).thenReturn(restartState);
            return this;
        }

        public MockPluginInfo setShouldFailToUninstall(boolean shouldFail)
        {
            shouldFailToUninstall = shouldFail;
            return this;
        }

        public MockPluginInfo setStaticPlugin(boolean isStaticPlugin)
        {
            when(upmPlugin.isStaticPlugin()).thenReturn(isStaticPlugin);
            return this;
        }

        public MockPluginInfo setUpmPlugin(boolean isUpmPlugin)
        {
            when(upmPlugin.isUpmPlugin()).thenReturn(isUpmPlugin);
            return this;
        }

        public MockPluginInfo setUninstallable(boolean uninstallable)
        {
            when(upmPlugin.isUninstallable()).thenReturn(uninstallable);
            return this;
        }

        public MockPluginInfo setUserInstalled(boolean userInstalled)
        {
            when(metadata.isUserInstalled(upmPlugin)).thenReturn(userInstalled);
            when(metadata.isUserInstalled(osgiPlugin)).thenReturn(userInstalled);
            when(metadataManager.isUserInstalled(osgiPlugin)).thenReturn(userInstalled);
            return this;
        }

        public MockPluginInfo setUsesLicensing(boolean usesLicensing)
        {
            // Writes the same parameter as setLicensingEnabled.
            pluginInfoParams.put("atlassian-licensing-enabled", Boolean.toString(usesLicensing));
            return this;
        }

        public MockPluginInfo setVendorName(String vendorName)
        {
            when(pluginInfo.getVendorName()).thenReturn(vendorName);
            return this;
        }

        public MockPluginInfo setVendorUrl(String vendorUrl)
        {
            when(pluginInfo.getVendorUrl()).thenReturn(vendorUrl);
            return this;
        }

        public MockPluginInfo setVersion(String version)
        {
            when(upmPlugin.getVersion()).thenReturn(version);
            when(pluginInfo.getVersion()).thenReturn(version);
            return this;
        }
    }
    
    /**
     * Creates all the shared mocks, then installs answers that look plugins up in mockPlugins when
     * called, rather than stubbing fixed values.
     */
    public MockPlugins()
    {
        this.accessor = mock(UpmPluginAccessor.class);
        this.plugAccessor = mock(PluginAccessor.class);
        this.factory = mock(PluginFactory.class);
        // A real inner implementation rather than a mock, so that uninstall can remove plugins
        // from mockPlugins.
        this.installationService = new MockPluginInstallationService();
        this.metadata = mock(PluginMetadataAccessor.class);
        this.metadataManager = mock(PluginMetadataManager.class);
        this.retriever = mock(PluginRetriever.class);
        this.pluginControlHandlerRegistry = mock(ConnectPluginControlHandlerRegistryImpl.class);
        this.controlHandler = mock(PluginControlHandler.class);

        // The default for every key; the connect setters on a plugin override it for that key.
        when(controlHandler.canControl(anyString())).thenReturn(false);
        when(pluginControlHandlerRegistry.getHandlers()).thenReturn(Collections.singletonList(controlHandler));
        
        // Shared lookup that returns the OSGi plugin for a defined key, else null. The UPM
        // accessor wraps the result with option, so an unknown key gives none there and null from
        // plugAccessor.
        Function<InvocationOnMock, Plugin> getPluginAnswer = invocation -> {
            String key = invocation.getArguments()[0].toString();
            if (mockPlugins.containsKey(key))
            {
                return mockPlugins.get(key).osgiPlugin;
            }
            return null;
        };

        when(accessor.getPlugin(anyString())).thenAnswer(invocation -> option(getPluginAnswer.apply(invocation)));
        when(plugAccessor.getPlugin(anyString())).thenAnswer(getPluginAnswer::apply);

        // Evaluated on each call, so the list holds the plugins defined at that moment, in
        // definition order, and callers cannot modify it.
        Answer<Collection<Plugin>> getPluginsAnswer = invocation -> {
            return unmodifiableList(mockPlugins.values().stream().map(mp -> mp.osgiPlugin).collect(toList()));
        };
        when(accessor.getPlugins()).thenAnswer(getPluginsAnswer);
        when(plugAccessor.getPlugins()).thenAnswer(getPluginsAnswer);
        
        when(retriever.getPlugin(anyString())).thenAnswer(invocation -> {
            String key = invocation.getArguments()[0].toString();
            if (mockPlugins.containsKey(key))
            {
                return some(mockPlugins.get(key).upmPlugin);
            }
            return Option.<com.atlassian.upm.core.Plugin>none();
        });
        // Unlike the accessors' lists, this list is not wrapped as unmodifiable.
        when(retriever.getPlugins()).thenAnswer(invocation -> mockPlugins.values().stream().map(mp -> mp.upmPlugin).collect(toList()));
        // Follows the plugin's current isEnabled stub, and unknown keys give false. Keys for which
        // setEnabled has run answer from their own key-specific stub instead.
        when(retriever.isPluginEnabled(anyString())).thenAnswer(invocation -> {
            String key = invocation.getArguments()[0].toString();
            if (mockPlugins.containsKey(key))
            {
                return mockPlugins.get(key).upmPlugin.isEnabled();
            }
            return false;
        });
        // True exactly while the key is in mockPlugins, so uninstall and undefinePlugin change the
        // answer.
        when(retriever.isPluginInstalled(anyString())).thenAnswer(invocation ->
                mockPlugins.containsKey(invocation.getArguments()[0].toString()));
    }

    /**
     * A second call with the same key returns the existing record without resetting its stubs, so
     * setters chained on it add to the earlier setup.
     */
    public MockPluginInfo definePlugin(String pluginKey)
    {
        MockPluginInfo mp = mockPlugins.get(pluginKey);
        if (mp == null)
        {
            mp = new MockPluginInfo(pluginKey);
            mockPlugins.put(pluginKey, mp);
        }
        return mp;
    }

    public boolean isPluginDefined(String pluginKey)
    {
        return mockPlugins.containsKey(pluginKey);
    }

    /**
     * Only removes the map entry, which changes the answers based on the map. Stubs already set
     * for that key on the shared mocks, such as isPluginEnabled(key), stay in place. An unknown
     * key is ignored.
     */
    public void undefinePlugin(String pluginKey)
    {
        if (mockPlugins.containsKey(pluginKey))
        {
            mockPlugins.remove(pluginKey);
        }
    }

    /**
     * Installation service backed by mockPlugins. install and update throw IllegalStateException
     * unconditionally, so tests that reach them fail at once.
     */
    private class MockPluginInstallationService implements PluginInstallationService
    {
        public PluginWithDependenciesInstallResult install(File artifactFile, String source, Option<String> contentType, boolean recheckForUpdates)
        {
            throw new IllegalStateException();
        }

        public PluginWithDependenciesInstallResult update(File artifactFile, String source, Option<String> contentType, boolean recheckForUpdates)
        {
            throw new IllegalStateException();
        }

        /**
         * Removes a defined plugin unless it was marked to fail to uninstall. In that case, and
         * for unknown keys, it returns without error and the map is unchanged.
         */
        public void uninstall(com.atlassian.upm.core.Plugin plugin)
        {
            String key = plugin.getKey();
            if (mockPlugins.containsKey(key) && !mockPlugins.get(key).shouldFailToUninstall)
            {
                undefinePlugin(key);
            }
        }
    }
}
