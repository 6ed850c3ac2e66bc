/*
 * Checks DefaultPermissionService against a table of expected results for each permission and each
 * kind of user: system admin, admin and regular user. Each TestPermission constant pairs a
 * Permission with three PermissionErrorScheme values, one per user kind. The Theories runner feeds
 * every TestPermission data point, and where a theory asks for it every application name, into the
 * theories. Each theory then compares the service's Option of error with the scheme's getError
 * result. setUp rebuilds all mocks and the service before every run. The mock fields are static so
 * the enum's predicate can reach the current run's metadata and plugin.
 */
package com.atlassian.upm.core.permission;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginDisabledEvent;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.upm.UpmPluginAccessor;
import com.atlassian.upm.api.util.Option;
import com.atlassian.upm.core.Plugin;
import com.atlassian.upm.core.PluginMetadataAccessor;
import com.google.common.base.Predicate;

import java.net.URI;

import org.junit.Before;
import org.junit.experimental.theories.DataPoints;
import org.junit.experimental.theories.Theories;
import org.junit.experimental.theories.Theory;
import org.junit.runner.RunWith;

import static com.atlassian.upm.api.util.Option.some;
import static com.atlassian.upm.core.permission.DefaultPermissionServiceTest.PermissionErrorScheme.ALWAYS_ALLOWED;
import static com.atlassian.upm.core.permission.DefaultPermissionServiceTest.PermissionErrorScheme.ALWAYS_UNAUTHORIZED;
import static com.atlassian.upm.core.permission.DefaultPermissionServiceTest.TestPermission.MANAGE_PLUGIN_MODULE_ENABLEMENT_PERMISSION;
import static com.atlassian.upm.core.permission.Permission.GET_AUDIT_LOG;
import static com.atlassian.upm.core.permission.Permission.GET_INSTALLED_PLUGINS;
import static com.atlassian.upm.core.permission.Permission.GET_PLUGIN_MODULES;
import static com.atlassian.upm.core.permission.Permission.MANAGE_AUDIT_LOG;
import static com.atlassian.upm.core.permission.Permission.MANAGE_IN_PROCESS_PLUGIN_INSTALL_FROM_FILE;
import static com.atlassian.upm.core.permission.Permission.MANAGE_IN_PROCESS_PLUGIN_INSTALL_FROM_URI;
import static com.atlassian.upm.core.permission.Permission.MANAGE_PLUGIN_ENABLEMENT;
import static com.atlassian.upm.core.permission.Permission.MANAGE_PLUGIN_LICENSE;
import static com.atlassian.upm.core.permission.Permission.MANAGE_PLUGIN_MODULE_ENABLEMENT;
import static com.atlassian.upm.core.permission.Permission.MANAGE_PLUGIN_UNINSTALL;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.Matchers.equalTo;
import static org.junit.Assert.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

@RunWith(Theories.class)
public class DefaultPermissionServiceTest
{
    /**
     * Three fixed users built from two flags: admin only, admin and system admin, or neither.
     */
    private static final UserAttributes ADMIN_USER = makeUserAttributes(true, false);
    private static final UserAttributes SYSTEM_ADMIN_USER = makeUserAttributes(true, true);
    private static final UserAttributes REGULAR_USER = makeUserAttributes(false, false);

    /**
     * Theories passes every constant here to any theory parameter of type TestPermission. With ten
     * constants, each single-parameter theory runs ten times.
     */
    @DataPoints
    public static TestPermission[] testPermissions = TestPermission.values();
    /**
     * Display names fed to theories that also take a String, so those theories run for every pair:
     * 10 permissions × 3 names = 30 combinations.
     */
    @DataPoints
    public static String[] testApplications = new String[] {"jira", "confluence", "bamboo"};

    /**
     * Static so the anonymous Predicate inside the PermissionErrorScheme enum, a static context,
     * can read it. It is reassigned in every setUp, so the predicate always sees the current run's
     * mock.
     */
    static PluginMetadataAccessor metadata;
    PermissionService permissionService;
    static Plugin plugin;
    static ApplicationProperties applicationProperties;
    static EventPublisher eventPublisher;
    static UpmPluginAccessor pluginAccessor;
    static PluginEnabledEvent enabledEvent;
    static PluginDisabledEvent disabledEvent;
    /**
     * Framework plugin carried by both enable and disable events. Its key is stubbed below to the
     * connect plugin key.
     */
    com.atlassian.plugin.Plugin plugPlugin;
    static Plugin.Module module;

