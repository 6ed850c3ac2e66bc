/*
 * Holds connect and read timeouts and an optional proxy, built by a builder in which unset
 * timeouts stay 0 and an unset proxy stays null.
 */
package com.atlassian.marketplace.client;

/**
 * Stand-in for the marketplace client's HTTP settings: timeouts and an optional proxy.
 */
public final class HttpConfiguration
{
    private final int connectTimeoutMillis;
    private final int readTimeoutMillis;
    private final ProxyConfiguration proxy;

    private HttpConfiguration(Builder builder)
    {
        this.connectTimeoutMillis = builder.connectTimeoutMillis;
        this.readTimeoutMillis = builder.readTimeoutMillis;
        this.proxy = builder.proxy;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public int getConnectTimeoutMillis()
    {
        return connectTimeoutMillis;
    }

    public int getReadTimeoutMillis()
    {
        return readTimeoutMillis;
    }

    /**
     * The proxy, or null to connect directly.
     */
    public ProxyConfiguration getProxy()
    {
        return proxy;
    }

    /**
     * Builds the HTTP settings.
     */
    public static final class Builder
    {
        private int connectTimeoutMillis;
        private int readTimeoutMillis;
        private ProxyConfiguration proxy;

        public Builder connectTimeoutMillis(int millis)
        {
            this.connectTimeoutMillis = millis;
            return this;
        }

        public Builder readTimeoutMillis(int millis)
        {
            this.readTimeoutMillis = millis;
            return this;
        }

        public Builder proxy(ProxyConfiguration proxy)
        {
            this.proxy = proxy;
            return this;
        }

        public HttpConfiguration build()
        {
            return new HttpConfiguration(this);
        }
    }

    /**
     * A proxy's address and, where a user is given, how to authenticate to it.
     */
    public static final class ProxyConfiguration
    {
        private final String host;
        private final Integer port;
        private final AuthMethod authMethod;
        private final String username;
        private final String password;
        private final String ntlmDomain;
        private final String ntlmWorkstation;

        public ProxyConfiguration(String host, Integer port, AuthMethod authMethod, String username, String password,
                                  String ntlmDomain, String ntlmWorkstation)
        {
            this.host = host;
            this.port = port;
            this.authMethod = authMethod;
            this.username = username;
            this.password = password;
            this.ntlmDomain = ntlmDomain;
            this.ntlmWorkstation = ntlmWorkstation;
        }

        public String getHost()
        {
            return host;
        }

        /**
         * The port, or null for the scheme's default.
         */
        public Integer getPort()
        {
            return port;
        }

        public boolean hasAuth()
        {
            // Judged by the username alone, so a proxy with a password but no username counts as
            // having no authentication, whatever its method.
            return username != null;
        }

        public AuthMethod getAuthMethod()
        {
            return authMethod;
        }

        public String getUsername()
        {
            return username;
        }

        public String getPassword()
        {
            return password;
        }

        public String getNtlmDomain()
        {
            return ntlmDomain;
        }

        public String getNtlmWorkstation()
        {
            return ntlmWorkstation;
        }

        /**
         * How to authenticate to a proxy.
         */
        public enum AuthMethod
        {
            BASIC, DIGEST, NTLM
        }
    }
}
