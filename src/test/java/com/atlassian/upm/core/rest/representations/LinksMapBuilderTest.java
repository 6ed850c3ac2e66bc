package com.atlassian.upm.core.rest.representations;

import com.atlassian.upm.api.util.Option;
import com.atlassian.upm.core.Plugin;
import com.atlassian.upm.core.permission.Permission;
import com.atlassian.upm.core.rest.resources.permission.PermissionEnforcer;
import com.google.common.collect.ImmutableMap;

import java.net.URI;
import java.net.URISyntaxException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnitRunner;

import static org.hamcrest.CoreMatchers.is;
import static org.junit.Assert.assertThat;
import static org.mockito.Mockito.when;

/**
 * Each test gets fresh mocks and, through setupBuilder, a new builder, so no entries carry over
 * between tests.
 */
@RunWith(MockitoJUnitRunner.class)
public class LinksMapBuilderTest
{
    /**
     * URI(String) throws a checked exception, which a static field initializer cannot declare, so
     * these go through createURI; a bad literal fails class loading.
     */
    private static final URI URI1 = createURI("uri1");
    private static final URI URI2 = createURI("uri2");
    private static final URI URI3 = createURI("uri3");

    @Mock
    private PermissionEnforcer permissionEnforcer;

    @Mock
    private Plugin plugin;

    private LinksMapBuilder builder;
    
    @Before
    public void setupBuilder()
    {
        builder = new LinksMapBuilder(permissionEnforcer);
    }

    @Test
    public void assertNoPutIfNotPermitted()
    {
        // Given that the permission enforcer will return false for any permission
        when(permissionEnforcer.hasPermission(Permission.GET_INSTALLED_PLUGINS, plugin)).thenReturn(false);

        // When putIfPermitted is called
        builder.putIfPermitted(Permission.GET_INSTALLED_PLUGINS, Option.some(plugin), "foo", URI1);

        // Then the mapping will not be in the result map
        assertThat(builder.build(), is(ImmutableMap.<String, URI>of()));
    }
    
    @Test
    public void assertPutIfPermitted()
    {
        // Given that the permission enforcer will return true for the GET_INSTALLED_PLUGINS permission
        when(permissionEnforcer.hasPermission(Permission.GET_INSTALLED_PLUGINS, plugin)).thenReturn(true);
        
        // When putIfPermitted is called
        builder.putIfPermitted(Permission.GET_INSTALLED_PLUGINS, Option.some(plugin), "foo", URI1);
        
        // Then the mapping will be in the result map
        assertThat(builder.build(), is(ImmutableMap.of("foo", URI1)));
    }
    
    @Test
    public void assertPutIfPermittedMultiple()
    {
        // Given that the permission enforcer will return true for the GET_INSTALLED_PLUGINS permission
        when(permissionEnforcer.hasPermission(Permission.GET_INSTALLED_PLUGINS, plugin)).thenReturn(true);
        
        // When putIfPermitted is called multiple times
        builder.putIfPermitted(Permission.GET_INSTALLED_PLUGINS, Option.some(plugin), "foo", URI1);
        builder.putIfPermitted(Permission.GET_INSTALLED_PLUGINS, Option.some(plugin), "bar", URI2);
        
        // Then all of the mappings will be in the result map
        assertThat(builder.build(), is(ImmutableMap.of("foo", URI1, "bar", URI2)));
    }
    
    @Test
    public void assertNoPutIfNotPermittedWithoutPlugin()
    {
        // Given that the permission enforcer will return false for any permission
        when(permissionEnforcer.hasPermission(Permission.GET_INSTALLED_PLUGINS)).thenReturn(false);

        // When putIfPermitted is called without a plugin
        builder.putIfPermitted(Permission.GET_INSTALLED_PLUGINS, "foo", URI1);

        // Then the mapping will not be in the result map
        assertThat(builder.build(), is(ImmutableMap.<String, URI>of()));
    }
    
    /**
     * Covers the overload without a plugin, where permission is checked for the permission alone.
     */
    @Test
    public void assertPutIfPermittedWithoutPlugin()
    {
        // Given that the permission enforcer will return true for the GET_INSTALLED_PLUGINS permission
        when(permissionEnforcer.hasPermission(Permission.GET_INSTALLED_PLUGINS)).thenReturn(true);
        
        // When putIfPermitted is called multiple times
        builder.putIfPermitted(Permission.GET_INSTALLED_PLUGINS, "foo", URI1);
        builder.putIfPermitted(Permission.GET_INSTALLED_PLUGINS, "bar", URI2);
        
        // Then all of the mappings will be in the result map
        assertThat(builder.build(), is(ImmutableMap.of("foo", URI1, "bar", URI2)));
    }
    
    @Test
    public void assertPutIfPermittedMixed()
    {
        // Given that the permission enforcer will return true for the GET_INSTALLED_PLUGINS permission
        when(permissionEnforcer.hasPermission(Permission.GET_INSTALLED_PLUGINS, plugin)).thenReturn(true);
        
        // Given that the permission enforcer will return false for MANAGE_PLUGIN_ENABLEMENT permission
        when(permissionEnforcer.hasPermission(Permission.MANAGE_PLUGIN_ENABLEMENT, plugin)).thenReturn(false);
        
        // When putIfPermitted is called multiple times
        builder.putIfPermitted(Permission.GET_INSTALLED_PLUGINS, Option.some(plugin), "foo", URI1);
        // Mockito's default for an unstubbed boolean is also false, so this denied put is dropped
        // whether or not the stub above matches.
        builder.putIfPermitted(Permission.MANAGE_PLUGIN_ENABLEMENT, Option.some(plugin), "bar", URI2);
        // A put that follows a denied one must still land, so a rejection must not stop the
        // builder from taking later entries.
        builder.putIfPermitted(Permission.GET_INSTALLED_PLUGINS, Option.some(plugin), "baz", URI3);
        
        // Then the appropriate mappings will be in the result map
        assertThat(builder.build(), is(ImmutableMap.of("foo", URI1, "baz", URI3)));
    }
    
    /**
     * Wraps the checked URISyntaxException in an unchecked one so the static constants can be
     * built inline.
     */
    private static URI createURI(String str)
    {
        try
        {
            return new URI(str);
        }
        catch (URISyntaxException e)
        {
            throw new RuntimeException(e);
        }
    }
}
