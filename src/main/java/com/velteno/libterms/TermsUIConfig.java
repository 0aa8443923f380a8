/*
 * Holds seventeen nullable Integer UI settings for the Terms screens, given as colors or images,
 * and turns them into a flat list and back. uiConfigAsArrayList writes the fields in a fixed
 * order, and uiConfigFromList reads them back by the same indices. A config therefore survives a
 * round trip through uiConfigFromList(config.uiConfigAsArrayList()) with every field unchanged,
 * null values included.
 */
package com.velteno.libterms;

import java.util.ArrayList;
import java.util.List;

/**
* This class holds UI values for the Terms UI
* */

public final class TermsUIConfig {

    /**
     * No field has a default. Any field left unset stays null and is carried as null through both
     * list conversions.
     */
    public Integer introTitleColor;

    public Integer introTextColor;

    public Integer labelColor;

    public Integer linkButtonTextColor;

    public Integer acceptButtonTextColor;

    /**
     * Although deprecated, this field still holds index 5 in the list form. Removing it would
     * shift every later index and break lists built by the other side.
     */
    @Deprecated
    public Integer declineButtonTextColor;
    public Integer linkButtonBackgroundImage;

    public Integer ageEditTextColor;

    public Integer activityBackgroundImage;

    public Integer acceptButtonBackgroundImage;

    /**
     * Although deprecated, this field still holds index 8 in the list form, so it cannot be
     * dropped without renumbering every later index.
     */
    @Deprecated
    public Integer declineButtonBackgroundImage;

    public Integer ageEditTextBackgroundImage;
    public Integer ageSeekBarTextBackgroundImage;

    public Integer ageSeekBarThumbImage;

    public Integer ageSeekBarProgressImage;

    public Integer ageSeekBarTextColor;
    public Integer linkTextColor;

    /**
     * Create an ArrayList of all the fields in this class
     * @return an ArrayList of Integer objects
     */
    public ArrayList<Integer> uiConfigAsArrayList ()
    {
        // The capacity of 17 matches the number of fields and the exact size uiConfigFromList
        // demands. Adding a field means raising both numbers and appending it in both methods at
        // the same index.
        ArrayList<Integer> list = new ArrayList<Integer>(17);
            list.add(this.introTitleColor);
            list.add(this.introTextColor);
            list.add(this.labelColor);
            list.add(this.linkButtonTextColor);
            list.add(this.acceptButtonTextColor);
            list.add(this.declineButtonTextColor);
            // The order here is not declaration order. For example, ageEditTextColor sits at index
            // 6, while linkButtonBackgroundImage, declared before it, sits at 9. uiConfigFromList
            // depends on exactly this order.
            list.add(this.ageEditTextColor);
            list.add(this.acceptButtonBackgroundImage);
            list.add(this.declineButtonBackgroundImage);
            list.add(this.linkButtonBackgroundImage);
            list.add(this.ageEditTextBackgroundImage);
            list.add(this.activityBackgroundImage);
            list.add(this.ageSeekBarTextBackgroundImage);
            list.add(this.ageSeekBarProgressImage);
            list.add(this.ageSeekBarThumbImage);
            list.add(this.ageSeekBarTextColor);
            list.add(this.linkTextColor);
        return list;
    }

    /**
     * Create a TermsUIConfig object from an ArrayList of values
     * @param arrayList - ArrayList containing valid values for TermsUIConfig.
     * @return TermsUIConfig object created from the values provided
     */
    public static TermsUIConfig uiConfigFromList(List<Integer> arrayList)
    {
        // A null list, or a list of any other size such as 16 or 18, is rejected. Elements
        // themselves may be null and are copied as they are.
        if (arrayList!=null && arrayList.size() == 17) {
            TermsUIConfig uiConfig = new TermsUIConfig();
            uiConfig.introTitleColor = arrayList.get(0);
            uiConfig.introTextColor = arrayList.get(1);
            uiConfig.labelColor = arrayList.get(2);
            uiConfig.linkButtonTextColor = arrayList.get(3);
            uiConfig.acceptButtonTextColor = arrayList.get(4);
            uiConfig.declineButtonTextColor = arrayList.get(5);
            uiConfig.ageEditTextColor = arrayList.get(6);
            uiConfig.acceptButtonBackgroundImage = arrayList.get(7);
            uiConfig.declineButtonBackgroundImage = arrayList.get(8);
            uiConfig.linkButtonBackgroundImage = arrayList.get(9);
            uiConfig.ageEditTextBackgroundImage = arrayList.get(10);
            uiConfig.activityBackgroundImage = arrayList.get(11);
            uiConfig.ageSeekBarTextBackgroundImage = arrayList.get(12);
            uiConfig.ageSeekBarProgressImage = arrayList.get(13);
            uiConfig.ageSeekBarThumbImage = arrayList.get(14);
            uiConfig.ageSeekBarTextColor = arrayList.get(15);
            uiConfig.linkTextColor = arrayList.get(16);
            return uiConfig;
        }
        else {
            throw new IllegalArgumentException("Incorrect arrayList supplied");
        }
    }
}
