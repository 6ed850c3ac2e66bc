package com.atlassian.upm.core;

/**
 * Tells whether the plugin manager runs in safe mode, where plugins are neither installed nor uninstalled.
 */
public interface SafeModeAccessor
{
    boolean isSafeMode();
}
