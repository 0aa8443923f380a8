/*
 * Connects Unity game code to the Terms library. Unity calls the OnUIThread methods, which store
 * session settings and post the real work to the activity's UI thread. initialiseTermsSession
 * builds a Terms instance through TermsFactory with this object as its listener, and the listener
 * callbacks forward events to whichever Unity object and method were registered for that callback
 * identifier. The query methods read the shared terms field once and return null or false when no
 * session exists. The show methods need an initialised session; without one they log an error and
 * start nothing.
 */
package com.velteno.termsunityplugin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.velteno.libterms.Terms;
import com.velteno.libterms.TermsFactory;
import com.velteno.libterms.TermsListener;
import com.velteno.libterms.TermsUIConfig;

import java.lang.reflect.Method;
import java.util.HashMap;

/**	
 * Dynamically linked code is used to send messages back to Unity, avoiding the necessity to include Unity libraries to compile.
 * Many messages are logged with extra verbosity.
 * Failures when calling into Unity are caught and logged rather than crashing the app.
 *
 */
public class TermsUnity implements TermsListener
{
	//=========================================================================================================
	// private member variables
	//=========================================================================================================	
	private static final String LOG_TAG = "TermsUnity";
	
	/**
	 * Set from an ordinal index sent by Unity in initialiseTermsSessionOnUIThread, then passed
	 * unchanged to TermsFactory.
	 */
	private Terms.TermsComplianceLevel complianceLevel; // will be passed by Unity
	/**
	 * Written on the UI thread by initialise and close. Volatile makes that write visible to query
	 * methods called from another thread.
	 */
	private volatile Terms terms;
	private TermsUIConfig uiConfig;
	private boolean preCOPPA = false; // will be passed by Unity
	private boolean useCustomSkin = false; // will be passed by Unity
	private boolean isChinaOnly = false; // will be passed by Unity
	private String resourcePackageName = null;
	private Activity mActivity;

	/**
	 * Holds one map per callback identifier, indexed by ordinal. Each map holds the keys "object"
	 * and "method", naming the Unity target for that callback.
	 */
	private final HashMap[] callbacksArray;

	//=========================================================================================================
	// ctor
	//=========================================================================================================
	public TermsUnity(Activity currentActivity)
	{
		Log.i(LOG_TAG, "Constructor called with currentActivity = " + currentActivity);
		mActivity = currentActivity;
		
		// create arrays to store hashmap object to store custom callbacks registered by Unity game
		callbacksArray = new HashMap[AgeVerificationCallbackIdentifier.TERMS_CALLBACK_LAST_ITEM.ordinal()];
		// The array length equals the ordinal of TERMS_CALLBACK_LAST_ITEM, so that marker gets no
		// slot of its own. Every slot starts as an empty map, so a callback that fires before
		// registration finds no object and sends nothing.
		for (int i = 0 ; i < AgeVerificationCallbackIdentifier.TERMS_CALLBACK_LAST_ITEM.ordinal(); i++) {
			callbacksArray[i] = new HashMap();
		}
	}
	
	//=========================================================================================================
	// Unity Terms Plugin Interface
	//=========================================================================================================
	
	public void initialiseTermsSessionOnUIThread(boolean preCOPPA, boolean useCustomSkin, int complianceLevel, boolean isChinaOnly, String resourcePackageName)
	{
		Log.d(LOG_TAG, "initialiseTermsSessionOnUIThread");
		this.preCOPPA = preCOPPA;
		this.useCustomSkin = useCustomSkin;
		// The int indexes TermsComplianceLevel.values(), so 0 selects the first declared constant.
		// An out-of-range value throws here on the caller's thread before anything is posted. The
		// fields assigned above keep their new values.
		this.complianceLevel = Terms.TermsComplianceLevel.values()[complianceLevel];
		this.isChinaOnly = isChinaOnly;
		this.resourcePackageName = resourcePackageName;
		// The fields are assigned before posting, so the runnable sees this call's settings when
		// it runs later on the UI thread.
		mActivity.runOnUiThread(new Runnable() {
            public void run() {
                initialiseTermsSession();
            }
        });
	}
	
	public void closeTermsSessionOnUIThread()
	{
		Log.d(LOG_TAG, "closeTermsSessionOnUIThread");
		mActivity.runOnUiThread(new Runnable() {
            public void run() {
                closeTermsSession();
            }
        });
	}
	
	public void showTermsUIOnUIThread()
	{
		Log.d(LOG_TAG, "showTermsUIOnUIThread");
		mActivity.runOnUiThread(new Runnable() {
            public void run() {
                showTermsUI();
            }
        });
	}
	
