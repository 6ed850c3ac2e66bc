package com.atlassian.upm.core.permission;

/**
 * The roles of a user that permissions depend on.
 */
public interface UserAttributes
{
    /**
     * Neither role implies the other; each check asks for the one it needs.
     */
    boolean isAdmin();

    boolean isSystemAdmin();
}
