/*
 * Draws floating offer bubbles over an Activity and decides when each offer is released.
 * initialise stores the config, session and telemetry handler, then loads bubble parameters:
 * built-in defaults first, replaced by the theme's XML if that loads. startDrawingOverActivity
 * finds or creates the bubble view controller, attaches it, and registers a local-broadcast
 * receiver. Broadcasts, config and image updates all lead into refreshOfferDisplay or
 * showNextOffer, which release auto offers and corner-tap offers. Each release is recorded in
 * releasedOffers with its time and intro delay, so later releases are spaced from the last one.
 * Deactivation unregisters the receiver; the cleanup-complete callback then detaches the view and
 * notifies the listener once.
 */
package com.velteno.liboffers.gui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.OfferSession.OffersCorner;
import com.velteno.liboffers.OfferSession.OffersFrameInterval;
import com.velteno.liboffers.OfferSession.OffersUpdateMethod;
import com.velteno.liboffers.gui.bubblegui.ui.BubbleView;
import com.velteno.liboffers.gui.bubblegui.ui.BubbleViewController;
import com.velteno.liboffers.gui.bubblegui.ui.opengl.BubbleViewControllerOpenGLImpl;
import com.velteno.liboffers.gui.bubblegui.ui.opengl.BubbleViewOpenGLImpl;
import com.velteno.liboffers.gui.renderer.ViewController;
import com.velteno.liboffers.gui.renderer.ViewControllerDelegate;
import com.velteno.liboffers.gui.theme.Theme;
import com.velteno.liboffers.gui.theme.ThemeManager;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.partnerapi.OfferGui;
import com.velteno.liboffers.partnerapi.OfferGuiDeactivateListener;
import com.velteno.liboffers.partnerapi.OfferGuiSession;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;
import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.OffersLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Acts both as the partner-facing GUI and as the delegate of the bubble view controller it
 * attaches, so the controller can report cleanup completion back here.
 */
public class OfferGuiImpl implements ViewControllerDelegate, OfferGui
{
   /**
    * Fallbacks used by getMaxOffers, getCornerTapCount and getAutoReleaseCount only while no
    * OfferConfig has been supplied.
    */
   private static final Integer DEFAULT_MAX_OFFERS = 3;
   private static final Integer DEFAULT_CORNER_TAP_COUNT = 1;
   private static final Integer DEFAULT_AUTO_RELEASE_COUNT = 0;
   private final Context context;
   private BubbleViewController bubbleViewController;
   /**
    * Starts as an empty reference rather than null, so the first deactivateUiWithListener call
    * passes its guard. After cleanup completes it is set to null, which the guard also accepts.
    */
   private WeakReference<OfferGuiDeactivateListener> deactivateListenerRef = new WeakReference<>(null);
   /**
    * Holds the one live receiver; startDrawingOverActivity and deactivateUiWithListener unregister
    * the previous one, so broadcasts are not handled twice.
    */
   private OfferActionReceiver actionReceiver;
   /**
    * Held weakly, so every session query below copes with a cleared reference by answering false,
    * 0 or null.
    */
   private WeakReference<OfferGuiSession> sessionRef = new WeakReference<>(null);
   /**
    * Base bubble parameters; updateBubbleForOffer copies them for every release and adds per-offer
    * keys to the copy.
    */
   private HashMap<String, Object> initialisationData;

   private OfferGuiTelemetryHandler telemetryHandler;
   private OfferSession.OffersCorner corner;
   private OffersFrameInterval frameInterval;
   private OffersUpdateMethod updateMethod;
   private OfferConfig offerConfig;
   /**
    * One map per released offer, with keys "offer", "timestamp" and "delay". Corner-tap releases
    * are recorded here too, so its size counts them alongside auto releases when
    * refreshOfferDisplay works out outstanding auto releases.
    */
   private final List<HashMap<String, Object>> releasedOffers = new ArrayList<>();
   /**
    * Set after a corner-tap release succeeds, and checked by canRelease to block a second one.
    * showNextOffer and onViewControllerCleanupComplete reset it.
    */
   private boolean cornerOfferReleased;

   public OfferGuiImpl(Context inContext)
   {
      this.context = inContext;
   }

