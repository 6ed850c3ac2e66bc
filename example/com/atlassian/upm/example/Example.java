/*
 * Acts as a host for the plugin files named on the command line. It starts an OSGi framework in a
 * temporary directory and builds the plugin manager's services over one in-memory plugin system.
 * For each file it installs the plugin, prints what the manager knows of it, enables it and
 * uninstalls it. The framework must be running before the services are built, because `run` needs
 * its bundle context, and it is stopped and its storage deleted whatever `run` throws.
 */
package com.atlassian.upm.example;

import com.atlassian.beehive.simple.LocalClusterLockService;
import com.atlassian.event.simple.SimpleEventPublisher;
import com.atlassian.plugin.memory.MemoryPluginSystem;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.core.SimpleApplicationProperties;
import com.atlassian.sal.core.message.PropertiesI18nResolver;
import com.atlassian.sal.core.pluginsettings.MemoryPluginSettingsFactory;
import com.atlassian.sal.core.user.SingleUserManager;
import com.atlassian.test.TransactionTemplates;
import com.atlassian.upm.SysPersisted;
import com.atlassian.upm.api.util.Option;
import com.atlassian.upm.core.DefaultHostApplicationInformation;
import com.atlassian.upm.core.Plugin;
import com.atlassian.upm.core.PluginMetadataAccessor;
import com.atlassian.upm.core.PluginRetriever;
import com.atlassian.upm.core.SafeModeAccessor;
import com.atlassian.upm.core.analytics.AnalyticsLogger;
import com.atlassian.upm.core.analytics.AnalyticsLoggerImpl;
import com.atlassian.upm.core.impl.DefaultPluginFactory;
import com.atlassian.upm.core.impl.PluginEnablementServiceImpl;
import com.atlassian.upm.core.impl.PluginMetadataAccessorImpl;
import com.atlassian.upm.core.impl.PluginRetrieverImpl;
import com.atlassian.upm.core.impl.SafeModeAccessorImpl;
import com.atlassian.upm.core.install.ConnectPluginControlHandlerRegistryImpl;
import com.atlassian.upm.core.install.ConnectPluginInstallHandlerRegistryImpl;
import com.atlassian.upm.core.install.DefaultPluginInstallationService;
import com.atlassian.upm.core.install.JarPluginInstallHandler;
import com.atlassian.upm.core.install.ObrPluginInstallHandler;
import com.atlassian.upm.core.install.PluginArtifactInstaller;
import com.atlassian.upm.core.install.PluginArtifactInstallerImpl;
import com.atlassian.upm.core.install.XmlPluginInstallHandler;
import com.atlassian.upm.core.log.AuditLogServiceImpl;
import com.atlassian.upm.core.permission.DefaultPermissionService;
import com.atlassian.upm.core.rest.resources.permission.PermissionEnforcer;
import com.atlassian.upm.core.rest.resources.permission.PermissionEnforcerImpl;
import com.atlassian.upm.impl.UpmPluginAccessorImpl;
import com.atlassian.upm.spi.PluginInstallException;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.ServiceLoader;

import org.apache.commons.io.FileUtils;
import org.apache.felix.bundlerepository.impl.Activator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Plays the host's part for the plugin files named on the command line: starts an OSGi framework, joins the
 * plugin manager's classes to the host's stand-ins as a host would, then installs, enables and uninstalls each file.
 */
public class Example
{
    public static void main(String[] args) throws Exception
    {
        // `SimpleFormatter` fills `%5$s` with the log message and `%n` with a line break, so each
        // audit log record prints as one line such as "audit: <message>".
        System.setProperty("java.util.logging.SimpleFormatter.format", "audit: %5$s%n");
        // This host installs plugins made of a single XML descriptor.
        System.setProperty("atlassian.upm.install.xml.plugins", "true");

        // The temporary directory holds the framework's bundle cache and is removed in the
        // `finally` block below.
        File storage = Files.createTempDirectory("osgi").toFile();
        // Takes the first `FrameworkFactory` that `ServiceLoader` finds on the class path;
        // `next()` throws `NoSuchElementException` when there is none. The "onFirstInit" setting
        // clears any old storage when the framework first initialises.
        Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(ImmutableMap.of(
            "org.osgi.framework.storage", storage.toString(),
            "org.osgi.framework.storage.clean", "onFirstInit"));
        framework.start();
        try
        {
            // Runs only after `start()`, since the bundle context that `run` uses exists only for
            // a started framework.
            run(framework.getBundleContext(), args);
        }
        finally
        {
            framework.stop();
            // Waits at most 10000 ms, that is ten seconds, for the framework to stop, so a hung
            // shutdown does not block the storage cleanup forever.
            framework.waitForStop(10000);
            // `deleteQuietly` ignores failures, so a leftover lock or file cannot hide an
            // exception thrown by `run`.
            FileUtils.deleteQuietly(storage);
        }
    }

