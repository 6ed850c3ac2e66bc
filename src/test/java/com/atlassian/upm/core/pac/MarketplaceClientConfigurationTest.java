/*
 * Checks how `MarketplaceClientConfiguration.httpConfigurationFromSystemProperties()` turns JVM
 * system properties into an `HttpConfiguration` with timeouts and an optional proxy. Before each
 * test, `initProperties` snapshots the global properties and clears every key under test. The test
 * then sets only the keys it needs and calls `getConfig`, which builds a fresh configuration from
 * the current properties. `restoreProperties` puts the snapshot back afterwards. Across the tests,
 * a key with the `http.pac.` prefix wins over the plain `http.` key of the same name, and each
 * proxy field is resolved on its own.
 */
package com.atlassian.upm.core.pac;

import com.atlassian.marketplace.client.HttpConfiguration;
import com.atlassian.marketplace.client.HttpConfiguration.ProxyConfiguration.AuthMethod;

import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.nullValue;

public class MarketplaceClientConfigurationTest
{
    /**
     * Copy of the system properties taken before each test, so that `restoreProperties` can undo
     * both the clearing and whatever the test itself set.
     */
    private Properties savedProperties;

    @Before
    public void initProperties()
    {
        // A clone is needed because `System.getProperties()` returns the live object: the
        // `clearProperty` calls below would otherwise change the snapshot too.
        savedProperties = (Properties) System.getProperties().clone();
        // The plain `http.` proxy keys are cleared so that values passed to the JVM (for example
        // with `-D`) cannot leak into tests that expect defaults or expect the pac key to win.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("http.proxyAuth");
        System.clearProperty("http.proxyNtlmDomain");
        System.clearProperty("http.proxyPassword");
        System.clearProperty("http.proxyNtlmWorkstation");
        System.clearProperty("http.proxyUser");

        // The pac-specific keys, including both timeouts, are cleared for the same reason. With
        // nothing set, every lookup falls through to its default.
        System.clearProperty("http.pac.connectTimeout");
        System.clearProperty("http.pac.readTimeout");
        System.clearProperty("http.pac.proxyHost");
        System.clearProperty("http.pac.proxyNtlmDomain");
        System.clearProperty("http.pac.proxyNtlmWorkstation");
        System.clearProperty("http.pac.proxyPassword");
        System.clearProperty("http.pac.proxyPort");
        System.clearProperty("http.pac.proxyAuth");
        System.clearProperty("http.pac.proxyUser");
    }

    @After
    public void restoreProperties()
    {
        // Replaces the whole property set with the snapshot, so keys added by the test disappear
        // as well. JUnit runs this even when the test fails.
        System.setProperties(savedProperties);
    }
    
    @Test
    public void connectTimeoutHasDefaultValue()
    {
        // With neither timeout key present, the connect timeout falls back to 15000 ms.
        assertThat(getConfig().getConnectTimeoutMillis(), equalTo(15000));
    }
    
    @Test
    public void connectTimeoutIsSetByPacProperty()
    {
        System.setProperty("http.pac.connectTimeout", "123000");
        // The property string is read as whole milliseconds, so `"123000"` becomes the int 123000.
        assertThat(getConfig().getConnectTimeoutMillis(), equalTo(123000));
    }
    
    @Test
    public void readTimeoutHasDefaultValue()
    {
        // The read timeout has its own default of 15000 ms, independent of the connect timeout.
        assertThat(getConfig().getReadTimeoutMillis(), equalTo(15000));
    }

    @Test
    public void readTimeoutIsSetBySystemProperty()
    {
        // Sets the pac-prefixed read timeout key; the string `"124000"` comes back as 124000 ms.
        System.setProperty("http.pac.readTimeout", "124000");
        assertThat(getConfig().getReadTimeoutMillis(), equalTo(124000));
    }
        
    @Test
    public void proxyIsNullByDefault()
    {
        // With no proxy key set, `getProxy()` returns null. That is why every later proxy test
        // sets a host first, or the `getHost`/`getPort` call would throw a `NullPointerException`.
        assertThat(getConfig().getProxy(), nullValue());
    }
    
    @Test
    public void proxyHostIsSetByPacProperty()
    {
        System.setProperty("http.pac.proxyHost", "http://proxy");
        // The host string is returned exactly as given, scheme prefix included; no URL parsing is
        // expected.
        assertThat(getConfig().getProxy().getHost(), equalTo("http://proxy"));
    }
     
    @Test
    public void proxyHostIsSetByGlobalProperty()
    {
        // The plain `http.proxyHost` key alone is enough to create a proxy when the pac key is
        // absent.
        System.setProperty("http.proxyHost", "http://proxy");
        assertThat(getConfig().getProxy().getHost(), equalTo("http://proxy"));
    }
    