   /**
    * Must run before drawing starts, because it sets the corner, frame interval, update method and
    * bubble parameters that later calls read.
    */
   public void initialise(OfferConfig inOfferConfig, String inThemeName, OfferGuiSession inSession, OfferGuiTelemetryHandler inTelemetryHandler)
   {
      OffersLog.d("OffersGUI", "initialise");

      // Both checks throw before any field is changed, so a failed call leaves the previous state
      // intact.
      if(inSession == null)
      {
         throw new IllegalArgumentException("No GUI session");
      }

      if(inTelemetryHandler == null)
      {
         throw new IllegalArgumentException("No telemetry handler");
      }

      // The theme is set first because loadConfiguration reads the active theme through
      // loadThemeXml.
      ThemeManager.getInstance().setTheme(inThemeName);
      this.offerConfig = inOfferConfig;
      this.sessionRef = new WeakReference<>(inSession);
      this.telemetryHandler = inTelemetryHandler;

      // Resets to defaults; startDrawingOverActivity later overrides the corner and frame interval
      // with the caller's values.
      this.cornerOfferReleased = false;
      this.corner = OffersCorner.OFFERS_CORNER_BOTTOM_LEFT;
      this.frameInterval = OffersFrameInterval.OFFERS_FRAME_INTERVAL_LOW;
      this.updateMethod = OffersUpdateMethod.TIMER;

      this.loadConfiguration();
   }

   /**
    * A null config keeps the current one, but the display is still refreshed.
    */
   public void offerDataUpdatedWithConfig(OfferConfig inOfferConfig)
   {
      OffersLog.d("OffersGUI", "offerConfigUpdated");

      if (inOfferConfig != null)
      {
         this.offerConfig = inOfferConfig;

         // Flags are only pushed when a controller exists. If not, startDrawingOverActivity pushes
         // them from offerConfig when it attaches one.
         if (this.bubbleViewController != null)
         {
            HashMap<String, Object> offerConfigParams = new HashMap<>(2);
            Boolean greyBackground = this.offerConfig.getGreyBackground();

            // Unset flags are simply left out of the map rather than sent as false.
            if (greyBackground != null)
            {
               offerConfigParams.put("backgroundLayerEnabled", greyBackground);
            }

            Boolean enableGreyBackgroundAfterAutoRelease = this.offerConfig.getEnableGreyBackgroundAfterAutoRelease();

            if (enableGreyBackgroundAfterAutoRelease != null)
            {
               offerConfigParams.put("enableGreyBackgroundAfterAutoRelease", enableGreyBackgroundAfterAutoRelease);
            }

            this.bubbleViewController.parseProperties(offerConfigParams);
         }
      }

      this.refreshOfferDisplay();
   }

   public void offerImageDataUpdated()
   {
      this.refreshOfferDisplay();
   }

   public OffersFrameInterval frameInterval()
   {
      return this.frameInterval;
   }

   public void setFrameInterval(OffersFrameInterval inInterval)
   {
      this.frameInterval = inInterval;
   }

   public OffersUpdateMethod updateMethod()
   {
      return this.updateMethod;
   }

   public void setUpdateMethod(OffersUpdateMethod inUpdateMethod)
   {
      this.updateMethod = inUpdateMethod;
   }

   /**
    * Attaches the bubble overlay to the given activity, reusing views declared in its layout where
    * they exist. Registers a fresh receiver for offer broadcasts.
    */
   public void startDrawingOverActivity(Activity inActivity, OffersCorner inCorner, OffersFrameInterval inFrameInterval)
   {
      OffersLog.d("OffersGUI", "startDrawingOverActivity");
      // Replaces any receiver from an earlier activity so only one stays registered.
      if (this.actionReceiver != null)
      {
         this.actionReceiver.unregister();
      }
      // Registered against the application rather than the activity.
      this.actionReceiver = new OfferActionReceiver(this, inActivity.getApplication());

      this.corner = inCorner;
      this.frameInterval = inFrameInterval;

      // Drops cached screen bounds before the controller is set up for this activity.
      DeviceUtils.clearScreenBoundsCache();

      boolean addBubbleController = false;
      // A controller declared in the activity's layout is reused. Only one created here is added
      // to the window at the addViewToActivity step, because a layout-declared one is already
      // attached.
      bubbleViewController = this.findBubbleViewController(inActivity);

      if (bubbleViewController == null)
      {
         bubbleViewController = this.createBubbleViewController(inActivity);
         addBubbleController = true;
      }

      bubbleViewController.setTelemetryHandler(this.telemetryHandler);
      bubbleViewController.setViewControllerDelegate(this);

      // Same pattern for the bubble view: use the layout's view if present, otherwise have the
      // controller create an OpenGL bubble view.
      BubbleView bubbleView = this.findBubbleView(inActivity);

      if (bubbleView != null)
      {
         bubbleViewController.onBubbleViewAdded(bubbleView);
      }
      else
      {
         bubbleViewController.addBubbleViewFromClass(BubbleViewOpenGLImpl.class);
      }

      ((ViewController)bubbleViewController).setFrameInterval(this.frameInterval);

      if (addBubbleController)
      {
         this.addViewToActivity(inActivity);
      }

      // Made visible on every call, which also undoes the GONE set by a cleanup that found no
      // parent.
      bubbleViewController.setVisibility(View.VISIBLE);

      // Grey-background flags are sent on every attach; with no config the map is empty.
      HashMap<String, Object> offerConfigParams = new HashMap<>(2);

      if (this.offerConfig != null)
      {
         Boolean greyBackground = offerConfig.getGreyBackground();
         if(greyBackground != null)
         {
            offerConfigParams.put("backgroundLayerEnabled", greyBackground);
         }

         Boolean enableGreyBackgroundAfterAutoRelease = offerConfig.getEnableGreyBackgroundAfterAutoRelease();

         if(enableGreyBackgroundAfterAutoRelease != null)
         {
            offerConfigParams.put("enableGreyBackgroundAfterAutoRelease", enableGreyBackgroundAfterAutoRelease);
         }
      }

      this.bubbleViewController.parseProperties(offerConfigParams);
      // The Handler binds to the calling thread's Looper, so this must run on a thread that has
      // one. The 100 ms delay runs the first release check after the attach above, and only when
      // the session already has offer data.
      if (this.hasOfferAvailable())
      {
         Handler handler = new Handler();
         handler.postDelayed(new Runnable()
         {
            public void run()
            {
               OfferGuiImpl.this.refreshOfferDisplay();
            }
         }, 100L);
      }

      OffersLog.d("OffersGUI", "Finished startDrawingOverActivity");
   }

