/*
 * Builds EnrollmentInfo objects from a Parcel, and sized arrays of them, for the Parcelable
 * machinery; each interface method delegates to a public helper.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.agent;

import android.os.Parcel;
import android.os.Parcelable;

class EnrollmentInfoCreator implements Parcelable.Creator<EnrollmentInfo>{

    @Override
    public EnrollmentInfo createFromParcel(Parcel in) {
        return createInfo(in);
    }

    @Override
    public EnrollmentInfo[] newArray(int size) {
        return createArray(size);
    }

    public EnrollmentInfo createInfo(Parcel in){
        // Relies on the Parcel constructor reading fields in the order writeToParcel wrote them.
        return new EnrollmentInfo(in);
    }

    public EnrollmentInfo[] createArray(int size){
        return new EnrollmentInfo[size];
    }

}
