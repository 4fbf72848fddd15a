/*
 * Launches VRActivity under Robolectric and gives tests the controller, the activity, its VR
 * object and a list of runtime events recorded by a listener. Work posted to the main looper runs
 * as idle advances the looper's clock. await polls for work on other threads, and onNativeThread
 * combines both for calls that wait on the main looper. startRendering plays the window system's
 * surface callbacks so the render loop can begin.
 */
package com.htc.vr.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import stubs.ShadowRenderBase;
import stubs.StandIns;

/** Runs VRActivity with the runtime's stand-ins as the program joins it; records the runtime events. */
class VRHarness {
    final StandIns standIns = StandIns.register();
    final List<String> events = new ArrayList<>();
    ActivityController<VRActivity> controller;
    VRActivity activity;
    VR vr;

    VRHarness launch() {
        controller = Robolectric.buildActivity(VRActivity.class).create();
        activity = controller.get();
        vr = activity.getVR();
        // The listener is set after create and before start, so the events of the later steps are
        // recorded.
        vr.setRuntimeEventListener(new VR.OnRuntimeEventListener() {
            @Override
            public void onVrEnvironmentVerifyCompleted(boolean hmdQualified) {
                events.add("verified(" + hmdQualified + ")");
            }

            @Override
            public void onNativeReady() {
                events.add("nativeReady");
            }

            @Override
            public void onConfigChanged(Bundle configuration) {
                events.add("configChanged(" + String.join(",", configuration.keySet()) + ")");
            }
        });
        controller.start().postCreate(null).resume().visible();
        idle(100);
        // Window focus is given only to an activity that is still open after the first 100 ms.
        if (!activity.isFinishing()) {
            controller.windowFocusChanged(true);
            idle(50);
        }
        return this;
    }

    /** Waits, up to the time given, for work on other threads (native, binder, codec) to be done. */
    static void await(long millis, BooleanSupplier condition) throws InterruptedException {
        // Counts sleeps, not wall time, and checks the condition first: with millis 25 it checks
        // at 0, 10, 20 and 30, then throws; a condition already true returns at once.
        for (long waited = 0; !condition.getAsBoolean(); waited += 10) {
            if (waited >= millis) {
                throw new AssertionError("not done within " + millis + " ms");
            }
            Thread.sleep(10);
        }
    }

    /** Runs an up-call on a native thread while the main looper delivers what it waits for. */
    Object onNativeThread(Callable<Object> call) throws Exception {
        FutureTask<Object> task = new FutureTask<>(call);
        new Thread(task, "native").start();
        // The main looper keeps running while the call is pending, so a call that waits on
        // something posted there can finish; get rethrows the call's failure wrapped in an
        // ExecutionException.
        while (!task.isDone()) {
            idle(16);
            Thread.sleep(5);
        }
        return task.get();
    }

    void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The window system creates the VR surface; then the render main loop runs. */
    boolean startRendering() throws InterruptedException {
        SurfaceView surfaceView = findSurfaceView(activity.getWindow().getDecorView());
        SurfaceHolder holder = surfaceView.getHolder();
        // Each registered callback gets the surface as created and then sized to 2560 by 1440, in
        // that order.
        for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 1, 2560, 1440);
        }
        return ShadowRenderBase.awaitRunning(5000);
    }

    static SurfaceView findSurfaceView(View view) {
        if (view instanceof SurfaceView) {
            return (SurfaceView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SurfaceView found = findSurfaceView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
