package com.velteno.liboffers;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import com.velteno.liboffers.session.OfferPrivateSession;
import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.OffersLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Public session facade. It checks arguments, logs each call and forwards it to a private session
 * that is created lazily. Most forwarded calls catch and log any Throwable instead of rethrowing
 * it.
 */
public class OfferSessionImpl implements OfferSession {

    private Context context = null;

    private OfferPrivateSession privateSession = null;

    OfferSessionImpl(OfferSessionListener listener, String theme,
            OfferSession.StoreType storeType, Context context)
            throws IllegalArgumentException {
        // storeType must be non-null. Its toString() runs here, before any argument check.
        OffersLog.publicAPI(
                "Offers",
                "initialiseSession [listener " + listener + "][theme "
                        + theme + "][app "
                        + DeviceUtils.getApplicationName(context) + "][store "
                        + storeType.toString() +
                        "]");
        // This must be set before the first getPrivateSession() call, because
        // createPrivateSession() throws IllegalStateException while context is null.
        this.context = context;
        if (listener == null) {
            throw new IllegalArgumentException(
                    "Offers Error: invalid listener specified");
        }
        if (theme == null) {
            throw new IllegalArgumentException(
                    "Offers Error: invalid theme specified");
        }
        if (theme.isEmpty()) {
            throw new IllegalArgumentException(
                    "Offers Error: empty theme specified");
        }
        // Init failures are logged and swallowed, and annotations are shut down. The constructor
        // still returns a session object.
        try {
            getPrivateSession().init(listener, theme, storeType);
        } catch (Throwable e) {
            OffersLog.e("Offers", "Error: " + e);
            e.printStackTrace();
            getPrivateSession().annotationsClosedown();
        }

    }

    /**
     * Closes this offer session.
     */
    @Override
    public void closeSession() {
        OffersLog.publicAPI("Offers", "closeSession");
        try {
            getPrivateSession().closeSession();
        } catch (Throwable e) {
            OffersLog.e("Offers", "Error: " + e);
            e.printStackTrace();
        } finally {
            // This runs even if closing failed. Once context is null, any later call that needs
            // the private session gets IllegalStateException from createPrivateSession().
            getPrivateSession().annotationsClosedown();
            context = null;
            privateSession = null;
        }
    }

    /**
     * Draws the offers UI over the visible view of the specified activity. A
     * value specifying which screen corner the UI should be attached to - and
     * periodicity of displaying offers.
     *
     * @param activity     The Activity the could be used to render the offer UI
     *                     over.
     * @param corner       The corner to place the UI at
     * @param frameInterval how frequently to display the offer.
     */
    @Override
    public void activateUIOverActivity(Activity activity,
                                       OffersCorner corner, OffersFrameInterval frameInterval)
            throws IllegalArgumentException {
        OffersLog.publicAPI("Offers", "activateUIOverActivity ["
                + activity + "][" + corner + "][" + frameInterval
                + "]");
        if (activity == null) {
            throw new IllegalArgumentException(
                    "Offers Error: invalid activity specified");
        }
        // Activating twice is a no-op. This check sits outside the try, so an exception from
        // creating the session escapes to the caller, for example after closeSession().
        if (getPrivateSession().isUIActive()) {
            OffersLog.publicAPI("Offers", "Offer UI already active");
            return;
        }
        try {
            getPrivateSession().activateUIOverActivity(activity, corner,
                    frameInterval);
        } catch (Throwable e) {
            OffersLog.e("Offers", "Error: " + e);
            e.printStackTrace();
        }
    }

    /**
     * Removes any currently displayed offer UI for this offer session.
     */
    @Override
    public void deactivateUI() {
        OffersLog.publicAPI("Offers", "deactivateUI");
        // Deactivating an inactive UI is a no-op. As in activateUIOverActivity, an exception from
        // creating the session escapes here rather than being caught.
        if (!getPrivateSession().isUIActive()) {
            OffersLog.publicAPI("Offers", "Offer UI is not active");
            return;
        }
        try {
            getPrivateSession().deactivateUI(false);
        } catch (Throwable e) {
            OffersLog.e("Offers", "Error: " + e);
            e.printStackTrace();
        }
    }

