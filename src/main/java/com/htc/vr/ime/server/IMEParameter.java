/*
 * Carries one keyboard request's settings (ids, mode, existing text, cursor and selection, pose
 * arrays, panel size and labels) between processes as an Android Parcelable. The shorter
 * constructors set every field they omit to 0 or null, so a receiver gets the same full record
 * whichever constructor the sender used. writeToParcel, the Parcel constructor and readFromParcel
 * must walk all seventeen fields in one identical order, because a Parcel stores values without
 * names. Adding, dropping or moving a field in one of the three without the others shifts every
 * later read.
 */
package com.htc.vr.ime.server;

import android.os.Parcel;
import android.os.Parcelable;

public class IMEParameter implements Parcelable {
    public int id;
    public int type;
    public int mode;
    public String exist;
    public int cursor;
    public int selectStart;
    public int selectEnd;
    /**
     * The constructors store pos and rot by reference, so a caller that later changes an array it
     * passed in also changes this object; their lengths are not checked here.
     */
    public double[] pos;
    public double[] rot;
    public int width;
    public int height;
    public int shadow;
    public String locale;
    public String title;
    public int buttonId;
    public int extraInt;
    public String extraString;

    /**
     * Full constructor. Its parameters end with extraInt, extraString, buttonId, which differs
     * from the field and parcel order, so positional calls must follow this signature.
     */
    public IMEParameter(int id, int type, int mode, String exist,
                        int cursor, int selectStart, int selectEnd, double[] pos,
                        double[] rot, int width, int height, int shadow,
                        String locale, String title, int extraInt, String extraString, int buttonId) {
        this.id = id;
        this.type = type;
        this.mode = mode;
        this.exist = exist;
        this.cursor = cursor;
        this.selectStart = selectStart;
        this.selectEnd = selectEnd;
        this.pos = pos;
        this.rot = rot;
        this.width = width;
        this.height = height;
        this.shadow = shadow;
        this.locale = locale;
        this.title = title;
        this.buttonId = buttonId;
        this.extraInt = extraInt;
        this.extraString = extraString;
    }

    /**
     * Same as the full form, with extraInt set to 0 and extraString to null.
     */
    public IMEParameter(int id, int type, int mode, String exist,
                        int cursor, int selectStart, int selectEnd, double[] pos,
                        double[] rot, int width, int height, int shadow,
                        String locale, String title, int buttonId) {
        this.id = id;
        this.type = type;
        this.mode = mode;
        this.exist = exist;
        this.cursor = cursor;
        this.selectStart = selectStart;
        this.selectEnd = selectEnd;
        this.pos = pos;
        this.rot = rot;
        this.width = width;
        this.height = height;
        this.shadow = shadow;
        this.locale = locale;
        this.title = title;
        this.buttonId = buttonId;
        this.extraInt = 0;
        this.extraString = null;
    }

    /**
     * Omits selection and extras, so selectStart and selectEnd both become 0 and the selection
     * sits empty at position 0 rather than at the cursor.
     */
    public IMEParameter(int id, int type, int mode, String exist,
                        int cursor, double[] pos,
                        double[] rot, int width, int height, int shadow,
                        String locale, String title, int buttonId) {
        this.id = id;
        this.type = type;
        this.mode = mode;
        this.exist = exist;
        this.cursor = cursor;
        this.selectStart = 0;
        this.selectEnd = 0;
        this.pos = pos;
        this.rot = rot;
        this.width = width;
        this.height = height;
        this.shadow = shadow;
        this.locale = locale;
        this.title = title;
        this.buttonId = buttonId;
        this.extraInt = 0;
        this.extraString = null;
    }

    /**
     * For requests with no existing text: exist is null, cursor and selection are 0, and the
     * extras are cleared.
     */
    public IMEParameter(int id, int type, int mode, double[] pos,
                        double[] rot, int width, int height, int shadow,
                        String locale, String title, int buttonId) {
        this.id = id;
        this.type = type;
        this.mode = mode;
        this.exist = null;
        this.cursor = 0;
        this.selectStart = 0;
        this.selectEnd = 0;
        this.pos = pos;
        this.rot = rot;
        this.width = width;
        this.height = height;
        this.shadow = shadow;
        this.locale = locale;
        this.title = title;
        this.buttonId = buttonId;
        this.extraInt = 0;
        this.extraString = null;
    }

    /**
     * Pose, size and button only; locale and title are also left null.
     */
    public IMEParameter(int id, int type, int mode, double[] pos,
                        double[] rot, int width, int height, int shadow, int buttonId) {
        this.id = id;
        this.type = type;
        this.mode = mode;
        this.exist = null;
        this.cursor = 0;
        this.selectStart = 0;
        this.selectEnd = 0;
        this.pos = pos;
        this.rot = rot;
        this.width = width;
        this.height = height;
        this.shadow = shadow;
        this.locale = null;
        this.title = null;
        this.buttonId = buttonId;
        this.extraInt = 0;
        this.extraString = null;
    }

    /**
     * Rebuilds an instance in the write order. A null string or array comes back as null, because
     * readString and createDoubleArray read the null marker that writeString and writeDoubleArray
     * store.
     */
    protected IMEParameter(Parcel in) {
        id = in.readInt();
        type = in.readInt();
        mode = in.readInt();
        exist = in.readString();
        cursor = in.readInt();
        selectStart = in.readInt();
        selectEnd = in.readInt();
        pos = in.createDoubleArray();
        rot = in.createDoubleArray();
        width = in.readInt();
        height = in.readInt();
        shadow = in.readInt();
        locale = in.readString();
        title = in.readString();
        buttonId = in.readInt();
        extraInt = in.readInt();
        extraString = in.readString();
    }

    /**
     * The Parcelable contract requires this field; the framework uses it to unmarshal single
     * objects and arrays of this type.
     */
    public static final Creator<IMEParameter> CREATOR = new Creator<IMEParameter>() {
        @Override
        public IMEParameter createFromParcel(Parcel in) {
            return new IMEParameter(in);
        }

        @Override
        public IMEParameter[] newArray(int size) {
            // Returns an array of nulls, and the framework fills the slots.
            return new IMEParameter[size];
        }
    };

    /**
     * Overwrites this existing object from a Parcel in the same order as the Parcel constructor.
     * AIDL-generated code calls a method with this name for out and inout parameters, so both
     * readers must stay in step with writeToParcel.
     */
    public void readFromParcel(Parcel in) {
        this.id = in.readInt();
        this.type = in.readInt();
        this.mode = in.readInt();
        this.exist = in.readString();
        this.cursor = in.readInt();
        this.selectStart = in.readInt();
        this.selectEnd = in.readInt();
        this.pos = in.createDoubleArray();
        this.rot = in.createDoubleArray();
        this.width = in.readInt();
        this.height = in.readInt();
        this.shadow = in.readInt();
        this.locale = in.readString();
        this.title = in.readString();
        this.buttonId = in.readInt();
        this.extraInt = in.readInt();
        this.extraString = in.readString();
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write sequence is the wire format that both readers consume field by field.
        dest.writeInt(id);
        dest.writeInt(type);
        dest.writeInt(mode);
        dest.writeString(exist);
        dest.writeInt(cursor);
        dest.writeInt(selectStart);
        dest.writeInt(selectEnd);
        dest.writeDoubleArray(pos);
        dest.writeDoubleArray(rot);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(shadow);
        dest.writeString(locale);
        dest.writeString(title);
        dest.writeInt(buttonId);
        dest.writeInt(extraInt);
        dest.writeString(extraString);
    }

}
