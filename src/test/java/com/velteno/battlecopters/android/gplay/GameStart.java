/*
 * Runs the game under Robolectric and plays Unity's part step by step. Before the run,
 * StandInServer instances on ports 80 and 443 serve files from stubs/data, and they are stopped
 * after it. The start method builds the Unity activity, drives the terms plug-in through its
 * config download and terms screen, then opens an offers session and draws 120 frames by hand. It
 * prints what each stage shows.
 */
package com.velteno.battlecopters.android.gplay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.OfferSessionFactory;
import com.velteno.liboffers.OfferSessionListener;
import com.velteno.liboffers.gui.bubblegui.badgenode.opengl.BadgeNodeOpenGLImpl;
import com.velteno.liboffers.gui.bubblegui.bubblenode.opengl.BubbleNodeOpenGLImpl;
import com.velteno.liboffers.gui.renderer.opengl.OpenGLView;
import com.velteno.liboffers.gui.renderer.opengl.OpenGLViewController;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.libterms.Terms;
import com.velteno.libterms.ui.TermsObservable;
import com.velteno.termsunityplugin.TermsUnity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

/**
 * The start: launches the game under Robolectric and does Unity's part, as the game's C# would.
 * The stand-in server answers for the game's hosts (see the README's start command).
 * Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart
{
    private StandInServer http;
    private StandInServer https;

    @Before
    public void startServers() throws Exception
    {
        // The path is relative to the working directory, so the run must start from the directory
        // that holds stubs/data.
        File data = new File("stubs/data");
        http = new StandInServer(data, 80);
        // The HTTPS server's key store path and password come from the standin.keyStore and
        // standin.password system properties. If either property is absent, setup throws.
        https = new StandInServer(data, 443, new File(System.getProperty("standin.keyStore")),
                System.getProperty("standin.password").toCharArray());
    }

    @After
    public void stopServers()
    {
        // Stopping both servers frees ports 80 and 443 for the next run.
        http.stop();
        https.stop();
    }

    @Test
    public void start() throws Exception
    {
        // setup() takes the activity through create, start and resume before it is used.
        final Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        System.out.println("Started " + activity.getClass().getSimpleName() + " showing "
                + ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).getClass().getName());

        // The game's C#: create the plug-in, register a callback for each id, start a session.
        final boolean[] downloaded = {false};
        // A one-element array lets the anonymous observer set a flag that the enclosing method
        // then reads. The observer is added before the session starts, so it cannot miss the
        // download notification.
        TermsObservable.getInstance().addObserver(new Observer()
        {
            @Override
            public void update(Observable o, Object arg)
            {
                downloaded[0] = true;
                System.out.println("Terms config download finished, successful: "
                        + TermsObservable.getInstance().downloadWasSuccessful());
            }
        });
        TermsUnity terms = new TermsUnity(activity);
        String[] methods = {"OnCriteriaMet", "OnCriteriaNotMet", "OnPendingDialogDisplay",
                "OnGAPPAdvisoryPendingDialogDisplay", "OnCountryIsRealNameSensitive"};
        // The id is the ordinal of AgeVerificationCallbackIdentifier, so index 0 registers
        // CRITERIA_MET and index 4 registers COUNTRY_IS_REAL_NAME_SENSITIVE.
        // TERMS_CALLBACK_LAST_ITEM is never registered.
        for (int id = 0; id < methods.length; id++)
        {
            terms.registerForTermsNotification(id, "TermsManager", methods[id]);
        }
        terms.initialiseTermsSessionOnUIThread(false, false,
                Terms.TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE.ordinal(), false, null);
        // The download result reaches observers through the main looper, so it must be idled until
        // the flag flips. If the flag never flips, waitFor simply returns and the run goes on.
        waitFor(new Callable<Boolean>()
        {
            public Boolean call()
            {
                return downloaded[0];
            }
        });
        System.out.println("User agreement: " + terms.urlForUserAgreement() + ", privacy policy: "
                + terms.urlForPrivacyPolicy() + ", GAPP advisory required: " + terms.isGAPPAdvisoryRequired());

        terms.showTermsUIOnUIThread();
        // Robolectric records the started intent instead of launching the activity. If the terms
        // UI started nothing, this is null and the next line throws.
        Intent started = shadowOf(activity).getNextStartedActivity();
        System.out.println("Started " + started.getComponent().getClassName());
        // The activity class is loaded by the name the intent gives, and the intent is passed
        // along so its extras reach the terms screen.
        Activity termsScreen = Robolectric.buildActivity(Activity.class.getClassLoader()
                .loadClass(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
        System.out.println("Terms screen shows: \"" + textOf(termsScreen, "velteno_iAcceptLabel") + "\", button \""
                + textOf(termsScreen, "velteno_acceptButton") + "\" (enabled: "
                + termsScreen.findViewById(idOf(termsScreen, "velteno_acceptButton")).isEnabled() + ")");

        // The game's C#: start an offers session and show the bubbles over the game.
        OfferSessionListener listener = new OfferSessionListener()
        {
            public void offersReleased() { System.out.println("Offers listener: offersReleased"); }
            public void offersClosed() { System.out.println("Offers listener: offersClosed"); }
            public void pauseDrawing() { System.out.println("Offers listener: pauseDrawing"); }
            public void restartDrawing() { System.out.println("Offers listener: restartDrawing"); }
        };
        // The feed and its two images come from the stand-in server.
        OfferSession offers = OfferSessionFactory.getInstance(listener, "bubbles", OfferSession.StoreType.STORE_TYPE_GOOGLE_PLAY, activity);
        waitFor(new Callable<Boolean>()
        {
            public Boolean call()
            {
                // Waits for at least three requests on the port-80 server, the feed and its two
                // images, before activating the offers UI.
                return http.requests.size() >= 3;
            }
        });
        offers.activateUIOverActivity(activity, OfferSession.OffersCorner.OFFERS_CORNER_BOTTOM_RIGHT,
                OfferSession.OffersFrameInterval.OFFERS_FRAME_INTERVAL_LOW);

        // The device's part: the GL surface, then a tick and a frame every 1/30 s for 4 s.
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Assumes activation added the overlay as the last child of the content view; any other
        // view there fails the cast.
        final OpenGLViewController overlay = (OpenGLViewController) content.getChildAt(content.getChildCount() - 1);
        // With the controller paused, the loop below drives every update and frame itself.
        overlay.setPaused(true);
        final OpenGLView view = overlay.getOpenGLView();
        final int width = activity.getResources().getDisplayMetrics().widthPixels;
        final int height = activity.getResources().getDisplayMetrics().heightPixels;
        // The surface is created and then sized to the display before the first frame is drawn.
        onGlThread(view, new Runnable()
        {
            public void run()
            {
                view.onSurfaceCreated(null, null);
                view.onSurfaceChanged(null, width, height);
            }
        });
        // 120 frames of 33 ms each advance the clock by 3.96 s, the "4 s" above.
        for (int frame = 0; frame < 120; frame++)
        {
            // Advances the main looper's clock by 33 ms and runs whatever has become due.
            ShadowLooper.idleMainLooper(33, TimeUnit.MILLISECONDS);
            overlay.doUpdate();
            onGlThread(view, new Runnable()
            {
                public void run()
                {
                    view.onDrawFrame(null);
                }
            });
        }
        System.out.println("Overlay " + overlay.getClass().getSimpleName() + " over " + activity.getClass().getSimpleName()
                + ": " + Scenegraph.getInstance().numberOfNodesInSceneOfType(BubbleNodeOpenGLImpl.class) + " bubble(s), "
                + Scenegraph.getInstance().numberOfNodesInSceneOfType(BadgeNodeOpenGLImpl.class) + " badge(s)");
        // Display events are found in the log output under the tag "GAv4" by their "&ea=display"
        // parameter.
        for (ShadowLog.LogItem hit : ShadowLog.getLogsForTag("GAv4"))
        {
            if (hit.msg.contains("&ea=display"))
            {
                // Keeps the value of "el" up to the next comma or closing brace; for example,
                // "…&el=offer7,…" prints "offer7". A message without "&el=" is printed whole.
                System.out.println("Offer shown: " + hit.msg.replaceAll(".*&el=([^,}]*).*", "$1"));
            }
        }
        offers.closeSession();
        System.out.println("Offers session closed");
    }

    /** Runs the task on the GL thread, as the device does, and waits for it. */
    private static void onGlThread(OpenGLView view, final Runnable task) throws InterruptedException
    {
        // The latch makes the caller wait until the GL thread has run the task. The wait gives up
        // after 10 s either way.
        final CountDownLatch done = new CountDownLatch(1);
        view.queueEvent(new Runnable()
        {
            public void run()
            {
                task.run();
                done.countDown();
            }
        });
        done.await(10, TimeUnit.SECONDS);
    }

    private static int idOf(Activity activity, String name)
    {
        // Ids are looked up in the activity's own package.
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    private static CharSequence textOf(Activity activity, String name)
    {
        return ((TextView) activity.findViewById(idOf(activity, name))).getText();
    }

    /** Runs the main looper, as the device would, until the condition holds (10 s at most). */
    private static void waitFor(Callable<Boolean> condition) throws Exception
    {
        // At most 500 rounds with a 20 ms sleep each, about 10 s plus the time spent idling. The
        // loop ends early once the condition holds.
        for (int i = 0; i < 500 && !condition.call(); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
