package com.atlassian.beehive;

import java.util.concurrent.locks.Lock;

/**
 * Stand-in for the host's cluster locks: a lock held across the nodes of a cluster.
 */
public interface ClusterLock extends Lock
{
}
