package com.solroRix.wandrabywg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric, which runs no service by itself: starts a screen from its
 * launcher entry, hands started intents to the services' onStartCommand, destroys services that
 * stopped, and idles the main looper until background work (AsyncTasks, IntentService and other
 * HandlerThread loopers) has ended. Binding is done by HostInstrumentation.
 */
public final class ServiceHost {
    private static final long DEFAULT_TIMEOUT_MS = 10000;

    private ServiceHost() {
    }

    private static HostInstrumentation host() {
        Object shadow = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        if (!(shadow instanceof HostInstrumentation)) {
            throw new AssertionError("robolectric.properties must declare shadows=" + HostInstrumentation.class.getName());
        }
        return (HostInstrumentation) shadow;
    }

    /** The MAIN/LAUNCHER intent the manifest declares for screen. */
    public static Intent launcherIntent(Class<? extends Activity> screen) {
        Application app = RuntimeEnvironment.getApplication();
        Intent query = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(query, 0)) {
            if (info.activityInfo.name.equals(screen.getName())) {
                return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            }
        }
        throw new AssertionError(screen.getName() + " has no launcher entry in the manifest");
    }

    /** Starts screen from its launcher entry up to resumed, then settles. */
    public static <T extends Activity> ActivityController<T> start(Class<T> screen) {
        return start(screen, launcherIntent(screen));
    }

    /** Starts screen with intent up to resumed, then settles. */
    public static <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        settle();
        return controller;
    }

    public static void settle() {
        settle(DEFAULT_TIMEOUT_MS);
    }

    /** Runs started services, the main looper and background work until all are quiet. */
    public static void settle(long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            boolean worked = step();
            String busy = busy();
            if (!worked && busy == null) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("still busy after " + timeoutMs + " ms: " + busy);
            }
            if (busy != null) {
                sleep();
            }
        }
    }

    /** Settles again and again until done answers true (true) or timeoutMs passes (false). */
    public static boolean settleUntil(BooleanSupplier done, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            step();
            sleep();
        }
        return true;
    }

    /** The running instance of cls the host made, or null. */
    public static <S extends Service> S service(Class<S> cls) {
        for (HostInstrumentation.Record record : host().records.values()) {
            if (record.service.getClass() == cls) {
                return cls.cast(record.service);
            }
        }
        return null;
    }

    /** Hands intent to its service's onStartCommand now (creating the service first if needed). */
    @SuppressWarnings("unchecked")
    public static <S extends Service> S startService(Intent intent) {
        HostInstrumentation host = host();
        ComponentName component = host.resolve(intent);
        if (component == null) {
            throw new AssertionError("no service of the app for " + intent);
        }
        HostInstrumentation.Record record = host.record(component, intent);
        ShadowService shadow = shadowOf(record.service);
        ReflectionHelpers.setField(shadow, "selfStopped", false);
        ReflectionHelpers.setField(shadow, "stopSelfId", -1);
        ReflectionHelpers.setField(shadow, "stopSelfResultId", -1);
        record.started = true;
        host.handed.add(intent);
        record.service.onStartCommand(intent, 0, ++record.lastStartId);
        return (S) record.service;
    }

    /** Every intent handed to a service's onStartCommand so far, in order. */
    public static List<Intent> handedIntents() {
        return new ArrayList<>(host().handed);
    }

    /** One round: deliver started and stopped intents, idle the main looper, end stopped services. */
    private static boolean step() {
        HostInstrumentation host = host();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        boolean worked = false;
        Intent intent;
        while ((intent = app.getNextStartedService()) != null) {
            if (!host.bindIntents.remove(intent)) {
                startService(intent);
            }
            worked = true;
        }
        while ((intent = app.getNextStoppedService()) != null) {
            ComponentName component = host.resolve(intent);
            HostInstrumentation.Record record = component == null ? null : host.records.get(component);
            if (record != null) {
                record.started = false;
            }
            worked = true;
        }
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        if (!main.isIdle()) {
            main.idle();
            worked = true;
        }
        List<HostInstrumentation.Record> ended = new ArrayList<>();
        Iterator<HostInstrumentation.Record> it = host.records.values().iterator();
        while (it.hasNext()) {
            HostInstrumentation.Record record = it.next();
            ShadowService shadow = shadowOf(record.service);
            if (record.started && shadow.isStoppedBySelf()) {
                int id = shadow.getStopSelfId() != -1 ? shadow.getStopSelfId() : shadow.getStopSelfResultId();
                if (id == -1 || id == record.lastStartId) {
                    record.started = false;
                }
                ReflectionHelpers.setField(shadow, "selfStopped", false);
            }
            if (!record.started && record.connections.isEmpty()) {
                it.remove();
                ended.add(record);
            }
        }
        for (HostInstrumentation.Record record : ended) {
            if (!record.binders.isEmpty()) {
                record.service.onUnbind(new Intent().setComponent(new ComponentName(record.service, record.service.getClass())));
            }
            record.controller.destroy();
            worked = true;
        }
        return worked;
    }

    /** What still runs in the background, or null when nothing does. */
    private static String busy() {
        if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null) {
            return "started services";
        }
        if (!shadowOf(Looper.getMainLooper()).isIdle()) {
            return "main looper";
        }
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) {
            return "AsyncTask";
        }
        for (HostInstrumentation.Record record : host().records.values()) {
            // Its worker may be blocked for a moment: a started IntentService works until it stops itself.
            if (record.started && record.service instanceof IntentService) {
                return "intent service " + record.service.getClass().getSimpleName();
            }
        }
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // An empty queue is not enough: the looper may still be running a message (an IntentService's work).
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()
                    && (!shadowOf(looper).isIdle() || looper.getThread().getState() == Thread.State.RUNNABLE)) {
                return "looper " + looper.getThread().getName();
            }
        }
        return null;
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new AssertionError(e);
        }
    }
}
