/*
 * Holds two values, either of which may be null, with value-based equality. For example,
 * `pair("a", null)` equals another `pair("a", null)` and has the same hash code.
 */
package com.atlassian.upm.api.util;

import java.util.Objects;

/**
 * Two values held together.
 */
public final class Pair<A, B>
{
    private final A first;
    private final B second;

    private Pair(A first, B second)
    {
        this.first = first;
        this.second = second;
    }

    public static <A, B> Pair<A, B> pair(A first, B second)
    {
        return new Pair<A, B>(first, second);
    }

    public A first()
    {
        return first;
    }

    public B second()
    {
        return second;
    }

    @Override
    public boolean equals(Object other)
    {
        if (!(other instanceof Pair))
        {
            return false;
        }
        Pair<?, ?> that = (Pair<?, ?>) other;
        // `Objects.equals` accepts null components, and the type parameters are not checked. So
        // `pair(1, 2)` equals any other pair whose components are equal to 1 and 2.
        return Objects.equals(first, that.first) && Objects.equals(second, that.second);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(first, second);
    }

    @Override
    public String toString()
    {
        return "(" + first + ", " + second + ")";
    }
}
