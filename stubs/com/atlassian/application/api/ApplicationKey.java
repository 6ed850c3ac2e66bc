/*
 * Wraps a non-null key string; equality, hash and text all come from that string alone.
 */
package com.atlassian.application.api;

import java.util.Objects;

/**
 * Stand-in for the application API's application key: a value wrapping the key string.
 */
public final class ApplicationKey
{
    private final String key;

    private ApplicationKey(String key)
    {
        this.key = Objects.requireNonNull(key, "key");
    }

    public static ApplicationKey valueOf(String key)
    {
        return new ApplicationKey(key);
    }

    public String value()
    {
        return key;
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof ApplicationKey && key.equals(((ApplicationKey) other).key);
    }

    @Override
    public int hashCode()
    {
        return key.hashCode();
    }

    @Override
    public String toString()
    {
        return key;
    }
}
