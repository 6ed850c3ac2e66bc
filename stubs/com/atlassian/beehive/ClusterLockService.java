package com.atlassian.beehive;

/**
 * Stand-in for the host's cluster locks: gives the lock of a name.
 */
public interface ClusterLockService
{
    ClusterLock getLockForName(String lockName);
}
