package com.htc.packageinstallerforvr.permission;

// Carries the USB permission result back to the caller of IUsbPermission; no member of it is called yet.
interface IUsbPermissionCallback {
}
