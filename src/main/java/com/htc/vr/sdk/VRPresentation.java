/*
 * Shows one view, or nothing, on a secondary display as an Android Presentation, placed inside a
 * full-size black FrameLayout that is built when the presentation is created.
 */
package com.htc.vr.sdk;

import android.app.Presentation;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;

public class VRPresentation extends Presentation {
    final static String TAG = "VRPresentation";
    private View mView;
    private FrameLayout mFrameLayout;

    public VRPresentation(Context outerContext, Display display, View view) {
        super(outerContext, display);
        mView = view;
        Log.v(TAG, "VRPresentation constructor");
    }
    /**
     * With no view the presentation shows only the black background, which leaves that display
     * blank.
     */
    public VRPresentation(Context outerContext, Display display) {
        super(outerContext, display);
        mView = null;
        Log.v(TAG, "VRPresentation constructor, mView=null");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout.LayoutParams frameLayoutParams =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mFrameLayout = new FrameLayout(getContext());
        mFrameLayout.setLayoutParams(frameLayoutParams);
        mFrameLayout.setBackgroundColor(Color.BLACK);
        // The view is added only here, so it must be passed to the constructor, and a view that
        // already has a parent would make addView throw.
        if (mView != null) {
            mFrameLayout.addView(mView);
        }
        setContentView(mFrameLayout);

        Log.v(TAG, "VRPresentation onCreate");
    }
}
