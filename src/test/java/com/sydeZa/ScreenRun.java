/*
 * Runs each chosen screen in the Android host with native graphics, waits until its playlist list
 * has rows, prints its shown texts and saves a drawing of its window as a PNG. Each screen gets a
 * fresh host. The checks run after the picture is written, so a failing screen still leaves its
 * picture behind.
 */
package com.sydeZa;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: starts the screen named by -Dscreen (every screen when none is named) in the
 * Android host, prints the texts it shows and writes a picture of it to target/screens/NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenRun
{
    @Test
    public void screenShowsItsPlaylist() throws Exception
    {
        String named = System.getProperty("screen");
        // The property is a comma-separated list, so -Dscreen=Audio545098,Audio545100 runs two
        // screens. When it is absent or empty, the four screens listed here run.
        String[] screens = (named != null && named.length() > 0 ? named.split(",")
            : new String[]{"Audio545098", "Audio545100", "AudioplayerActivity", "Audioplayer_1588936471_544c525249"});
        for (String name : screens)
        {
            ScreenHost host = new ScreenHost();
            // asSubclass throws ClassCastException when the named class is not an Activity, so a
            // wrong name fails before anything starts.
            Class<? extends Activity> screen = Class.forName("com.sydeZa." + name).asSubclass(Activity.class);
            Activity activity = host.start(screen).get();
            RecyclerView list = activity.findViewById(R.id.recycler);
            // The null check comes first so getItemCount is never called on a list that has no
            // adapter yet.
            host.settleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
            host.settle();

            String texts = ScreenHost.texts(activity);
            System.out.println("== " + name + "\n" + texts);
            View window = activity.getWindow().getDecorView();
            Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(picture));
            File file = new File("target/screens/" + name + ".png");
            // mkdirs creates target/screens on the first run. Its result is not checked, since it
            // also returns false when the folder already exists.
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file))
            {
                // PNG is lossless, so the quality value of 100 has no effect on the output.
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: " + file.getAbsolutePath());

            // The screens with music controls show their idle title; every screen shows its first track.
            assertTrue(texts, activity.findViewById(R.id.track_title) == null || texts.contains(activity.getString(R.string.no_track)));
            // getIdentifier returns 0 when there is no array named NAME_track_titles.
            // getStringArray(0) then throws, so each screen that runs needs such an array with at
            // least one entry.
            int titles = activity.getResources().getIdentifier(name + "_track_titles", "array", activity.getPackageName());
            assertTrue(texts, texts.contains(activity.getResources().getStringArray(titles)[0]));
        }
    }
}
