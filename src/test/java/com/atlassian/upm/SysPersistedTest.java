/*
 * Checks how SysPersisted resolves boolean UpmSettings flags: the built-in defaults, values
 * written through set, and the interplay with JVM system properties. Plugin settings are backed by
 * a plain HashMap that outlives any single SysPersisted instance, which lets a test rebuild the
 * object over the same stored data. The expected precedence is that a persisted value wins over a
 * system property, while a system property is consulted only when nothing has been persisted.
 */
package com.atlassian.upm;

import com.atlassian.beehive.ClusterLock;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.test.MapBackedPluginSettings;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnitRunner;

import static com.atlassian.upm.UpmSettings.AUTO_UPDATE_ENABLED;
import static com.atlassian.upm.UpmSettings.PAC_DISABLED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

@RunWith(MockitoJUnitRunner.class)
public class SysPersistedTest {

    private SysPersisted sysPersisted;
    private Map<String, Object> pluginSettingsMap;

    @Mock
    PluginSettingsFactory pluginSettingsFactory;
    @Mock
    private ClusterLockService lockService;
    @Mock
    private ClusterLock lock;

    @Before
    public void setup() {
        // Any lock name SysPersisted asks for gets this same mock lock, so no real cluster locking
        // takes place.
        when(lockService.getLockForName(anyString())).thenReturn(lock);
        // A fresh map per test means every test starts with no persisted values.
        pluginSettingsMap = new HashMap<String, Object>();
        // The returned settings read and write straight into pluginSettingsMap, so tests can
        // inspect or reuse what SysPersisted stored.
        when(pluginSettingsFactory.createGlobalSettings()).thenReturn(new MapBackedPluginSettings(pluginSettingsMap));
        sysPersisted = new SysPersisted(pluginSettingsFactory, lockService);
    }

    @Test
    public void assertThatPacIsEnabledByDefault() {
        assertFalse(sysPersisted.is(PAC_DISABLED));
    }

    @Test
    public void assertThatSettingPacDisabledProperlyDisablesPac() {
        sysPersisted.set(PAC_DISABLED, true);
        assertTrue(sysPersisted.is(PAC_DISABLED));
    }

    @Test
    public void assertThatUnsettingPacDisabledProperlyEnablesPac() {
        sysPersisted.set(PAC_DISABLED, true);
        sysPersisted.set(PAC_DISABLED, false);
        assertFalse(sysPersisted.is(PAC_DISABLED));
    }

    @Test
    public void assertThatSetValueIsPersistedAcrossRestarts() {
        sysPersisted.set(PAC_DISABLED, true);
        simulateSystemRestart();
        assertTrue(sysPersisted.is(PAC_DISABLED));
    }

    @Test
    public void assertThatSettingPacDisabledSystemPropertyToFalseWillNotOverridePersistedValue() {
        assertSettingSystemPropertyDoesNotOverridePersistedValue(PAC_DISABLED, false);
    }

    @Test
    public void assertThatSettingPacDisabledSystemPropertyToTrueWillNotOverridePersistedValue() {
        assertSettingSystemPropertyDoesNotOverridePersistedValue(PAC_DISABLED, true);
    }

    @Test
    public void assertPacDisabledSystemPropertyIsUsedIfThereIsNoPersistedValue() {
        assertSystemPropertyIsUsedIfThereIsNoPersistedValue(PAC_DISABLED);
    }

    /**
     * Example with value=false: true is persisted, the property is set to "false", and is() must
     * still report true.
     */
    private void assertSettingSystemPropertyDoesNotOverridePersistedValue(UpmSettings setting, boolean value) {
        try {
            sysPersisted.set(setting, !value);
            setSystemProperty(setting, value);
            assertEquals(sysPersisted.is(setting), !value);
        } finally {
            // System properties are JVM-wide, so clearing in finally keeps the value from leaking
            // into later tests even when the assertion fails.
            setSystemProperty(setting, null);
        }
    }

    /**
     * This relies on the empty per-test map, so the property set to "true" is the only source for
     * the flag.
     */
    private void assertSystemPropertyIsUsedIfThereIsNoPersistedValue(UpmSettings setting) {
        try {
            setSystemProperty(setting, true);
            assertTrue(sysPersisted.is(setting));
        } finally {
            setSystemProperty(setting, null);
        }
    }

    @Test
    public void assertThatAutoUpdateIsDisabledByDefaultWhenBtf() {
        assertFalse(sysPersisted.is(AUTO_UPDATE_ENABLED));
    }

    @Test
    public void assertThatSettingAutoUpdateWhenBtfEnablesAutoUpdateFeature() {
        sysPersisted.set(AUTO_UPDATE_ENABLED, true);
        assertTrue(sysPersisted.is(AUTO_UPDATE_ENABLED));
    }

    @Test
    public void assertThatUnsettingAutoUpdateWhenBtfDisablesAutoUpdateFeature() {
        sysPersisted.set(AUTO_UPDATE_ENABLED, true);
        sysPersisted.set(AUTO_UPDATE_ENABLED, false);
        assertFalse(sysPersisted.is(AUTO_UPDATE_ENABLED));
    }

    /**
     * A null value removes the property entirely rather than storing the string "null".
     */
    private void setSystemProperty(UpmSettings setting, Boolean value) {
        if (value == null) {
            System.clearProperty(setting.getSysPropertyKey());
        } else {
            System.setProperty(setting.getSysPropertyKey(), Boolean.toString(value));
        }
    }

    /**
     * Only the shared map survives here: a new factory and a new SysPersisted drop whatever the
     * old instance held in memory, so the later read must come from stored settings.
     */
    private void simulateSystemRestart() {
        pluginSettingsFactory = mock(PluginSettingsFactory.class);
        when(pluginSettingsFactory.createGlobalSettings()).thenReturn(new MapBackedPluginSettings(pluginSettingsMap));
        sysPersisted = new SysPersisted(pluginSettingsFactory, lockService);
    }
}
