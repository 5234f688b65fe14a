// Stand-in for the AMap location SDK's result: an Android Location plus its street address.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
	private String address;

	AMapLocation(Location fix) {
		super(fix);
	}

	/** Street address of the fix, null when unknown. */
	public String getAddress() {
		return address;
	}

	void setAddress(String address) {
		this.address = address;
	}
}
