package com.atlassian.upm.core;

import com.atlassian.upm.api.util.Option;
import com.google.common.collect.ImmutableSet;

/**
 * Rules about the content types that plugin files come with.
 */
public final class ContentTypes
{
    private static final ImmutableSet<String> GENERIC_TYPES = ImmutableSet.of("application/octet-stream", "application/x-upload-data");

    private ContentTypes()
    {
    }

    /**
     * The content type, or none where it is a generic binary type, with or without parameters.
     */
    public static Option<String> specific(Option<String> contentType)
    {
        // Loops over the option: the body runs at most once and not at all for none. None is
        // returned as it is.
        for (String type : contentType)
        {
            if (GENERIC_TYPES.contains(mediaType(type)))
            {
                return Option.none();
            }
        }
        return contentType;
    }

    /**
     * The media type of a content type: in lower case, without its parameters.
     */
    public static String mediaType(String contentType)
    {
        // e.g. "Application/Octet-Stream; charset=x" gives "application/octet-stream".
        return contentType.split(";")[0].trim().toLowerCase();
    }
}
