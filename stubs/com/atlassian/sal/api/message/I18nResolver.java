package com.atlassian.sal.api.message;

import java.io.Serializable;

/**
 * Stand-in for the host's translations: the text of a message key, with its arguments filled in.
 */
public interface I18nResolver
{
    String getText(String key);

    String getText(String key, Serializable... arguments);
}
