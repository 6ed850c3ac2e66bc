package com.atlassian.plugin.osgi.factory;

import com.atlassian.plugin.Plugin;

import org.osgi.framework.Bundle;

/**
 * Stand-in for the host plugin system's OSGi plugin: a plugin backed by a bundle.
 */
public interface OsgiPlugin extends Plugin
{
    Bundle getBundle();
}
