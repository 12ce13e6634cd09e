/*
 * Wraps a single name so it can be sent in a Parcel. CREATOR rebuilds it through the private
 * Parcel constructor, which reads the one string that writeToParcel writes.
 */
package com.telteno.ufo;

import android.os.Parcel;
import android.os.Parcelable;

public class ScannerModuleInfo implements Parcelable {
    
    public static final android.os.Parcelable.Creator<ScannerModuleInfo> CREATOR = new Creator<ScannerModuleInfo>() {
        public ScannerModuleInfo createFromParcel(Parcel source) {
            return new ScannerModuleInfo(source);
        }

        public ScannerModuleInfo[] newArray(int size) {
            return new ScannerModuleInfo[size];
        }
    };
    public String name;

    public ScannerModuleInfo(String name) {
        super();
        this.name = name;
    }

    private ScannerModuleInfo(Parcel in) {
        this.name = in.readString();
    }
    
    /**
     * Leaves name null, and being protected it can only be used by subclasses and this package.
     */
    protected ScannerModuleInfo() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
    }

}
