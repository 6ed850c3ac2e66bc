/*
 * Holds a version, vendor and a live parameter map; vendor name and URL have no setter, so stay
 * null.
 */
package com.atlassian.plugin;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host plugin system's plugin information: version, vendor and free parameters.
 */
public class PluginInformation
{
    private final Map<String, String> parameters = new HashMap<String, String>();
    private String version;
    private String vendorName;
    private String vendorUrl;

    public Map<String, String> getParameters()
    {
        return parameters;
    }

    public void addParameter(String key, String value)
    {
        parameters.put(key, value);
    }

    public String getVersion()
    {
        return version;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }

    public String getVendorName()
    {
        return vendorName;
    }

    public String getVendorUrl()
    {
        return vendorUrl;
    }
}