    @Before
    public void setUp()
    {
        // Fresh mocks on each run keep stubbing done in one theory, such as a changed display name
        // or module key, from leaking into the next.
        metadata = mock(PluginMetadataAccessor.class);
        applicationProperties = mock(ApplicationProperties.class);
        eventPublisher = mock(EventPublisher.class);
        pluginAccessor = mock(UpmPluginAccessor.class);
        plugPlugin = mock(com.atlassian.plugin.Plugin.class);
        when(plugPlugin.getKey()).thenReturn("com.atlassian.plugins.atlassian-connect-plugin");

        enabledEvent = mock(PluginEnabledEvent.class);
        // Both events return the same plugPlugin, so enabling and then disabling refer to one
        // plugin key.
        when(enabledEvent.getPlugin()).thenReturn(plugPlugin);
        disabledEvent = mock(PluginDisabledEvent.class);
        when(disabledEvent.getPlugin()).thenReturn(plugPlugin);

        // Built only after its four collaborators exist. Stubs added later in this method or in a
        // theory still apply, because the mocks are consulted when the service calls them.
        permissionService = new DefaultPermissionService(metadata, applicationProperties, eventPublisher, pluginAccessor);

        plugin = mock(Plugin.class);
        // Cleared so that only theories that call setupModule work with a module.
        module = null;
        // The plugin is user-installed and enabled, and the display name defaults to jira unless a
        // theory restubs it.
        when(metadata.isUserInstalled(plugin)).thenReturn(true);
        when(applicationProperties.getDisplayName()).thenReturn("jira");
        when(plugin.isEnabled()).thenReturn(true);
    }

    /**
     * Creates a module owned by the shared plugin with a generic complete key. Callers may restub
     * the key afterwards, as the Confluence macro theories do.
     */
    private void setupModule()
    {
        module = mock(Plugin.Module.class);
        when(module.getPlugin()).thenReturn(plugin);
        when(module.getCompleteKey()).thenReturn("module:key");
    }

    /**
     * Compares the user-only overload against the system admin column. The assertion message joins
     * permission and application, for example "GET_AUDIT_LOG_PERMISSION+bamboo", to name the
     * failing combination.
     */
    @Theory
    public void assertThatSystemAdminHasExpectedPermissionsWhenBehindTheFirewall(TestPermission permission, String application)
    {
        // Restubbed per run so the service sees this theory's application name instead of setUp's
        // jira.
        when(applicationProperties.getDisplayName()).thenReturn(application);
        assertThat(permission.toString() + "+" + application, permissionService.getPermissionError(SYSTEM_ADMIN_USER, permission.getPermission()),
            is(equalTo(permission.getBehindTheFirewallSysadminPermissionScheme().getError())));
    }

    /**
     * Same check as above against the admin column for every permission and application pair.
     */
    @Theory
    public void assertThatAdminHasExpectedPermissionsWhenBehindTheFirewall(TestPermission permission, String application)
    {
        when(applicationProperties.getDisplayName()).thenReturn(application);
        assertThat(permission.toString() + "+" + application, permissionService.getPermissionError(ADMIN_USER, permission.getPermission()),
            is(equalTo(permission.getBehindTheFirewallAdminPermissionScheme().getError())));
    }

    /**
     * Same check against the regular user column. Every constant in the table expects UNAUTHORIZED
     * here.
     */
    @Theory
    public void assertThatRegularUserHasExpectedPermissionsWhenBehindTheFirewall(TestPermission permission, String application)
    {
        when(applicationProperties.getDisplayName()).thenReturn(application);
        assertThat(permission.toString() + "+" + application, permissionService.getPermissionError(REGULAR_USER, permission.getPermission()),
            is(equalTo(permission.getBehindTheFirewallRegularUserPermissionScheme().getError())));
    }

    /**
     * Plugin overload. The display name stays jira from setUp, and the plugin is stubbed as
     * user-installed and enabled.
     */
    @Theory
    public void assertThatSystemAdminHasExpectedPermissionsWithPluginsWhenBehindTheFirewall(TestPermission permission)
    {
        assertThat(permission.toString(), permissionService.getPermissionError(SYSTEM_ADMIN_USER, permission.getPermission(), plugin),
            is(equalTo(permission.getBehindTheFirewallSysadminPermissionScheme().getError())));
    }

