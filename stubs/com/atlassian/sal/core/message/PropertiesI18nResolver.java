package com.atlassian.sal.core.message;

import com.atlassian.sal.api.message.I18nResolver;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * Stand-in for the host's translations: the messages of a properties resource, with arguments filled in by
 * {@link MessageFormat}; a key it lacks is its own text.
 */
public class PropertiesI18nResolver implements I18nResolver
{
    private final Properties messages = new Properties();

    public PropertiesI18nResolver(String resourceName) throws IOException
    {
        try (InputStream in = PropertiesI18nResolver.class.getClassLoader().getResourceAsStream(resourceName))
        {
            if (in == null)
            {
                throw new IOException("No resource " + resourceName);
            }
            messages.load(in);
        }
    }

    @Override
    public String getText(String key)
    {
        return messages.getProperty(key, key);
    }

    @Override
    public String getText(String key, Serializable... arguments)
    {
        return MessageFormat.format(getText(key), (Object[]) arguments);
    }
}
