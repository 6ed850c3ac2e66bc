/*
 * Checks which display name DefaultPluginFactory.createPlugin gives the plugin it wraps. A mocked
 * plugin supplies both a plain name and an i18n name key, and each test changes what the
 * I18nResolver returns for that key. The translated text is expected only when the resolver
 * returns something other than the key itself or null; otherwise, or when the plugin has no name
 * key at all, the plain name is expected.
 */
package com.atlassian.upm.core.impl;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.PluginControlHandlerRegistry;
import com.atlassian.upm.core.PluginFactory;
import com.atlassian.upm.core.PluginMetadataAccessor;
import com.atlassian.upm.spi.PluginControlHandler;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;
import static org.mockito.Mockito.when;

@RunWith(MockitoJUnitRunner.class)
public class DefaultPluginFactoryTest
{
    private static final String PLUGIN_NAME_KEY = "plugin.name.key";
    private static final String PLUGIN_NAME = "Plugin Name";
    private static final String I18N_PLUGIN_NAME = "Internationalized Plugin Name";

    @Mock I18nResolver i18nResolver;
    @Mock PluginAccessor accessor;
    @Mock PluginMetadataAccessor metadata;
    @Mock Plugin oldPlugin;
    @Mock PluginControlHandlerRegistry pluginControlHandlerRegistry;

    private PluginFactory pluginFactory;

    @Before
    public void setUp()
    {
        when(oldPlugin.getKey()).thenReturn("pluginkey");
        when(oldPlugin.getName()).thenReturn(PLUGIN_NAME);
        when(oldPlugin.getI18nNameKey()).thenReturn(PLUGIN_NAME_KEY);
        // A real PluginInformation is returned rather than the null an unstubbed mock method would
        // give.
        when(oldPlugin.getPluginInformation()).thenReturn(new PluginInformation());
        when(pluginControlHandlerRegistry.getHandlers()).thenReturn(Collections.<PluginControlHandler>emptyList());
        pluginFactory = new DefaultPluginFactory(i18nResolver, accessor, metadata, pluginControlHandlerRegistry);
    }

    @Test
    public void assertThatPluginWithValidI18nKeyReturnsResolvedI18nName()
    {
        when(i18nResolver.getText(PLUGIN_NAME_KEY)).thenReturn(I18N_PLUGIN_NAME);

        assertThat(pluginFactory.createPlugin(oldPlugin).getName(), is(equalTo(I18N_PLUGIN_NAME)));
    }

    @Test
    public void assertThatPluginWithUnresolvedI18nKeyReturnsName()
    {
        // The resolver echoing the key back stands for a key with no translation, so the plain
        // name is expected instead of the key.
        when(i18nResolver.getText(PLUGIN_NAME_KEY)).thenReturn(PLUGIN_NAME_KEY);

        assertThat(pluginFactory.createPlugin(oldPlugin).getName(), is(equalTo(PLUGIN_NAME)));
    }

    @Test
    public void assertThatPluginWithNullI18nKeyReturnsName()
    {
        when(i18nResolver.getText(PLUGIN_NAME_KEY)).thenReturn(null);

        assertThat(pluginFactory.createPlugin(oldPlugin).getName(), is(equalTo(PLUGIN_NAME)));
    }

    @Test
    public void assertThatPluginWithNoI18nKeyReturnsName()
    {
        // With no name key at all, the plain name is expected.
        when(oldPlugin.getI18nNameKey()).thenReturn(null);

        assertThat(pluginFactory.createPlugin(oldPlugin).getName(), is(equalTo(PLUGIN_NAME)));
    }
}
