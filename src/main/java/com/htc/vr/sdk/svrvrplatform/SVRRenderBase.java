/*
 * Bridges an Android activity to a native VR runtime by forwarding lifecycle, focus, memory and
 * surface events to static native methods, and by building the view tree the runtime draws into.
 * onCreate must run first: it pushes intent-extra config to native and decides from the custom
 * context surface type whether the activity is a Unity or Unreal host, so
 * setCustomContextSurfaceType and setUsingRenderBaseActivity have to be called before it. For
 * other hosts, startRender creates or adopts a SurfaceView and starts a render thread whose return
 * finishes the activity. onDestroy then waits for that thread. A loading logo covers the content
 * until triggerClientReady removes it.
 */
package com.htc.vr.sdk.svrvrplatform;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.htc.vr.R;
import com.htc.vr.sdk.RenderBase;
import com.htc.vr.sdk.VRPlatform;

public class SVRRenderBase {

	/**
	 * Log tag shared by the outer class and the surface callback.
	 */
	private static final String TAG = "SVRRenderBase";
	/**
	 * Holder from the latest surfaceCreated/surfaceChanged; non-null means native still treats a
	 * surface as live, which onDestroy checks.
	 */
	private SurfaceHolder mCurSurfaceHolder;
	private SurfaceHolderCallback mSurfaceHolderCb = null;
	/**
	 * Set once in onDestroy; after that, focus, configuration and low-memory events are no longer
	 * forwarded to native.
	 */
	private boolean mDestroyed;
	private Thread mVRThread;
	/**
	 * Static, so it is shared by every instance; startRender assigns it and onDestroy clears it.
	 */
	protected static SurfaceView mSVRSurface;
	//for external surfaceview.
	private SurfaceView mExternalSurfaceView = null;
	/**
	 * The view that startRender wraps in a FrameLayout; set by startRender for non-Unity/Unreal
	 * hosts, otherwise only through setPresentView.
	 */
	private View mPresentView = null;
	/**
	 * Logo overlay added by startRender, kept so triggerClientReady can remove it later.
	 */
	private ImageView mLogoImage = null;

	public static int NO_CUSTOM_CONTEXTSURFACE_TYPE = RenderBase.NO_CUSTOM_CONTEXTSURFACE_TYPE;
	public static int UNITY_CUSTOM_CONTEXTSURFACE_TYPE = RenderBase.UNITY_CUSTOM_CONTEXTSURFACE_TYPE;
	public static int NDK_CUSTOM_CONTEXTSURFACE_TYPE = RenderBase.NDK_CUSTOM_CONTEXTSURFACE_TYPE;
	public static int UNREAL_CUSTOM_CONTEXTSURFACE_TYPE = RenderBase.UNREAL_CUSTOM_CONTEXTSURFACE_TYPE;

	/**
	 * Defaults to NO_CUSTOM_CONTEXTSURFACE_TYPE; only onCreate reads it to pick the Unity/Unreal
	 * path, so later changes do not switch paths.
	 */
	protected int mCustomContextSurfaceType = NO_CUSTOM_CONTEXTSURFACE_TYPE;
	protected final Activity mOwner;
	private boolean mIsUnityActivity = false;
	private boolean mIsUnrealActivity = false;
	/**
	 * True when the owner activity does not render; it suppresses the logo, the window setup and
	 * the present view layout.
	 */
	private boolean mNoRender = false;

	public SVRRenderBase(Context context) {
		// The context must be an Activity; any other Context fails this cast with
		// ClassCastException.
		mOwner = (Activity) context;
	}

	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate " + mCustomContextSurfaceType);

		// The logo here is only a placeholder; startRender later replaces the content view with
		// its own FrameLayout.
		if(!mNoRender) {
			if (VRPlatform.showLoadingLogo()) {
				ImageView logoImage = new ImageView(mOwner);
				logoImage.setImageResource(R.drawable.runtime_loading);
				logoImage.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
				logoImage.setScaleType(ScaleType.FIT_XY);
				mOwner.setContentView(logoImage);
			}
		}
		// Runs before nativeOnCreate, so every svrapi_config.* extra is already in native when it
		// is created.
		loadSvrConfig();

		if (mCustomContextSurfaceType ==UNITY_CUSTOM_CONTEXTSURFACE_TYPE) {
			mIsUnityActivity = true;
		} else if (mCustomContextSurfaceType == UNREAL_CUSTOM_CONTEXTSURFACE_TYPE) {
			mIsUnrealActivity = true;
		}