    @Test
    public void proxyHostIsOverriddenByPacProperty()
    {
        System.setProperty("http.pac.proxyHost", "http://proxy");
        System.setProperty("http.proxyHost", "http://other");
        assertThat(getConfig().getProxy().getHost(), equalTo("http://proxy"));
    }
    
    @Test
    public void proxyPortIsSetByPacProperty()
    {
        System.setProperty("http.pac.proxyHost", "http://proxy"); // otherwise there's no proxy at all
        System.setProperty("http.pac.proxyPort", "8111");
        // The port string is parsed to an int: `"8111"` becomes 8111.
        assertThat(getConfig().getProxy().getPort(), equalTo(8111));
    }
     
    @Test
    public void proxyPortIsSetByGlobalProperty()
    {
        System.setProperty("http.pac.proxyHost", "http://proxy"); // otherwise there's no proxy at all
        // The host comes from the pac key while the port comes from the global key. This shows
        // each field falls back on its own, rather than choosing one whole source.
        System.setProperty("http.proxyPort", "8111");
        assertThat(getConfig().getProxy().getPort(), equalTo(8111));
    }
    
    @Test
    public void proxyPortIsOverriddenByPacProperty()
    {
        System.setProperty("http.pac.proxyHost", "http://proxy"); // otherwise there's no proxy at all
        System.setProperty("http.proxyPort", "8112");
        System.setProperty("http.pac.proxyPort", "8111");
        // Global port 8112 and pac port 8111 are both set; 8111 is expected, so the pac key is
        // read first.
        assertThat(getConfig().getProxy().getPort(), equalTo(8111));
    }
    
    @Test
    public void proxyUsernameIsNullByDefault()
    {
        System.setProperty("http.pac.proxyHost", "http://proxy"); // otherwise there's no proxy at all
        // A proxy exists but no user key is set, so the username stays null instead of becoming an
        // empty string.
        assertThat(getConfig().getProxy().getUsername(), nullValue());
    }
    
    @Test
    public void proxyUsernameIsSetByPacProperty()
    {
        System.setProperty("http.pac.proxyHost", "http://proxy"); // otherwise there's no proxy at all
        System.setProperty("http.pac.proxyUser", "user");
        // The pac user key is copied straight into the proxy's username.
        assertThat(getConfig().getProxy().getUsername(), equalTo("user"));
    }

    @Test
    public void proxyUsernameIsSetByGlobalProperty()
    {
        System.setProperty("http.pac.proxyHost", "http://proxy"); // otherwise there's no proxy at all
        System.setProperty("http.proxyUser", "user");
        // When only the global user key is set, its value is used.
        assertThat(getConfig().getProxy().getUsername(), equalTo("user"));
    }
    
    @Test
    public void proxyUsernameIsOverriddenByPacProperty()
    {
        System.setProperty("http.pac.proxyHost", "http://proxy"); // otherwise there's no proxy at all
        System.setProperty("http.pac.proxyUser", "user");
        System.setProperty("http.proxyUser", "other");
        assertThat(getConfig().getProxy().getUsername(), equalTo("user"));
    }
    
    @Test
    public void proxyPasswordIsNullByDefault()
    {
        System.setProperty("http.pac.proxyHost", "http://proxy"); // otherwise there's no proxy at all
        // Without a password key, the password is null even though a host is set.
        assertThat(getConfig().getProxy().getPassword(), nullValue());
    }
    
    @Test
    public void proxyPasswordIsSetByPacProperty()
    {
        System.setProperty("http.pac.proxyHost", "http://proxy");
        // A username is set alongside the password so the proxy carries credentials, matching how
        // the auth tests treat the user key as what turns authentication on.
        System.setProperty("http.pac.proxyUser", "user");
        System.setProperty("http.pac.proxyPassword", "pass");
        assertThat(getConfig().getProxy().getPassword(), equalTo("pass"));
    }

    @Test
    public void proxyPasswordIsSetByGlobalProperty()
    {
        System.setProperty("http.pac.proxyHost", "http://proxy");
        System.setProperty("http.pac.proxyUser", "user");
        System.setProperty("http.proxyPassword", "pass");
        // A global password combines with a pac username; the two fields come from different
        // prefixes.
        assertThat(getConfig().getProxy().getPassword(), equalTo("pass"));
    }

