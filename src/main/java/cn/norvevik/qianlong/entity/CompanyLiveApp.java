/*
 * Carries one company's live-app record, meaning a name, logo URL, live-app URL, live-app list and
 * a pv count, between Android components as a Parcelable. writeToParcel and the private Parcel
 * constructor must stay in step with each other.
 */
package cn.norvevik.qianlong.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class CompanyLiveApp implements Parcelable {
    public String company_name;
    public String logo_url;
    public String liveapp_url;
    public String liveapp_list;
    public int pv;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the private constructor. If two writes
        // are swapped, every later read gets the wrong value; for example, swapping logo_url and
        // liveapp_url exchanges the two on the receiving side.
        dest.writeString(company_name);
        dest.writeString(logo_url);
        dest.writeString(liveapp_url);
        dest.writeString(liveapp_list);
        dest.writeInt(pv);
    }

    /**
     * Android uses CREATOR to rebuild instances. It is the only way to construct this class from
     * outside, because the constructor is private.
     */
    public static final Creator<CompanyLiveApp> CREATOR = new Creator<CompanyLiveApp>() {
        @Override public CompanyLiveApp createFromParcel(Parcel source) { return new CompanyLiveApp(source); }
        @Override public CompanyLiveApp[] newArray(int size) { return new CompanyLiveApp[size]; }
    };

    private CompanyLiveApp(Parcel src) {
        company_name = src.readString();
        logo_url = src.readString();
        liveapp_url = src.readString();
        liveapp_list = src.readString();
        pv = src.readInt();
    }
}
