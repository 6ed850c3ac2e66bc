/*
 * Unit tests for PluginImpl, which is built from Mockito mocks of the underlying plugin, its
 * attributes, a module factory and a metadata accessor. setup stubs every uninstall condition to
 * its permissive value: user installed, dynamically loaded, underlying plugin uninstallable, not
 * the UPM plugin, and not prevented by other criteria. Each negative test then flips exactly one
 * stub and expects isUninstallable to become false. The module tests feed descriptor lists through
 * getModuleDescriptors and createModule before getPlugin is called.
 */
package com.atlassian.upm.core.impl;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.upm.core.PluginFactory;
import com.atlassian.upm.core.PluginMetadataAccessor;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.junit.MockitoJUnitRunner;

import static com.atlassian.upm.Iterables.getOnlyElement;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

@RunWith(MockitoJUnitRunner.class)
public class PluginImplTest
{
    @Mock
    Plugin plugin;
    
    @Mock
    PluginFactory pluginFactory;
    
    @Mock
    com.atlassian.upm.core.Plugin.Module module;

    @Mock
    PluginImpl.PluginAttributes attributes;

    @Mock
    PluginMetadataAccessor metadata;

    @Before
    public void setup()
    {
        // The explicit type argument on any() selects the isUserInstalled overload that takes a
        // core Plugin, since the accessor also accepts other plugin types.
        when(metadata.isUserInstalled(Mockito.<com.atlassian.upm.core.Plugin>any())).thenReturn(true);
        when(plugin.isDynamicallyLoaded()).thenReturn(true);
        when(plugin.isUninstallable()).thenReturn(true);
        when(attributes.isUpmPlugin()).thenReturn(false);
        when(attributes.isUninstallPreventedByAdditionalCriteria()).thenReturn(false);
    }

    /**
     * A new PluginImpl is built on every call, so stubs a test changes after setup are seen by the
     * instance it checks.
     */
    private com.atlassian.upm.core.Plugin getPlugin()
    {
        return new PluginImpl(plugin, attributes, pluginFactory, metadata);
    }
    
    @Test
    public void assertThatNullKeyedModulesDoNotThrowAnException()
    {
        ModuleDescriptor<?> moduleDescriptor = mock(ModuleDescriptor.class);
        when(moduleDescriptor.getKey()).thenReturn("some.key");
        
        // Left unstubbed, so the mock's getKey returns null; this is the null-keyed module the
        // test name refers to.
        ModuleDescriptor<?> moduleDescriptorWithNullKey = mock(ModuleDescriptor.class);
        
        List<ModuleDescriptor<?>> moduleDescriptors = new ArrayList<>();
        moduleDescriptors.add(moduleDescriptor);
        moduleDescriptors.add(moduleDescriptorWithNullKey);
        when(plugin.getModuleDescriptors()).thenReturn(moduleDescriptors);
        
        // Any descriptor, the null-keyed one included, maps to the same module mock.
        when(pluginFactory.createModule(any(ModuleDescriptor.class), any(com.atlassian.upm.core.Plugin.class))).thenReturn(module);
        
        // There is no assertion: the test passes as long as building the plugin from these
        // descriptors does not throw.
        getPlugin();
    }
    
    @Test
    public void assertThatPluginIsUninstallableByDefault()
    {
        assertTrue(getPlugin().isUninstallable());
    }
    
    @Test
    public void assertThatPluginIsNotUninstallableIfNotUserInstalled()
    {
        when(metadata.isUserInstalled(Mockito.<com.atlassian.upm.core.Plugin>any())).thenReturn(false);
        assertFalse(getPlugin().isUninstallable());
    }
    
    @Test
    public void assertThatPluginIsNotUninstallableIfStatic()
    {
        when(plugin.isDynamicallyLoaded()).thenReturn(false);
        assertFalse(getPlugin().isUninstallable());
    }
    
    @Test
    public void assertThatPluginIsNotUninstallableIfUnderlyingPluginIsNotUninstallable()
    {
        when(plugin.isUninstallable()).thenReturn(false);
        assertFalse(getPlugin().isUninstallable());
    }

    @Test
    public void assertThatPluginIsNotUninstallableIfUpm()
    {
        when(attributes.isUpmPlugin()).thenReturn(true);
        assertFalse(getPlugin().isUninstallable());
    }

    @Test
    public void assertThatPluginIsNotUninstallableIfPreventedByOtherCriteria()
    {
        when(attributes.isUninstallPreventedByAdditionalCriteria()).thenReturn(true);
        assertFalse(getPlugin().isUninstallable());
    }

    @Test
    public void assertThatModulesWithDuplicateKeysDoNotThrowAnException()
    {
        String moduleKey = "some.key";
        
        ModuleDescriptor<?> moduleDescriptor1 = mock(ModuleDescriptor.class);
        when(moduleDescriptor1.getKey()).thenReturn(moduleKey);
        // The created module reports the same key, so the final assertion can read it back.
        when(module.getKey()).thenReturn(moduleKey);
        
        ModuleDescriptor<?> moduleDescriptor2 = mock(ModuleDescriptor.class);
        when(moduleDescriptor2.getKey()).thenReturn(moduleKey);
        
        List<ModuleDescriptor<?>> moduleDescriptors = new ArrayList<>();
        moduleDescriptors.add(moduleDescriptor1);
        moduleDescriptors.add(moduleDescriptor2);
        when(plugin.getModuleDescriptors()).thenReturn(moduleDescriptors);
        
        // Only the first descriptor is stubbed to produce a module, while both descriptors carry
        // the same key.
        when(pluginFactory.createModule(eq(moduleDescriptor1), any(com.atlassian.upm.core.Plugin.class))).thenReturn(module);
        
        // getOnlyElement needs exactly one module, so the test expects two descriptors with the
        // same key to yield a single entry keyed some.key.
        assertEquals(moduleKey, getOnlyElement(getPlugin().getModules()).getKey());
    }
}
