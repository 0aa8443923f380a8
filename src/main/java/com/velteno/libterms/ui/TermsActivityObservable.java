/*
 * One lazily created instance serves the whole process. Only the event goes out with the
 * notification, so the accept path must store the age with setAgeOnAcceptance before calling
 * notifyEvent. Observers then read the age back from the instance.
 */
package com.velteno.libterms.ui;

import java.util.Observable;

/**
 * Tells every observing Terms session that Accept was pressed in TermsActivity, with the age chosen.
 */
public class TermsActivityObservable extends Observable {
    private static TermsActivityObservable instance = null;

    private Integer ageOnAcceptance;

    public enum Events {
        DIALOG_ACCEPT_WAS_PRESSED
    }

    protected TermsActivityObservable() {
    }

    public static synchronized TermsActivityObservable getInstance() {
        if (instance == null) {
            instance = new TermsActivityObservable();
        }
        return instance;
    }

    public Integer getAgeOnAcceptance() {
        return ageOnAcceptance;
    }

    public void setAgeOnAcceptance(Integer ageOnAcceptance) {
        this.ageOnAcceptance = ageOnAcceptance;
    }

    public void notifyEvent(Events event) {
        // Observable ignores notifyObservers unless setChanged was called first, and clears the
        // flag afterwards, so each event needs both calls.
        setChanged();
        notifyObservers(event);
    }
}
