package com.atlassian.beehive.simple;

import com.atlassian.beehive.ClusterLock;
import com.atlassian.beehive.ClusterLockService;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Stand-in for the host's cluster locks on a host of one node: a lock of this JVM for each name.
 */
public class LocalClusterLockService implements ClusterLockService
{
    private final ConcurrentMap<String, ClusterLock> locks = new ConcurrentHashMap<String, ClusterLock>();

    @Override
    public ClusterLock getLockForName(String lockName)
    {
        return locks.computeIfAbsent(lockName, name -> new LocalClusterLock());
    }

    private static class LocalClusterLock extends ReentrantLock implements ClusterLock
    {
    }
}
