package com.atlassian.upm.core.rest.representations;

import com.atlassian.upm.api.util.Option;
import com.atlassian.upm.core.Plugin;
import com.atlassian.upm.core.permission.Permission;
import com.atlassian.upm.core.rest.resources.permission.PermissionEnforcer;
import com.google.common.collect.ImmutableMap;

import java.net.URI;

/**
 * Builds a map of named links, holding only those that the current user is permitted to follow.
 */
public class LinksMapBuilder
{
    private final PermissionEnforcer permissionEnforcer;
    /**
     * Guava's builder rejects null keys or values on put, and build throws if the same rel was put
     * twice.
     */
    private final ImmutableMap.Builder<String, URI> links = ImmutableMap.builder();

    public LinksMapBuilder(PermissionEnforcer permissionEnforcer)
    {
        this.permissionEnforcer = permissionEnforcer;
    }

    /**
     * Adds the link if the user holds the permission.
     */
    public LinksMapBuilder putIfPermitted(Permission permission, String rel, URI uri)
    {
        return putIfPermitted(permission, Option.<Plugin>none(), rel, uri);
    }

    /**
     * Adds the link if the user holds the permission, for the plugin where one is given.
     */
    public LinksMapBuilder putIfPermitted(Permission permission, Option<Plugin> plugin, String rel, URI uri)
    {
        // With a plugin, the plugin-scoped check is asked, so a plugin-specific rule can apply.
        boolean permitted = plugin.isDefined()
            ? permissionEnforcer.hasPermission(permission, plugin.get())
            : permissionEnforcer.hasPermission(permission);
        // A refused link is simply left out, with no error, so the map holds only links the user
        // may follow.
        if (permitted)
        {
            links.put(rel, uri);
        }
        return this;
    }

    public ImmutableMap<String, URI> build()
    {
        return links.build();
    }
}
