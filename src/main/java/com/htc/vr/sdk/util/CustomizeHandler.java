/*
 * Runs work on one looper thread, the main one by default, and can give that thread its own OpenGL
 * ES 3 context that shares objects with a context made elsewhere. runOnThreadSync is the core: it
 * runs a task inline when already on the looper thread, and otherwise posts the task and blocks
 * until it finishes. shareEGLContext uses it to set up the EGL display and context on the looper
 * thread, taking the config from the shared context or, failing that, from the id given to
 * setConfigFromSurface. quit uses it to tear these down before quitting the looper.
 */
package com.htc.vr.sdk.util;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class CustomizeHandler extends Handler {
	private final String TAG = "CustomizeHandler";

	/**
	 * One reusable wrapper; its monitor also serializes callers of runOnThreadSync, so only one
	 * synchronous task is in flight at a time.
	 */
	private final SyncRunnable mSyncRunnable = new SyncRunnable();
	private EGLDisplay mEGLDisplay = EGL14.EGL_NO_DISPLAY;
	private EGLContext mEGLContext = EGL14.EGL_NO_CONTEXT;
	private EGLContext mSharedEGLContext = EGL14.EGL_NO_CONTEXT;
    /**
     * Fallback EGL_CONFIG_ID that getConfig uses when the shared context's id can't be read, where
     * 0 means no id. It must be set before shareEGLContext to take effect.
     */
    private int mSurfaceConfigId = 0;

	public CustomizeHandler() {
		super(Looper.getMainLooper());
		Log.d(TAG, "CustomizeHandler() isMainThreadLooper = " + isMainThreadLooper()
		        + " Thread name = " + Looper.getMainLooper().getThread().getName());
	}
	public CustomizeHandler(Looper looper) {
		super(looper);
		Log.d(TAG, "CustomizeHandler() isMainThreadLooper = " + isMainThreadLooper()
		        + " Thread name = " + looper.getThread().getName());
	}

	public void setConfigFromSurface(int id) {
	    mSurfaceConfigId = id;
	}
    private Runnable mSharedContextRunnable = new Runnable() {
        @Override
        public void run() {
            // A set display means setup has already run. quit resets the display when it tears the
            // context down, so setup can run again only after that.
            if (mEGLDisplay != EGL14.EGL_NO_DISPLAY)
                throw new RuntimeException("EGL already set up");

            // A null shared context is treated as no sharing.
            if (mSharedEGLContext == null) mSharedEGLContext = EGL14.EGL_NO_CONTEXT;

            mEGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            if (mEGLDisplay == EGL14.EGL_NO_DISPLAY) {
                throw new RuntimeException("unable to get EGL14 display");
            }

            int[] version = new int[2];
            // Writes the EGL major and minor versions into version[0] and version[1].
            if (!EGL14.eglInitialize(mEGLDisplay, version, 0, version, 1)) {
                mEGLDisplay = EGL14.EGL_NO_DISPLAY;
                throw new RuntimeException("unable to initialize EGL14");
            }

            final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;   // EGL_CONTEXT_CLIENT_VERSION attribute
            EGLConfig eglConfig = getConfig();
            if (eglConfig != null) {
                int[] attr = {
                        EGL_CONTEXT_CLIENT_VERSION, 3,      // Request an OpenGL ES 3.0 context
                        EGL14.EGL_NONE
                };

                EGLContext eglContext = EGL14.eglCreateContext(mEGLDisplay, eglConfig, mSharedEGLContext, attr, 0);
                int err = EGL14.eglGetError();
                // If creation fails, mEGLContext stays EGL_NO_CONTEXT, so the make-current below
                // binds no context and the final check logs a warning.
                if (err == EGL14.EGL_SUCCESS) {
                    mEGLContext = eglContext;
                }
            }

            int attr[] = new int[1];
            EGL14.eglQueryContext(mEGLDisplay, mEGLContext, EGL_CONTEXT_CLIENT_VERSION, attr, 0);
            // Binds the context to this looper thread with no draw or read surface. It stays
            // current there until quit unbinds it.
            if (!EGL14.eglMakeCurrent(mEGLDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, mEGLContext)) {
                Log.e(TAG, "eglMakeCurrent failed");
            }
            if (EGL14.eglGetCurrentContext() != EGL14.EGL_NO_CONTEXT) {
                Log.d(TAG, "EGLContext created, client version " + attr[0]);
            } else {
                Log.w(TAG, "EGLContext not created!");
            }
        }
    };

    public void shareEGLContext(EGLContext sharedEGLContext) {
        mSharedEGLContext = sharedEGLContext;
        runOnThreadSync(mSharedContextRunnable);
    }

	public void quit() {
		Log.d(TAG, "quit() isMainThreadLooper = " +isMainThreadLooper() + " Thread name = " + getLooper().getThread().getName());
        if (!isMainThreadLooper()) {
            // release eglcontext
            runOnThreadSync(new Runnable() {
                @Override
                public void run() {
                    EGLContext currentEGLContext = EGL14.eglGetCurrentContext();
                    // Teardown happens only if this thread has a current context. The context is
                    // unbound before it is destroyed, and the fields are reset so that
                    // shareEGLContext can set up again.
                    if (currentEGLContext != EGL14.EGL_NO_CONTEXT) {
                        Log.d(TAG, "quit() This thread has EGLContext, destroy it.");
                        if (mEGLDisplay != EGL14.EGL_NO_DISPLAY) {
                            if (!EGL14.eglMakeCurrent(mEGLDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)) {
                                Log.e(TAG, "eglMakeCurrent failed");
                            }
                            EGL14.eglDestroyContext(mEGLDisplay, mEGLContext);
                        }
                        mEGLDisplay = EGL14.EGL_NO_DISPLAY;
                        mEGLContext = EGL14.EGL_NO_CONTEXT;
                        Log.d(TAG, "quit() destroy done.");
                    }
                }
            });

        }
        Log.d(TAG, "quit() run quitSafely()");
        // quitSafely still delivers the messages that are already due, then ends the loop; delayed
        // messages not yet due are dropped.
        getLooper().quitSafely();
	}
	private boolean isMainThreadLooper() {
		return getLooper().getThread() == Looper.getMainLooper().getThread();
	}

	private boolean isInSameThread() {
		return getLooper().getThread() == Thread.currentThread();
	}

	public void runOnThreadAsync(Runnable runnable) {
		post(runnable);
	}
	public void runOnThreadAsync(Runnable runnable, long delayInMs) {
		postDelayed(runnable, delayInMs);
	}
	public void runOnThreadSync(Runnable runnable) {
		// Running inline here avoids posting to this thread's own queue and then waiting on it,
		// which would block the thread forever.
		if (isInSameThread()) {
			runnable.run();
		}else {
			// SyncRunnable.run on the handler thread takes this same monitor, and it can only get
			// it once this thread is inside wait and has released it. So the notify can't arrive
			// before the wait starts.
			synchronized (mSyncRunnable) {
				mSyncRunnable.setRunnable(runnable);
				post(mSyncRunnable);
				try {
					mSyncRunnable.wait();
				} catch (Exception e) {
					Log.d(TAG, "runOnUiThreadSync() e = " + e);
				}
			}
		}
	}

	class SyncRunnable implements Runnable {
		private Runnable mRunnable;

		public void setRunnable(Runnable runnable) {
			mRunnable = runnable;
		}

		@Override
		public void run() {
			synchronized (this) {
				try {
					if (mRunnable != null)
						mRunnable.run();
				} finally {
					// Wakes the caller blocked in runOnThreadSync, even when no runnable is set or
					// it throws.
					notify();
				}
			}
		}
	}

    private EGLConfig getConfig() {
        EGLConfig[] eglConfigs = new EGLConfig[1];
        int[] numEglConfigs = new int[1];

        // configLoc is used twice. Slot 1 receives the queried id, then the whole array becomes
        // the attribute list for eglChooseConfig, asking for the config with exactly that id.
        int[] configLoc = {EGL14.EGL_CONFIG_ID, 0, EGL14.EGL_NONE};     // Default 0(invalid)
        if (! EGL14.eglQueryContext(mEGLDisplay, mSharedEGLContext, EGL14.EGL_CONFIG_ID, configLoc, 1)) {
            // As with no shared context: the id stays invalid, so the surface's config is used.
            Log.e(TAG, "eglQueryContext EGL_CONFIG_ID failed");
            configLoc[1] = 0;
        }
        Log.d(TAG, "EGL_CONFIG_ID is " + configLoc[1]);
        if ( configLoc[1] == 0) {   // 0 is invalid
            Log.w(TAG, "EGL_CONFIG_ID is invalid, get config from surface!");
            // Fall back to mSurfaceConfigId
            configLoc[1] = mSurfaceConfigId;
            Log.i(TAG, "EGL_CONFIG_ID from surface is " + configLoc[1]);
        }

        // Requests a single config, so eglConfigs[0] holds the match.
        if (! EGL14.eglChooseConfig(mEGLDisplay, configLoc, 0, eglConfigs, 0, 1, numEglConfigs, 0)) {
            Log.e(TAG, "eglChooseConfig id = " + configLoc[1]);
            return null;
        }

        return eglConfigs[0];
    }
}