    @Test
    public void proxyPasswordIsOverriddenByPacProperty()
    {
        System.setProperty("http.pac.proxyHost", "http://proxy");
        System.setProperty("http.pac.proxyUser", "user");
        System.setProperty("http.pac.proxyPassword", "pass");
        System.setProperty("http.proxyPassword", "other");
        // The pac password `"pass"` is expected over the global `"other"`.
        assertThat(getConfig().getProxy().getPassword(), equalTo("pass"));
    }

    @Test
    public void proxyHasAuthIsFalseIfUsernameNotSpecified()
    {
        System.setProperty("http.pac.proxyHost", "http://proxy"); // otherwise there's no proxy at all
        System.setProperty("http.pac.proxyAuth", "basic");
        // An auth method alone does not enable authentication: with no username, `hasAuth()` is
        // false even though `"basic"` was requested.
        assertThat(getConfig().getProxy().hasAuth(), equalTo(false));
    }

    @Test
    public void proxyAuthMethodDefaultsToBasicIfUsernameIsSpecified()
    {
        System.setProperty("http.pac.proxyHost", "http://proxy"); // otherwise there's no proxy at all
        System.setProperty("http.pac.proxyUser", "user");
        // No auth key is set, yet a username is present, so the method defaults to `BASIC`.
        assertThat(getConfig().getProxy().getAuthMethod(), equalTo(AuthMethod.BASIC));
    }
    
    @Test
    public void proxyAuthMethodCanBeSetToBasic()
    {
        System.setProperty("http.pac.proxyHost", "http://proxy"); // otherwise there's no proxy at all
        System.setProperty("http.pac.proxyUser", "user");
        System.setProperty("http.pac.proxyAuth", "basic");
        // The lowercase string `"basic"` maps to `AuthMethod.BASIC`.
        assertThat(getConfig().getProxy().getAuthMethod(), equalTo(AuthMethod.BASIC));
    }

    @Test
    public void proxyAuthMethodCanBeSetToDigest()
    {
        System.setProperty("http.pac.proxyHost", "http://proxy"); // otherwise there's no proxy at all
        System.setProperty("http.pac.proxyUser", "user");
        System.setProperty("http.pac.proxyAuth", "digest");
        // `"digest"` selects `AuthMethod.DIGEST`.
        assertThat(getConfig().getProxy().getAuthMethod(), equalTo(AuthMethod.DIGEST));
    }

    @Test
    public void proxyAuthMethodCanBeSetToNtlm()
    {
        System.setProperty("http.pac.proxyHost", "http://proxy"); // otherwise there's no proxy at all
        System.setProperty("http.pac.proxyUser", "user");
        System.setProperty("http.pac.proxyAuth", "ntlm");
        // `"ntlm"` selects `AuthMethod.NTLM`, which the workstation and domain tests below rely
        // on.
        assertThat(getConfig().getProxy().getAuthMethod(), equalTo(AuthMethod.NTLM));
    }
    
    @Test
    public void unknownProxyAuthMethodDefaultsToBasic()
    {
        System.setProperty("http.pac.proxyHost", "http://proxy"); // otherwise there's no proxy at all
        System.setProperty("http.pac.proxyUser", "user");
        System.setProperty("http.pac.proxyAuth", "wtf");
        // An unrecognised value such as `"wtf"` does not raise an error; it falls back to `BASIC`,
        // the same as leaving the key unset.
        assertThat(getConfig().getProxy().getAuthMethod(), equalTo(AuthMethod.BASIC));
    }
    
    @Test
    public void proxyAuthMethodIsSetByGlobalProperty()
    {
        System.setProperty("http.pac.proxyHost", "http://proxy"); // otherwise there's no proxy at all
        System.setProperty("http.pac.proxyUser", "user");
        System.setProperty("http.proxyAuth", "digest");
        // With no pac auth key, the global `http.proxyAuth` value `"digest"` is used.
        assertThat(getConfig().getProxy().getAuthMethod(), equalTo(AuthMethod.DIGEST));
    }
    
    /**
     * The pac auth value (digest) wins over the global one (basic), the same precedence as every
     * other setting.
     */
    @Test
    public void proxyAuthMethodIsOverriddenByPacProperty()
    {
        System.setProperty("http.pac.proxyHost", "http://proxy");
        System.setProperty("http.pac.proxyUser", "user");
        System.setProperty("http.pac.proxyAuth", "digest");
        System.setProperty("http.proxyAuth", "basic");
        assertThat(getConfig().getProxy().getAuthMethod(), equalTo(AuthMethod.DIGEST));
    }

    @Test
    public void proxyNtlmWorkstationIsNullByDefault()
    {
        System.setProperty("http.pac.proxyHost", "http://proxy"); // otherwise there's no proxy at all
        System.setProperty("http.pac.proxyUser", "user"); // otherwise there's no auth
        System.setProperty("http.pac.proxyAuth", "ntlm");
        // NTLM is selected and credentials exist, but no workstation key is set, so the
        // workstation stays null.
        assertThat(getConfig().getProxy().getNtlmWorkstation(), nullValue());
    }
    
