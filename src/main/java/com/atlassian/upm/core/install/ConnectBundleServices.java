package com.atlassian.upm.core.install;

import com.google.common.collect.ImmutableList;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The OSGi services of one type that the connect plugin's bundle registers, found through a service tracker.
 */
public abstract class ConnectBundleServices<T>
{
    /**
     * Symbolic name that a service's registering bundle must have for the service to be returned.
     */
    public static final String CONNECT_PLUGIN_KEY = "com.atlassian.plugins.atlassian-connect-plugin";

    private final BundleContext bundleContext;
    private final Class<T> type;
    /**
     * Guarded by the instance lock: set through setServiceTracker or opened lazily in
     * getServiceTracker.
     */
    private ServiceTracker<T, T> serviceTracker;

    protected ConnectBundleServices(BundleContext bundleContext, Class<T> type)
    {
        this.bundleContext = bundleContext;
        this.type = type;
    }

    /**
     * Replaces the tracker that is otherwise opened on the bundle context at first use.
     */
    public synchronized void setServiceTracker(ServiceTracker<T, T> serviceTracker)
    {
        this.serviceTracker = serviceTracker;
    }

    /**
     * The services registered by the connect plugin's bundle, in the tracker's order.
     */
    protected Iterable<T> getServices()
    {
        ServiceTracker<T, T> tracker = getServiceTracker();
        ImmutableList.Builder<T> services = ImmutableList.builder();
        // The tracker gives null, not an empty array, when it tracks no service.
        ServiceReference<T>[] references = tracker.getServiceReferences();
        if (references != null)
        {
            for (ServiceReference<T> reference : references)
            {
                T service = tracker.getService(reference);
                // Skips a reference whose service is gone or whose bundle is null because the
                // service was unregistered since the snapshot.
                if (service != null && reference.getBundle() != null
                    && CONNECT_PLUGIN_KEY.equals(reference.getBundle().getSymbolicName()))
                {
                    services.add(service);
                }
            }
        }
        return services.build();
    }

    private synchronized ServiceTracker<T, T> getServiceTracker()
    {
        if (serviceTracker == null)
        {
            // Tracks every service of the type; the filter by bundle runs on each call to
            // getServices.
            serviceTracker = new ServiceTracker<T, T>(bundleContext, type, null);
            serviceTracker.open();
        }
        return serviceTracker;
    }
}