    /*---------------- event handling: lifecycle-------------------*/

    /**
     * Called if the activity used to render the Offer UI receives a call to
     * onSaveInstanceState(...)
     */
    @Override
    public void onSaveInstanceState(Activity activity, Bundle state) {

        OffersLog.publicAPI("Offers", "onSaveInstanceState");
        try {
            getPrivateSession().onSaveInstanceState(activity, state);
        } catch (Throwable e) {
            OffersLog.e("Offers", "Error: " + e);
            e.printStackTrace();
        }
    }

    /**
     * Called if the activity used to render the Offer UI receives a call to
     * onRestoreInstanceState(...)
     */
    @Override
    public void onRestoreInstanceState(Activity activity, Bundle state) {

        OffersLog.publicAPI("Offers", "onRestoreInstanceState");
        try {
            getPrivateSession().onRestoreInstanceState(activity, state);
        } catch (Throwable e) {
            OffersLog.e("Offers", "Error: " + e);
            e.printStackTrace();
        }
    }

    /**
     * Called if the activity used to render the Offer UI receives a call to
     * onConfigurationChanged(...)
     */
    @Override
    public void onConfigurationChanged(Activity activity,
                                       Configuration newConfig) {

        OffersLog.publicAPI("Offers", "onConfigurationChanged");
        try {
            getPrivateSession().onConfigurationChanged(activity, newConfig);
        } catch (Throwable e) {
            OffersLog.e("Offers", "Error: " + e);
            e.printStackTrace();
        }
    }

    /**
     * Called if the activity used to render the Offer UI receives a call to
     * onPause()
     */
    @Override
    public void onPause() {

        OffersLog.publicAPI("Offers", "onPause");
        try {
            getPrivateSession().onPause();

        } catch (Throwable e) {
            OffersLog.e("Offers", "Error: " + e);
            e.printStackTrace();
        }
    }

    /**
     * Called if the activity used to render the Offer UI receives a call to
     * onResume()
     */
    @Override
    public void onResume() {
        OffersLog.publicAPI("Offers", "onResume");
        try {
            getPrivateSession().onResume();
        } catch (Throwable e) {
            OffersLog.e("Offers", "Error: " + e);
            e.printStackTrace();
        }
    }

    /*------------------- private -----------------*/

    private OfferPrivateSession getPrivateSession() {
        // The private session is created on first use and is cleared by closeSession().
        if (privateSession == null) {
            privateSession = createPrivateSession();
        }
        return privateSession;
    }

    /**
     * Loads OfferPrivateSession_ by name and calls its static getInstance_(Context) through
     * reflection. Each reflective failure is rethrown as IllegalStateException with the cause
     * attached. An exception thrown inside getInstance_ arrives as InvocationTargetException.
     */
    private OfferPrivateSession createPrivateSession() {
        Class<?> privateSessionClass;
        OfferPrivateSession instance = null;

        try {
            if (context == null) {
                throw new IllegalStateException(
                        "Offers Error: No static context set yet");
            }
            privateSessionClass = Class
                    .forName("com.velteno.liboffers.session.OfferPrivateSession_");

            Method getInstanceMethod = privateSessionClass.getMethod("getInstance_", Context.class);
            Object obj = getInstanceMethod.invoke(null, context);
            // A returned object of another type would throw ClassCastException, which none of
            // these catch blocks handle.
            instance = (OfferPrivateSession) obj;

        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(
                    "Offers Error: Unable to get the private session class", e);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(
                    "Offers Error: Unable to get the getInstance() method", e);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(
                    "Offers Error: Unable to call method", e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(
                    "Offers Error: Unable to call method", e);
        }
        return instance;
    }

}
