/*
 * Drives an offer session from start to end. Before each test, a real download from a local server
 * fills the offer cache. A session then comes from the factory and shows its overlay over a plain
 * activity. Because show() pauses the overlay, the test does the device's work: it idles the main
 * looper, calls doUpdate and draws each frame on the GL thread, 33 ms apart. Nodes are read from
 * the Scenegraph singleton by reflection, and taps go to the GL view as touch events. The
 * session's listener callbacks are recorded as words in heard, so each test can check their order,
 * and every test ends by closing the session and stopping the server.
 */
package com.velteno.liboffers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.content.Context;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.velteno.liboffers.gui.bubblegui.badgenode.opengl.BadgeNodeOpenGLImpl;
import com.velteno.liboffers.gui.bubblegui.bubblenode.opengl.BubbleNodeOpenGLImpl;
import com.velteno.liboffers.gui.bubblegui.ui.opengl.BubbleViewControllerOpenGLImpl;
import com.velteno.liboffers.gui.misc.UpdateProxy;
import com.velteno.liboffers.gui.renderer.opengl.OpenGLView;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.http.OfferDownloadController;
import com.velteno.liboffers.http.OfferDownloadControllerImpl_;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.session.offerlistprovider.OfferListProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

/**
 * The offers flow through the factory and the real session: the feed comes from the cache, which a
 * local server fills first; the test ticks and draws the frames as the device would.
 */
@RunWith(RobolectricTestRunner.class)
public class OfferSessionTest implements OfferSessionListener
{
    /**
     * Root folder of the local server, which serves the feed from offersfeed and the images from
     * images/.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Lets seedCache change the feed for the one test that needs more auto-released offers.
     */
    @Rule
    public TestName test = new TestName();

    private final Context app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    /**
     * Callbacks in call order, as "pause", "released", "closed" and "restart"; tests compare its
     * toString, so the order is part of the check.
     */
    private final List<String> heard = new ArrayList<>();
    private Activity activity;
    private OfferSession session;

    /** Fills the offer cache from a local server, so the session finds its feed and images there. */
    @Before
    public void seedCache() throws Exception
    {
        // Port 0 lets the system choose a free port; port() reads it back so the feed's URLs can
        // point at it.
        server = new StandInServer(folder.getRoot(), 0);
        String base = "http://127.0.0.1:" + server.port();
        // Both example hosts in the feed are rewritten to the local server, so images and offer
        // links resolve there, e.g. the web offer's examplepuzzle.html.
        String feed = new String(Files.readAllBytes(new File("stubs/data/offersfeed").toPath()), "UTF-8")
                .replace("http://server.example", base).replace("http://apps.example", base);
        if (test.getMethodName().equals("autoReleasesBeyondTheOffersStopOnceNoneIsLeft"))
        {
            // Only this test raises the count from 2 to 3 and asks for all three to auto-release,
            // while the feed still holds two offers.
            feed = feed.replace("\"numberOfOffers\": 2", "\"numberOfOffers\": 3, \"numberOfOffersAutoReleased\": 3");
        }
        Files.write(new File(folder.getRoot(), "offersfeed").toPath(), feed.getBytes("UTF-8"));
        new File(folder.getRoot(), "images").mkdir();
        for (String image : new String[]{"offer1.png", "offer2.png"})
        {
            Files.copy(new File("stubs/data/images/" + image).toPath(), new File(folder.getRoot(), "images/" + image).toPath());
        }
        // A one-element array, so the anonymous listener can count image callbacks; the loop below
        // waits for two, one for each image copied above.
        final int[] images = {0};
        OfferDownloadControllerImpl_.getInstance_(app).startDownload(base, OfferSession.StoreType.STORE_TYPE_GOOGLE_PLAY,
                new OfferDownloadController.OfferDownloadControllerListener()
                {
                    public void offerDownloadControllerFailed(String reason) { }
                    public void offerDataUpdatedWithConfig(OfferConfig offerConfig) { }
                    public void offerDownloaded(Offer offer) { }
                    public void offerImageDownloaded(Long offerId, byte[] imageData, String imageUrl) { images[0]++; }
                    public void offerListProviderDetermined(OfferListProvider listProvider) { }
                });
        // Polls for at most 500 × 10 ms = 5 s and idles the main looper each time so callbacks
        // posted there can run; it stops early once both images are in.
        for (int i = 0; i < 500 && images[0] < 2; i++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        activity = Robolectric.setupActivity(Activity.class);
        // The session is built only after the cache is filled, so it finds its feed and images
        // there.
        session = OfferSessionFactory.getInstance(this, "bubbles", OfferSession.StoreType.STORE_TYPE_GOOGLE_PLAY, app);
    }

    @After
    public void close()
    {
        // session is null after closingTheSessionStopsTheOverlaysTicks has closed it itself.
        if (session != null)
        {
            session.closeSession();
        }
        server.stop();
    }

    /**
     * Returns null when no overlay is attached, which the deactivation test checks for.
     */
    private BubbleViewControllerOpenGLImpl overlay()
    {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++)
        {
            if (content.getChildAt(i) instanceof BubbleViewControllerOpenGLImpl)
            {
                return (BubbleViewControllerOpenGLImpl) content.getChildAt(i);
            }
        }
        return null;
    }

