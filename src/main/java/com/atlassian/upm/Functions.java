package com.atlassian.upm;

import java.util.function.Function;

/**
 * Common functions.
 */
public final class Functions
{
    private Functions()
    {
    }

    /**
     * A function giving the string form of its argument.
     */
    public static <T> Function<T, String> typedToString()
    {
        // Null gives the string "null", as String.valueOf does.
        return String::valueOf;
    }
}
