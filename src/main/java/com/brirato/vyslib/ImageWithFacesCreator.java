/*
 * A Parcelable creator that rebuilds ImageWithFaces through its Parcel constructor and makes typed
 * arrays of it.
 */
package com.brirato.vyslib;

import android.os.Parcel;
import android.os.Parcelable;

final class ImageWithFacesCreator implements Parcelable.Creator<ImageWithFaces> {

	@Override
	public ImageWithFaces createFromParcel(Parcel source) {
		return new ImageWithFaces(source);
	}

	@Override
	public ImageWithFaces[] newArray(int size) {
		return new ImageWithFaces[size];
	}
}
