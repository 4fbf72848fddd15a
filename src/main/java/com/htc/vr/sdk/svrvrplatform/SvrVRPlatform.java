/*
 * Runs a VR platform of type "SVR" on an activity by forwarding lifecycle, focus, present-view and
 * surface-hook calls to one SVRRenderBase. It calls the superclass before the render base in
 * onCreate and onStart, and after it in onResume, onPause and onStop. Rendering starts only after
 * the environment check finishes: Unity and Unreal hosts start at once, other hosts after a 500 ms
 * delay on the Handler. A long press of volume-down starts recording through a lazily created
 * VrRecordAgent, which also follows resume, pause and destroy.
 */
package com.htc.vr.sdk.svrvrplatform;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import com.htc.vr.sdk.VRActivityDecorator;
import com.htc.vr.sdk.VROverlayServiceManagerDecorator;
import com.htc.vr.sdk.VRPlatform;
import com.htc.vr.sdk.tools.VrRecordAgent;

public class SvrVRPlatform extends VRPlatform {
	private final String TAG = "Svr_VRPlatform";
	private Context mContext;
	private SVRRenderBase mSVRRenderBase = null;
	/**
	 * Created at field initialization, so it posts to the looper of the thread that constructs
	 * this object, normally the UI thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Latches true on the first recording start and is never reset here, so later long presses do
	 * not restart recording.
	 */
	private boolean mIsVrRecording = false;
	/**
	 * ACTION_DOWN repeats while the key is held; this flag keeps only the first one scheduling the
	 * long-press runnable.
	 */
	private boolean mVolumeDownPressing = false;
	private VrRecordAgent mVrRecordAgent;

	public SvrVRPlatform(Context context, VRActivityDecorator vrActivityDecorator) {
		super(context, vrActivityDecorator);
		mContext = context;
		mSVRRenderBase = new SVRRenderBase(mContext);

		mConnector = new VROverlayServiceManagerDecorator(mConfigServiceConnector);

		mVRPlatformType = "SVR";

		Log.d(TAG, "Constructor");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		mSVRRenderBase.onCreate(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "onStart");
		mSVRRenderBase.onStart();
	}

	@Override
	public void onResume() {
		Log.d(TAG, "onResume");
		mSVRRenderBase.onResume();
		super.onResume();

		WindowManager.LayoutParams wind_layout = ((Activity)mContext).getWindow().getAttributes();
		// -1.0f is WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, which drops any brightness
		// override and restores the user's setting.
		wind_layout.screenBrightness = -1.0f;
		((Activity)mContext).getWindow().setAttributes(wind_layout);

		if (mConnector != null)
			mConnector.onVRActivityResume();

		getVrRecordAgent().resume();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Log.d(TAG, "onWindowFocusChanged:" + hasFocus);
		mSVRRenderBase.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onPause() {
		Log.d(TAG, "onPause");
		mSVRRenderBase.onPause();
		super.onPause();
		Log.v(TAG, "onPause() end");
		getVrRecordAgent().pause();
	}

	@Override
	public void onStop() {
		Log.d(TAG, "onStop");
		mSVRRenderBase.onStop();
		super.onStop();
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		// Recording stops before the render base tears down native state and joins the render
		// thread.
		getVrRecordAgent().stop();
		mSVRRenderBase.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		Log.d(TAG, "onLowMemory");
		mSVRRenderBase.onLowMemory();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent keyEv) {
		super.dispatchKeyEvent(keyEv);

		Log.d(TAG, "dispatchKeyEvent");
		int keyCode = keyEv.getKeyCode();
		int action = keyEv.getAction();
		if (action == KeyEvent.ACTION_DOWN) {
			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				if (!mVolumeDownPressing) {
					mVolumeDownPressing = true;
					// Holding volume-down for a long press begins a recording.
					mHandler.postDelayed(mBeginVrRecordRunnable, ViewConfiguration.getLongPressTimeout());
				}
			}
		} else if (action == KeyEvent.ACTION_UP) {
			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				if (mVolumeDownPressing) {
					mVolumeDownPressing = false;
					// Releasing volume-down cancels a pending record start.
					mHandler.removeCallbacks(mBeginVrRecordRunnable);
				}
			}
		}
		// Every key event is reported as consumed after the superclass sees it, whatever its
		// outcome.
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEv) {
		boolean result = super.onKeyDown(keyCode, keyEv);
		Log.d(TAG, " Get KeyEvent ");
		return result;
	}

	@Override
	public void closeVrActivity() {
		Log.d(TAG, "closeVrActivity");
		((Activity) mContext).finish();
	}

	private Runnable mBeginVrRecordRunnable = new Runnable() {
		@Override
		public void run() {
			if (mIsVrRecording) {
				return;
			}
			// Drops any copy still queued so the start runs only once per long press.
			mHandler.removeCallbacks(mBeginVrRecordRunnable);
			mIsVrRecording = true;
			getVrRecordAgent().prepare(mContext);
			getVrRecordAgent().start(2);
		}
	};

	private Runnable mStartRenderRunnable = new Runnable() {
		@Override
		public void run() {
			// Posted with a 500 ms delay from onVrEnvironmentVerifyCompleted, so startRender runs
			// on the Handler's thread.
			mHandler.removeCallbacks(mStartRenderRunnable);
			mSVRRenderBase.startRender();
		}
	};

	@Override
	public void onVrEnvironmentVerifyCompleted(boolean succeed) {
		Log.d(TAG, "onVrEnvironmentVerifyCompleted");
		super.onVrEnvironmentVerifyCompleted(succeed);

		// The type must already be set through setCustomContextSurfaceType; every other type takes
		// the delayed path.
		if(mSVRRenderBase.getCustomContextSurfaceType() == SVRRenderBase.UNITY_CUSTOM_CONTEXTSURFACE_TYPE
				|| mSVRRenderBase.getCustomContextSurfaceType() == SVRRenderBase.UNREAL_CUSTOM_CONTEXTSURFACE_TYPE){
			mSVRRenderBase.startRender();
		} else {
			Log.d(TAG, "Delay 500ms to startRender()");
			mHandler.postDelayed(mStartRenderRunnable, 500);
		}
	}

	@Override
	public void triggerClientReady() {
		super.triggerClientReady();
		Log.d(TAG, "triggerClientReady");
		mSVRRenderBase.triggerClientReady();
	}

	@Override
	public void setPresentView(View parentView) {
		mSVRRenderBase.setPresentView(parentView);
	}

	@Override
	public void setUsingRenderBaseActivity(boolean enabled){
		mSVRRenderBase.setUsingRenderBaseActivity(enabled);
	}

	/**
	 * Created on first use, so resume, pause, stop and recording all share one agent instance.
	 */
	public VrRecordAgent getVrRecordAgent() {
		if (mVrRecordAgent == null) {
			mVrRecordAgent = new VrRecordAgent();
		}
		return mVrRecordAgent;
	}

	@Override
	public void setCustomContextSurfaceType(int type) {
		mSVRRenderBase.setCustomContextSurfaceType(type);
	}

	@Override
	public void hookUnitySurface(SurfaceView view) {
		mSVRRenderBase.hookUnitySurface(view);
	}

	@Override
	public void hookNativeSurface(SurfaceView view) {
		mSVRRenderBase.hookNativeSurface(view);
	}

}
