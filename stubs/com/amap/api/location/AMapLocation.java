// Stand-in for the AMap location SDK's result: an Android Location plus street address and error code.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
	public static final int LOCATION_SUCCESS = 0;
	/** No fix known to the device (or no location permission). */
	public static final int ERROR_CODE_FAILURE_LOCATION = 6;

	private String address;
	private int errorCode = LOCATION_SUCCESS;

	AMapLocation(Location fix) {
		super(fix);
	}

	AMapLocation(int errorCode) {
		super("none");
		this.errorCode = errorCode;
	}

	/** Street address of the fix, null when unknown. */
	public String getAddress() {
		return address;
	}

	void setAddress(String address) {
		this.address = address;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
