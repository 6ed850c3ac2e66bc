package com.atlassian.upm.core.install;

import com.atlassian.upm.api.util.Option;
import com.atlassian.upm.core.ContentTypes;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

/**
 * Rules about connect plugin descriptors.
 */
public final class ConnectDescriptors
{
    private static final String JSON_TYPE = "application/json";
    private static final String REMOTE_PLUGIN_CONTAINER = "<remote-plugin-container";

    private ConnectDescriptors()
    {
    }

    /**
     * Whether the file is a connect descriptor: JSON by its content type or name, or an XML descriptor that declares a
     * remote plugin container.
     */
    public static boolean isConnectDescriptor(File file, Option<String> contentType) throws IOException
    {
        // No content type gives an empty media type, so only the file name decides.
        String type = ContentTypes.mediaType(contentType.getOrElse(""));
        // Lower-cased so names ending ".JSON" or ".XML" match too.
        String name = file.getName().toLowerCase();
        // Accepted without reading the file.
        if (type.equals(JSON_TYPE) || name.endsWith(".json"))
        {
            return true;
        }
        // Only XML candidates are read, whole and as UTF-8; a read failure propagates as
        // IOException.
        return (type.contains("xml") || name.endsWith(".xml"))
            && FileUtils.readFileToString(file, StandardCharsets.UTF_8).contains(REMOTE_PLUGIN_CONTAINER);
    }
}
