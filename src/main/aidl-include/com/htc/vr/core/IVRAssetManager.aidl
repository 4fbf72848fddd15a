package com.htc.vr.core;

import android.content.res.AssetFileDescriptor;

// Only imported: the interface itself is the hand-written IVRAssetManager.java (codes list=1, open=2).
interface IVRAssetManager {
    String[] list(String path);
    AssetFileDescriptor open(String path);
}
