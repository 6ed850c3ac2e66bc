package com.atlassian.upm.core;

import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.sal.api.license.SingleProductLicenseDetailsView;

/**
 * What the plugin manager knows of its host application: how it is hosted, from the host's licenses, and which
 * kinds of plugin it lets users install, from system properties that the host sets.
 */
public class DefaultHostApplicationInformation
{
    /**
     * Set to {@code true} by a host that installs legacy (version 1) plugins.
     */
    static final String LEGACY_PLUGINS_PROPERTY = "atlassian.upm.install.legacy.plugins";
    /**
     * Set to {@code true} by a host that installs plugins made of a single XML descriptor.
     */
    static final String XML_PLUGINS_PROPERTY = "atlassian.upm.install.xml.plugins";

    private final LicenseHandler licenseHandler;

    public DefaultHostApplicationInformation(LicenseHandler licenseHandler)
    {
        this.licenseHandler = licenseHandler;
    }

    /**
     * Data center when one of the host's product licenses is a data center license, else server.
     */
    public HostingType getHostingType()
    {
        // One data center license is enough. With no licenses at all, the host counts as a server.
        for (SingleProductLicenseDetailsView license : licenseHandler.getAllProductLicenses())
        {
            if (license.isDataCenter())
            {
                return HostingType.DATA_CENTER;
            }
        }
        return HostingType.SERVER;
    }

    /**
     * Whether legacy plugins may be installed: the host says so by the system property {@value #LEGACY_PLUGINS_PROPERTY}.
     */
    public boolean canInstallLegacyPlugins()
    {
        // Boolean.getBoolean is true only for the property text "true", in any case; unset or any
        // other text gives false.
        return Boolean.getBoolean(LEGACY_PLUGINS_PROPERTY);
    }

    /**
     * Whether XML plugins may be installed: the host says so by the system property {@value #XML_PLUGINS_PROPERTY}.
     */
    public boolean canInstallXmlPlugins()
    {
        // The property is read on every call, so a value set later, as Example sets it at startup,
        // takes effect.
        return Boolean.getBoolean(XML_PLUGINS_PROPERTY);
    }
}
