/*
 * Closes the track-info progress dialog on the outer screen, then shows a long toast saying the
 * track info could not be fetched.
 */
package com.sydeZa;

import android.widget.Toast;

final class Audio545098ShowLookupError implements Runnable {
    final Audio545098 outer;
    Audio545098ShowLookupError(Audio545098 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio545098.DIALOG_TRACK_INFO_PROGRESS);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
