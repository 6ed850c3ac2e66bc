package com.atlassian.upm.osgi;

/**
 * The packages that the host's OSGi framework exports. The version-aware host information receives it; nothing
 * asks it anything, so it declares no member.
 */
public interface PackageAccessor
{
}
