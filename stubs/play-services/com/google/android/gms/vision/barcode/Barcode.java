// Plain stand-in for the Google Play services class Barcode, which no open registry serves.
package com.google.android.gms.vision.barcode;

import android.os.Parcel;
import android.os.Parcelable;

public class Barcode implements Parcelable {
	public String displayValue;

	public Barcode() {
	}

	public static final Parcelable.Creator<Barcode> CREATOR = new Parcelable.Creator<Barcode>() {
		@Override
		public Barcode createFromParcel(Parcel in) {
			Barcode barcode = new Barcode();
			barcode.displayValue = in.readString();
			return barcode;
		}

		@Override
		public Barcode[] newArray(int size) {
			return new Barcode[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Parcels only displayValue; the Play services Barcode also carries rawValue and format.
		dest.writeString(displayValue);
	}
}
