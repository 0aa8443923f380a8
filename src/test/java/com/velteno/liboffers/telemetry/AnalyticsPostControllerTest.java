/*
 * Checks that the offer config decides which analytics posters receive events, and that conversion
 * tracking talks to a local HTTP server. Each test gets a new temporary folder and server, whose
 * address goes into the session-start map, and takes the controller from getInstance_ with the
 * application context. Tracker hits are counted from the log lines Robolectric captures, and
 * asynchronous posts are awaited by polling. Each test sets its config through offerConfigUpdated
 * before asking the controller for a poster.
 */
package com.velteno.liboffers.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;
import com.velteno.liboffers.http.REST.Restlet.ConversionRestletServiceController;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import standin.StandInServer;

/**
 * Analytics and conversions: the config picks the posters, which reach the tracker and the conversion server.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsPostControllerTest
{
    /**
     * Each test gets an empty directory as the server's root, removed when the test ends.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private AnalyticsPostController controller;
    /**
     * conversionServerUrl points session-start events at this test's server; the map is passed to
     * every logSessionStartEventWithData call.
     */
    private final HashMap<String, String> sessionStart = new HashMap<>();

    @Before
    public void setUp() throws Exception
    {
        // Asks for port 0 and reads the port actually used back through port(), both here and in
        // the conversion service test.
        server = new StandInServer(folder.getRoot(), 0);
        sessionStart.put("conversionServerUrl", "http://127.0.0.1:" + server.port());
        controller = AnalyticsPostController_.getInstance_(app);
    }

    @After
    public void stopServer()
    {
        // Stopping the server after each test lets the next test start its own on a new port.
        server.stop();
    }

    /**
     * Uses a new Gson per call; fields that are absent from the text stay at their Java defaults,
     * null for object types.
     */
    private static <T> T json(String json, Class<T> type)
    {
        return new Gson().fromJson(json, type);
    }

    private static Offer offer(String targetBundleId)
    {
        // Only the target bundle id varies. The split group B and the single image bundle named
        // racer-icon end up as splitGroup and imageName in the store event query, so editing them
        // changes what the later assertions expect.
        return json("{\"id\": 5, \"name\": \"Example Racer\", \"type\": \"googleplay\", \"splitGroup\": \"B\", \"targetBundleId\": \""
                + targetBundleId + "\", \"imageBundles\": [{\"url\": \"http://x/i.png\", \"name\": \"racer-icon\"}]}", Offer.class);
    }

    private static long trackerHits(String text)
    {
        // Counts matching messages under the tracker's log tag rather than only finding one, so a
        // test can prove an event was sent exactly once.
        return ShadowLog.getLogsForTag("GAv4").stream().filter(log -> log.msg.contains(text)).count();
    }

    private void waitFor(Callable<Boolean> condition) throws Exception
    {
        // Polls at most 500 times with 10 ms sleeps, about five seconds. On timeout it returns
        // quietly and leaves the failure to the assertion that follows.
        for (int i = 0; i < 500 && !condition.call(); i++)
        {
            Thread.sleep(10);
        }
    }

    @Test
    public void configChoosesThePostersThatGetTheEvents()
    {
        // With only the tracker stream enabled, a display event is logged with action display,
        // category offer and the offer's name as label.
        controller.offerConfigUpdated(json("{\"telemetryStreams\": [\"googleEvents\"], \"googleAccount\": \"UA-1\"}", OfferConfig.class));
        controller.getAnalyticsPoster().logDisplayEventForOffer(offer("com.example.racer"), new HashMap<String, Object>());
        assertEquals(1, trackerHits("&ea=display, &ec=offer, &el=Example Racer"));

        // An empty stream list disables every poster: the display count stays at 1, and even a
        // session start sends no request to the server.
        controller.offerConfigUpdated(json("{\"telemetryStreams\": []}", OfferConfig.class));
        controller.getAnalyticsPoster().logDisplayEventForOffer(offer("com.example.racer"), new HashMap<String, Object>());
        controller.getAnalyticsPoster().logSessionStartEventWithData(sessionStart);
        assertEquals(1, trackerHits("&ea=display"));
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void startEventIsPostedOnceAndStoreEventsCarryTheOffer() throws Exception
    {
        controller.offerConfigUpdated(json("{\"telemetryStreams\": [\"conversions\", \"googleEvents\"], \"googleAccount\": \"UA-1\"}", OfferConfig.class));
        final AnalyticsPoster poster = controller.getAnalyticsPoster();
        final List<String> requests = server.requests;

        // No store event was posted for this app yet: 404, which counts as "no conversion".
        poster.logSessionStartEventWithData(sessionStart);
        // The start flag in the poster's preferences is set once the start event has been handled,
        // so it is the signal to wait on.
        waitFor(() -> app.getSharedPreferences("ConversionAnalyticsPoster", Context.MODE_PRIVATE).getBoolean("start", false));
        assertTrue(requests.get(0), requests.get(0).startsWith("/conversionTracker/api-2_0/startEvent?trackingId="));
        assertTrue(requests.get(0), requests.get(0).endsWith("&targetBundleId=com.velteno.battlecopters.android.gplay"));
        poster.logSessionStartEventWithData(sessionStart);

        HashMap<String, Object> tap = new HashMap<>();
        // The offer has one image bundle at index 0, and its name appears as imageName in the
        // store event.
        tap.put("iconIndex", 0);
        poster.logAppstoreOpenEventForOffer(offer("com.example.racer"), tap);
        waitFor(() -> requests.size() == 2);
        // Exactly two requests: the first start event and this store event.
        assertEquals(2, requests.size());
        assertTrue(requests.get(1), requests.get(1).startsWith("/conversionTracker/api-2_0/storeEvent?"));
        assertTrue(requests.get(1), requests.get(1).endsWith("&sourceBundleId=com.velteno.battlecopters.android.gplay"
                + "&targetBundleId=com.example.racer&imageName=racer-icon&splitGroup=B"));

        // An install that an offer led to is reported to the tracker as a conversion.
        poster.logAppstoreOpenEventForOffer(offer("com.velteno.battlecopters.android.gplay"), tap);
        waitFor(() -> requests.size() == 3);
        // Clearing the poster's preferences removes the start flag, so the next session start
        // sends a fourth request.
        app.getSharedPreferences("ConversionAnalyticsPoster", Context.MODE_PRIVATE).edit().clear().commit();
        poster.logSessionStartEventWithData(sessionStart);
        // The server now holds a store event targeting the same bundle id, so the start reply
        // counts as a conversion and is logged with that bundle id as label.
        waitFor(() -> trackerHits("&ea=conversion") == 1);
        assertEquals(1, trackerHits("&ea=conversion, &ec=offer, &el=com.velteno.battlecopters.android.gplay"));
        // The fourth request is the start event, not another store event.
        assertFalse(requests.get(3).contains("storeEvent"));
    }

    @Test
    public void oneConversionServiceCanStoreAndThenStartAnEvent()
    {
        // Uses the conversion service directly, with no config or poster in between.
        ConversionRestletServiceController service = new ConversionRestletServiceController();
        service.initialiseWithURL("http://127.0.0.1:" + server.port());
        // The last three arguments are null. A startEvent for the same tracking id and target then
        // returns a non-null result.
        service.storeEvent("t1", "com.example.source", "com.example.target", null, null, null);
        assertNotNull(service.startEvent("t1", "com.example.target"));
    }
}
