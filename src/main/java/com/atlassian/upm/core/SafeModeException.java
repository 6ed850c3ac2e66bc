package com.atlassian.upm.core;

/**
 * An action that safe mode does not allow.
 */
public class SafeModeException extends RuntimeException
{
    /**
     * Unchecked, so it passes through callers that do not declare it.
     */
    public SafeModeException(String message)
    {
        super(message);
    }
}
