package com.atlassian.upm;

import com.atlassian.beehive.ClusterLock;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

/**
 * System settings stored in the host's global plugin settings under a cluster lock. A stored value wins over the
 * setting's system property, which wins over its default.
 */
public class SysPersisted
{
    /**
     * Stored keys are this prefix and the enum name, e.g. "com.atlassian.upm:SAFE_MODE". Renaming
     * a constant leaves its stored value behind.
     */
    private static final String KEY_PREFIX = "com.atlassian.upm:";

    private final PluginSettingsFactory pluginSettingsFactory;
    private final ClusterLockService lockService;

    public SysPersisted(PluginSettingsFactory pluginSettingsFactory, ClusterLockService lockService)
    {
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.lockService = lockService;
    }

    /**
     * The setting's value.
     */
    public boolean is(UpmSettings setting)
    {
        // Reads take no lock; only writes do.
        Object stored = pluginSettingsFactory.createGlobalSettings().get(key(setting));
        if (stored != null)
        {
            // Any stored text other than "true", in any case, reads as false.
            return Boolean.parseBoolean(stored.toString());
        }
        String property = System.getProperty(setting.getSysPropertyKey());
        return property != null ? Boolean.parseBoolean(property) : setting.getDefaultValue();
    }

    /**
     * Stores the setting's value.
     */
    public void set(UpmSettings setting, boolean value)
    {
        // Each setting has its own lock, named by the same key, so writes to different settings do
        // not wait on each other.
        ClusterLock lock = lockService.getLockForName(key(setting));
        lock.lock();
        try
        {
            pluginSettingsFactory.createGlobalSettings().put(key(setting), Boolean.toString(value));
        }
        finally
        {
            lock.unlock();
        }
    }

    private static String key(UpmSettings setting)
    {
        return KEY_PREFIX + setting.name();
    }
}
