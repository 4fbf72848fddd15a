/*
 * Mirrors VR output onto a secondary presentation display. show creates a SurfaceView and puts it
 * in a VRPresentation on the display that findExternalDisplay picks. The surface callback links
 * the surface to a native virtual display each time it is sized and removes it when the surface
 * goes away. A separate black presentation is shown or hidden with showBlank, independent of the
 * mirror. Failing to find a display or to add a virtual display dismisses the mirror presentation
 * through clear.
 */
package com.htc.vr.sdk;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

public class VRShowOnExternalDisplay {

    private final String TAG = "VRShowOnExternalDisplay";
    private VRPresentation mPresentation;
    private VRPresentation mBlankPresentation;
    private Display mExternalDisplay;
    private SurfaceView mSurfaceView;
    private Context mContext;
    /**
     * Holds the last value passed to show, so isShow stays true after a show that found no display
     * or could not add a virtual display.
     */
    private boolean mShowing = false;

    public VRShowOnExternalDisplay(Context context) {
        mContext = context;
        mPresentation = null;
        mExternalDisplay = null;
        mSurfaceView = null;
        mShowing = false;
        mBlankPresentation = null;
    }

    private void setExternalDisplay(Display display) {
        mExternalDisplay = display;
    }

    public boolean isShow() {
        return mShowing;
    }

    public void show(boolean show) {
        // Uses mirror type 2 when none is given.
        show(show, 2);
    }

    public void show(boolean show, final int MirrorScreenType) {
        mShowing = show;
        if (show) {
            mSurfaceView = new SurfaceView(mContext);
            mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
                // Zero means no virtual display is linked, and any native add result of zero or
                // less is treated as a failure.
                int index = 0; // default VD display id
                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    // A surface that changes again replaces its virtual display.
                    if (index > 0) {
                        VRPlatform.nativeVirtualDisplayRemove(index);
                    }
                    // Each size change creates a new virtual display on the current surface,
                    // passing the mirror type and a fixed third argument of 2.
                    index = VRPlatform.nativeVirtualDisplayAdd(holder.getSurface(), MirrorScreenType, 2);
                    if (index <= 0) {
                        clear();
                    }
                }
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                }
                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    if (index > 0) {
                        VRPlatform.nativeVirtualDisplayRemove(index);
                    }
                }
            });

            findExternalDisplay();

            if (mExternalDisplay != null) {
                // An earlier mirror presentation is dismissed first, so calling show twice does
                // not leave two presentations on the display.
                if (mPresentation != null) {
                    mPresentation.dismiss();
                    mPresentation = null;
                }

                mPresentation = new VRPresentation(mContext, mExternalDisplay, mSurfaceView);
                try {
                    mPresentation.show();
                    Log.d(TAG, "Start showing on external display");
                } catch (WindowManager.InvalidDisplayException e) {
                    Log.d(TAG, "Fail to presentation show");
                }

            }
            else {
                Log.d(TAG, "No external display exist.");
                // Without a display, the new SurfaceView is dropped before it is attached, so none
                // of its surface callbacks run.
                clear();
            }
        }
        else {
            clear();
        }
    }

    public void showBlank(boolean show) {
        if (show) {
            // A second show request is ignored while a blank presentation exists.
            if (mBlankPresentation != null) {
                Log.d(TAG, "Blank presentation already show");
                return;
            }
            findExternalDisplay();
            if (mExternalDisplay != null) {
                mBlankPresentation = new VRPresentation(mContext, mExternalDisplay, null);
                try {
                    mBlankPresentation.show();
                    Log.d(TAG, "Blank presentation show");
                } catch (WindowManager.InvalidDisplayException e) {
                    Log.d(TAG, "Fail to blank presentation show");
                    // Resetting the field lets a later showBlank(true) try again.
                    mBlankPresentation = null;
                }
            }
        }
        else {
            if (mBlankPresentation != null) {
                mBlankPresentation.dismiss();
                mBlankPresentation = null;
            }
            Log.d(TAG, "Stop showing blank on external display");
        }
    }

    private void findExternalDisplay() {
        // Only displays in the presentation category are used. Names containing "Overlay" or
        // "HDMI" are skipped, and among the rest the last one listed is chosen.
        // A display found earlier is kept only while it is still listed.
        mExternalDisplay = null;
        DisplayManager mDisplayManager = (DisplayManager)mContext.getSystemService(Context.DISPLAY_SERVICE);
        Display[] displays = mDisplayManager.getDisplays(
                DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        if (displays.length > 0) {
            for (Display display : displays) {
                Log.d(TAG, "find presentation display: " + display.getName());
                // Example: with displays named "A" then "HDMI 1" listed, "A" is kept because the
                // HDMI entry is skipped.
                if (display.getName().contains("Overlay") || display.getName().contains("HDMI")) {
                    Log.d(TAG, "skip display: " + display.getName());
                    continue;
                }
                setExternalDisplay(display);
            }
        }
    }

    /**
     * Releases only the mirror presentation and its SurfaceView, leaving the blank presentation
     * and mShowing as they are.
     */
    private void clear() {
        if (mPresentation != null) {
            Log.d(TAG, "Stop showing on external display");
            mPresentation.dismiss();
            mPresentation = null;
        }
        if (mSurfaceView != null) {
            mSurfaceView = null;
        }
    }
}
