/*
 * Tests the offer download controller against a local server whose folder holds a three-offer feed
 * and two images, and against the cache that the download fills. The test is itself the
 * controller's listener. Each callback is recorded as a word in heard, and image callbacks hand
 * the bytes to the matching offer. A local receiver counts the offerimagesupdated broadcasts that
 * follow. start waits until the config and two such broadcasts have arrived, or until a failure.
 * The tests cover the order and culling of the feed, the feed request's path, retries of feed and
 * images, and cache lookup by exact id.
 */
package com.velteno.liboffers.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.session.offerlistprovider.OfferListProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import standin.StandInServer;

/**
 * Offer data download: feed and images from a local server, or from the cache.
 */
@RunWith(RobolectricTestRunner.class)
public class OfferDownloadControllerImplTest implements OfferDownloadController.OfferDownloadControllerListener
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private final List<Offer> offers = new ArrayList<>();
    private final List<String> heard = new ArrayList<>();
    private final List<Long> bubbleUpdates = new ArrayList<>();

    @Before
    public void startServer() throws Exception
    {
        server = new StandInServer(folder.getRoot(), 0);
        String base = "http://127.0.0.1:" + server.port();
        // Three offers: id 3 of type googleplay, id 2 video, id 1 href; offers 3 and 2 share
        // a.png. The first test expects only 3 and 1 to come through, in that order.
        String feed = "{\"data\": {\"offerConfig\": {\"countryCode\": \"GB\"}, \"offers\": ["
                + "{\"id\": 3, \"type\": \"googleplay\", \"imageBundles\": [{\"url\": \"" + base + "/images/a.png\", \"name\": \"a\"}]},"
                + "{\"id\": 2, \"type\": \"video\", \"imageBundles\": [{\"url\": \"" + base + "/images/a.png\", \"name\": \"v\"}]},"
                + "{\"id\": 1, \"type\": \"href\", \"imageBundles\": [{\"url\": \"" + base + "/images/b.png\", \"name\": \"b\"}]}]}}";
        Files.write(new File(folder.getRoot(), "offersfeed").toPath(), feed.getBytes("UTF-8"));
        new File(folder.getRoot(), "images").mkdir();
        Files.copy(new File("stubs/data/images/offer1.png").toPath(), new File(folder.getRoot(), "images/a.png").toPath());
        Files.copy(new File("stubs/data/images/offer2.png").toPath(), new File(folder.getRoot(), "images/b.png").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        // Records the identifier each broadcast carries, or 0 when it has none.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                bubbleUpdates.add(intent.getLongExtra("identifier", 0));
            }
        }, new IntentFilter("offerimagesupdated"));
    }

    @After
    public void stopServer()
    {
        server.stop();
    }

    private void start(String path) throws Exception
    {
        OfferDownloadControllerImpl_.getInstance_(app).startDownload("http://127.0.0.1:" + server.port() + path,
                OfferSession.StoreType.STORE_TYPE_GOOGLE_PLAY, this);
        // Polls for at most 5 s, idling the main looper so posted callbacks run; it stops once the
        // config and two bubble updates are in, or on a failure.
        for (int i = 0; i < 500 && !(heard.contains("config") && bubbleUpdates.size() == 2) && !heard.contains("failed"); i++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void feedIsOrderedCulledAndItsImagesAttachedThenTakenFromTheCache() throws Exception
    {
        // The stored age answer "under" becomes the last path segment of the feed request.
        app.getSharedPreferences("VeltenoTerms", Context.MODE_PRIVATE).edit().putString("userOverOrUnderAge", "under").commit();
        start("");

        // Images arrive as their downloads finish, in any order.
        assertEquals("[provider, offer 3, offer 1]", heard.subList(0, 3).toString());
        // Six callbacks: provider, two offers, config and one image each for offers 3 and 1; the
        // video offer 2 is dropped.
        assertTrue(heard.toString(), heard.containsAll(Arrays.asList("config", "image 3", "image 1")) && heard.size() == 6);
        assertEquals(2, bubbleUpdates.size());
        assertTrue(offers.get(0).readyToDisplay() && offers.get(1).readyToDisplay());
        String feedRequest = server.requests.get(0);
        // The path is URL-encoded, so %3B is a semicolon between the platform and the manufacturer
        // field.
        assertTrue(feedRequest, feedRequest.startsWith("/offers/offersfeed/2.1/android%3Bmanufacturer%3D"));
        // The tail holds the package name, a screen size in WxH form, the language, the store
        // name, a 36-character hex-and-dash id and the age answer.
        assertTrue(feedRequest, feedRequest.matches(".*/4\\.0/com\\.velteno\\.battlecopters\\.android\\.gplay/1\\.0/\\d+x\\d+/en/googleplay/unknown/[-0-9a-f]{36}/under"));
        // The feed plus a.png and b.png, each fetched once.
        assertEquals(3, server.requests.size());

        // A second start finds the feed and the images in the cache, without the network.
        server.stop();
        heard.clear();
        offers.clear();
        bubbleUpdates.clear();
        start("");
        assertEquals("[provider, offer 3, offer 1, image 3, image 1, config]", heard.toString());
        assertEquals(2, bubbleUpdates.size());
        // The feed's country code is kept in the OfferDownloadController preferences.
        assertEquals("GB", app.getSharedPreferences("OfferDownloadController", Context.MODE_PRIVATE).getString("countryCode", null));
    }

    @Test
    public void failureIsReportedAfterThreeAttempts() throws Exception
    {
        // The path does not exist on the server: three attempts are made and a single failure is
        // reported.
        start("/missing");
        assertEquals("[failed]", heard.toString());
        assertEquals(3, server.requests.size());
    }

    @Test
    public void anImageIsFetchedAgainAfterAFailedAttempt() throws Exception
    {
        final byte[] png = Files.readAllBytes(new File("stubs/data/images/offer1.png").toPath());
        final AtomicInteger attempts = new AtomicInteger();
        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/", exchange -> {
            // Only the very first request gets a 503 with no body (length -1); every later request
            // gets the PNG.
            boolean fail = attempts.incrementAndGet() == 1;
            exchange.sendResponseHeaders(fail ? 503 : 200, fail ? -1 : png.length);
            exchange.getResponseBody().write(fail ? new byte[0] : png);
            exchange.close();
        });
        images.start();
        String base = "http://127.0.0.1:" + images.getAddress().getPort();
        Files.write(new File(folder.getRoot(), "offersfeed").toPath(), ("{\"data\": {\"offerConfig\": {}, \"offers\": ["
                + "{\"id\": 3, \"type\": \"googleplay\", \"imageBundles\": [{\"url\": \"" + base + "/a.png\", \"name\": \"a\"}]},"
                + "{\"id\": 1, \"type\": \"href\", \"imageBundles\": [{\"url\": \"" + base + "/b.png\", \"name\": \"b\"}]}]}}").getBytes("UTF-8"));
        try
        {
            start("");
        }
        finally
        {
            // Stopped in finally, so the port is freed even when start throws.
            images.stop(0);
        }
        assertTrue(heard.toString(), heard.containsAll(Arrays.asList("image 3", "image 1")));
        // Two images plus one retry of the one that failed: 3 requests.
        assertEquals(3, attempts.get());
    }

    @Test
    public void cacheFindsAndReplacesOnlyItsOwnId()
    {
        Cache cache = Cache_.getInstance_(app);
        Date later = new Date(System.currentTimeMillis() + 60000);
        // Ids 11-a and 1-a share the ending "1-a", so a lookup by ending or substring would mix
        // them up: 1-a must not find "eleven", and storing 1-a must leave 11-a as it was.
        cache.replaceCacheItemForId("11-a", "eleven", later);
        assertNull(cache.getCacheItemForId("1-a"));
        cache.replaceCacheItemForId("1-a", "one", later);
        assertEquals("eleven", cache.getCacheItemForId("11-a"));
    }

    @Override
    public void offerDownloadControllerFailed(String reason)
    {
        heard.add("failed");
    }

    @Override
    public void offerDataUpdatedWithConfig(OfferConfig offerConfig)
    {
        heard.add("config");
    }

    @Override
    public void offerDownloaded(Offer offer)
    {
        heard.add("offer " + offer.getId());
        offers.add(offer);
    }

    @Override
    public void offerImageDownloaded(Long offerId, byte[] imageData, String imageUrl)
    {
        heard.add("image " + offerId);
        // As the session does: the image goes to its offer, which tells the offer's bubble.
        for (Offer offer : offers)
        {
            // getId returns a Long, so equals compares values, where == would compare the boxed
            // objects.
            if (offer.getId().equals(offerId))
            {
                offer.imageDownloadedForUrl(app, imageData, imageUrl);
            }
        }
    }

    @Override
    public void offerListProviderDetermined(OfferListProvider listProvider)
    {
        heard.add("provider");
    }
}