    @Theory
    public void assertThatAdminHasExpectedPermissionsWithPluginsWhenBehindTheFirewall(TestPermission permission)
    {
        assertThat(permission.toString(), permissionService.getPermissionError(ADMIN_USER, permission.getPermission(), plugin),
            is(equalTo(permission.getBehindTheFirewallAdminPermissionScheme().getError())));
    }

    @Theory
    public void assertThatRegularUserHasExpectedPermissionsWithPluginsWhenBehindTheFirewall(TestPermission permission)
    {
        assertThat(permission.toString(), permissionService.getPermissionError(REGULAR_USER, permission.getPermission(), plugin),
            is(equalTo(permission.getBehindTheFirewallRegularUserPermissionScheme().getError())));
    }

    /**
     * Module overload. setupModule must run first, since setUp leaves module null.
     */
    @Theory
    public void assertThatSystemAdminHasExpectedPermissionsWithModulesWhenBehindTheFirewall(TestPermission permission)
    {
        setupModule();
        assertThat(permission.toString(), permissionService.getPermissionError(SYSTEM_ADMIN_USER, permission.getPermission(), module),
            is(equalTo(permission.getBehindTheFirewallSysadminPermissionScheme().getError())));
    }

    @Theory
    public void assertThatAdminHasExpectedPermissionsWithModulesWhenBehindTheFirewall(TestPermission permission)
    {
        setupModule();
        assertThat(permission.toString(), permissionService.getPermissionError(ADMIN_USER, permission.getPermission(), module),
            is(equalTo(permission.getBehindTheFirewallAdminPermissionScheme().getError())));
    }

    @Theory
    public void assertThatRegularUserHasExpectedPermissionsWithModulesWhenBehindTheFirewall(TestPermission permission)
    {
        setupModule();
        assertThat(permission.toString(), permissionService.getPermissionError(REGULAR_USER, permission.getPermission(), module),
            is(equalTo(permission.getBehindTheFirewallRegularUserPermissionScheme().getError())));
    }

    /**
     * With the Confluence HTML macro key, only the module enablement data point asserts anything.
     * The other nine data points run without an assertion. For the system admin the table gives
     * ALWAYS_ALLOWED, so the expected result is none.
     */
    @Theory
    public void assertThatConfluenceHtmlMacroAllowsSystemAdminForModuleEnable(TestPermission permission)
    {
        setupModule();
        when(module.getCompleteKey()).thenReturn("confluence.macros.html:html-xhtml");

        if (permission == MANAGE_PLUGIN_MODULE_ENABLEMENT_PERMISSION)
        {
            assertThat(permission.toString(), permissionService.getPermissionError(SYSTEM_ADMIN_USER, permission.getPermission(), module),
                    is(equalTo(permission.getBehindTheFirewallSysadminPermissionScheme().getError())));
        }
    }

    /**
     * For the admin, the table entry for module enablement is ALWAYS_ALLOWED, yet this key is
     * expected to give UNAUTHORIZED. The specific module key therefore overrides the
     * per-permission table for admins.
     */
    @Theory
    public void assertThatConfluenceHtmlMacroRestrictsAdminForModuleEnable(TestPermission permission)
    {
        setupModule();
        when(module.getCompleteKey()).thenReturn("confluence.macros.html:html-xhtml");

        if (permission == MANAGE_PLUGIN_MODULE_ENABLEMENT_PERMISSION)
        {
            assertThat(permission.toString(), permissionService.getPermissionError(ADMIN_USER, permission.getPermission(), module),
                   is(equalTo(some(PermissionService.PermissionError.UNAUTHORIZED))));
        }
    }

    /**
     * A theory with no parameters runs once. A system admin may install from a file URI, so no
     * error is expected.
     */
    @Theory
    public void assertThatSysadminCanInstallFromUriWithFileSchemeWhenBehindTheFirewall()
    {
        assertThat(
            permissionService.getInProcessInstallationFromUriPermissionError(SYSTEM_ADMIN_USER, URI.create("file://path/to/file")),
            is(equalTo(Option.none(PermissionService.PermissionError.class))));
    }

