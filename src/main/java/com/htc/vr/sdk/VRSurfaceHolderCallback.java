/*
 * Bridges the render SurfaceView's lifecycle to RenderBase's shared static state and native calls.
 * On each size change it turns the Android pixel format into a native format code, reports size
 * and refresh rate, and may skip a change whose shape contradicts the requested orientation.
 * Otherwise it marks the surface ready, starts the VR thread once, and resumes rendering when the
 * window has focus. Destroying the surface pauses rendering and tells native code the surface is
 * gone. init must run before surfaceChanged because mDisplay is read there.
 */
package com.htc.vr.sdk;

import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;

class VRSurfaceHolderCallback implements SurfaceHolder.Callback {

    /**
     * These fields are static, so the last reported size and display are shared by every instance
     * of this callback.
     */
    protected static float mWidth;
    protected static float mHeight;
    protected static Display mDisplay;
    private VRAndroidContext mVRContext;

    public void init(Display display, VRAndroidContext vrContext) {
        // Width and height start at 1 rather than 0 until the first surfaceChanged reports the
        // real size.
        mWidth = 1;
        mHeight = 1;
        mDisplay = display;
        mVRContext = vrContext;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.v("WVR_renderbase", "surfaceCreated()");
        // setType is deprecated on Android and ignored on newer releases, where surface buffers
        // are allocated as needed.
        holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.v("WVR_renderbase", "surfaceDestroyed()");
        // Rendering is paused before the surface is marked not ready and native code is told it is
        // gone.
        RenderBase.handlePause();
        RenderBase.mIsSurfaceReady = false;
        RenderBase.onNativeSurfaceDestroyed();

        RenderBase.nativeSurfaceDestroyed();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.v("WVR_renderbase", "surfaceChanged()");

        int sdlFormat = 0x15151002; // SDL_PIXELFORMAT_RGB565 by default
        // A_8, LA_88, L_8 and unknown formats keep the default code set above.
        switch (format) {
            case PixelFormat.A_8:
                Log.v("WVR_renderbase", "pixel format A_8");
                break;
            case PixelFormat.LA_88:
                Log.v("WVR_renderbase", "pixel format LA_88");
                break;
            case PixelFormat.L_8:
                Log.v("WVR_renderbase", "pixel format L_8");
                break;
            case PixelFormat.RGBA_4444:
                Log.v("WVR_renderbase", "pixel format RGBA_4444");
                sdlFormat = 0x15421002; // SDL_PIXELFORMAT_RGBA4444
                break;
            case PixelFormat.RGBA_5551:
                Log.v("WVR_renderbase", "pixel format RGBA_5551");
                sdlFormat = 0x15441002; // SDL_PIXELFORMAT_RGBA5551
                break;
            case PixelFormat.RGBA_8888:
                Log.v("WVR_renderbase", "pixel format RGBA_8888");
                sdlFormat = 0x16462004; // SDL_PIXELFORMAT_RGBA8888
                break;
            case PixelFormat.RGBX_8888:
                Log.v("WVR_renderbase", "pixel format RGBX_8888");
                sdlFormat = 0x16261804; // SDL_PIXELFORMAT_RGBX8888
                break;
            case PixelFormat.RGB_332:
                Log.v("WVR_renderbase", "pixel format RGB_332");
                sdlFormat = 0x14110801; // SDL_PIXELFORMAT_RGB332
                break;
            case PixelFormat.RGB_565:
                Log.v("WVR_renderbase", "pixel format RGB_565");
                sdlFormat = 0x15151002; // SDL_PIXELFORMAT_RGB565
                break;
            case PixelFormat.RGB_888:
                Log.v("WVR_renderbase", "pixel format RGB_888");
                sdlFormat = 0x16161804; // SDL_PIXELFORMAT_RGB888
                break;
            default:
                Log.v("WVR_renderbase", "pixel format unknown " + format);
                break;
        }

        mWidth = width;
        mHeight = height;

        // Let the native side resize the window as required.
        RenderBase.onNativeResize(width, height, sdlFormat, mDisplay.getRefreshRate());
        Log.v("WVR_renderbase", "Window size: " + width + "x" + height);

        boolean skip = false;
        // Orientation is read from the activity held by RenderBase, so RenderBase.mActivity must
        // be set before the first surface change.
        int requestedOrientation = RenderBase.mActivity.getRequestedOrientation();

        Log.i("WVR_renderbase", "requestedOrientation: " + requestedOrientation);
        Log.i("WVR_renderbase", "rotation: " + mDisplay.getRotation());

        if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            // Skip the surface change if its dimensions do not match the requested orientation;
            // another surfaceChanged with the desired orientation is expected to follow.

            if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                // Example: with portrait requested, a 1920x1080 surface sets skip to true, while
                // 1080x1920 does not.
                skip = mWidth > mHeight;
            }
            else if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                skip = mWidth < mHeight;
            }

            if (skip) {
                // There is an exception for devices that report square dimensions

                double aspect = Math.max(mWidth, mHeight) / (double) Math.min(mWidth, mHeight);
                if (aspect < 1.2) {
                    skip = false;
                    Log.v("WVR_renderbase", "Don't skip on such aspect-ratio. Could be a square resolution.");
                }
            }
        }

        // If skip = true, then we have requested an orientation change that has not taken place yet
        if (skip) {
            Log.v("WVR_renderbase", "Skip .. Surface is not ready.");
            return;
        }

        // While paused and before any VR thread exists, the surface is not marked ready and no
        // thread is started.
        if (RenderBase.mIsInPause && RenderBase.mVRThread == null) {
            Log.i("WVR_renderbase", "mIsInPause is true, invalid state, ignore surfaceChanged flow.");
            return;
        }

        RenderBase.mIsSurfaceReady = true;
        RenderBase.onNativeSurfaceChanged();

        RenderBase.nativeSurfaceChanged();

        // mVRThread holds the listener thread, not the VR thread itself, and setting it here keeps
        // later surface changes from starting a second VRMain.
        if (RenderBase.mSingleton.getCustomContextSurfaceType() == RenderBase.NO_CUSTOM_CONTEXTSURFACE_TYPE && RenderBase.mVRThread == null) {
            Log.v("WVR_renderbase", "mCustomContextSurfaceType is 0, create thread in WVR java layer!");
            final Thread vrThread = new Thread(new VRMain(mVRContext), "VRThread");
            vrThread.start();

            // This listener thread waits for the VR thread to finish
            // and handles the native exit when it does.
            RenderBase.mVRThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Wait for the VR thread to end
                        vrThread.join();
                    } catch (Exception ignored) {
                        ;
                    } finally {
                        // Native exit runs only when shutdown did not begin from the Java side,
                        // and it also runs after an interrupted join.
                        if (!RenderBase.mExitCalledFromJava) {
                            RenderBase.handleNativeExit();
                        }
                    }
                }
            }, "VRThreadListener");
            RenderBase.mVRThread.start();
        }

        // mIsSurfaceReady was set true above, so together these branches resume whenever the
        // window has focus, paused or not.
        if (RenderBase.mHasFocus && !RenderBase.mIsPaused) {
            RenderBase.handleResume();
        } else if (RenderBase.mIsPaused && RenderBase.mIsSurfaceReady && RenderBase.mHasFocus) {
            RenderBase.handleResume();
        }

    }
}