    @Test
    public void proxyNtlmWorkstationIsSetByPacProperty()
    {
        System.setProperty("http.pac.proxyHost", "http://proxy"); // otherwise there's no proxy at all
        System.setProperty("http.pac.proxyUser", "user"); // otherwise there's no auth
        System.setProperty("http.pac.proxyAuth", "ntlm");
        System.setProperty("http.pac.proxyNtlmWorkstation", "work");
        // The pac workstation key fills the NTLM workstation.
        assertThat(getConfig().getProxy().getNtlmWorkstation(), equalTo("work"));
    }

    @Test
    public void proxyNtlmWorkstationIsSetByGlobalProperty()
    {
        System.setProperty("http.pac.proxyHost", "http://proxy"); // otherwise there's no proxy at all
        System.setProperty("http.pac.proxyUser", "user"); // otherwise there's no auth
        System.setProperty("http.pac.proxyAuth", "ntlm");
        System.setProperty("http.proxyNtlmWorkstation", "work");
        // The global workstation key is used when the pac one is absent.
        assertThat(getConfig().getProxy().getNtlmWorkstation(), equalTo("work"));
    }
    
    @Test
    public void proxyNtlmWorkstationIsOverriddenByPacProperty()
    {
        System.setProperty("http.pac.proxyHost", "http://proxy"); // otherwise there's no proxy at all
        System.setProperty("http.pac.proxyUser", "user"); // otherwise there's no auth
        System.setProperty("http.pac.proxyAuth", "ntlm");
        System.setProperty("http.pac.proxyNtlmWorkstation", "work");
        System.setProperty("http.proxyNtlmWorkstation", "other");
        // The pac workstation `"work"` wins over the global `"other"`.
        assertThat(getConfig().getProxy().getNtlmWorkstation(), equalTo("work"));
    }

    @Test
    public void proxyNtlmDomainIsNullByDefault()
    {
        System.setProperty("http.pac.proxyHost", "http://proxy"); // otherwise there's no proxy at all
        System.setProperty("http.pac.proxyUser", "user"); // otherwise there's no auth
        System.setProperty("http.pac.proxyAuth", "ntlm");
        // The NTLM domain is null unless a domain key is set, even when NTLM auth is active.
        assertThat(getConfig().getProxy().getNtlmDomain(), nullValue());
    }

    @Test
    public void proxyNtlmDomainIsSetByPacProperty()
    {
        System.setProperty("http.pac.proxyHost", "http://proxy"); // otherwise there's no proxy at all
        System.setProperty("http.pac.proxyUser", "user"); // otherwise there's no auth
        System.setProperty("http.pac.proxyAuth", "ntlm");
        System.setProperty("http.pac.proxyNtlmDomain", "domain");
        // The pac domain key fills the NTLM domain.
        assertThat(getConfig().getProxy().getNtlmDomain(), equalTo("domain"));
    }

    @Test
    public void proxyNtlmDomainIsSetByGlobalProperty()
    {
        System.setProperty("http.pac.proxyHost", "http://proxy"); // otherwise there's no proxy at all
        System.setProperty("http.pac.proxyUser", "user"); // otherwise there's no auth
        System.setProperty("http.pac.proxyAuth", "ntlm");
        System.setProperty("http.proxyNtlmDomain", "domain");
        // The global domain key is used when the pac one is absent.
        assertThat(getConfig().getProxy().getNtlmDomain(), equalTo("domain"));
    }
    
    @Test
    public void proxyNtlmDomainIsOverriddenByPacProperty()
    {
        System.setProperty("http.pac.proxyHost", "http://proxy"); // otherwise there's no proxy at all
        System.setProperty("http.pac.proxyUser", "user"); // otherwise there's no auth
        System.setProperty("http.pac.proxyAuth", "ntlm");
        System.setProperty("http.pac.proxyNtlmDomain", "domain");
        System.setProperty("http.proxyNtlmDomain", "other");
        // The pac domain `"domain"` wins over the global `"other"`.
        assertThat(getConfig().getProxy().getNtlmDomain(), equalTo("domain"));
    }

    /**
     * Builds a new configuration on every call from the properties as they stand. Each test calls
     * it only after its `setProperty` calls, so the result reflects exactly what that test set on
     * top of the cleared state.
     */
    private HttpConfiguration getConfig()
    {
        return MarketplaceClientConfiguration.httpConfigurationFromSystemProperties().build();
    }
}
