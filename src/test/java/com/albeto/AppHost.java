package com.albeto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Plays the device for the app under Robolectric: it grants what the app asks for, has a device
 * id, launches the manifest's launcher, creates the services the app starts or binds (one
 * instance each, as Android does), runs the main looper and waits for background work, and opens
 * each activity the app starts.
 */
public final class AppHost {
    public static final String DEVICE_ID = "356938035643809";

    public final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    public Activity current;
    /** The intents the app handed to other apps (no activity of its own takes them), oldest first. */
    public final List<Intent> handedOut = new ArrayList<>();
    /** The activities the app has open, the current one last, each with the request code its caller waits on. */
    private final ArrayDeque<Object[]> stack = new ArrayDeque<>();
    private int startId;
    private long clock = System.currentTimeMillis();

    public AppHost() throws Exception {
        this(DEVICE_ID);
    }

    /** A device with the given id (the account API binds each user to one device). */
    public AppHost(String deviceId) throws Exception {
        System.setProperty("robolectric.bindRealServices", "true");
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowApp.grantPermissions(info.requestedPermissions);
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(deviceId);
        if (last != null) {
            last.endActivities();
        }
        last = this;
        AppStatics.freshProcess(app);
    }

    /** The last test's device: its activities end with its process, before the next one starts. */
    private static AppHost last;

    private void endActivities() {
        for (Object[] entry; (entry = stack.pollLast()) != null; ) {
            ActivityController<? extends Activity> c = controller(entry);
            for (Runnable step : new Runnable[] {c::pause, c::stop, c::destroy}) {
                try {
                    step.run();
                } catch (Throwable ignored) {
                    // already past that step, or a callback of the old process that fails on its way out
                }
            }
        }
    }

    /** Starts the app the way the launcher does and returns its first activity. */
    public Activity launch() throws Exception {
        return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /**
     * Opens the activity the intent names on top of the current one, as Android does: the current
     * one pauses, the new one is created, started and resumed, then the old one stops (or is
     * destroyed when it finished or asked for no history).
     */
    @SuppressWarnings("unchecked")
    public Activity open(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        int requestCode = -1;
        Object[] below = stack.peekLast();
        if (below != null) {
            ShadowActivity.IntentForResult forResult;
            while ((forResult = shadowOf(current).getNextStartedActivityForResult()) != null) {
                if (forResult.intent.filterEquals(intent)) {
                    requestCode = forResult.requestCode;
                }
            }
            controller(below).pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        stack.addLast(new Object[] {controller, requestCode});
        current = controller.setup().get();
        System.out.println("reached " + type.getSimpleName());
        if (below != null) {
            Activity old = controller(below).get();
            if (old.isFinishing() || (old.getIntent().getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0
                    || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                stack.remove(below);
                controller(below).stop().destroy();
            } else {
                controller(below).stop();
            }
        }
        return current;
    }

    @SuppressWarnings("unchecked")
    private static ActivityController<? extends Activity> controller(Object[] entry) {
        return (ActivityController<? extends Activity>) entry[0];
    }

    /** The current activity finished: it pauses, the one below gets its result and resumes, then it is destroyed. */
    private void closeFinished() {
        Object[] top;
        while ((top = stack.peekLast()) != null && controller(top).get().isFinishing()) {
            stack.removeLast();
            Activity finished = controller(top).get();
            controller(top).pause();
            Object[] below = stack.peekLast();
            if (below != null) {
                current = controller(below).get();
                if ((Integer) top[1] >= 0) {
                    shadowOf(current).callOnActivityResult((Integer) top[1], shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
                }
                controller(below).restart().resume();
                System.out.println("back to " + current.getClass().getSimpleName());
            }
            controller(top).stop().destroy();
        }
    }

    /** Runs the app until it opens an activity of the given class, then returns that activity. */
    public <T extends Activity> T waitFor(Class<T> type, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Intent next = pumpOnce();
            if (next != null) {
                Activity opened = open(next);
                if (type.isInstance(opened)) {
                    return type.cast(opened);
                }
            } else {
                Thread.sleep(20);
            }
        }
        throw new AssertionError("the app did not reach " + type.getSimpleName() + "; last: " + current);
    }

    /** Runs the app for the given time, opening what it starts. */
    public void run(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Intent next = pumpOnce();
            if (next != null) {
                open(next);
            } else {
                Thread.sleep(20);
            }
        }
    }

    /** One round: the main looper, its clock kept with real time, then the services started meanwhile. */
    private Intent pumpOnce() throws Exception {
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
        clock = now;
        Intent started;
        while ((started = shadowApp.getNextStartedService()) != null) {
            service(started).onStartCommand(started, 0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // an activity that started another and then finished is replaced by it (open() drops it),
        // not closed back to the one below
        Intent next = shadowApp.getNextStartedActivity();
        if (next != null && next.getComponent() == null) {
            ComponentName own = next.resolveActivity(app.getPackageManager());
            if (own != null && own.getPackageName().equals(app.getPackageName())) {
                next.setComponent(own);
            } else {
                // for another app (a viewer, a chooser, the installer): handed out, kept for the test
                handedOut.add(next);
                next = null;
            }
        }
        if (next == null) {
            closeFinished();
        }
        return next;
    }

    /** The running instance of the service the intent names, created if there is none. */
    @SuppressWarnings("unchecked")
    public Service service(Intent intent) throws Exception {
        ComponentName component = intent.getComponent();
        Object bound = ReflectionHelpers.getField(Shadow.extract(InstrumentationRegistry.getInstrumentation()), "realBoundServices");
        Map<ComponentName, Object> records = (Map<ComponentName, Object>) ReflectionHelpers.getField(bound, "records");
        synchronized (bound) {
            Object record = records.get(component);
            if (record == null) {
                Class<?> recordType = Class.forName("org.robolectric.shadows.RealBoundServices$ServiceRecord");
                record = ReflectionHelpers.callConstructor(recordType, ReflectionHelpers.ClassParameter.from(ComponentName.class, component));
                records.put(component, record);
            }
            if (ReflectionHelpers.getField(record, "service") == null) {
                Service service = Robolectric.buildService((Class<? extends Service>) Class.forName(component.getClassName()), intent).create().get();
                ReflectionHelpers.setField(record, "service", service);
                AppStatics.started(service);
            }
            return ReflectionHelpers.getField(record, "service");
        }
    }
}
