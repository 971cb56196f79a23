/*
 * Closes the getting-track-info progress dialog on the outer screen, then shows a long toast
 * saying track info could not be fetched.
 */
package com.sydeZa;

import android.widget.Toast;

final class Audio545100ShowLookupError implements Runnable {
    final Audio545100 outer;
    Audio545100ShowLookupError(Audio545100 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio545100.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
