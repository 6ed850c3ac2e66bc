package com.atlassian.sal.api.license;

/**
 * Stand-in for the host's view of one product's license: whether it is a data center license.
 */
public interface SingleProductLicenseDetailsView
{
    boolean isDataCenter();
}
