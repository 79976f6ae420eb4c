package com.AlmeRix.music;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * HOST STAND-IN: plays the operating system's part for the app under Robolectric, which records
 * started services without running them and connects bound ones only to a registered binder. It
 * keeps one instance of each service, connects the two bound ones (AudioService and
 * AudioCacheService), runs every intent the app starts on its service (an IntentService's
 * onHandleIntent on its own worker thread, waited for) and destroys an IntentService once it
 * stopped itself, answers MediaPlayer for any data source with a one-second track, runs
 * AsyncTasks in order on the calling thread, and (through ManagedDialogs) keeps an activity's
 * dialogs as Android does. It mounts external storage, as a device has it. Used by the start
 * command and the tests.
 */
public final class Host {
    static final int TRACK_MILLIS = 1000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    private int startId;
    private ActivityController<? extends Activity> controller;

    public Host() {
        resetProcessState();
        // a device has its external storage mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // the cache first, as the player binds it when created
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent, cacheIntent.getComponent(),
                service(AudioCacheService.class).onBind(cacheIntent));
        // the player is bound with several actions, so its binder answers every bind but the cache's
        Intent playerIntent = new Intent(app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(playerIntent.getComponent(),
                service(AudioService.class).onBind(playerIntent));
    }

    /**
     * A new process: receivers registered and cache maps kept by earlier runs in this JVM are dropped.
     */
    private static void resetProcessState() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
            Field caches = AudioCacheService.class.getDeclaredField("caches");
            caches.setAccessible(true);
            caches.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The running instance of a service, created on first use.
     */
    public <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
        }
        return cls.cast(service);
    }

    /**
     * Launches the app's launcher activity through the manifest's launcher intent.
     */
    public Activity launch() throws ClassNotFoundException {
        return launch(new Bundle());
    }

    /**
     * Launches the app's launcher activity through the manifest's launcher intent, with extras.
     */
    public Activity launch(Bundle extras) throws ClassNotFoundException {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).putExtras(extras);
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        controller = Robolectric.buildActivity(cls, launch).setup();
        settle();
        return controller.get();
    }

    /**
     * Turns the device: the launched activity is recreated in the other orientation, then settles.
     */
    public Activity rotate() {
        boolean landscape = app.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        RuntimeEnvironment.setQualifiers(landscape ? "+port" : "+land");
        controller.recreate();
        settle();
        return controller.get();
    }

    /**
     * Sends the launched activity to the background and brings it back (onStop, onRestart,
     * onStart, onResume), then settles.
     */
    public void restart() {
        controller.pause().stop().restart().resume();
        settle();
    }

    /**
     * Runs what the app has posted and started until nothing is left.
     */
    public void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            deliver(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void deliver(Intent intent) {
        Class<? extends Service> cls;
        try {
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Service service = service(cls);
        if (intent.getAction() == null && !(service instanceof IntentService)) {
            // Robolectric records a bind as a start too; a bind runs no command
            return;
        }
        int id = ++startId;
        service.onStartCommand(intent, 0, id);
        if (service instanceof IntentService) {
            shadowOf(workerLooper((IntentService) service)).idle();
            if (shadowOf(service).isStoppedBySelf() || shadowOf(service).getStopSelfId() == id) {
                service.onDestroy();
                services.remove(cls);
            }
        }
    }

    private static Looper workerLooper(IntentService service) {
        try {
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * What the screen shows: its title, each row of the track list and the now-playing line with
     * the seek bar's position.
     */
    public static String screenText(Activity activity) {
        StringBuilder text = new StringBuilder();
        text.append("title: ").append(((android.support.v7.app.AppCompatActivity) activity).getSupportActionBar().getTitle()).append('\n');
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            boolean marked = row.findViewById(R.id.track_row_state).getVisibility() == View.VISIBLE;
            text.append(marked ? "> " : "  ").append(rowText(row)).append('\n');
        }
        TextView elapsed = (TextView) activity.findViewById(R.id.time_current);
        // a blinking elapsed time shows as blanks while it is hidden
        String elapsedText = elapsed.getText().toString();
        if (elapsed.getVisibility() != View.VISIBLE) {
            elapsedText = elapsedText.replaceAll(".", " ");
        }
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        text.append("now playing: ").append(((TextView) activity.findViewById(R.id.track_title)).getText())
                .append(" [").append(elapsedText)
                .append(" / ").append(((TextView) activity.findViewById(R.id.time_total)).getText()).append("] ")
                .append("seek bar ").append(seekBar.getProgress()).append('/').append(seekBar.getMax()).append(' ')
                .append(activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "(pause button)" : "(play button)")
                .append('\n');
        return text.toString();
    }

    /**
     * Robolectric's activity keeps dialogs in a map of its own: it prepares a dialog only when it
     * creates it, removes one without dismissing it and saves none with the activity's state. This
     * shadow, named in robolectric.properties, gives the activity Android's own managed dialogs.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @ForType(Activity.class)
        interface Android {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void dismissDialog(int id);

            @Direct
            void removeDialog(int id);
        }

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Android.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(Android.class, realActivity).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Android.class, realActivity).removeDialog(id);
        }
    }

    private static String rowText(View row) {
        return ((TextView) row.findViewById(R.id.track_row_title)).getText() + " - "
                + ((TextView) row.findViewById(R.id.track_row_description)).getText();
    }
}