   /**
    * Does nothing before drawing starts or after cleanup has dropped the controller; resumeDrawing
    * behaves the same way.
    */
   public void pauseDrawing()
   {
      OffersLog.d("OffersGUI", "pauseDrawing");
      if (this.bubbleViewController != null)
      {
         ((ViewController)this.bubbleViewController).setPaused(true);
      }
   }

   public void resumeDrawing()
   {
      OffersLog.d("OffersGUI", "resumeDrawing");
      if (this.bubbleViewController != null)
      {
         ((ViewController)this.bubbleViewController).setPaused(false);
      }
   }

   /**
    * A listener still held means a deactivation is in progress, so the second call is logged and
    * ignored. If the listener passed in is null, the guard stays open for further calls.
    */
   public void deactivateUiWithListener(OfferGuiDeactivateListener inDeactivateListener, boolean inCleanupImmediately)
   {
      if (this.deactivateListenerRef == null || this.deactivateListenerRef.get() == null)
      {
         OffersLog.d("OffersGUI", "deactivateUiWithListener");
         this.deactivateListenerRef = new WeakReference<>(inDeactivateListener);

         // The receiver is dropped first so no release broadcast arrives while the view is being
         // torn down.
         if (this.actionReceiver != null)
         {
            this.actionReceiver.unregister();
            this.actionReceiver = null;
         }

         // Immediate cleanup completes synchronously. Otherwise completion is left to the
         // controller's cleanup, and the listener is notified only when
         // onViewControllerCleanupComplete runs.
         if (inCleanupImmediately)
         {
            this.onViewControllerCleanupComplete();
         }
         else if (this.bubbleViewController != null)
         {
            this.bubbleViewController.cleanup();
         }
      }
      else
      {
         OffersLog.d("OffersGUI", "Offers GUI is already in the process of being deactivated");
      }

   }

   /**
    * If the controller has a parent it is detached from it and the reference dropped. Otherwise it
    * is only hidden and kept. In both cases isUIActive then returns false.
    */
   @Override
   public void onViewControllerCleanupComplete()
   {
      OffersLog.d("OffersGUI", "onViewControllerCleanupComplete");

      if (this.bubbleViewController != null)
      {
         ViewParent parent = ((View)this.bubbleViewController).getParent();
         if (parent instanceof ViewGroup)
         {
            ((ViewGroup)parent).removeView((View)this.bubbleViewController);
            this.bubbleViewController = null;
         }
         else
         {
            this.bubbleViewController.setVisibility(View.GONE);
         }
      }

      this.cornerOfferReleased = false;

      // The listener is notified at most once, then the reference is nulled so a later
      // deactivation can start.
      if (this.deactivateListenerRef != null)
      {
         OfferGuiDeactivateListener listener = this.deactivateListenerRef.get();

         if (listener != null)
         {
            listener.deactivateUIComplete();
         }

         this.deactivateListenerRef = null;
      }

   }

   @Override
   public void removeView()
   {
   }

   /**
    * True only while a controller exists and is VISIBLE; hidden controllers count as inactive.
    */
   public boolean isUIActive()
   {
      return this.bubbleViewController != null && this.bubbleViewController.getVisibility() == View.VISIBLE;
   }

   /**
    * Saves enum ordinals, which onRestoreInstanceState maps back through values(). This relies on
    * the enum declaration order staying the same between save and restore.
    */
   public void onSaveInstanceState(Activity inActivity, Bundle outBundle)
   {
      outBundle.putInt("offerUICorner", this.corner.ordinal());
      outBundle.putInt("offerUIFrameInterval", this.frameInterval.ordinal());
      outBundle.putInt("offerUIUpdateMethod", this.updateMethod.ordinal());
   }

