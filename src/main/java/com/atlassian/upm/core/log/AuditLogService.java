package com.atlassian.upm.core.log;

/**
 * The audit log of what was done to plugins.
 */
public interface AuditLogService
{
    /**
     * Logs the message of the key, with its arguments filled in.
     */
    void logI18nMessage(String key, String... arguments);
}
