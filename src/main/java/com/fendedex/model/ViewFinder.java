package com.fendedex.model;

import android.app.Dialog;
import android.view.View;

final class ViewFinder {
    /**
     * The dialog's view with that id, typed by the caller; null when the layout has none.
     */
    @SuppressWarnings("unchecked")
    static <T extends View> T findView(Dialog dialog, int id) {
        return (T) dialog.findViewById(id);
    }
}
