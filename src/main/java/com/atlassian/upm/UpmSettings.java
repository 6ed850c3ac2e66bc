package com.atlassian.upm;

/**
 * The plugin manager's system settings, each a flag with a system property and a default behind it.
 */
public enum UpmSettings
{
    /**
     * Every default is false, so a flag is on only when it is stored or set by its system
     * property. Constant names form the stored keys.
     */
    PAC_DISABLED("upm.pac.disable", false),
    AUTO_UPDATE_ENABLED("upm.auto.update.enabled", false),
    SAFE_MODE("upm.safe.mode", false);

    private final String sysPropertyKey;
    private final boolean defaultValue;

    UpmSettings(String sysPropertyKey, boolean defaultValue)
    {
        this.sysPropertyKey = sysPropertyKey;
        this.defaultValue = defaultValue;
    }

    /**
     * The system property that sets this flag where no value is stored.
     */
    public String getSysPropertyKey()
    {
        return sysPropertyKey;
    }

    public boolean getDefaultValue()
    {
        return defaultValue;
    }
}
