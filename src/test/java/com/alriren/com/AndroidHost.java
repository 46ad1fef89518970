package com.alriren.com;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plays Android's part for the app's services under Robolectric: it creates each service once and
 * keeps it, delivers start intents (also those the services send each other), runs IntentService
 * workers and AsyncTasks to their end, delivers local broadcasts, and records those the app sends
 * to its clients.
 */
class AndroidHost {
    /**
     * Only broadcasts with one of these actions are recorded, so a test waiting for any other
     * action sees nothing.
     */
    private static final String[] CLIENT_ACTIONS = {
            "com.example.app.AudioCache.broadcast.STATUS_CHANGE",
            "com.example.app.AudioCache.broadcast.DOWNLOADING",
            "com.example.app.AudioCache.broadcast.DOWNLOADED",
            "com.example.app.AudioCache.broadcast.ALREADY_IN_CACHE",
            "com.example.app.AudioCache.broadcast.DELETED",
            "com.example.app.AudioCache.broadcast.LOADED",
            "com.example.app.AudioCache.broadcast.SAVED",
            "com.example.app.AudioCache.broadcast.CANCELLED",
            "com.example.app.AudioCache.broadcast.ERROR",
            PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED",
            PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
            PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED",
            PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED",
            PlaylistManager.getActionPrefix() + "broadcast.ERROR",
    };

    final Application app = RuntimeEnvironment.getApplication();
    /** Every client broadcast received, in order. */
    final List<Intent> broadcasts = new ArrayList<>();

    /**
     * One instance per class, kept until destroy removes it.
     */
    private final Map<Class<?>, Service> services = new LinkedHashMap<>();
    private final ShadowApplication shadowApp = shadowOf(app);
    /**
     * Counts AsyncTasks handed to taskThread that have not finished yet; runUntilIdle waits for it
     * to reach zero.
     */
    private final AtomicInteger pendingTasks = new AtomicInteger();
    /**
     * A single thread, so tasks run one at a time in the order they were submitted.
     */
    private final ExecutorService taskThread = Executors.newSingleThreadExecutor();
    /**
     * Raised on each delivery, so every start gets a new id, across all services.
     */
    private int startId;

    AndroidHost() {
        // Tasks run on a real thread instead of waiting on a looper. The count is raised before
        // the task is queued, so runUntilIdle never sees zero while a task is waiting to run.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            pendingTasks.incrementAndGet();
            taskThread.execute(() -> {
                try {
                    task.run();
                } finally {
                    // In finally, so a task that throws still lets runUntilIdle return.
                    pendingTasks.decrementAndGet();
                }
            });
        });

        IntentFilter filter = new IntentFilter();
        for (String action : CLIENT_ACTIONS)
            filter.addAction(action);
        // An intent that carries CATEGORY_DEFAULT only matches a filter that lists it too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** The running service of that class, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass);
        if (service == null) {
            // create() runs onCreate, so the service is ready for onBind and onStartCommand.
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        return (T) service;
    }

    /** Delivers a start intent as startService does, then runs everything it sets off. */
    void start(Intent intent) {
        deliver(intent);
        runUntilIdle();
    }

    /** Binds AudioCacheService through its ServiceBinder and calls the method named. */
    Object call(String methodName, Object... args) throws Exception {
        // onBind has to return a ServiceBinder; any other binder fails this cast.
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>)
                service(AudioCacheService.class).onBind(new Intent(app, AudioCacheService.class));
        AudioCacheService service = binder.getService();
        // Walks up the superclasses so private and inherited methods are found. The first match by
        // name and argument count wins, so overloads with the same count are not told apart.
        for (Class<?> type = service.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    Object result = method.invoke(service, convert(method.getParameterTypes(), args));
                    // Runs whatever the call set off before returning, so a test can check
                    // broadcasts right away.
                    runUntilIdle();
                    return result;
                }
            }
        }
        throw new NoSuchMethodException(methodName);
    }

    /** Destroys a running service, as Android does when it stops one, and runs what follows. */
    void destroy(Class<? extends Service> serviceClass) {
        // Removed first, so the next service() call creates a new instance, as after a real
        // restart.
        Service service = services.remove(serviceClass);
        if (service != null)
            service.onDestroy();
        // Runs even when no service was running.
        runUntilIdle();
    }

    /** Does Android's part until nothing is left to do. */
    void runUntilIdle() {
        Looper mainLooper = Looper.getMainLooper();
        boolean busy = true;
        // Loops until one whole pass leaves the main looper idle and starts no service, because
        // each step can queue work for the others.
        while (busy) {
            shadowOf(mainLooper).idle();
            for (Service service : new ArrayList<>(services.values())) {
                if (service instanceof IntentService) {
                    // Each IntentService handles its intents on its own looper, taken from its
                    // private field.
                    Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                    shadowOf(looper).idle();
                }
            }
            // Busy-waits for background tasks. Their results post back to the main looper, which
            // is checked just below.
            while (pendingTasks.get() > 0)
                Thread.yield();
            busy = !shadowOf(mainLooper).isIdle();
            Intent next;
            // Intents passed to startService are queued by the shadow application. Delivering one
            // can queue more work, so another pass is forced.
            while ((next = shadowApp.getNextStartedService()) != null) {
                deliver(next);
                busy = true;
            }
        }
    }

    private void deliver(Intent intent) {
        try {
            Class<? extends Service> serviceClass =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // Flags are always 0.
            service(serviceClass).onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(intent.toString(), e);
        }
    }

    /**
     * Lets string arguments reach boolean and int parameters; any other argument is passed
     * unchanged.
     */
    private static Object[] convert(Class<?>[] types, Object[] args) {
        Object[] result = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            if (arg instanceof String && types[i] == boolean.class)
                arg = Boolean.parseBoolean((String) arg);
            else if (arg instanceof String && types[i] == int.class)
                arg = Integer.parseInt((String) arg);
            result[i] = arg;
        }
        return result;
    }
}