		Log.i(TAG, "onCrate mIsUnityActivity=" + mIsUnityActivity + " mIsUnrealActivity=" + mIsUnrealActivity);

		// Unity and Unreal hosts always pass no_render as false and skip the window format and
		// soft-input setup below.
		if (mIsUnityActivity || mIsUnrealActivity){
			// ownerId is the identity hash of the activity, so native receives a per-activity
			// number rather than a per-instance one.
			nativeOnCreate(mOwner, mCustomContextSurfaceType, false, System.identityHashCode(mOwner));
		} else {
			if(!mNoRender) {
				mOwner.getWindow().setFormat(PixelFormat.RGB_565);
				mOwner.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			}
			nativeOnCreate(mOwner, mCustomContextSurfaceType, mNoRender, System.identityHashCode(mOwner));
		}
	}

	/**
	 * Reuses one callback across calls, so hooking several views routes them all to the same
	 * native surface handlers.
	 */
	public void hookUnitySurface(SurfaceView view) {
		if (mSurfaceHolderCb == null)
			mSurfaceHolderCb = new SurfaceHolderCallback();

		if (view != null)
			view.getHolder().addCallback(mSurfaceHolderCb);
		else
			Log.e(TAG, "hookUnitySurface fail: SurfaceView is null");
	}

	public void hookNativeSurface(SurfaceView view) {
		Log.d(TAG, "hook the external surfaceview.");
		// Only stored; it takes effect only if set before startRender, which then uses it instead
		// of creating a new SurfaceView.
		mExternalSurfaceView = view;
	}

	public void onStart() {
		Log.i(TAG, "onStart +");
		nativeOnStart();
		Log.i(TAG, "onStart -");
	}

	public void onResume() {
		Log.i(TAG, "onResume +");

		nativeOnResume();

		Window window = mOwner.getWindow();
		if (window != null) {
			// Reapplied on every resume, after nativeOnResume, to hide the system bars again.
			setImmersiveSticky(window.getDecorView());
		}
		Log.i(TAG, "onResume -");
	}

	public void onPause() {
		Log.i(TAG, "onPause +");
		nativeOnPause();
		Log.i(TAG, "onPause -");
	}

	public void onStop() {
		Log.i(TAG, "onStop +");
		nativeOnStop();
		Log.i(TAG, "onStop -");
	}

	public void onDestroy() {
		Log.i(TAG, "onDestroy +");
		// Set before anything else so events that arrive during teardown skip native.
		mDestroyed = true;
		if (mCurSurfaceHolder != null) {
			// Marking the callback first stops a later surfaceDestroyed from calling
			// nativeOnSurfaceDestroyed a second time, because it is called right here.
			mSurfaceHolderCb.setActivityDestroyed(true);
			nativeOnSurfaceDestroyed();
			mCurSurfaceHolder = null;
		}

		nativeOnDestroy();
		// The static surface must not keep the destroyed activity's views reachable.
		mSVRSurface = null;
		// Only the non-Unity/Unreal path ever creates mVRThread.
		if (!mIsUnityActivity && !mIsUnrealActivity) {
			if (mVRThread != null) {
				Log.i(TAG, "Starting waiting for WVR thread");
				try {
					// Waits at most 5000 ms for nativeRenderMain to return; on timeout it only
					// logs, and the reference is still dropped.
					mVRThread.join(5000);
					if (mVRThread.isAlive())
						Log.i(TAG, "Join timeout");
				} catch (Exception e) {
					Log.i(TAG, "Problem stopping thread: " + e);
				}
				mVRThread = null;
				Log.i(TAG, "Finished waiting for WVR thread");
			}
		}

		Log.i(TAG, "onDestroy -");
	}

	/**
	 * Must run on the UI thread because it builds views and calls setContentView; SvrVRPlatform
	 * calls it from its Handler.
	 */
	public void startRender() {
		if (!mIsUnityActivity && !mIsUnrealActivity) {
			// Create VR surface
			if (mExternalSurfaceView != null) {
				mSVRSurface = mExternalSurfaceView;
			} else {
				mSVRSurface = new SurfaceView(mOwner);
			}

			// A new callback per start, registered before setPresentView, so surfaceCreated
			// reaches native once the view is attached.
			mSurfaceHolderCb = new SurfaceHolderCallback();
			mSVRSurface.getHolder().addCallback(mSurfaceHolderCb);
			setPresentView(mSVRSurface);

			nativeOnVRCoreServerReady();

			// Create the VR thread, using its native render method.
			mVRThread = new Thread(new Runnable() {
				public void run() {
					Log.i(TAG, "[CheckPoint_D] Render thread create: Call RenderMain");
					// Blocks this thread for the runtime's whole render loop; getArguments
					// supplies its arguments and is empty unless a subclass overrides it.
					nativeRenderMain(getArguments());
					Log.i(TAG, "quit from main");
					// When rendering ends on its own, the activity is finished; if onDestroy
					// already ran, finish is skipped.
					if (!mOwner.isDestroyed()) {
						mOwner.finish();
						Log.i(TAG, "End of finish activity");
					}
					Log.i(TAG, "VR thread terminated");
				}
			}, "VRThread");
			mVRThread.start();
		}
		else if (mIsUnrealActivity){
			Log.d(TAG, "startRender : unreal surface");
		}
		if (mNoRender) {
			Log.i(TAG, "Don't render : No Render");
		} else if (mPresentView != null) {
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
			FrameLayout mFrameLayout = new FrameLayout(mOwner);
			mFrameLayout.setLayoutParams(params);
			// A View can have only one parent, and addView throws IllegalStateException otherwise,
			// so a reused external view is detached first.
			if (mPresentView.getParent() != null) {
				((ViewGroup) mPresentView.getParent())
						.removeView(mPresentView);
			}

			mFrameLayout.addView(mPresentView);
			// Added after the present view, so the logo draws on top of the render surface until
			// triggerClientReady removes it.
			if (VRPlatform.showLoadingLogo()) {
				mLogoImage = new ImageView(mOwner);
				mLogoImage.setImageResource(R.drawable.runtime_loading);
				mLogoImage.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
				mLogoImage.setScaleType(ScaleType.FIT_XY);
				mFrameLayout.addView(mLogoImage);
			}
			mOwner.setContentView(mFrameLayout);
			Log.d(TAG, "setContentView: mFrameLayout");
		} else {
			Log.e(TAG, "Error : PresentView is null");
		}
	}

	/**
	 * Hook for subclasses; the returned array is passed as-is to nativeRenderMain.
	 */
	protected String[] getArguments() {
		return new String[0];
	}

	public void setPresentView(View presentView) {
		Log.d(TAG, "Set present view :" + presentView);
		mPresentView = presentView;
	}

	/**
	 * Callable from any thread; the removal is posted to the UI thread because views may only be
	 * changed there.
	 */
	public void triggerClientReady() {
		Log.d(TAG, "triggerClientReady");
		mOwner.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The visibility check makes repeat calls harmless: after the first call the logo
				// is GONE and nothing more happens.
				if (mLogoImage != null
						&& mLogoImage.getVisibility() == View.VISIBLE) {
					mLogoImage.setVisibility(View.GONE);
					// Clears both the resource and the drawable so the image view no longer holds
					// the logo bitmap.
					mLogoImage.setImageResource(0);
					mLogoImage.setImageDrawable(null);
					if (mLogoImage.getParent() != null) {
						((ViewGroup) mLogoImage.getParent())
								.removeView(mLogoImage);
					}
					Log.d(TAG, " mLogoImage is gone.");
				}
			}
		});
	}

	public void onConfigurationChanged(Configuration newConfig) {
		Log.i(TAG, "onConfigurationChanged() newConfig: " + newConfig);
		if (!mDestroyed) {
			nativeOnConfigurationChanged();
		}
	}

	public void onLowMemory() {
		Log.i(TAG, "onLowMemory");
		if (!mDestroyed) {
			nativeOnLowMemory();
		}
	}

	// Surface call back
	class SurfaceHolderCallback implements SurfaceHolder.Callback {
		/**
		 * Set only by onDestroy; once true, create and change events are dropped and destroy no
		 * longer reaches native.
		 */
		private boolean mActivityDestroyed = false;

		public void surfaceCreated(SurfaceHolder holder) {
			Log.i(TAG, "surfaceCreated +");
			if (!mActivityDestroyed) {
				mCurSurfaceHolder = holder;
				nativeOnSurfaceCreated(holder.getSurface());
			}
			Log.i(TAG, "surfaceCreated -");
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			Log.i(TAG, "surfaceChanged(" + format + ", " + width + ", " + height
					+ ") +");
			if (!mActivityDestroyed) {
				mCurSurfaceHolder = holder;
				nativeOnSurfaceChanged(holder.getSurface(), format, width,
						height);
			}
			Log.i(TAG, "surfaceChanged(" + format + ", " + width + ", " + height
					+ ") -");
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			Log.i(TAG, "surfaceDestroyed +");
			// Cleared even after activity destruction so mCurSurfaceHolder never points at a dead
			// surface.
			mCurSurfaceHolder = null;
			if (!mActivityDestroyed) {
				nativeOnSurfaceDestroyed();
			}
			Log.i(TAG, "surfaceDestroyed -");
		}

		public void setActivityDestroyed(boolean destroyed) {
			mActivityDestroyed = destroyed;
		}
	}

	public static native void nativeOnCreate(Object instance, int type, boolean no_render, int ownerId);

	public static native void nativeOnStart();

	public static native void nativeOnResume();

	public static native void nativeOnPause();

	public static native void nativeOnStop();

	public static native void nativeOnDestroy();

	public static native void nativeOnLowMemory();

	public static native void nativeOnConfigurationChanged();

	public static native void nativeOnSurfaceCreated(Surface surface);

	public static native void nativeOnSurfaceChanged(Surface surface,
			int format, int width, int height);

	public static native void nativeOnSurfaceDestroyed();

	public static native void nativeOnSurfaceRedrawNeeded(Surface surface);

	public static native void nativeOnVRCoreServerReady();

	public static native int nativeRenderMain(Object custom_arguments);

	// Notify activity focus changed.
	public static native void nativeOnWindowFocusChanged(boolean hasFocus);

	private void setImmersiveSticky(View view) {
		// SYSTEM_UI_FLAG_IMMERSIVE_STICKY exists from API 19, so older devices get no flags at
		// all.
		if (Build.VERSION.SDK_INT >= 19)
			view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
					View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
					View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
					View.SYSTEM_UI_FLAG_FULLSCREEN |
					View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
					View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	/**
	 * Intent extras whose keys start with this prefix are forwarded to native as configuration.
	 */
	private static final String SVRAPI_CONFIG = "svrapi_config";

	/** Loads SVRAPI configurations from the intent extras. */
	private void loadSvrConfig() {
		Bundle bundle = mOwner.getIntent().getExtras();
		if (bundle == null)
			return;
		for (String key : bundle.keySet()) {
			if (key.startsWith(SVRAPI_CONFIG)) {
				// Strips the prefix and the one character after it; for example
				// "svrapi_config.foo" becomes function name "foo". The regex "." matches any
				// character, not only a dot.
				String functionName = key.replaceFirst("^"
						+ SVRAPI_CONFIG + ".", "");
				// Any extra type is sent as its toString form, for example an Integer 2 becomes
				// "2".
				String data = bundle.get(key).toString();
				nativeSetConfig(functionName, data);
			}
		}
	}

	/**
	 * @param functionName
	 *            Configuration parameter name
	 * @param data
	 *            Parameters value
	 */
	public static native void nativeSetConfig(String functionName, String data);

	public void onWindowFocusChanged(boolean hasFocus) {
		Log.i(TAG, "onWindowFocusChanged:" + hasFocus);
		if (!mDestroyed) {
			nativeOnWindowFocusChanged(hasFocus);
		}
		Log.i(TAG, "onWindowFocusChanged:" + hasFocus + " finish");
	}

	/**
	 * Sets whether the owner activity renders.
	 * @param usingRenderBaseActivity false : Don't render.
	 */
	public void setUsingRenderBaseActivity(boolean usingRenderBaseActivity){
		// Stored inverted; it must be set before onCreate and startRender to affect the logo, the
		// window format and the layout.
		mNoRender = !usingRenderBaseActivity;
		Log.i(TAG,"no render:" + mNoRender);
	}

	/**
	 * @param type: NO_CUSTOM_CONTEXTSURFACE_TYPE
	 * 				UNITY_CUSTOM_CONTEXTSURFACE_TYPE
	 * 				NDK_CUSTOM_CONTEXTSURFACE_TYPE
	 * 				UNREAL_CUSTOM_CONTEXTSURFACE_TYPE
	 */
	public void setCustomContextSurfaceType(int type) {
		// Treats NO_CUSTOM_CONTEXTSURFACE_TYPE and UNREAL_CUSTOM_CONTEXTSURFACE_TYPE as the lowest
		// and highest valid values, so an out-of-range value such as -1 falls back to no custom
		// type.
		if (type < NO_CUSTOM_CONTEXTSURFACE_TYPE || type > UNREAL_CUSTOM_CONTEXTSURFACE_TYPE) {
			Log.w(TAG, "setCustomContextSurfaceType:" + type+ " is invalid, using NO_CUSTOM_CONTEXTSURFACE_TYPE(0)");
			type = NO_CUSTOM_CONTEXTSURFACE_TYPE;
		}
		mCustomContextSurfaceType = type;

	}

	public int getCustomContextSurfaceType() {
		return mCustomContextSurfaceType;
	}
}
