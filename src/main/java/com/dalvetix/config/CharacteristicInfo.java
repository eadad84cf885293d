/*
 * Holds one characteristic's data string with a service index and a characteristic index, and
 * moves it between Android components as a Parcelable. writeToParcel writes the three fields, and
 * CREATOR hands the Parcel to the private constructor, which reads them back in the same order.
 * Instances are built empty and filled through the setters.
 */
package com.dalvetix.config;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class CharacteristicInfo implements Parcelable {

    public static final Parcelable.Creator<CharacteristicInfo> CREATOR = new Parcelable.Creator<CharacteristicInfo>() {

        @Override
        public CharacteristicInfo createFromParcel(Parcel source) {
            return new CharacteristicInfo(source);
        }

        @Override
        public CharacteristicInfo[] newArray(int size) {
            return new CharacteristicInfo[size];
        }
    };

    private String characteristicData;
    private int serviceIndex;
    private int characteristicIndex;

    public String getCharacteristicData() {
        return characteristicData;
    }

    public void setCharacteristicData(String characteristicData) {
        this.characteristicData = characteristicData;
    }

    public int getServiceIndex() {
        return serviceIndex;
    }

    public ServiceIndexCard getServiceIndexCard() {
        return ServiceIndexCard.enumFrom(characteristicIndex);
    }

    public void setServiceIndex(int serviceIndex) {
        this.serviceIndex = serviceIndex;
    }

    public int getCharacteristicIndex() {
        return characteristicIndex;
    }

    public void setCharacteristicIndex(int characteristicIndex) {
        this.characteristicIndex = characteristicIndex;
    }

    @Override
    public String toString() {
        // Locale.US keeps the integers in ASCII digits whatever the device locale is.
        return String.format(Locale.US, "characteristicData:%s; serviceIndex:%d; characteristicIndex:%d", characteristicData, serviceIndex, characteristicIndex);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order here (string, then service index, then characteristic index) must match the reads
     * in the private constructor below. If one changes without the other, the fields are misread.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.characteristicData);
        dest.writeInt(this.serviceIndex);
        dest.writeInt(this.characteristicIndex);
    }

    public CharacteristicInfo() {
    }

    private CharacteristicInfo(Parcel in) {
        this.characteristicData = in.readString();
        this.serviceIndex = in.readInt();
        this.characteristicIndex = in.readInt();
    }
}