   /**
    * Missing keys read as 0 and restore the first constant of each enum. A saved corner ordinal of
    * 2 restores OffersCorner.values()[2].
    */
   public void onRestoreInstanceState(Activity inActivity, Bundle inBundle)
   {
      int corner = inBundle.getInt("offerUICorner");
      int frameInterval = inBundle.getInt("offerUIFrameInterval");
      int updateMethod = inBundle.getInt("offerUIUpdateMethod");

      this.corner = OfferSession.OffersCorner.values()[corner];
      this.frameInterval = OffersFrameInterval.values()[frameInterval];
      this.updateMethod = OffersUpdateMethod.values()[updateMethod];
   }

   public void onConfigurationChanged(Activity inActivity, Configuration inConfig)
   {
   }

   /**
    * Forwards the activity lifecycle to the controller when one exists; onResume does the same.
    */
   public void onPause()
   {
      if (this.bubbleViewController != null)
      {
         ((ViewController)this.bubbleViewController).onPause();
      }

   }

   public void onResume()
   {
      if (this.bubbleViewController != null)
      {
         ((ViewController)this.bubbleViewController).onResume();
      }

   }

   /**
    * Looks up the id by resource name in the app's package. Any failure, including a view with
    * that id that is not a BubbleViewController, is logged and yields null, so the caller creates
    * a new controller.
    */
   private BubbleViewController findBubbleViewController(Activity inActivity)
   {
      BubbleViewController bubbleViewController = null;

      try
      {
         Resources resources = inActivity.getResources();
         Context context = inActivity.getApplicationContext();
         int resId = resources.getIdentifier("VeltenoBubbleViewController", "id", context.getPackageName());
         bubbleViewController = (BubbleViewController)inActivity.findViewById(resId);
      }
      catch (Throwable extError)
      {
         OffersLog.w("OffersGUI", "Exception occurred whilst checking for ViewController in layout: " + extError);
      }

      return bubbleViewController;
   }

   /**
    * Created with the application rather than the activity.
    */
   private BubbleViewController createBubbleViewController(Activity inActivity)
   {
      return new BubbleViewControllerOpenGLImpl(inActivity.getApplication());
   }

   /**
    * Same lookup as findBubbleViewController, for the bubble view; a failure falls back to
    * creating the view from its class.
    */
   private BubbleView findBubbleView(Activity inActivity)
   {
      BubbleView bubbleView = null;

      try
      {
         Resources resources = inActivity.getResources();
         Context context = inActivity.getApplicationContext();
         int resId = resources.getIdentifier("VeltenoBubbleView", "id", context.getPackageName());
         bubbleView = (BubbleView)inActivity.findViewById(resId);
      }
      catch (Throwable extError)
      {
         OffersLog.e("OffersGUI", "Exception occurred whilst checking for View in layout: " + extError);
      }

      return bubbleView;
   }

