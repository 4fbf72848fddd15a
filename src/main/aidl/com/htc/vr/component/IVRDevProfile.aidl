package com.htc.vr.component;

import android.os.Bundle;

// The device's capability profile.
interface IVRDevProfile {
    Bundle load();
}
