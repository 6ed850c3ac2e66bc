/*
 * Answers whether the plugin manager runs in safe mode by reading the SAFE_MODE flag from the
 * persisted system settings on each call; nothing is cached here.
 */
package com.atlassian.upm.core.impl;

import com.atlassian.upm.SysPersisted;
import com.atlassian.upm.core.SafeModeAccessor;

import static com.atlassian.upm.UpmSettings.SAFE_MODE;

/**
 * Reads safe mode from the persisted system settings.
 */
public class SafeModeAccessorImpl implements SafeModeAccessor
{
    private final SysPersisted sysPersisted;

    public SafeModeAccessorImpl(SysPersisted sysPersisted)
    {
        this.sysPersisted = sysPersisted;
    }

    @Override
    public boolean isSafeMode()
    {
        return sysPersisted.is(SAFE_MODE);
    }
}
