package com.htc.vr.sdk.overlay;

public final class R {
    private R() {

    }
}
