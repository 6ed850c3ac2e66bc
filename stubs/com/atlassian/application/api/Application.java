/*
 * Declares an application's key, texts, URIs, build date, license and access, with no behaviour of
 * its own.
 */
package com.atlassian.application.api;

import com.atlassian.sal.api.license.SingleProductLicenseDetailsView;
import io.atlassian.fugue.Option;

import java.net.URI;

import org.joda.time.DateTime;

/**
 * Stand-in for the application API's application: an application that the host runs.
 */
public interface Application
{
    ApplicationKey getKey();

    String getName();

    String getDescription();

    String getVersion();

    String getUserCountDescription(Option<Integer> users);

    Option<URI> getConfigurationURI();

    Option<URI> getPostInstallURI();

    Option<URI> getPostUpdateURI();

    Option<URI> getProductHelpServerSpaceURI();

    Option<URI> getProductHelpCloudSpaceURI();

    DateTime buildDate();

    Option<SingleProductLicenseDetailsView> getLicense();

    ApplicationAccess getAccess();

    String getDefaultGroup();

    void clearConfiguration();
}
