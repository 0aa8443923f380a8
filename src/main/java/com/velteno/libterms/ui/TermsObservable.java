/*
 * One lazily created instance serves the whole process. The downloader side stores the result with
 * setDownloadWasSuccessful and then calls notifyEvent. Observers read the flag from the instance,
 * since only the event goes out with the notification.
 */
package com.velteno.libterms.ui;

import java.util.Observable;

/**
 * Tells an open TermsActivity that a terms config download finished, and whether it succeeded.
 */
public class TermsObservable extends Observable {
    private static TermsObservable instance = null;

    /**
     * False until first set. Because the instance is shared, it keeps the last download's result
     * until the next download sets it.
     */
    private boolean downloadWasSuccessful = false;

    public enum Events {
        TERMS_DOWNLOAD_FINISHED
    }

    protected TermsObservable() {
    }

    public static synchronized TermsObservable getInstance() {
        if (instance == null) {
            instance = new TermsObservable();
        }
        return instance;
    }

    public boolean downloadWasSuccessful() {
        return downloadWasSuccessful;
    }

    public void setDownloadWasSuccessful(boolean downloadWasSuccessful) {
        this.downloadWasSuccessful = downloadWasSuccessful;
    }

    public void notifyEvent(Events event) {
        // setChanged comes first because Observable notifies nobody otherwise.
        setChanged();
        notifyObservers(event);
    }
}
