/*
 * Builds the marketplace HTTP settings from system properties, with both timeouts defaulting to 15
 * seconds and a proxy set only when a proxy host is given. Every lookup goes through property,
 * which checks the http.pac. name before the http. one.
 */
package com.atlassian.upm.core.pac;

import com.atlassian.marketplace.client.HttpConfiguration;
import com.atlassian.marketplace.client.HttpConfiguration.ProxyConfiguration;
import com.atlassian.marketplace.client.HttpConfiguration.ProxyConfiguration.AuthMethod;

/**
 * The marketplace client's settings. Each {@code http.pac.X} system property wins over {@code http.X}.
 */
public final class MarketplaceClientConfiguration
{
    static final int DEFAULT_TIMEOUT_MILLIS = 15000;

    private MarketplaceClientConfiguration()
    {
    }

    /**
     * A builder of the HTTP settings, with timeouts and proxy read from system properties.
     */
    public static HttpConfiguration.Builder httpConfigurationFromSystemProperties()
    {
        HttpConfiguration.Builder builder = HttpConfiguration.builder()
            .connectTimeoutMillis(intProperty("connectTimeout", DEFAULT_TIMEOUT_MILLIS))
            .readTimeoutMillis(intProperty("readTimeout", DEFAULT_TIMEOUT_MILLIS));
        String host = property("proxyHost");
        // Without a host no proxy is configured, even if port, user or password properties are
        // set.
        if (host != null)
        {
            String username = property("proxyUser");
            String port = property("proxyPort");
            // The port is parsed with Integer.valueOf, so a non-numeric value throws
            // NumberFormatException; an auth method is chosen only when a user is given, otherwise
            // it is null.
            builder.proxy(new ProxyConfiguration(host,
                port == null ? null : Integer.valueOf(port),
                username == null ? null : authMethod(property("proxyAuth")),
                username,
                property("proxyPassword"),
                property("proxyNtlmDomain"),
                property("proxyNtlmWorkstation")));
        }
        return builder;
    }

    /**
     * The method named by the value, BASIC where it names none.
     */
    private static AuthMethod authMethod(String value)
    {
        for (AuthMethod method : AuthMethod.values())
        {
            if (method.name().equalsIgnoreCase(value))
            {
                return method;
            }
        }
        // Matching ignores case, so "basic" gives BASIC; a null or unmatched value, such as an
        // unset proxyAuth, also ends here because equalsIgnoreCase(null) is false.
        return AuthMethod.BASIC;
    }

    private static int intProperty(String name, int defaultValue)
    {
        String value = property(name);
        // With http.readTimeout=5000 and no http.pac.readTimeout this gives 5000, and with neither
        // set it gives 15000; an unparsable value throws instead of falling back.
        return value == null ? defaultValue : Integer.parseInt(value);
    }

    private static String property(String name)
    {
        // The plain http. value is the default argument, so it is read even when the http.pac.
        // value wins.
        return System.getProperty("http.pac." + name, System.getProperty("http." + name));
    }
}
