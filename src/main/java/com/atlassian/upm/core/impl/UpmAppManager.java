package com.atlassian.upm.core.impl;

import com.atlassian.application.api.ApplicationManager;
import com.atlassian.upm.api.util.Option;

import java.util.Set;

/**
 * The host's applications, as the plugin manager sees them.
 */
public interface UpmAppManager
{
    /**
     * The keys of the plugins that make up the host's applications.
     */
    Set<String> getApplicationRelatedPluginKeys();

    /**
     * Whether the plugin is bundled only on data center and the host is data center.
     */
    boolean isDcOnlyBundleOnDC(String pluginKey);

    /**
     * Whether the host has applications at all: its application manager is available.
     */
    boolean isApplicationSupportEnabled();

    /**
     * The host's application manager, if it has one.
     */
    Option<ApplicationManager> getAppManager();

    /**
     * The part that a plugin plays in an application.
     */
    enum ApplicationPluginType
    {
        /**
         * Declaration order fixes each constant's ordinal and compareTo order, so reordering
         * changes both.
         */
        PRIMARY, APPLICATION, UTILITY
    }

    /**
     * What an application's descriptor module says of one of its plugins: the application's key and the plugin's
     * part.
     */
    final class ApplicationDescriptorModuleInfo
    {
        /**
         * Public final fields with no accessors: fixed at construction, and neither is checked for
         * null.
         */
        public final String applicationKey;
        public final ApplicationPluginType type;

        public ApplicationDescriptorModuleInfo(String applicationKey, ApplicationPluginType type)
        {
            this.applicationKey = applicationKey;
            this.type = type;
        }
    }
}
