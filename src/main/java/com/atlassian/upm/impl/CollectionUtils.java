package com.atlassian.upm.impl;

import com.google.common.collect.ImmutableList;

/**
 * Helpers for collections.
 */
public final class CollectionUtils
{
    private CollectionUtils()
    {
    }

    /**
     * An immutable list of the array's elements, in order.
     */
    public static <T> ImmutableList<T> immutableListOf(T[] elements)
    {
        // Guava copies the elements, so later changes to the array do not show, and a null element
        // throws NullPointerException.
        return ImmutableList.copyOf(elements);
    }
}