    /**
     * An admin gets UNAUTHORIZED for a file scheme URI, matching the admin column of the
     * install-from-URI row.
     */
    @Theory
    public void assertThatAdminCannotInstallFromUriWithFileSchemeWhenBehindTheFirewall()
    {
        assertThat(
            permissionService.getInProcessInstallationFromUriPermissionError(ADMIN_USER, URI.create("file://path/to/file")),
            is(equalTo(some(PermissionService.PermissionError.UNAUTHORIZED))));
    }

    /**
     * A regular user is refused the same file scheme URI with UNAUTHORIZED.
     */
    @Theory
    public void assertThatRegularUserCannotInstallFromUriWithFileSchemeWhenBehindTheFirewall()
    {
        assertThat(
            permissionService.getInProcessInstallationFromUriPermissionError(REGULAR_USER, URI.create("file://path/to/file")),
            is(equalTo(some(PermissionService.PermissionError.UNAUTHORIZED))));
    }

    /**
     * A system admin installing from an http URI also gets no error, as with the file scheme.
     */
    @Theory
    public void assertThatSysadminCanInstallFromUriWithHttpSchemeWhenBehindTheFirewall()
    {
        assertThat(
            permissionService.getInProcessInstallationFromUriPermissionError(SYSTEM_ADMIN_USER, URI.create("http://somewhere/else")),
            is(equalTo(Option.none(PermissionService.PermissionError.class))));
    }

    /**
     * Runs the task while the connect plugin is marked enabled. The finally block disables it
     * again even if the task throws, so that state held by the service does not carry into later
     * code.
     */
    private void connectPluginIsAvailableTest(Runnable task)
    {
        try
        {
            connectPluginIsAvailable();
            task.run();
        }
        finally
        {
            connectPluginIsNotAvailable();
        }
    }

    /**
     * The cast reaches the event handler on the concrete class. It passes enabledEvent, whose
     * plugin key is the connect plugin key stubbed in setUp.
     */
    private void connectPluginIsAvailable()
    {
        ((DefaultPermissionService) permissionService).onPluginEnabled(enabledEvent);
    }

    /**
     * Mirror of the above using disabledEvent, which carries the same plugin.
     */
    private void connectPluginIsNotAvailable()
    {
        ((DefaultPermissionService) permissionService).onPluginDisabled(disabledEvent);
    }

