package io.atlassian.fugue;

/**
 * Stand-in for fugue's optional value. This project only names the type, in the application API's signatures.
 */
public abstract class Option<A>
{
}
