package com.atlassian.sal.api.license;

import java.util.Collection;

/**
 * Stand-in for the host's license handler: the product licenses that the host holds.
 */
public interface LicenseHandler
{
    Collection<SingleProductLicenseDetailsView> getAllProductLicenses();
}