    /**
     * Returns an anonymous UserAttributes whose two methods report the captured flags unchanged.
     */
    private static UserAttributes makeUserAttributes(final boolean isAdmin, final boolean isSysadmin) {
      return new UserAttributes() {
        @Override
        public boolean isSystemAdmin() {
          return isSysadmin;
        }

        @Override
        public boolean isAdmin() {
          return isAdmin;
        }
      };
    }
    /**
     * Expected-results table. Each constant overrides the four abstract methods to give its
     * Permission and one scheme per user kind. Adding a Permission case here automatically adds it
     * to every theory.
     */
    enum TestPermission {
        /**
         * Installing from a file is allowed only for the system admin. Admins and regular users
         * expect UNAUTHORIZED.
         */
        MANAGE_IN_PROCESS_PLUGIN_INSTALL_FROM_FILE_PERMISSION() {
            @Override
            Permission getPermission() {return MANAGE_IN_PROCESS_PLUGIN_INSTALL_FROM_FILE;}

            @Override
            PermissionErrorScheme getBehindTheFirewallSysadminPermissionScheme() {return ALWAYS_ALLOWED;}

            @Override
            PermissionErrorScheme getBehindTheFirewallAdminPermissionScheme() {return ALWAYS_UNAUTHORIZED;}

            @Override
            PermissionErrorScheme getBehindTheFirewallRegularUserPermissionScheme() {return ALWAYS_UNAUTHORIZED;}
        },
        MANAGE_IN_PROCESS_PLUGIN_INSTALL_FROM_URI_PERMISSION() {
            @Override
            Permission getPermission() {return MANAGE_IN_PROCESS_PLUGIN_INSTALL_FROM_URI;}

            @Override
            PermissionErrorScheme getBehindTheFirewallSysadminPermissionScheme() {return ALWAYS_ALLOWED;}

            @Override
            PermissionErrorScheme getBehindTheFirewallAdminPermissionScheme() {return ALWAYS_UNAUTHORIZED;}

            @Override
            PermissionErrorScheme getBehindTheFirewallRegularUserPermissionScheme() {return ALWAYS_UNAUTHORIZED;}
        },
        /**
         * Listing installed plugins is allowed for both admin kinds and refused for regular users.
         */
        GET_INSTALLED_PLUGINS_PERMISSION() {
            @Override
            Permission getPermission() {return GET_INSTALLED_PLUGINS;}

            @Override
            PermissionErrorScheme getBehindTheFirewallSysadminPermissionScheme() {return ALWAYS_ALLOWED;}

            @Override
            PermissionErrorScheme getBehindTheFirewallAdminPermissionScheme() {return ALWAYS_ALLOWED;}

            @Override
            PermissionErrorScheme getBehindTheFirewallRegularUserPermissionScheme() {return ALWAYS_UNAUTHORIZED;}
        },
        /**
         * Uninstall follows the install rows: system admin only.
         */
        MANAGE_PLUGIN_UNINSTALL_PERMISSION() {
            @Override
            Permission getPermission() {return MANAGE_PLUGIN_UNINSTALL;}

            @Override
            PermissionErrorScheme getBehindTheFirewallSysadminPermissionScheme() {return ALWAYS_ALLOWED;}

            @Override
            PermissionErrorScheme getBehindTheFirewallAdminPermissionScheme() {return ALWAYS_UNAUTHORIZED;}

            @Override
            PermissionErrorScheme getBehindTheFirewallRegularUserPermissionScheme() {return ALWAYS_UNAUTHORIZED;}

        },
        /**
         * Enabling plugins is open to admins as well as system admins.
         */
        MANAGE_PLUGIN_ENABLEMENT_PERMISSION() {
            @Override
            Permission getPermission() {return MANAGE_PLUGIN_ENABLEMENT;}

            @Override
            PermissionErrorScheme getBehindTheFirewallSysadminPermissionScheme() {return ALWAYS_ALLOWED;}

            @Override
            PermissionErrorScheme getBehindTheFirewallAdminPermissionScheme() {return ALWAYS_ALLOWED;}

            @Override
            PermissionErrorScheme getBehindTheFirewallRegularUserPermissionScheme() {return ALWAYS_UNAUTHORIZED;}
        },
        GET_AUDIT_LOG_PERMISSION() {
            @Override
            Permission getPermission() {return GET_AUDIT_LOG;}

            @Override
            PermissionErrorScheme getBehindTheFirewallSysadminPermissionScheme() {return ALWAYS_ALLOWED;}

            @Override
            PermissionErrorScheme getBehindTheFirewallAdminPermissionScheme() {return ALWAYS_ALLOWED;}

            @Override
            PermissionErrorScheme getBehindTheFirewallRegularUserPermissionScheme() {return ALWAYS_UNAUTHORIZED;}
        },
        /**
         * Managing the audit log is limited to system admins, while reading it is open to admins
         * too.
         */
        MANAGE_AUDIT_LOG_PERMISSION() {
            @Override
            Permission getPermission() {return MANAGE_AUDIT_LOG;}

            @Override
            PermissionErrorScheme getBehindTheFirewallSysadminPermissionScheme() {return ALWAYS_ALLOWED;}

            @Override
            PermissionErrorScheme getBehindTheFirewallAdminPermissionScheme() {return ALWAYS_UNAUTHORIZED;}

            @Override
            PermissionErrorScheme getBehindTheFirewallRegularUserPermissionScheme() {return ALWAYS_UNAUTHORIZED;}
        },
        MANAGE_LICENSE_PERMISSION() {
            @Override
            Permission getPermission() {return MANAGE_PLUGIN_LICENSE;}

            @Override
            PermissionErrorScheme getBehindTheFirewallSysadminPermissionScheme() {return ALWAYS_ALLOWED;}

            @Override
            PermissionErrorScheme getBehindTheFirewallAdminPermissionScheme() {return ALWAYS_ALLOWED;}

            @Override
            PermissionErrorScheme getBehindTheFirewallRegularUserPermissionScheme() {return ALWAYS_UNAUTHORIZED;}
        },
       GET_PLUGIN_MODULES_PERMISSION() {
            @Override
            Permission getPermission() {return GET_PLUGIN_MODULES;}

            @Override
            PermissionErrorScheme getBehindTheFirewallSysadminPermissionScheme() {return ALWAYS_ALLOWED;}

            @Override
            PermissionErrorScheme getBehindTheFirewallAdminPermissionScheme() {return ALWAYS_ALLOWED;}

            @Override
            PermissionErrorScheme getBehindTheFirewallRegularUserPermissionScheme() {return ALWAYS_UNAUTHORIZED;}
        },
        /**
         * Table entry that the Confluence macro theories single out. Admins are allowed here in
         * general but not for that macro key.
         */
        MANAGE_PLUGIN_MODULE_ENABLEMENT_PERMISSION() {
            @Override
            Permission getPermission() {return MANAGE_PLUGIN_MODULE_ENABLEMENT;}

            @Override
            PermissionErrorScheme getBehindTheFirewallSysadminPermissionScheme() {return ALWAYS_ALLOWED;}

            @Override
            PermissionErrorScheme getBehindTheFirewallAdminPermissionScheme() {return ALWAYS_ALLOWED;}

            @Override
            PermissionErrorScheme getBehindTheFirewallRegularUserPermissionScheme() {return ALWAYS_UNAUTHORIZED;}

        };