	public void showGAPPAdvisoryOnUIThread()
	{
		Log.d(LOG_TAG, "showGAPPAdvisoryOnUIThread");
		mActivity.runOnUiThread(new Runnable() {
            public void run() {
                showGAPPAdvisory();
            }
        });
	}
	
	public void initialiseTermsSession()
	{
		Log.d(LOG_TAG, "initialiseTermsSession");
		
		if (useCustomSkin)
		{
		}
		
		try
		{
			// Passing this as the listener routes library events into the TermsListener callbacks
			// below. If the factory throws, terms keeps its previous value, which is null on first
			// use.
			terms = TermsFactory.getInstance(mActivity,
					this,
					preCOPPA,
					complianceLevel,
					uiConfig,
					isChinaOnly,
					resourcePackageName
			);
		}
		catch (Throwable t)
		{
			Log.e(LOG_TAG, "Failed to initialise terms session");
			t.printStackTrace();
		}
	}

	public void registerForTermsNotification(int id, String obj, String method) {
		Log.d(LOG_TAG, "registerForTermsNotification");

		Log.d(LOG_TAG, "id = " + id);
		Log.d(LOG_TAG, "obj = " + obj);
		Log.d(LOG_TAG, "method = " + method);
		
		// Only ids from 0 up to one below the LAST_ITEM ordinal are stored. A negative id or an id
		// at or beyond that ordinal is only logged.
		if ((id >= 0) && (id < AgeVerificationCallbackIdentifier.TERMS_CALLBACK_LAST_ITEM.ordinal())) {
		    HashMap<String, String> map = new HashMap<String, String>(2);
		    map.put("object", obj);
		    map.put("method", method);
		    // The map is replaced, not merged, so registering the same id twice keeps only the
		    // latest object and method.
		    callbacksArray[id] = map;
		} else {
			Log.d(LOG_TAG, "Identifier not valid");
		}

	}
	
	public void closeTermsSession()
	{
		Log.d(LOG_TAG, "closeTermsSession");
		try
		{
			// Clearing the reference is all a close does. Afterwards the query methods return null
			// or false, and the show methods fail and log.
			terms = null;
		}
		catch (Throwable t)
		{
			Log.e(LOG_TAG, "Failed to close terms session");
			t.printStackTrace();
		}
	}
	
	public void showTermsUI()
	{
		Log.d(LOG_TAG, "showTermsUI");
		try
		{
			// With no session, terms is null, and the resulting NullPointerException is caught
			// below. The log then shows the manifest message even though the cause is the missing
			// session.
			Intent intent = terms.intentForTermsDialogActivity();
			
			// A null intent starts nothing and logs nothing.
			if (intent != null)
			{
				Log.d(LOG_TAG, "Starting Terms activity intent");
				mActivity.startActivity(intent);
			}
		}
		catch (Throwable t)
		{
			Log.e(LOG_TAG, "Failed to get intent for terms Activity - is this set in the manifest?"); 
			t.printStackTrace();
		}
	}
	
	public void showGAPPAdvisory()
	{
		Log.d(LOG_TAG, "showGAPPAdvisory");
		try
		{
			Intent intent = terms.intentForGAPPAdvisory();
			
			if (intent != null)
			{
				Log.d(LOG_TAG, "Starting GAPPAdvisory activity intent");
				mActivity.startActivity(intent);
			}
		}
		catch (Throwable t)
		{
			Log.e(LOG_TAG, "Failed to get intent for GAPPAdvisory Activity - is this set in the manifest?"); 
			t.printStackTrace();
		}
	}

    public boolean isGAPPAdvisoryRequired() {
        Log.d(LOG_TAG, "isGAPPAdvisoryRequired");
        // Each query reads terms once and checks it for null, so it is safe to call before
        // initialisation, after closing, or while a close runs on the UI thread.
        final Terms current = terms;
        return current != null ? current.isGAPPAdvisoryRequired() : false;
    }

    public String urlForUserAgreement() {
        final Terms current = terms;
        // getDataString yields the intent's data URI as text, which is the URL the library chose
        // for the page.
        return current != null ? current.intentForUserAgreement().getDataString() : null;
    }

    public String urlForPrivacyPolicy() {
        final Terms current = terms;
        return current != null ? current.intentForPrivacyPolicy().getDataString() : null;
    }

    public String textForUserAgreementButton() {
        final Terms current = terms;
        return current != null ? current.textForUserAgreementButton() : null;
    }

