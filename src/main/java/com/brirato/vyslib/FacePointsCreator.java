/*
 * A Parcelable creator that rebuilds FacePoints through its Parcel constructor and makes typed
 * arrays of it.
 */
package com.brirato.vyslib;

import android.os.Parcel;
import android.os.Parcelable;

final class FacePointsCreator implements Parcelable.Creator<FacePoints> {

	@Override
	public FacePoints createFromParcel(Parcel source) {
		return new FacePoints(source);
	}

	@Override
	public FacePoints[] newArray(int size) {
		return new FacePoints[size];
	}
}