        /**
         * Each constant must supply all four values. The abstract methods make a constant without
         * them fail to compile.
         */
        abstract Permission getPermission();
        abstract PermissionErrorScheme getBehindTheFirewallSysadminPermissionScheme();
        abstract PermissionErrorScheme getBehindTheFirewallAdminPermissionScheme();
        abstract PermissionErrorScheme getBehindTheFirewallRegularUserPermissionScheme();
    }

    /**
     * Turns an expectation into the Option the service returns: none means allowed, and some holds
     * the error expected.
     */
    enum PermissionErrorScheme
    {
        ALWAYS_ALLOWED(Option.none(PermissionService.PermissionError.class)),
        ALWAYS_FORBIDDEN(some(PermissionService.PermissionError.FORBIDDEN)),
        ALWAYS_UNAUTHORIZED(some(PermissionService.PermissionError.UNAUTHORIZED)),
        /**
         * Conditional scheme: its predicate reads the static metadata and plugin when getError is
         * called, not when the enum is initialised. It yields none while the plugin counts as
         * user-installed, which setUp stubs as true, and otherwise some(UNAUTHORIZED).
         */
        IF_USER_INSTALLED_PLUGIN(new Predicate<Void>()
            {
                @Override
                public boolean apply(Void input)
                {
                    return metadata.isUserInstalled(DefaultPermissionServiceTest.plugin);
                }
            }, PermissionService.PermissionError.UNAUTHORIZED);

        /**
         * For fixed schemes this is the result itself. For conditional ones it is the error
         * returned when the condition fails.
         */
        private final Option<PermissionService.PermissionError> error;
        /**
         * Null for the fixed schemes, which is how getError tells the two kinds apart.
         */
        private final Predicate<?> condition;

        /**
         * Fixed-result constructor. It leaves condition null, so getError returns error unchanged.
         */
        private PermissionErrorScheme(Option<PermissionService.PermissionError> error)
        {
            this.error = error;
            this.condition = null;
        }

        /**
         * Conditional constructor. It wraps the given error in some, because a failed condition
         * always yields an error.
         */
        private PermissionErrorScheme(Predicate<Void> condition, PermissionService.PermissionError errorIfConditionNotMet)
        {
            this.condition = condition;
            this.error = some(errorIfConditionNotMet);
        }

        /**
         * Worked case: IF_USER_INSTALLED_PLUGIN with isUserInstalled stubbed true returns none;
         * stubbed false, it returns some(UNAUTHORIZED). ALWAYS_ALLOWED has no condition and
         * returns its stored none.
         */
        public Option<PermissionService.PermissionError> getError()
        {
            // The null check must come first, or fixed schemes would throw when applying the
            // predicate. Null is the only value that can be passed to a Predicate<?>, and the
            // predicate ignores its input.
            if ((condition != null) && condition.apply(null))
            {
                return Option.none(PermissionService.PermissionError.class);
            }
            else
            {
                return error;
            }
        }
    }
}
