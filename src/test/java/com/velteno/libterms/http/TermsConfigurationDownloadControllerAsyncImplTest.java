/*
 * Checks the asynchronous download controller against a local HTTP server that serves files from a
 * temporary folder: the root getLatest holds valid JSON, bad/getLatest holds cut-off JSON, and
 * there is nothing under missing. The test is its own listener and keeps either the parsed config
 * or the failure reason. download() waits for one of them while running the main looper, so
 * results posted to the main thread are delivered.
 */
package com.velteno.libterms.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velteno.libterms.model.TermsConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TermsConfigurationDownloadControllerAsyncImplTest
        implements TermsConfigurationDownloadController.TermsConfigControllerListener
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StandInServer server;
    private TermsConfig downloaded;
    private String failure;

    @Before
    public void startServer() throws Exception
    {
        // An endpoint with an empty path reaches this file, so the controller requests getLatest
        // below the endpoint.
        Files.write(new File(folder.getRoot(), "getLatest").toPath(),
                "{\"version\": 7, \"ageRequired\": 16, \"realNameSensitive\": true}".getBytes("UTF-8"));
        new File(folder.getRoot(), "bad").mkdir();
        // Cut-off JSON, so the fetch succeeds but parsing fails.
        Files.write(new File(folder.getRoot(), "bad/getLatest").toPath(), "{\"version\": ".getBytes("UTF-8"));
        // Started after the files exist, so the first request can already find them.
        server = new StandInServer(folder.getRoot(), 0);
    }

    @After
    public void stopServer()
    {
        server.stop();
    }

    @Override
    public void termsDownloaded(TermsConfig termsConfig)
    {
        downloaded = termsConfig;
    }

    @Override
    public void termsDownloadFailed(String reason)
    {
        failure = reason;
    }

    private void download(String path) throws Exception
    {
        TermsConfigurationRequestParameters params = new TermsConfigurationRequestParameters();
        // The path picks the case: empty for valid JSON, /missing for a 404, /bad for unparseable
        // JSON.
        params.endpoint = "http://127.0.0.1:" + server.port() + path;
        params.acceptLanguage = "en";
        new TermsConfigurationDownloadControllerAsyncImpl(RuntimeEnvironment.getApplication()).downloadTermsConfiguration(params, this);
        // Up to 500 rounds of 10 ms; each round idles the main looper so a callback posted there
        // can run. The loop ends when either field is set.
        for (int i = 0; i < 500 && downloaded == null && failure == null; i++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void getLatestIsParsedIntoATermsConfig() throws Exception
    {
        download("");
        assertEquals(Integer.valueOf(7), downloaded.getVersion());
        assertEquals(Integer.valueOf(16), downloaded.getAgeRequired());
        assertEquals(Boolean.TRUE, downloaded.getRealNameSensitive());
        // Absent from the JSON, so it stays null rather than false.
        assertNull(downloaded.getRequiresTermsAccept());
    }

    @Test
    public void errorStatusAndBadJsonFail() throws Exception
    {
        download("/missing");
        assertTrue(failure, failure.contains("404"));

        // Clears the first reason so the loop waits for the second download; downloaded is still
        // null from the 404.
        failure = null;
        download("/bad");
        assertNull(downloaded);
        // The exact text depends on where parsing stops, so either marker is accepted.
        assertTrue(failure, failure.contains("JsonSyntaxException") || failure.contains("EOF"));
    }
}
