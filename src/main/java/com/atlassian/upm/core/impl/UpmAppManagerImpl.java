/*
 * Looks up the host's application manager as an OSGi service afresh on each call. From that
 * service it derives whether applications are supported and which plugin keys belong to
 * applications; without the service the key set is empty and support is off. The data-center check
 * uses only the hosting type and DCOnlyBundledPlugins.
 */
package com.atlassian.upm.core.impl;

import com.atlassian.application.api.ApplicationManager;
import com.atlassian.application.api.ApplicationPlugin;
import com.atlassian.application.api.PluginApplication;
import com.atlassian.upm.api.util.Option;
import com.atlassian.upm.core.DefaultHostApplicationInformation;
import com.atlassian.upm.core.HostingType;
import com.google.common.collect.ImmutableSet;

import java.util.Set;
import java.util.stream.Stream;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

import static com.atlassian.upm.Iterables.toStream;
import static com.google.common.collect.ImmutableSet.toImmutableSet;

/**
 * The host's applications, from the application manager that the host registers as an OSGi service.
 */
public class UpmAppManagerImpl implements UpmAppManager
{
    private final BundleContext bundleContext;
    private final DefaultHostApplicationInformation hostApplicationInformation;

    public UpmAppManagerImpl(BundleContext bundleContext, DefaultHostApplicationInformation hostApplicationInformation)
    {
        this.bundleContext = bundleContext;
        this.hostApplicationInformation = hostApplicationInformation;
    }

    @Override
    public Set<String> getApplicationRelatedPluginKeys()
    {
        // Collecting into a set means a plugin shared by two applications appears once.
        return getAppManager().map(manager -> pluginKeys(manager).collect(toImmutableSet())).getOrElse(ImmutableSet.of());
    }

    @Override
    public boolean isDcOnlyBundleOnDC(String pluginKey)
    {
        return hostApplicationInformation.getHostingType() == HostingType.DATA_CENTER
            && DCOnlyBundledPlugins.contains(pluginKey);
    }

    @Override
    public boolean isApplicationSupportEnabled()
    {
        return getAppManager().isDefined();
    }

    @Override
    public Option<ApplicationManager> getAppManager()
    {
        ServiceReference<ApplicationManager> reference = bundleContext.getServiceReference(ApplicationManager.class);
        // No reference means no registered manager. OSGi's getService may still return null if the
        // service went away between the two calls.
        return reference == null ? Option.<ApplicationManager>none() : Option.option(bundleContext.getService(reference));
    }

    /**
     * The keys of the plugins of the manager's applications that plugins define.
     */
    static Stream<String> pluginKeys(ApplicationManager applicationManager)
    {
        // Applications that are not plugin applications are skipped. A plugin shared by several
        // applications appears once per application in this stream.
        return toStream(applicationManager.getApplications())
            .filter(PluginApplication.class::isInstance)
            .flatMap(application -> toStream(((PluginApplication) application).getPlugins()))
            .map(ApplicationPlugin::getPluginKey);
    }
}
