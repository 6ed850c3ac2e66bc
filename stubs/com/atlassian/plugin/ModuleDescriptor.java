package com.atlassian.plugin;

/**
 * Stand-in for the host plugin system's module descriptor: the members that this project calls.
 */
public interface ModuleDescriptor<T>
{
    T getModule();

    String getKey();

    String getCompleteKey();

    String getName();
}
