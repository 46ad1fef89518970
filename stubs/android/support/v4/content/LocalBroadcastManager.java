// Stand-in for the support library's android.support.v4.content.LocalBroadcastManager, which no
// registry here serves. Only the members this project calls.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Delivers intents to the receivers registered in this process. A broadcast reaches every
 * receiver with a matching filter later, on the main thread, whatever thread sends it.
 */
public final class LocalBroadcastManager {
    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<BroadcastReceiver, List<IntentFilter>> receivers = new LinkedHashMap<>();

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // Unlike the support library, which creates one instance on the first call and keeps it,
        // this stub replaces the instance whenever the application context differs, so the old
        // instance's registered receivers no longer get broadcasts sent through getInstance.
        if (instance == null || instance.appContext != appContext) {
            instance = new LocalBroadcastManager(appContext);
        }
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        List<IntentFilter> filters = receivers.get(receiver);
        if (filters == null) {
            filters = new ArrayList<>();
            receivers.put(receiver, filters);
        }
        filters.add(filter);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        receivers.remove(receiver);
    }

    public boolean sendBroadcast(final Intent intent) {
        final List<BroadcastReceiver> matching = new ArrayList<>();
        synchronized (this) {
            String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
            for (Map.Entry<BroadcastReceiver, List<IntentFilter>> entry : receivers.entrySet()) {
                for (IntentFilter filter : entry.getValue()) {
                    if (filter.match(intent.getAction(), type, intent.getScheme(), intent.getData(),
                            intent.getCategories(), "LocalBroadcastManager") >= 0) {
                        matching.add(entry.getKey());
                        break;
                    }
                }
            }
        }
        if (matching.isEmpty()) {
            return false;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BroadcastReceiver receiver : matching) {
                    boolean registered;
                    synchronized (LocalBroadcastManager.this) {
                        registered = receivers.containsKey(receiver);
                    }
                    if (registered) {
                        receiver.onReceive(appContext, intent);
                    }
                }
            }
        });
        return true;
    }
}
