/*
 * Downloads offer data on a background thread and reports the outcome to a listener on the main
 * thread. performDownload stores the listener weakly, builds a REST service bound to the request
 * parameters, and tries the download up to three times. It then posts either a success or a
 * failure callback through a Handler on the main looper. listenerRef, restService and errorMessage
 * are instance fields that each call overwrites, so they are shared by overlapping calls on the
 * same instance.
 */
package com.velteno.liboffers.http;

import android.content.Context;
import android.os.Handler;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.http.REST.OfferDataDownloadResult;
import com.velteno.liboffers.http.REST.OfferDataRESTService;
import com.velteno.liboffers.http.REST.Restlet.OfferDataRestletServiceController;
import com.velteno.liboffers.user.UuidManager;
import com.velteno.liboffers.utils.OffersLog;

import java.lang.ref.WeakReference;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean
public class OfferDataDownloadControllerImpl implements OfferDataDownloadController
{
    @RootContext
    Context context;

    @Bean
    UuidManager uuidManager;

    /**
     * Held weakly so this controller does not keep the listener alive. It starts empty, so a
     * failure reported before any listener was stored is only logged.
     */
    private WeakReference<OfferDataDownloadControllerListener> listenerRef = new WeakReference<OfferDataDownloadControllerListener>(null);

    /**
     * Holds the localized message of the most recent exception caught in downloadWithRetries.
     * Nothing clears it between calls, so a failure with no exception reports whatever an earlier
     * attempt left, or null.
     */
    private String errorMessage;
    private OfferDataRESTService restService = null;

    /**
     * Any throwable is routed to notifyFailed, including the IllegalArgumentException for a null
     * listener and errors while building the parameters. Because a null listener is rejected
     * before setListener runs, that failure goes to whichever listener an earlier call stored, if
     * it is still reachable.
     */
    @Background
    @Override
    public void downloadOfferData(String baseUrl,
                                  OfferSession.StoreType storeType,
                                  OfferDataDownloadControllerListener listener,
                                  String countryCode,
                                  String underAge)
    {
        try
        {
            OffersLog.d("Offers", "Connecting to url " + baseUrl);
            // The uuid and all device details are read here, on the background thread.
            final OfferDataRequestParameters parameters = new OfferDataRequestParameters(context, baseUrl, storeType, uuidManager.getUuid(), countryCode, underAge);
            performDownload(parameters, listener);
        }
        catch (Throwable t)
        {
            notifyFailed("Error downloading Offer data: " + t);
        }
    }

    void performDownload(OfferDataRequestParameters parameters, OfferDataDownloadControllerListener listener)
    {

        // The check runs before setListener, so a null listener never replaces the stored
        // reference.
        if (listener == null)
        {
            throw new IllegalArgumentException("Invalid Listener");
        }

        setListener(listener);
        // A fresh service is built for every call, bound to these parameters.
        createRestService(parameters);

        OfferDataDownloadResult result = downloadWithRetries();

        // Success needs both a result and a non-null container. Otherwise the reason passed on is
        // the last recorded exception message.
        if (result == null || result.getOfferDataContainer() == null)
        {
            notifyFailed(errorMessage);
        }
        else
        {
            notifyDownloaded(parameters.baseUrl, result);
        }

    }

    private void setListener(OfferDataDownloadControllerListener listener)
    {
        listenerRef = new WeakReference<OfferDataDownloadControllerListener>(listener);
    }

    private void createRestService(OfferDataRequestParameters parameters)
    {
        restService = new OfferDataRestletServiceController(parameters);
    }

    /**
     * Calls the service until one result has a non-null container, for at most MAX_ATTEMPTS
     * attempts, with no delay between them. Example: attempt 1 throws and attempt 2 returns a
     * container, so attemptNumber is 2 and the loop stops. If all three attempts throw, result
     * stays null.
     */
    private OfferDataDownloadResult downloadWithRetries()
    {
        final int MAX_ATTEMPTS = 3;
        int attemptNumber = 0;
        OfferDataDownloadResult result = null;
        do
        {
            try
            {
                result = restService.downloadOfferData();
            }
            catch (Throwable t)
            {
                OffersLog.e("Offers", "Error downloading offer data (attempt " + (attemptNumber + 1) + "): " + t);
                errorMessage = t.getLocalizedMessage();
            }
            // Counted after every attempt, whether it threw or returned an empty container.
            attemptNumber++;
        } while (attemptNumber < MAX_ATTEMPTS && (result == null || result.getOfferDataContainer() == null));
        return result;
    }

    private void notifyDownloaded(final String url, final OfferDataDownloadResult result)
    {

        try
        {
            OffersLog.d("Offers", "Offer data download complete [URL " + url + "]");
            // The listener is resolved here on the background thread. The Runnable then captures a
            // strong reference, which keeps the listener alive until the Runnable runs.
            final OfferDataDownloadControllerListener listener = listenerRef.get();
            if (listener != null)
            {
                OffersLog.d("Offers", "Informing handler of offer data download finished");
                Runnable notifyListenerFinished = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The container is unwrapped on the main thread, so anything thrown here
                        // escapes this method's try block.
                        listener.offerDataDownloaded(result.getOfferDataContainer().getData(),
                                result.getCacheExpiryTime()
                        );
                    }
                };

                // Posting makes the callback arrive on the UI thread some time after this method
                // returns.
                Handler mainHandler = new Handler(context.getMainLooper());
                mainHandler.post(notifyListenerFinished);

            }
            else
            {
                OffersLog.d("Offers", "Listener not available after offer data download completion");
            }
        }
        catch (Throwable t)
        {
            // Only the lookup and the posting are covered here, not the callback itself.
            OffersLog.e("Offers", "Error occurred whilst calling onOfferDataDownloaded: " + t);
        }

    }

    /**
     * Mirrors notifyDownloaded. reason can be null when no exception message was recorded.
     */
    private void notifyFailed(final String reason)
    {

        try
        {
            OffersLog.d("Offers", "Failed to download offer data [reason " + reason + "]");
            final OfferDataDownloadControllerListener listener = listenerRef.get();
            if (listener != null)
            {
                OffersLog.d("Offers", "Informing listener of offer data download ");
                Runnable notifyListenerFailed = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        listener.offerDataDownloadFailed(reason);
                    }
                };

                Handler mainHandler = new Handler(context.getMainLooper());
                mainHandler.post(notifyListenerFailed);

            }
            else
            {
                OffersLog.d("Offers", "Listener not available after offer data download completion");
            }
        }
        catch (Throwable t)
        {
            OffersLog.e("Offers", "Error occurred whilst calling onOfferDataDownloadFailed: " + t);
        }

    }


}
