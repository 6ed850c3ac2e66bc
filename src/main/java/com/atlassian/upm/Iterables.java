package com.atlassian.upm;

import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Helpers for iterables.
 */
public final class Iterables
{
    private Iterables()
    {
    }

    /**
     * A sequential stream over the iterable.
     */
    public static <T> Stream<T> toStream(Iterable<T> iterable)
    {
        // false keeps the stream sequential. The iterable is read only when a terminal operation
        // runs.
        return StreamSupport.stream(iterable.spliterator(), false);
    }

    /**
     * The only element; throws when the iterable is empty or holds more than one.
     */
    public static <T> T getOnlyElement(Iterable<T> iterable)
    {
        // Guava throws NoSuchElementException when empty and IllegalArgumentException when there
        // is more than one element.
        return com.google.common.collect.Iterables.getOnlyElement(iterable);
    }
}
