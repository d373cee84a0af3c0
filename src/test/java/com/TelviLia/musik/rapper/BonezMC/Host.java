package com.TelviLia.musik.rapper.BonezMC;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Does the Android host's part for a run under Robolectric, and no more: binds the services the
 * app binds, hands every intent the app starts to the service it names, plays every media source
 * but those marked unplayable, and idles the main looper until the app's workers are quiet.
 */
final class Host {

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final Map<Service, Integer> lastStartIds = new HashMap<>();
    /** Robolectric records each bindService as a started service; Android starts nothing for a bind. */
    private final Set<Intent.FilterComparison> bindIntents = new HashSet<>();
    private final Set<Intent> delivered = Collections.newSetFromMap(new IdentityHashMap<>());

    Host() {
        freshProcess();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The screen binds the audio service under several actions, and the cache service plainly.
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        bindIntents.add(new Intent.FilterComparison(cacheIntent));
        bindIntents.add(new Intent.FilterComparison(
                new Intent("com.TelviLia.musik.rapper.BonezMC.audio.action.START", null, app, AudioService.class)));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(new Intent(app, AudioService.class)));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent, cacheIntent.getComponent(),
                service(AudioCacheService.class).onBind(cacheIntent));
    }

    /** Each run starts as a new process would: statics that outlive Robolectric's reset are cleared. */
    private static void freshProcess() {
        try {
            for (Field field : new Field[] {LocalBroadcastManager.class.getDeclaredField("mInstance"),
                    AudioCacheService.class.getDeclaredField("cacheMaps"), AudioService.class.getDeclaredField("instance")}) {
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Audio488453_PlaylistManager.setCurrentPlaylist(null);
    }

    /** The live instance of a service, created the way Android creates one when it is first needed. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls, new Intent(app, cls)).create().get();
            services.put(cls, service);
        }
        return (T) service;
    }

    /** The media player refuses this URL, as it would a file it cannot read. */
    void unplayable(String url) {
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("Prepare failed: " + url));
    }

    /** Starts the launcher activity as the launcher would, then settles. */
    Audio488453 launch(Intent intent) {
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Audio488453.class);
        }
        Audio488453 activity = Robolectric.buildActivity(Audio488453.class, intent).setup().get();
        settle();
        return activity;
    }

    /** Records the local broadcasts with these actions from now on. */
    List<Intent> broadcasts(String... actions) {
        final List<Intent> seen = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent);
            }
        }, filter);
        return seen;
    }

    /** Lets the given playing time pass on the main looper, then settles. */
    void play(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    /** Delivers started intents and idles the main looper until nothing is left to do (10 s at most). */
    void settle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + 10000L;
        int quietRounds = 0;
        while (quietRounds < 3 && System.currentTimeMillis() < deadline) {
            boolean busy = !main.isIdle();
            main.idle();
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                deliver(started);
                busy = true;
            }
            busy |= finishQuietIntentServices() | asyncTasksRunning();
            quietRounds = busy ? 0 : quietRounds + 1;
            if (busy) {
                sleep();
            }
        }
    }

    private void deliver(Intent intent) {
        if (bindIntents.contains(new Intent.FilterComparison(intent)) || !delivered.add(intent)) {
            return;
        }
        try {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = service(cls);
            int startId = lastStartIds.getOrDefault(service, 0) + 1;
            lastStartIds.put(service, startId);
            service.onStartCommand(intent, 0, startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** An IntentService that has stopped itself for its last start is destroyed, as Android does. */
    private boolean finishQuietIntentServices() {
        boolean busy = false;
        for (Service service : new ArrayList<>(services.values())) {
            Integer lastId = lastStartIds.get(service);
            if (!(service instanceof IntentService) || lastId == null) {
                continue;
            }
            if (shadowOf(service).getStopSelfId() == lastId) {
                service.onDestroy();
                services.values().remove(service);
                lastStartIds.remove(service);
            }
            busy = true;
        }
        return busy;
    }

    /**
     * execute() queues a task on SERIAL_EXECUTOR, whose mActive stays set from hand-off until the task
     * has posted its result; the pool alone shows a just-handed-off task neither active nor queued.
     */
    private static boolean asyncTasksRunning() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        Object serial = AsyncTask.SERIAL_EXECUTOR;
        try {
            Field active = serial.getClass().getDeclaredField("mActive");
            active.setAccessible(true);
            synchronized (serial) {
                if (active.get(serial) != null) {
                    return true;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
