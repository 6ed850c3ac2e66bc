package com.atlassian.upm.core;

import com.atlassian.upm.api.util.Option;

import java.io.File;

/**
 * Downloads plugin files.
 */
public interface PluginDownloadService
{
    /**
     * A downloaded plugin file, with its name and the content type it was served with.
     */
    class DownloadResult
    {
        private final File file;
        private final String name;
        private final Option<String> contentType;

        public DownloadResult(File file, String name, Option<String> contentType)
        {
            this.file = file;
            this.name = name;
            // Kept as given; getContentType filters it on every read.
            this.contentType = contentType;
        }

        /**
         * The content type, or none where it is a generic one that says nothing of the file.
         */
        public Option<String> getContentType()
        {
            // e.g. "application/octet-stream" gives none, so only a type that says what the file
            // is comes through.
            return ContentTypes.specific(contentType);
        }
    }
}
