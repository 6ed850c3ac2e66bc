/*
 * Tests how DownloadResult normalises the content type it is given. Generic binary types,
 * application/octet-stream and application/x-upload-data, become none, with or without a charset
 * parameter. Any other type passes through unchanged, and none stays none.
 */
package com.atlassian.upm.core.install;

import com.atlassian.upm.api.util.Option;
import com.atlassian.upm.core.PluginDownloadService.DownloadResult;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.junit.MockitoJUnitRunner;

import static com.atlassian.upm.api.util.Option.some;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;

@RunWith(MockitoJUnitRunner.class)
public class DownloadResultTest
{
    /**
     * Only a path and a name are supplied; these tests look at nothing except the content type.
     */
    private static final File FILE = new File("/tmp/foo");
    private static final String NAME = "foo.jar";
    
    @Test
    public void octetStreamTypeIsChangedToNone()
    {
        assertThat(new DownloadResult(FILE, NAME, some("application/octet-stream")).getContentType(), 
            equalTo(Option.<String>none()));
    }

    @Test
    public void octetStreamTypeWithCharsetIsChangedToNone()
    {
        // A charset parameter after the semicolon still counts as octet-stream and is dropped.
        assertThat(new DownloadResult(FILE, NAME, some("application/octet-stream; charset=UTF-8")).getContentType(), 
            equalTo(Option.<String>none()));
    }
    
    @Test
    public void confluenceUploadTypeIsChangedToNone()
    {
        // application/x-upload-data is treated like octet-stream and gives none.
        assertThat(new DownloadResult(FILE, NAME, some("application/x-upload-data")).getContentType(), 
            equalTo(Option.<String>none()));
    }

    @Test
    public void confluenceUploadTypeWithCharsetIsChangedToNone()
    {
        assertThat(new DownloadResult(FILE, NAME, some("application/x-upload-data; charset=UTF-8")).getContentType(), 
            equalTo(Option.<String>none()));
    }

    @Test
    public void otherContentTypeIsUnchanged()
    {
        // A type outside the two generic ones comes back exactly as it was given.
        assertThat(new DownloadResult(FILE, NAME, some("application/foo")).getContentType(), 
            equalTo(Option.some("application/foo")));
    }
    
    @Test
    public void contentTypeCanBeNone()
    {
        // An absent content type stays absent.
        assertThat(new DownloadResult(FILE, NAME, Option.<String>none()).getContentType(), 
            equalTo(Option.<String>none()));
    }
}
