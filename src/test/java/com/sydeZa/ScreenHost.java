package com.sydeZa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Joins the app inside Robolectric as Android would: bindService reaches the real AudioService's
 * binder, every startService (also from a PendingIntent) reaches the real service, the media
 * shadows know the bundled assets (their length and their Vorbis tags) and a small media store
 * takes the sounds that SetRingtoneService registers.
 */
final class ScreenHost
{
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    private final Map<String, Service> services = new HashMap<>();
    private int startId;

    ScreenHost() throws IOException
    {
        // A fresh process: no local broadcast receivers of an earlier one, empty static slots.
        close();
        Audio545098_PlaylistManager.setCurrentPlaylist(null);
        Audio545100_PlaylistManager.setCurrentPlaylist(null);
        knowAssets();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        audioService = (AudioService) service(AudioService.class.getName());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
            audioService.onBind(new Intent(app, AudioService.class)));
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    /** Ends the process: the screens' local broadcast receivers go with it. */
    static void close()
    {
        try
        {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    <T extends Activity> ActivityController<T> start(Class<T> screen)
    {
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        settle();
        return controller;
    }

    /** Runs the app until nothing is left to do: main looper, started services, worker loopers. */
    void settle()
    {
        for (int round = 0; round < 100; round++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            boolean moved = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null)
            {
                service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
                moved = true;
            }
            for (Looper looper : ShadowLooper.getAllLoopers())
            {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive() && !shadowOf(looper).isIdle())
                {
                    shadowOf(looper).idle();
                    moved = true;
                }
            }
            if (!moved && shadowOf(Looper.getMainLooper()).isIdle())
            {
                return;
            }
        }
    }

    /** Settles until the condition holds, for work on threads of its own (lookups, HTTP). */
    void settleUntil(BooleanSupplier condition)
    {
        for (int i = 0; i < 500; i++)
        {
            settle();
            if (condition.getAsBoolean())
            {
                return;
            }
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
        throw new AssertionError("The app did not get there in 5 s");
    }

    private Service service(String className)
    {
        Service service = services.get(className);
        if (service == null)
        {
            try
            {
                service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
            }
            catch (ClassNotFoundException e)
            {
                throw new IllegalStateException(e);
            }
            services.put(className, service);
        }
        return service;
    }

    /** The texts the screen shows, top to bottom, one per line. */
    static String texts(Activity activity)
    {
        StringBuilder out = new StringBuilder();
        collectTexts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collectTexts(View view, StringBuilder out)
    {
        if (view.getVisibility() != View.VISIBLE)
        {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /**
     * An asset is opened as a stretch of the resource package, so its offset names it. Each asset
     * gets its real length and tags, read from its Ogg Vorbis headers.
     */
    private void knowAssets() throws IOException
    {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        Map<DataSource, ShadowMediaPlayer.MediaInfo> media = new HashMap<>();
        for (String name : app.getAssets().list(""))
        {
            if (name.endsWith(".ogg"))
            {
                AssetFileDescriptor afd = app.getAssets().openFd(name);
                DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                byte[] ogg;
                try (InputStream in = app.getAssets().open(name))
                {
                    ogg = in.readAllBytes();
                }
                media.put(source, new ShadowMediaPlayer.MediaInfo(oggMillis(ogg), 0));
                addTags(source, ogg);
            }
        }
        ShadowMediaPlayer.setMediaInfoProvider(media::get);
    }

    /** Length in ms: the last page's granule position over the sample rate in the first header. */
    private static int oggMillis(byte[] ogg)
    {
        String text = new String(ogg, StandardCharsets.ISO_8859_1);
        long rate = le(ogg, text.indexOf("\u0001vorbis") + 12, 4);
        return (int) (le(ogg, text.lastIndexOf("OggS") + 6, 8) * 1000 / rate);
    }

    /** The comment header's TITLE, ARTIST, ALBUM and DATE entries. */
    private static void addTags(DataSource source, byte[] ogg)
    {
        String[] names = {"TITLE=", "ARTIST=", "ALBUM=", "DATE="};
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
            MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
        int at = new String(ogg, StandardCharsets.ISO_8859_1).indexOf("\u0003vorbis") + 7;
        at += 4 + (int) le(ogg, at, 4);
        long count = le(ogg, at, 4);
        at += 4;
        for (long i = 0; i < count; i++)
        {
            int length = (int) le(ogg, at, 4);
            String entry = new String(ogg, at + 4, length, StandardCharsets.UTF_8);
            at += 4 + length;
            for (int k = 0; k < names.length; k++)
            {
                if (entry.toUpperCase().startsWith(names[k]))
                {
                    ShadowMediaMetadataRetriever.addMetadata(source, keys[k], entry.substring(names[k].length()));
                }
            }
        }
    }

    private static long le(byte[] data, int at, int length)
    {
        long value = 0;
        for (int i = length - 1; i >= 0; i--)
        {
            value = (value << 8) | (data[at + i] & 0xff);
        }
        return value;
    }

    /** The platform's media store, cut to what registering a sound uses. */
    public static final class MediaStoreProvider extends ContentProvider
    {
        private final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate()
        {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values)
        {
            rows.add(new ContentValues(values));
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri)
        {
            int id = (int) ContentUris.parseId(uri);
            return (id >= 1 && id <= rows.size() ? rows.get(id - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE) : null);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder)
        {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args)
        {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args)
        {
            return 0;
        }
    }
}
