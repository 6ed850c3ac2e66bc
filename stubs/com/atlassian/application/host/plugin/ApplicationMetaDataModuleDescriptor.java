package com.atlassian.application.host.plugin;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.plugin.ModuleDescriptor;

/**
 * Stand-in for the application host's module descriptor that declares an application.
 */
public interface ApplicationMetaDataModuleDescriptor extends ModuleDescriptor<PluginApplicationMetaData>
{
    ApplicationKey getApplicationKey();
}
