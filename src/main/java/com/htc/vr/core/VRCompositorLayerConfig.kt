/*
 * Holds per-eye lists of render targets for a compositor layer and converts them to and from an
 * Android Bundle through BundleHelper, with hooks for the two list fields. Each RenderTarget pairs
 * a destination rectangle in -1..1 space with a source rectangle in 0..1 texture space.
 */
package com.htc.vr.core

import android.graphics.RectF
import android.os.Bundle

data class VRCompositorLayerConfig(
    var leftEyeTargets: MutableList<RenderTarget> = mutableListOf(),
    var rightEyeTargets: MutableList<RenderTarget> = mutableListOf()) {
    // Target lists are stored as bundles of their RenderTarget entries
    fun toBundle(): Bundle = BundleHelper.toBundle(this){ name, obj ->
        when(name) {
            "leftEyeTargets" -> BundleHelper.toBundles(leftEyeTargets)
            "rightEyeTargets" -> BundleHelper.toBundles(rightEyeTargets)
            else -> obj
        }
    }

    data class RenderTarget(
        var targetRect: RectF = targetRectFullScreen,
        var textureRect: RectF = textureRectFullScreen
    )

    companion object {
        /**
         * Top is 1 and bottom is -1, so height() here is -2; the half rects split at x = 0.
         */
        val targetRectFullScreen get() = RectF(-1f, 1f, 1f, -1f)
        val targetRectLeftHalf get() = RectF(-1f, 1f, 0f, -1f)
        val targetRectRightHalf get() = RectF(0f, 1f, 1f, -1f)

        val textureRectFullScreen get() = RectF(0f, 0f, 1f, 1f)
        val textureRectLeftHalf get() = RectF(0f, 0f, 0.5f, 1f)
        val textureRectRightHalf get() = RectF(0.5f, 0f, 1f, 1f)

        /**
         * Each eye covers the whole target but samples only its half of the texture: u from 0 to
         * 0.5 for the left eye and from 0.5 to 1 for the right.
         */
        val renderTargetLeftEye get() = RenderTarget(targetRectFullScreen, textureRectLeftHalf)
        val renderTargetRightEye get() = RenderTarget(targetRectFullScreen, textureRectRightHalf)

        // A missing bundle yields an empty config; target lists are rebuilt from nested bundles
        fun from(bundle: Bundle?) = bundle?.let {
            BundleHelper.from(VRCompositorLayerConfig::class.java, it) { name, obj ->
                when(name) {
                    "leftEyeTargets", "rightEyeTargets" ->
                        BundleHelper.from<RenderTarget, Bundle>(obj)
                    else -> obj
                }
            }
        } ?: VRCompositorLayerConfig()
    }
}