    /** Runs the task on the GL thread, as the device does, and waits for it. */
    static void onGlThread(OpenGLView view, Runnable task)
    {
        // The latch makes the call blocking: the caller waits until the queued task has run on the
        // GL thread, and the assertion fails if that takes over 10 s, including when the task
        // throws before counting down.
        CountDownLatch done = new CountDownLatch(1);
        view.queueEvent(() -> {
            task.run();
            done.countDown();
        });
        try
        {
            assertTrue(done.await(10, TimeUnit.SECONDS));
        }
        catch (InterruptedException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** Does the device's part: ticks and frames, 1/30 s apart. */
    private void frames(int count)
    {
        BubbleViewControllerOpenGLImpl controller = overlay();
        OpenGLView view = controller.getOpenGLView();
        for (int i = 0; i < count; i++)
        {
            // Each pass advances the main looper's clock by 33 ms and runs what is due, then
            // updates the scene once and draws one frame, so 30 passes are about one second.
            ShadowLooper.idleMainLooper(33, TimeUnit.MILLISECONDS);
            controller.doUpdate();
            onGlThread(view, () -> view.onDrawFrame(null));
        }
    }

    private void show()
    {
        session.activateUIOverActivity(activity, OfferSession.OffersCorner.OFFERS_CORNER_BOTTOM_RIGHT,
                OfferSession.OffersFrameInterval.OFFERS_FRAME_INTERVAL_LOW);
        BubbleViewControllerOpenGLImpl controller = overlay();
        // The test ticks by itself.
        controller.setPaused(true);
        OpenGLView view = controller.getOpenGLView();
        onGlThread(view, () -> {
            // The surface is created and sized to the display on the GL thread before the first
            // frame is drawn.
            view.onSurfaceCreated(null, null);
            view.onSurfaceChanged(null, activity.getResources().getDisplayMetrics().widthPixels,
                    activity.getResources().getDisplayMetrics().heightPixels);
        });
    }

    private List<SceneNode> bubbles()
    {
        List<SceneNode> bubbles = new ArrayList<>();
        // The scenegraph keeps its nodes in a private field named nodes, read here by reflection;
        // only bubble nodes are kept, so badges are left out.
        for (Object node : (List<?>) ReflectionHelpers.getField(Scenegraph.getInstance(), "nodes"))
        {
            if (node instanceof BubbleNodeOpenGLImpl)
            {
                bubbles.add((SceneNode) node);
            }
        }
        return bubbles;
    }

    /** Runs frames until a bubble waits in the corner (at most 5 s). */
    private SceneNode cornerBubble()
    {
        // 150 single frames at 1/30 s give the 5 s bound; the next 30 frames, one second, let the
        // bubble reach the corner. The last bubble is returned, and get throws if none appeared.
        for (int i = 0; i < 150 && bubbles().isEmpty(); i++)
        {
            frames(1);
        }
        frames(30);
        return bubbles().get(bubbles().size() - 1);
    }

    /** A finger's tap on the node, in view coordinates (origin top left). */
    private void tap(SceneNode node)
    {
        View view = overlay().getOpenGLView();
        float x = node.position().x;
        // The scene's y axis points up from the bottom, so y is flipped against the display
        // height: a node at y = 100 on an 800-pixel display is tapped at view y = 700.
        float y = activity.getResources().getDisplayMetrics().heightPixels - node.position().y;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same spot, 50 ms apart, with no move in between.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void bubblesShowOverTheActivityAndFloatOnceReleased()
    {
        show();
        SceneNode corner = cornerBubble();
        assertEquals(1, bubbles().size());
        // One badge node is expected beside the waiting bubble.
        assertEquals(Integer.valueOf(1), Scenegraph.getInstance().numberOfNodesInSceneOfType(BadgeNodeOpenGLImpl.class));
        // A copy, so the later comparison still measures movement even if position() returns the
        // node's own point.
        PointF waiting = new PointF(corner.position().x, corner.position().y);
        // Showing the overlay asks the host to pause its drawing once.
        assertEquals("[pause]", heard.toString());

        tap(corner);
        frames(20);
        assertTrue(corner.speed() > 0);
        // At least 50 units upward in scene coordinates within 20 frames, about 0.67 s; on failure
        // the message shows both positions.
        assertTrue(waiting + " -> " + corner.position(), corner.position().y > waiting.y + 50);
        assertEquals("[pause, released]", heard.toString());
    }

    /** Releases the corner offer, taps it while it floats, and runs the frames until it has opened. */
    private SceneNode releaseAndPop()
    {
        // The first tap releases the bubble, 20 frames let it float, the second tap pops it, and
        // 30 more frames let the pop finish.
        SceneNode bubble = cornerBubble();
        tap(bubble);
        frames(20);
        tap(bubble);
        frames(30);
        return bubble;
    }

    @Test
    public void aTappedBubblePopsAndOpensItsOffer() throws Exception
    {
        show();
        SceneNode popped = releaseAndPop();
        // The store offer opens its store page at once, and the conversion store event is posted.
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=com.example.exampleracer", store.getDataString());
        // The store event is sent away from the test thread, so this polls the server's request
        // log for up to 2 s.
        for (int i = 0; i < 200 && server.requests.stream().noneMatch(r -> r.contains("storeEvent")); i++)
        {
            Thread.sleep(10);
        }
        assertTrue(server.requests.toString(), server.requests.stream().anyMatch(
                r -> r.contains("storeEvent?") && r.contains("targetBundleId=com.example.exampleracer&imageName=exampleracer-icon&splitGroup=A")));
        // The popped bubble has left the scene, and "closed" follows "released".
        assertFalse(bubbles().contains(popped));
        assertEquals("[pause, released, closed]", heard.toString());

        // The web offer comes next; it opens once the user agrees in the dialog.
        releaseAndPop();
        // Unlike the store offer, the web offer starts nothing before the user agrees.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The dialog is asked for from a background thread.
        for (int i = 0; i < 200 && ShadowAlertDialog.getLatestAlertDialog() == null; i++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Open Web Page", shadowOf(dialog).getTitle().toString());
        // After the positive button, idling the looper lets the page's activity start with its
        // rewritten local URL.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://127.0.0.1:" + server.port() + "/examplepuzzle.html",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void deactivatingRemovesTheOverlayAndANewSessionGetsItsOffersAgain()
    {
        show();
        cornerBubble();
        OpenGLView view = overlay().getOpenGLView();
        session.deactivateUI();
        // An empty task on the GL thread returns only after everything queued there before it has
        // run; idling the main looper then runs the work that was posted to it.
        onGlThread(view, () -> { });
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(overlay());
        // Deactivating asks the host to restart its own drawing.
        assertEquals("[pause, restart]", heard.toString());

        session.closeSession();
        // A new session from the factory must show one waiting bubble again after the old one was
        // closed.
        session = OfferSessionFactory.getInstance(this, "bubbles", OfferSession.StoreType.STORE_TYPE_GOOGLE_PLAY, app);
        show();
        cornerBubble();
        assertEquals(1, bubbles().size());
    }

    @Test
    public void savedStateShowsTheOverlayAgainOverTheNewActivity()
    {
        show();
        cornerBubble();
        Bundle state = new Bundle();
        // The saved bundle marks under offerUIWasActive that the overlay was on; restoring it over
        // a new activity must put a visible overlay there.
        session.onSaveInstanceState(activity, state);
        assertTrue(state.getBoolean("offerUIWasActive"));

        activity = Robolectric.setupActivity(Activity.class);
        session.onRestoreInstanceState(activity, state);
        assertNotNull(overlay());
        assertTrue(overlay().getVisibility() == View.VISIBLE);
    }

    /**
     * Collects live threads named offersgui from all threads in the JVM.
     */
    private static List<Thread> tickTimers()
    {
        List<Thread> timers = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet())
        {
            if (thread.getName().equals("offersgui") && thread.isAlive())
            {
                timers.add(thread);
            }
        }
        return timers;
    }

    @Test
    public void closingTheSessionStopsTheOverlaysTicks() throws Exception
    {
        // Not through show(), so the overlay is never paused and keeps its own ticking.
        session.activateUIOverActivity(activity, OfferSession.OffersCorner.OFFERS_CORNER_BOTTOM_RIGHT,
                OfferSession.OffersFrameInterval.OFFERS_FRAME_INTERVAL_LOW);
        List<Thread> timers = tickTimers();
        assertFalse(timers.isEmpty());

        session.closeSession();
        // Cleared so close() does not close the session a second time.
        session = null;
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread timer : timers)
        {
            // Waits up to 2 s for each thread to end; join returns either way, and the check below
            // asserts that none is left.
            timer.join(2000);
        }
        assertEquals("[]", tickTimers().toString());
    }

    private List<Object> bubbleTextures()
    {
        List<Object> textures = new ArrayList<>();
        for (String sprite : new String[]{"bubbleSprite", "reflectionSprite", "iconSprite"})
        {
            // Reads the texture field of each of the three named sprite fields on the first bubble
            // by reflection.
            textures.add(ReflectionHelpers.getField(ReflectionHelpers.getField(bubbles().get(0), sprite), "texture"));
        }
        return textures;
    }

    @Test
    public void aNewSurfaceGivesTheSpritesNewTextures()
    {
        show();
        cornerBubble();
        List<Object> before = bubbleTextures();

        OpenGLView view = overlay().getOpenGLView();
        // A new surface, as after the GL context is recreated, must give every sprite a new,
        // non-null texture object.
        onGlThread(view, () -> view.onSurfaceCreated(null, null));
        List<Object> after = bubbleTextures();
        for (int i = 0; i < before.size(); i++)
        {
            assertNotNull(after.get(i));
            assertNotSame(before.get(i), after.get(i));
        }
    }

    @Test
    public void autoReleasesBeyondTheOffersStopOnceNoneIsLeft()
    {
        show();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Moves the clock 100 ms past uptime, then runs queued main-looper tasks one at a time, at
        // most 50. The queue must empty: three auto-releases are asked for but only two offers
        // exist, so releasing has to stop rather than keep posting.
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 100);
        for (int i = 0; i < 50 && !looper.isIdle(); i++)
        {
            looper.runOneTask();
        }
        assertTrue(looper.isIdle());
        frames(1);
        // Only the two existing offers become bubbles.
        assertEquals(2, bubbles().size());
    }

    @Test
    public void aBubbleWhoseSpritesWereReleasedStillTakesImagesAndAlphaChanges() throws Exception
    {
        show();
        final BubbleNodeOpenGLImpl bubble = (BubbleNodeOpenGLImpl) cornerBubble();
        // The bubble's private offer, read by reflection so the image intent can carry its
        // identifier.
        Offer offer = ReflectionHelpers.getField(bubble, "offer");
        // The bubble's own hash code goes in as ownerhashcode.
        bubble.activateOffer(new Intent().putExtra("ownerhashcode", bubble.hashCode()));
        bubble.offerImagesUpdated(new Intent().putExtra("identifier", offer.getId()).putExtra("imageLimit", 2)
                .putExtra("image", Files.readAllBytes(new File("stubs/data/images/offer2.png").toPath())));
        OpenGLView view = overlay().getOpenGLView();
        // If either call throws, the latch never counts down and onGlThread fails after 10 s.
        onGlThread(view, () -> {
            bubble.update(1 / 30.0, 1);
            bubble.setAlphaMultiplier(0.5f);
        });
        // The icon sprite stays null, and the calls above must not have thrown.
        assertNull(ReflectionHelpers.getField(bubble, "iconSprite"));
    }

    @Test
    public void anUpdateProxyCanBeShutDownTwice()
    {
        // A TIMER proxy with an empty task; the second shutdown must return without throwing.
        UpdateProxy proxy = new UpdateProxy(() -> { }, OfferSession.OffersUpdateMethod.TIMER,
                OfferSession.OffersFrameInterval.OFFERS_FRAME_INTERVAL_LOW);
        proxy.shutdown();
        proxy.shutdown();
    }

    /**
     * Each callback records one word in heard, in call order.
     */
    @Override public void offersReleased() { heard.add("released"); }
    @Override public void offersClosed() { heard.add("closed"); }
    @Override public void pauseDrawing() { heard.add("pause"); }
    @Override public void restartDrawing() { heard.add("restart"); }
}
