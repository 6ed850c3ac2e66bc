package com.atlassian.upm.core.log;

import com.atlassian.sal.api.message.I18nResolver;

import java.io.Serializable;
import java.util.logging.Logger;

/**
 * Writes each audit message to the log, in the words that the host's translations give it.
 */
public class AuditLogServiceImpl implements AuditLogService
{
    private static final Logger log = Logger.getLogger(AuditLogServiceImpl.class.getName());

    private final I18nResolver i18nResolver;

    public AuditLogServiceImpl(I18nResolver i18nResolver)
    {
        this.i18nResolver = i18nResolver;
    }

    @Override
    public void logI18nMessage(String key, String... arguments)
    {
        // A String[] is a Serializable[] by array covariance, so the arguments pass unchanged to
        // getText's varargs. Each message is written at INFO.
        log.info(i18nResolver.getText(key, (Serializable[]) arguments));
    }
}
