package com.fenronia.browser.widget;

import android.content.DialogInterface;

/**
 * Place holder of new dialog callbacks...
 */
public interface DialogCallbacks {

    /**
     * Return value decides whether a single-choice click closes the dialog.
     */
    public interface ChoiceClickListener {
        /**
         * Return true to dismiss the dialog after the click,
         * otherwise return false.
         */
        public boolean onClick(DialogInterface i, int whichButton);
    }

}