   /**
    * Layers the controller over the existing content at full width and height. The cast needs the
    * controller to be a View.
    */
   private void addViewToActivity(Activity inActivity)
   {
      OffersLog.d("OffersGUI", "addOfferGUIViewToActivity: " + inActivity.toString(), true, true);
      inActivity.getWindow().addContentView((View)this.bubbleViewController, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
   }

   private int getMaxOffers()
   {
      return this.offerConfig != null ? this.offerConfig.getNumberOfOffers() : DEFAULT_MAX_OFFERS;
   }

   /**
    * Clamped to at least 1: a configured 0 or -2 gives 1, so showNextOffer releases at least the
    * corner offer.
    */
   private int getCornerTapCount()
   {
      int offersCornerTapValue = this.offerConfig != null ? this.offerConfig.getNumberOfOffersCornerTap() : DEFAULT_CORNER_TAP_COUNT;
      return Math.max(offersCornerTapValue, 1);
   }

   private int getAutoReleaseCount()
   {
      return this.offerConfig != null ? this.offerConfig.getNumberOfOffersAutoReleased() : DEFAULT_AUTO_RELEASE_COUNT;
   }

   /**
    * Without a config, releases are not gated on the session's ordering check.
    */
   private boolean isOrderEnforced()
   {
      return this.offerConfig != null ? this.offerConfig.getEnforceOrder() : false;
   }

   private int getRemainingNewOffers()
   {
      return this.getRemainingNewOffersCount();
   }

   /**
    * Both scales default to 1.0 when no config is present; they are passed to each bubble in
    * updateBubbleForOffer.
    */
   private float getBubbleSizeScale()
   {
      return this.offerConfig != null ? this.offerConfig.getBubbleSizeAdjust() : 1.0F;
   }

   private float getCornerPositionScale()
   {
      return this.offerConfig != null ? this.offerConfig.getCornerPositionAdjust() : 1.0F;
   }

   /**
    * Defaults are set first so they stay in place if theme loading throws. A successful load
    * replaces the whole map rather than merging into it.
    */
   private void loadConfiguration()
   {
      this.initBubbleDefaults();

      this.loadInitialisationData();
   }

   /**
    * Capacity 26 matches the number of entries put below. These values apply only when the theme
    * XML cannot be loaded.
    */
   private void initBubbleDefaults()
   {
      HashMap<String, Object> initParams = new HashMap<>(26);
      initParams.put("image", "bubble_bg.png");
      initParams.put("reflection", "bubble_fg.png");
      initParams.put("popSprayImage", "pop_particle.png");
      initParams.put("popSplashImage", "pop_splash.png");
      initParams.put("cornerHighlightImage", "bubble_highlight.png");
      initParams.put("reflectionsEnabled", true);
      initParams.put("size", 128.0F);
      initParams.put("speed", 30.0F);
      initParams.put("rotationRateZ", 4.0F);
      initParams.put("releaseSpeed", 1000.0F);
      initParams.put("releaseAngle", 45.0F);
      initParams.put("iconScale", 0.65F);
      initParams.put("cornerPulseIconEnabled", true);
      initParams.put("cornerPulseIconTimer", 5.0F);
      initParams.put("cornerPulseIconCount", 2);
      initParams.put("floatingPopMethod", 1);
      initParams.put("floatingWobbleXAmplitude", 10.25F);
      initParams.put("floatingWobbleXFrequency", 2.25F);
      initParams.put("floatingWobbleYAmplitude", 8.75F);
      initParams.put("floatingWobbleYFrequency", 4.75F);
      initParams.put("collisionToNodeAmplitude", 5.0F);
      initParams.put("collisionToNodeFrequency", 50.0F);
      initParams.put("floatingSpeedDampen", 0.9F);
      initParams.put("floatingAngleChangeEnabled", true);
      initParams.put("floatingAngleChange", 35.0F);
      initParams.put("floatingAngleChangeTime", 1.0F);
      this.initialisationData = initParams;
   }

   private void loadInitialisationData()
   {
      try
      {
         String dataPath;
         // Tablets read the layout-large copy of bubble.xml, other devices the plain layout copy.
         boolean isTabletDevice = DeviceUtils.isRunningOnTabletDevice(this.context);
         if (isTabletDevice)
         {
            dataPath = "data/layout-large";
         }
         else
         {
            dataPath = "data/layout";
         }

         this.initialisationData = this.loadThemeXml("bubble.xml", dataPath);
      }
      catch (Exception extError)
      {
         OffersLog.e("Offers", "Failed to load initialisation data from theme with error: " + extError);
      }

   }

   /**
    * Throws IllegalStateException when no theme is active; loadInitialisationData catches it.
    */
   private HashMap<String, Object> loadThemeXml(String inFileName, String inPath)
   {
      Theme theme = ThemeManager.getInstance().activeTheme();
      if (theme == null)
      {
         throw new IllegalStateException("Failed to get active bundle when trying to load offer initialisation data");
      }
      else
      {
         return theme.hashMapWithContentsOfXMLFile(inFileName, this.context, inPath);
      }
   }

   /**
    * Waits 2 s after an offer is activated before re-checking releases. The Handler binds to the
    * receiving thread's Looper; LocalBroadcastManager delivers on the main thread.
    */
   private void refreshAfterActivate(Intent inIntent)
   {
      Handler handler = new Handler();
      handler.postDelayed(new Runnable()
      {
         public void run()
         {
            OfferGuiImpl.this.refreshOfferDisplay();
         }
      }, 2000L);
   }

   /**
    * Waits 0.5 s after an offer is closed before re-checking releases.
    */
   private void refreshAfterClose(Intent inIntent)
   {
      Handler handler = new Handler();
      handler.postDelayed(new Runnable()
      {
         public void run()
         {
            OfferGuiImpl.this.refreshOfferDisplay();
         }
      }, 500L);
   }

   /**
    * Releases the corner-tap offer, preceded by the extra auto offers a tap brings. With a tap
    * count of 3, the order check covers 3 offers and the count drops to 2. With no prior releases,
    * scheduleReleases(2) places auto bubbles at 0.5 s and 1.6 s and returns 2.7, which becomes the
    * corner offer's intro delay. With a count of 1 the corner offer has no delay.
    */
   private void showNextOffer(Intent inIntent)
   {
      OffersLog.d("OffersGUI", "showNextOffer");

      this.removeBadge();

      int cornerOfferTaps = this.getCornerTapCount();
      boolean offersReadyToRelease = true;

      if (this.isOrderEnforced())
      {
         offersReadyToRelease = this.areOffersReadyInOrder(cornerOfferTaps);
      }

      if (offersReadyToRelease)
      {
         // Cleared so canRelease allows this corner release even if an earlier corner offer was
         // recorded.
         this.cornerOfferReleased = false;
         this.releaseCornerOffer(--cornerOfferTaps > 0 ? this.scheduleReleases(cornerOfferTaps) : 0.0D);
      }

   }

   /**
    * The "offerid" extra may be absent. hasOfferBeenDisplayed then receives null and the session
    * decides the result.
    */
   private void showBadgeFromIntent(Intent inIntent)
   {
      String offerId = inIntent.getStringExtra("offerid");
      this.updateBadgeNotification(offerId);
   }

   /**
    * Returns how long to wait, in seconds, so that a new release comes requestedDelay after the
    * last recorded one. For example, last delay 0.5, released 0.3 s ago, requested 1.1: 0.5 + 1.1
    * - 0.3 = 1.3. With no releases recorded, or once that time has passed, it returns 0.
    */
   private double computeRemainingDelay(double requestedDelay)
   {
      double scheduledDelay = 0;

      if(this.releasedOffers.size() > 0)
      {
         HashMap<String, Object> previousOfferInfo = this.releasedOffers.get(this.releasedOffers.size() - 1);

         if(previousOfferInfo != null)
         {
            // These casts match what releaseOffer stores: a Date, and a double boxed as Double.
            Date previousReleaseDate = (Date)previousOfferInfo.get("timestamp");
            double previousReleaseDelay = (Double)previousOfferInfo.get("delay");
            Date currentDate = new Date();

            double timeSinceRelease = (double)(currentDate.getTime() - previousReleaseDate.getTime()) / 1000;
            OffersLog.d("OffersGUI", "Time since last release: " + timeSinceRelease);

            if(timeSinceRelease > (previousReleaseDelay + requestedDelay))
            {
               scheduledDelay = 0.0;
            }
            else
            {
               scheduledDelay = (previousReleaseDelay + requestedDelay) - timeSinceRelease;
            }
         }
      }

      return scheduledDelay;
   }

   /**
    * Auto releases come first, up to getAutoReleaseCount. Once none are outstanding, a single
    * corner-tap offer is released. Nothing is released while the controller shows getMaxOffers
    * bubbles or more. All exceptions are logged and swallowed, so callers on handlers and
    * broadcasts are unaffected.
    */
   private void refreshOfferDisplay()
   {
      boolean offersReadyToRelease;
      OffersLog.d("OffersGUI", "determineIfAnyOffersShouldBeDisplayed");

      if (this.bubbleViewController == null)
      {
         OffersLog.d("OffersGUI", "No view controller setup when trying to determine if any bubbles should be displayed");
         return;
      }

      try
      {
         if (this.bubbleViewController.numberOfBubblesActive() < this.getMaxOffers())
         {
            int currentAutoReleaseCount = this.releasedOffers.size();
            // Example: auto-release count 2 with nothing recorded gives 2 outstanding. On the
            // reposted pass both are recorded, so 0 are outstanding and the corner branch runs.
            // Zero or negative counts go to the corner branch.
            int outstandingAutoReleases = this.getAutoReleaseCount() - currentAutoReleaseCount;

            if (outstandingAutoReleases > 0)
            {
               offersReadyToRelease = true;

               if (this.isOrderEnforced())
               {
                  offersReadyToRelease = this.areOffersReadyInOrder(outstandingAutoReleases);
               }

               if (offersReadyToRelease)
               {
                  this.scheduleReleases(outstandingAutoReleases);
                  // Runs again on a later message-loop pass so the next check sees the releases
                  // just recorded. With none recorded there is nothing new to check.
                  if (this.releasedOffers.size() > currentAutoReleaseCount)
                  {
                     Handler handler = new Handler();
                     handler.post(new Runnable()
                     {
                        public void run()
                        {
                           OfferGuiImpl.this.refreshOfferDisplay();
                        }
                     });
                  }
               }
            }
            else
            {
               // The corner offer is spaced 5 s after the last release's own intro delay.
               // canRelease still refuses it if one is already out.
               offersReadyToRelease = true;

               if (this.isOrderEnforced())
               {
                  offersReadyToRelease = this.areOffersReadyInOrder(1);
               }

               if (offersReadyToRelease)
               {
                  this.releaseCornerOffer(this.computeRemainingDelay(5));
               }
            }
         }
         else
         {
            OffersLog.d("OffersGUI", "Max number of offers to display reached");
         }

      }
      catch (Throwable extError)
      {
         OffersLog.e("OffersGUI", "Exception occurred when trying to determine the next offers to show: " + extError);
      }

   }

   /**
    * Delays are fixed up front: 0.5 s plus the gap after the last release, then 1.1 s apart. With
    * a last delay of 1.1 released 0.4 s ago, the first gap is 1.8, so three releases get 2.3, 3.4
    * and 4.5 and 5.6 is returned. A refused release still advances the delay. A count of 0 returns
    * the starting delay without releasing anything.
    */
   private double scheduleReleases(Integer inOutstandingReleases)
   {
      double baseIntroDelay = 0.5D;
      double introAdd = 1.1D;
      double remainingDelay = baseIntroDelay + this.computeRemainingDelay(introAdd);

      for (int scheduleReleaseIdx = 0; scheduleReleaseIdx < inOutstandingReleases; ++scheduleReleaseIdx)
      {
         this.releaseAutoOffer(remainingDelay);
         remainingDelay += introAdd;
      }

      return remainingDelay;
   }

   /**
    * Auto releases ignore cornerOfferReleased; a refusal is only logged, and a later refresh
    * retries it.
    */
   private void releaseAutoOffer(final double inIntroDelay)
   {
      OffersLog.d("OffersGUI", "Attempting to release auto-release offer with " + inIntroDelay + " seconds delay");
      if (this.canRelease(false))
      {
         this.releaseOffer(false, inIntroDelay);
      }
      else
      {
         OffersLog.d("OffersGUI", "Unable to release auto-release offer yet");
      }

   }

   /**
    * Refused while a corner offer is already out, unless showNextOffer has just reset the flag.
    */
   private void releaseCornerOffer(final double inIntroDelay)
   {
      OffersLog.d("OffersGUI", "Attempting to release corner tap offer with " + inIntroDelay + " seconds delay");
      if (this.canRelease(true))
      {
         this.releaseOffer(true, inIntroDelay);
      }
      else
      {
         OffersLog.d("OffersGUI", "Unable to release corner tap offer yet");
      }

   }

   /**
    * Allows a release only below the bubble limit and while the session reports offer data. A
    * corner-tap release also needs no corner offer outstanding.
    */
   private boolean canRelease(boolean inCornerTapRelease)
   {
      boolean canRelease = true;
      if (this.bubbleViewController.numberOfBubblesActive() < this.getMaxOffers())
      {
         if (!this.hasOfferAvailable())
         {
            OffersLog.d("OffersGUI", "No more offers to display when trying to release");
            canRelease = false;
         }
         else if (inCornerTapRelease && this.cornerOfferReleased)
         {
            OffersLog.d("OffersGUI", "Corner offer already visible when trying to release another corner tap offer");
            canRelease = false;
         }
      }
      else
      {
         OffersLog.d("OffersGUI", "Max number of offers to display reached when trying to release");
         canRelease = false;
      }

      return canRelease;
   }

   /**
    * Passes the ids already released so the session can pick a different offer. Records the
    * release with its time and delay for computeRemainingDelay.
    */
   private void releaseOffer(boolean inTapToRelease, double inIntroDelay)
   {
      OffersLog.d("OffersGUI", "Releasing offer: [" + inTapToRelease + "][" + inIntroDelay + "]");
      Offer offerData = this.nextOfferFromList(this.getDisplayedOfferIds());

      if(offerData != null)
      {
         this.updateBubbleForOffer(offerData, inIntroDelay, inTapToRelease);
         Date releaseTime = new Date();

         HashMap<String, Object> releasedOfferInfo = new HashMap<>(3);
         releasedOfferInfo.put("offer", offerData);
         releasedOfferInfo.put("timestamp", releaseTime);
         releasedOfferInfo.put("delay", inIntroDelay);
         this.releasedOffers.add(releasedOfferInfo);

         // Only a recorded corner-tap release sets the flag; a null offer leaves it unchanged.
         if(inTapToRelease)
         {
            this.cornerOfferReleased = true;
         }
      }
      else
      {
         OffersLog.d("OffersGUI", "Offer data available but no offer ready for release");
      }

   }

   /**
    * Builds the ids from every recorded release, corner-tap ones included, skipping entries
    * without an offer.
    */
   private ArrayList<String> getDisplayedOfferIds()
   {
      ArrayList<String> displayedOffers = new ArrayList<>(this.releasedOffers.size());

      for (HashMap<String, Object> offerInfo : this.releasedOffers)
      {
         Offer offer = (Offer)offerInfo.get("offer");
         if (offer != null)
         {
            displayedOffers.add(offer.getId().toString());
         }
      }

      return displayedOffers;
   }

   /**
    * Works on a copy of initialisationData so per-offer keys such as introDelayTime never reach
    * the shared defaults.
    */
   private void updateBubbleForOffer(Offer inOfferData, double inIntroDelay, boolean inTapToRelease)
   {
      try
      {
         OffersLog.d("OffersGUI", "releaseOffer");
         HashMap<String, Object> params = new HashMap<>(this.initialisationData);

         // The key is present only for corner-tap releases; auto releases leave it out rather than
         // setting false.
         if (inTapToRelease)
         {
            params.put("tapToRelease", inTapToRelease);
         }

         params.put("introDelayTime", inIntroDelay);
         params.put("corner", this.corner);
         params.put("sizeScaleFactor", this.getBubbleSizeScale());
         params.put("cornerOffsetScaleFactor", this.getCornerPositionScale());
         // The session may be null here if its weak reference has been cleared.
         params.put("guiSession", this.sessionRef.get());
         params.put("telemetryHandler", telemetryHandler);
         this.bubbleViewController.updateBubbleViewForOffer(inOfferData, params);
      }
      catch (Throwable extError)
      {
         OffersLog.d("OffersGUI", "Error when trying to release the next offer: " + extError);
      }

   }

   private void removeBadge()
   {
      this.bubbleViewController.removeBadgeNotification();
   }

   /**
    * The badge shows the smaller of remaining new offers and free slots, where free slots are the
    * maximum minus active bubbles plus one. With max 3 and 2 active there are 2 slots: 5 remaining
    * shows "2", 1 remaining shows "1".
    */
   private void updateBadgeNotification(String inNotifyingOfferId)
   {
      int bubbleCount = this.bubbleViewController.numberOfBubblesActive();
      int remainingBubbleSlots = this.getMaxOffers() - bubbleCount + 1;
      int badgeCount;

      if (this.getRemainingNewOffers() < remainingBubbleSlots)
      {
         badgeCount = this.getRemainingNewOffers();
      }
      else
      {
         badgeCount = remainingBubbleSlots;
      }

      // No badge is shown at 0, or when the notifying offer has already been displayed.
      if (badgeCount > 0 && !this.hasOfferBeenDisplayed(inNotifyingOfferId))
      {
         HashMap<String, Object> badgeProperties = new HashMap<>(2);
         badgeProperties.put("identifier", "update");
         badgeProperties.put("corner", this.corner);
         badgeProperties.put("text", Integer.toString(badgeCount));
         this.bubbleViewController.updateBadgeNotification(badgeProperties);
      }
   }

   /**
    * This and the following session queries answer false, 0 or null once the session is gone,
    * which stops releases and badges.
    */
   private Boolean hasOfferBeenDisplayed(String inOfferId)
   {
      final OfferGuiSession session = this.sessionRef.get();
      return session != null && session.hasOfferBeenDisplayed(inOfferId);
   }

   private Integer getRemainingNewOffersCount()
   {
      final OfferGuiSession session = this.sessionRef.get();
      return session != null?session.remainingNewOffersToDisplay():0;
   }

   private Offer nextOfferFromList(ArrayList<String> inDisplayedOffers)
   {
      final OfferGuiSession session = this.sessionRef.get();
      return session != null?session.nextOfferDataFromListUsingFilter(inDisplayedOffers):null;
   }

   private boolean hasOfferAvailable()
   {
      final OfferGuiSession session = this.sessionRef.get();
      return session != null && session.offerDataAvailable();
   }

   /**
    * Sends the already-released ids so the session can judge order relative to what is on screen.
    */
   private boolean areOffersReadyInOrder(int inCountOfOffersToRelease)
   {
      ArrayList<String> displayedOfferIds = this.getDisplayedOfferIds();
      final OfferGuiSession session = this.sessionRef.get();
      return session != null && session.areOffersWithCountReadyInOrder(inCountOfOffersToRelease, displayedOfferIds);
   }

   /**
    * One receiver handles four actions. The GUI is fetched through a weak reference on each
    * broadcast, and broadcasts are ignored once it is cleared.
    */
   private class OfferActionReceiver extends BroadcastReceiver
   {
      private final WeakReference<OfferGuiImpl> implRef;
      private final Context context;

      public OfferActionReceiver(OfferGuiImpl inImpl, Context inContext)
      {
         this.implRef = new WeakReference<>(inImpl);
         this.context = inContext;
         LocalBroadcastManager.getInstance(this.context).registerReceiver(this, new IntentFilter("shownextoffer"));
         LocalBroadcastManager.getInstance(this.context).registerReceiver(this, new IntentFilter("activateoffer"));
         LocalBroadcastManager.getInstance(this.context).registerReceiver(this, new IntentFilter("closeoffer"));
         LocalBroadcastManager.getInstance(this.context).registerReceiver(this, new IntentFilter("showbadgenotification"));
      }

      /**
       * Dispatches by exact action name; unmatched actions are ignored.
       */
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         OfferGuiImpl impl = implRef.get();
         if (impl != null)
         {
            if (action.equals("shownextoffer"))
            {
               impl.showNextOffer(intent);
            }
            else if (action.equals("activateoffer"))
            {
               impl.refreshAfterActivate(intent);
            }
            else if (action.equals("closeoffer"))
            {
               impl.refreshAfterClose(intent);
            }
            else if (action.equals("showbadgenotification"))
            {
               impl.showBadgeFromIntent(intent);
            }
         }

      }

      /**
       * Unregisters through the same context used to register, removing all four filters at once.
       */
      public void unregister()
      {
         LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this);
      }
   }
}
