/*
 * Tests the artifact installer over mocked plugin accessor, controller and safe-mode check. It
 * should refuse to run in safe mode, pass all artifacts to PluginController in one call, map the
 * returned keys back to plugins through UpmPluginAccessor, skip keys with no plugin, and wrap a
 * parse failure in PluginInstallException. The installer is built with a simple transaction
 * template from the test helpers.
 */
package com.atlassian.upm.core.install;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginArtifact;
import com.atlassian.plugin.PluginController;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.test.TransactionTemplates;
import com.atlassian.upm.UpmPluginAccessor;
import com.atlassian.upm.api.util.Option;
import com.atlassian.upm.core.SafeModeAccessor;
import com.atlassian.upm.spi.PluginInstallException;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.sameInstance;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * The silent runner keeps Mockito from failing a test over stubs that test does not use.
 */
@RunWith(org.mockito.junit.MockitoJUnitRunner.Silent.class)
public class PluginArtifactInstallerImplTest
{
    @Mock private UpmPluginAccessor pluginAccessor;
    @Mock private PluginController pluginController;
    @Mock private SafeModeAccessor safeMode;

    PluginArtifactInstaller artifactInstaller;

    @Before
    public void setUp() throws Exception
    {
        artifactInstaller = new PluginArtifactInstallerImpl(pluginAccessor, pluginController,
                safeMode, TransactionTemplates.simpleTransaction());
    }

    @Test (expected = PluginInstallException.class)
    public void cannotInstallInSafeMode() throws Exception
    {
        PluginArtifact artifact = mock(PluginArtifact.class);
        // Only safe mode is stubbed here; the install must be refused on that alone.
        when(safeMode.isSafeMode()).thenReturn(true);

        artifactInstaller.installPlugins(ImmutableList.of(artifact));
    }

    @Test
    public void pluginsAreInstalled() throws Exception
    {
        PluginArtifact artifact1 = mock(PluginArtifact.class);
        PluginArtifact artifact2 = mock(PluginArtifact.class);
        Plugin plugin1 = mock(Plugin.class);
        Plugin plugin2 = mock(Plugin.class);

        // The controller stub matches only an array equal to {artifact1, artifact2}, so the
        // artifacts must be passed in input order; the keys come back as key1, then key2.
        when(pluginController.installPlugins(new PluginArtifact[] { artifact1, artifact2 })).
                thenReturn(ImmutableSet.of("key1", "key2"));
        when(pluginAccessor.getPlugin("key1")).thenReturn(Option.some(plugin1));
        when(pluginAccessor.getPlugin("key2")).thenReturn(Option.some(plugin2));

        Iterable<Plugin> result = artifactInstaller.installPlugins(ImmutableList.of(artifact1, artifact2));

        // Plugins are expected in the order of the keys the controller returned.
        assertThat(result, contains(sameInstance(plugin1), sameInstance(plugin2)));
    }

    @Test
    public void pluginNotFoundAfterInstallIsIgnored() throws Exception
    {
        PluginArtifact artifact1 = mock(PluginArtifact.class);
        PluginArtifact artifact2 = mock(PluginArtifact.class);
        Plugin plugin2 = mock(Plugin.class);

        when(pluginController.installPlugins(new PluginArtifact[] { artifact1, artifact2 })).
                thenReturn(ImmutableSet.of("key1", "key2"));
        // key1 has no plugin after install, so the result holds only plugin2 rather than the whole
        // call failing.
        when(pluginAccessor.getPlugin("key1")).thenReturn(Option.none(Plugin.class));
        when(pluginAccessor.getPlugin("key2")).thenReturn(Option.some(plugin2));

        Iterable<Plugin> result = artifactInstaller.installPlugins(ImmutableList.of(artifact1, artifact2));

        assertThat(result, contains(sameInstance(plugin2)));
    }

    @Test (expected = PluginInstallException.class)
    public void throwsExceptionOnFailure() throws Exception
    {
        PluginArtifact artifact = mock(PluginArtifact.class);
        // The PluginParseException from the controller must reach the caller as a
        // PluginInstallException.
        when(pluginController.installPlugins(new PluginArtifact[] { artifact })).thenThrow(new PluginParseException());

        artifactInstaller.installPlugins(ImmutableList.of(artifact));
    }
}
