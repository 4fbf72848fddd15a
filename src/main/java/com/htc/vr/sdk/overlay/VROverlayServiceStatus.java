/*
 * Carries a service's package name, class name and status across a Parcel. writeToParcel and the
 * Parcel constructor must keep the same order: two strings, then one int. The status goes out as
 * its ordinal but comes back through Status.intToEnumType, which looks up by status code; this
 * round trip holds only because each code equals its ordinal (0, 1, 2).
 */
package com.htc.vr.sdk.overlay;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class VROverlayServiceStatus  implements Parcelable {
    private String packageName;
    private String className;
    /**
     * Stays Unknown only when no constructor overwrites it.
     */
    private Status serviceStatus = Status.VROverlayServiceUnknown;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeString(className);
        dest.writeInt(serviceStatus.ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }
    public enum Status {
        VROverlayServiceStart(0),
        VROverlayServiceStop(1),
        VROverlayServiceUnknown(2);

        private final int status;
        /**
         * Keyed by status code; any int outside 0 to 2 gives null.
         */
        private static Map<Integer, Status> map = new HashMap<Integer, Status>();

        static {
            for (Status statuses : Status.values()) {
                map.put(statuses.status, statuses);
            }
        }

        private Status(final int status) {
            this.status = status;
        }

        public int getStatus() {
            return status;
        }

        public static Status intToEnumType(int type) {
            return map.get(type);
        }
    }
    /**
     * The status is stored as given, so it may be null.
     */
    public VROverlayServiceStatus(String packageName,String className, Status status){
        this.packageName=packageName;
        this.className=className;
        this.serviceStatus=status;
    }
    protected VROverlayServiceStatus(Parcel in) {
        packageName = in.readString();
        className = in.readString();
        // An unmapped int leaves serviceStatus null rather than throwing.
        serviceStatus = Status.intToEnumType(in.readInt());
    }

    public static final Creator<VROverlayServiceStatus> CREATOR = new Creator<VROverlayServiceStatus>() {
        @Override
        public VROverlayServiceStatus createFromParcel(Parcel in) {
            return new VROverlayServiceStatus(in);
        }

        @Override
        public VROverlayServiceStatus[] newArray(int size) {
            return new VROverlayServiceStatus[size];
        }
    };

    public String getPackageName(){
        return packageName;
    }
    public String getClassName(){
        return className;
    }
    public Status getServiceStatus(){
        return serviceStatus;
    }

}