    /**
     * Wires the services by hand in dependency order: each object is built after everything it
     * takes. Several instances are shared between services, so they all see the same plugins,
     * transactions and control handlers.
     */
    private static void run(BundleContext bundleContext, String[] files) throws Exception
    {
        // This one object fills several roles: the plugin system that every service reads and
        // changes, the OBR handler's artifact factory, and both the first and second arguments of
        // the enablement service.
        MemoryPluginSystem pluginSystem = new MemoryPluginSystem();
        ApplicationProperties applicationProperties = new SimpleApplicationProperties("Example host", "1", "http://localhost:8080");
        I18nResolver i18nResolver = new PropertiesI18nResolver("com/atlassian/upm/audit-messages.properties");
        SimpleEventPublisher eventPublisher = new SimpleEventPublisher();
        // The same transaction template wraps work in the artifact installer, the installation
        // service and the enablement service.
        TransactionTemplate transactionTemplate = TransactionTemplates.simpleTransaction();
        // The host holds no product license, so it runs as a single server.
        DefaultHostApplicationInformation hostInformation = new DefaultHostApplicationInformation(Collections::emptyList);

        ConnectPluginControlHandlerRegistryImpl controlHandlers = new ConnectPluginControlHandlerRegistryImpl(bundleContext);
        PluginMetadataAccessor metadata = new PluginMetadataAccessorImpl(applicationProperties, controlHandlers,
            pluginSystem, hostInformation);
        DefaultPluginFactory pluginFactory = new DefaultPluginFactory(i18nResolver, pluginSystem, metadata, controlHandlers);
        PluginRetriever retriever = new PluginRetrieverImpl(pluginSystem, pluginFactory);
        UpmPluginAccessorImpl pluginAccessor = new UpmPluginAccessorImpl(pluginSystem);
        PermissionEnforcer permissionEnforcer = new PermissionEnforcerImpl(
            new DefaultPermissionService(metadata, applicationProperties, eventPublisher, pluginAccessor),
            new SingleUserManager("admin", true, true));
        // Safe mode is read from settings kept in memory, so any value set during the run is lost
        // when the program ends.
        SafeModeAccessor safeMode = new SafeModeAccessorImpl(
            new SysPersisted(new MemoryPluginSettingsFactory(), new LocalClusterLockService()));
        PluginArtifactInstaller artifactInstaller = new PluginArtifactInstallerImpl(pluginAccessor, pluginSystem,
            safeMode, transactionTemplate);

        // The host's OSGi bundle repository, which the OBR handler finds as a service.
        new Activator().start(bundleContext);
        ObrPluginInstallHandler obrHandler = new ObrPluginInstallHandler(bundleContext, hostInformation,
            permissionEnforcer, artifactInstaller);
        // Sets the OBR handler's artifact factory before the handler goes into the registry below,
        // so it is in place before any install reaches the handler.
        obrHandler.setPluginArtifactFactory(pluginSystem);
        // The registry gets three handlers, in the order jar, XML, OBR. The XML handler can
        // install a plugin only because `main` set the XML plugins property.
        ConnectPluginInstallHandlerRegistryImpl installHandlers = new ConnectPluginInstallHandlerRegistryImpl(bundleContext,
            ImmutableList.of(
                new JarPluginInstallHandler(hostInformation, permissionEnforcer, artifactInstaller),
                new XmlPluginInstallHandler(hostInformation, permissionEnforcer, artifactInstaller),
                obrHandler));
        AuditLogServiceImpl auditLog = new AuditLogServiceImpl(i18nResolver);
        AnalyticsLogger analytics = new AnalyticsLoggerImpl(eventPublisher);
        DefaultPluginInstallationService installer = new DefaultPluginInstallationService(analytics, auditLog,
            i18nResolver, pluginSystem, pluginFactory, installHandlers, controlHandlers, retriever, safeMode,
            transactionTemplate);
        PluginEnablementServiceImpl enabler = new PluginEnablementServiceImpl(pluginSystem, pluginSystem, auditLog,
            transactionTemplate, analytics, retriever, controlHandlers);

        // Files are handled in command-line order. With no arguments nothing is printed, but the
        // framework is still started and stopped.
        for (String name : files)
        {
            File file = new File(name);
            System.out.println(file.getName() + ":");
            try
            {
                // Uses the file's URI as the source string, gives no content type, and passes
                // `false` for `recheckForUpdates`.
                Plugin plugin = installer.install(file, file.toURI().toString(), Option.<String>none(), false);
                System.out.println("  key:            " + plugin.getKey());
                System.out.println("  name:           " + plugin.getName());
                System.out.println("  version:        " + plugin.getVersion());
                System.out.println("  enabled:        " + plugin.isEnabled());
                System.out.println("  user-installed: " + metadata.isUserInstalled(plugin));
                System.out.println("  uninstallable:  " + plugin.isUninstallable());
                // Prints whether the plugin came up enabled after the enable call.
                System.out.println("  enabled now:    " + enabler.enablePlugin(plugin.getKey()));
                installer.uninstall(plugin);
                // Prints `true` when the retriever no longer finds the plugin's key after
                // uninstalling.
                System.out.println("  uninstalled:    " + !retriever.isPluginInstalled(plugin.getKey()));
            }
            catch (PluginInstallException e)
            {
                // Only `PluginInstallException` is caught, and the loop goes on to the next file.
                // Any other exception ends `run`, and `main`'s `finally` block still stops the
                // framework.
                System.out.println("  not installed:  " + e.getMessage());
            }
        }
    }
}
