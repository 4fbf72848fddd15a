/*
 * Describes a camera image by format, width, height and size, with a list of per-lens target
 * regions and optional intrinsics; the companion builds normalized texture rectangles, and the
 * full-screen one is each lens's default target.
 */
package com.htc.vr

import android.graphics.RectF

data class VRCameraInfo(
    var imgFormat: ImageFormat = ImageFormat.ImageFormat_YUV_420,
    var imgWidth: Int = 0,
    var imgHeight: Int = 0,
    var imgSize: Int = 0,
    var lensInfo: MutableList<LensInfo> = ArrayList()
) {
    /**
     * Because the getter builds a new RectF on each call, default lenses never share one rectangle
     * instance.
     */
    data class LensInfo(
        var targetRect: RectF = textureRectFullScreen,
        var intrinsic: CameraIntrinsic? = null
    )

    data class CameraIntrinsic(
        var focalLengthX: Float = 0f,
        var focalLengthY: Float = 0f,
        var principalPointX: Float = 0f,
        var principalPointY: Float = 0f
    )

    enum class ImageFormat(val value: Int) {
        ImageFormat_YUV_420(1)
    }

    companion object {
        // Texture regions in normalized coordinates; a new RectF is returned on each access
        @JvmStatic
        val textureRectFullScreen: RectF
            get() = RectF(0f, 0f, 1f, 1f)

        /**
         * The left and right halves meet at x = 0.5 and split the texture side by side.
         */
        @JvmStatic
        val textureRectLeftHalf: RectF
            get() = RectF(0f, 0f, 0.5f, 1f)

        @JvmStatic
        val textureRectRightHalf: RectF
            get() = RectF(0.5f, 0f, 1f, 1f)
    }
}
