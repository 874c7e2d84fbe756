/*
 * Carries the data needed to finish an enrollment and moves it across process boundaries as a
 * Parcelable. writeToParcel flattens the fields in a fixed order. The package-private Parcel
 * constructor, reached through CREATOR and EnrollmentInfoCreator, reads them back in that same
 * order. The profile and key pair travel as Java-serialized objects; the other fields go through
 * Parcel's int, string and string-list calls.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.agent;

import android.os.Parcel;
import android.os.Parcelable;

import com.sec.enterprise.knox.cloudmdm.smdms.core.ProfileStorage.Profile;

import java.security.KeyPair;
import java.util.ArrayList;

/**
 * Encapsulates the information required to complete the enrollment process
 *
 *
 */
public class EnrollmentInfo implements Parcelable{

        /**
         * Android looks up this static field by name when unparceling; it delegates to
         * EnrollmentInfoCreator, which calls the Parcel constructor below.
         */
        public static final Parcelable.Creator<EnrollmentInfo> CREATOR = new EnrollmentInfoCreator();

        public Profile profile;
        public ArrayList<String> permissions;
        public int klm;
        public int elm;

        public String userCred;
        public String device;

        public String mdmCerts;
        public KeyPair keyPair;
        public int proxyAdminUid;

        /**
         * Encapsulates the information required to complete the enrollment process
         */
        public EnrollmentInfo(Profile profile, ArrayList<String> permissions, int klm, int elm,
                        String userCred, String device, String mdmCerts, KeyPair keyPair, int proxyAdminUid) {
                // Stores the references as given, so the permission list and key pair objects are
                // shared with the caller rather than copied.
                this.profile = profile;
                this.permissions = permissions;

                this.klm = klm;
                this.elm = elm;

                this.userCred = userCred;
                this.device = device;
                this.mdmCerts = mdmCerts;
                this.keyPair = keyPair;
                this.proxyAdminUid = proxyAdminUid;
        }

        /**
         * Must read in exactly the order writeToParcel writes: Serializable, string list, int,
         * int, three strings, Serializable, int. Reordering a write without mirroring it here
         * shifts every later read; for example, klm would receive elm's value.
         */
        EnrollmentInfo(Parcel in) {
                this.profile = (Profile) in.readSerializable();
                this.permissions = in.createStringArrayList();
                this.klm = in.readInt();
                this.elm = in.readInt();
                this.userCred = in.readString();
                this.device = in.readString();
                this.mdmCerts = in.readString();
                this.keyPair = (KeyPair) in.readSerializable();
                this.proxyAdminUid = in.readInt();
        }

        /* (non-Javadoc)
         * @see android.os.Parcelable#describeContents()
         */
        @Override
        public int describeContents() {
                // Zero means no file descriptors are written into the parcel.
                return 0;
        }

        /* (non-Javadoc)
         * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
                dest.writeSerializable(this.profile);
                dest.writeStringList(this.permissions);
                dest.writeInt(this.klm);
                dest.writeInt(this.elm);
                dest.writeString(this.userCred);
                dest.writeString(this.device);
                dest.writeString(this.mdmCerts);
                dest.writeSerializable(this.keyPair);
                dest.writeInt(this.proxyAdminUid);
        }

        /**
         * Produces one line such as "EnrollmentInfo [profile=..., ..., mdmCerts=...], adminUid =
         * 7". The key pair is left out, and proxyAdminUid follows the closing bracket.
         */
        @Override
        public String toString() {

                StringBuilder sb = new StringBuilder();
                sb.append("EnrollmentInfo [")
                .append("profile=").append(this.profile).append(", ")
                .append("permissions=").append(this.permissions).append(", ")
                .append("klm=").append(this.klm).append(", ")
                .append("elm=").append(this.elm).append(", ")
                .append("userCred=").append(this.userCred).append(", ")
                .append("device=").append(this.device).append(", ")
                .append("mdmCerts=").append(this.mdmCerts)
                .append("]")
                .append(", adminUid = " + this.proxyAdminUid);
                return sb.toString();
        }

}
