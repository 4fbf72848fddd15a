package com.htc.vr.sdk; parcelable VREventType;
