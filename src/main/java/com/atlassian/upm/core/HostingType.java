package com.atlassian.upm.core;

/**
 * How the host is run: a single server or a data center cluster.
 */
public enum HostingType
{
    /**
     * SERVER is the answer whenever no product license is a data center license.
     */
    SERVER, DATA_CENTER
}
