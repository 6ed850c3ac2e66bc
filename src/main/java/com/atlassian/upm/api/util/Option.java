package com.atlassian.upm.api.util;

import java.util.Collections;
import java.util.Iterator;
import java.util.Objects;
import java.util.function.Function;

/**
 * A value that may be absent: either some value or none. Iterating it yields the value, if any.
 */
public final class Option<T> implements Iterable<T>
{
    /**
     * One shared instance stands for none of every type. The cast in none() holds because that
     * instance carries no value.
     */
    private static final Option<Object> NONE = new Option<Object>(null);

    private final T value;

    /**
     * A null value means none, which is why some() must never be given null.
     */
    private Option(T value)
    {
        this.value = value;
    }

    /**
     * The absent value.
     */
    @SuppressWarnings("unchecked")
    public static <T> Option<T> none()
    {
        return (Option<T>) NONE;
    }

    /**
     * The absent value, typed by the given class.
     */
    public static <T> Option<T> none(Class<T> type)
    {
        // The class only fixes T for the caller; it is neither kept nor checked.
        return none();
    }

    /**
     * A present value, which must not be null.
     */
    public static <T> Option<T> some(T value)
    {
        return new Option<T>(Objects.requireNonNull(value, "value"));
    }

    /**
     * Some value, or none for null.
     */
    public static <T> Option<T> option(T value)
    {
        return value == null ? Option.<T>none() : some(value);
    }

    public boolean isDefined()
    {
        return value != null;
    }

    /**
     * The value; throws {@link java.util.NoSuchElementException} when there is none.
     */
    public T get()
    {
        // Going through the iterator makes the empty case throw.
        return iterator().next();
    }

    /**
     * The value, or the given default when there is none.
     */
    public T getOrElse(T other)
    {
        return isDefined() ? value : other;
    }

    /**
     * The function applied to the value, or none; a null result gives none.
     */
    public <U> Option<U> map(Function<? super T, ? extends U> f)
    {
        return isDefined() ? Option.<U>option(f.apply(value)) : Option.<U>none();
    }

    @Override
    public Iterator<T> iterator()
    {
        return isDefined() ? Collections.singleton(value).iterator() : Collections.<T>emptyIterator();
    }

    @Override
    public boolean equals(Object other)
    {
        // Compares values only: any two nones are equal, whatever their type.
        return other instanceof Option && Objects.equals(value, ((Option<?>) other).value);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(value);
    }

    @Override
    public String toString()
    {
        return isDefined() ? "some(" + value + ")" : "none()";
    }
}