    public String textForPrivacyPolicyButton() {
        final Terms current = terms;
        return current != null ? current.textForPrivacyPolicyButton() : null;
    }
    public String textForRealNameSensitiveDialog() {
        final Terms current = terms;
        return current != null ? current.textForRealNameSensitiveDialog() : null;
    }

    //=========================================================================================================
	// TermsListener callbacks
	//=========================================================================================================
	
	// called when Age Verification succeeds
	@Override
	public void ageVerificationCriteriaMet()
	{
		Log.i(LOG_TAG, "ageVerificationCriteriaMet");

		int callbackId = AgeVerificationCallbackIdentifier.CRITERIA_MET.ordinal();
		// The map is empty until Unity registers this id, so obj is null and the check below skips
		// sending. The method name is not checked before it is sent.
		HashMap map = callbacksArray[callbackId];
		String obj = (String)map.get("object");
		String method = (String)map.get("method");
		if (obj != null && obj.length() > 0) {
			// These events carry no payload, so Unity receives the registered method call with an
			// empty string argument.
			sendMessageViaUnity("", obj, method);
		}
	}
	
	// called when Age Verification fails
	@Override
	public void ageVerificationCriteriaNotMet()
	{	
		Log.i(LOG_TAG, "ageVerificationCriteriaNotMet");

		int callbackId = AgeVerificationCallbackIdentifier.CRITERIA_NOT_MET.ordinal();
		HashMap map = callbacksArray[callbackId];
		String obj = (String)map.get("object");
		String method = (String)map.get("method");
		if (obj != null && obj.length() > 0) {
			sendMessageViaUnity("", obj, method);
		}
	}
	
	// called when Age Verification is about to show its pending dialog
	@Override
	public void ageVerificationPendingDialogDisplay()
	{
		Log.i(LOG_TAG, "ageVerificationPendingDialogDisplay");
		// Follows the same lookup-and-forward steps as the other callbacks, using this event's own
		// identifier slot.
		int callbackId = AgeVerificationCallbackIdentifier.PENDING_DIALOG_DISPLAY.ordinal();
		HashMap map = callbacksArray[callbackId];
		String obj = (String)map.get("object");
		String method = (String)map.get("method");
		if (obj != null && obj.length() > 0) {
			sendMessageViaUnity("", obj, method);
		}
	}
    
    @Override
    public void gappAdvisoryPendingDialogDisplay()
    {
        Log.i(LOG_TAG, "gappAdvisoryPendingDialogDisplay");
        // Follows the same lookup-and-forward steps, keyed by the GAPP advisory pending
        // identifier.
        int callbackId = AgeVerificationCallbackIdentifier.GAPP_ADVISORY_PENDING_DIALOG_DISPLAY.ordinal();
        HashMap map = callbacksArray[callbackId];
        String obj = (String)map.get("object");
        String method = (String)map.get("method");
        if (obj != null && obj.length() > 0) {
            sendMessageViaUnity("", obj, method);
        }
    }
	
	// called when the country is real-name sensitive
	@Override
	public void countryIsRealNameSensitive()
	{
		Log.i(LOG_TAG, "countryIsRealNameSensitive");

		// Follows the same lookup-and-forward steps, keyed by the real-name sensitive identifier.
		int callbackId = AgeVerificationCallbackIdentifier.COUNTRY_IS_REAL_NAME_SENSITIVE.ordinal();
		HashMap map = callbacksArray[callbackId];
		String obj = (String)map.get("object");
		String method = (String)map.get("method");
		if (obj != null && obj.length() > 0) {
			sendMessageViaUnity("", obj, method);
		}
	}
	
	//=========================================================================================================
	// private utility methods
	//=========================================================================================================
	
	void sendMessageViaUnity(String message, String gameObjectName, String methodName) {
		// UnitySendMessage is always given a non-null message, so a null message is replaced with
		// an empty string.
		if (null == message)
			message = "";

        try
		{
            // The Unity player class is looked up by name on every send, so this code compiles
            // without Unity libraries. When the class is absent, for example when running outside
            // a Unity app, the exception is caught below and only logged.
            Class<?> cls = Class.forName("com.unity3d.player.UnityPlayer");
            Method m = cls.getMethod("UnitySendMessage", String.class, String.class, String.class);
			Log.d(LOG_TAG, "Sending message " + message + " to " + gameObjectName + " via " + methodName);
			// A null target is passed because UnitySendMessage is a static method. Its arguments
			// are, in order, the game object name, the method name and the message.
			m.invoke(null, gameObjectName, methodName, message);
        } catch(Throwable t) {
        	Log.e(LOG_TAG, "Failed to send message to Unity");
			t.printStackTrace();
        }
	}
}
