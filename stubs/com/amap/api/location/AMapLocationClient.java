// Stand-in for the AMap location SDK's client: reports the device's last known fix (Android LocationManager)
// with its Geocoder address, once per startLocation(), on the main thread.
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;

public class AMapLocationClient {
	private final Context context;
	private final Handler main = new Handler(Looper.getMainLooper());
	private AMapLocationListener listener;
	private volatile boolean started;
	/** One Geocoder for the app, made on first use. */
	private static Geocoder geocoder;

	public AMapLocationClient(Context context) {
		this.context = context.getApplicationContext();
	}

	public void setLocationListener(AMapLocationListener listener) {
		this.listener = listener;
	}

	public void setLocationOption(AMapLocationClientOption option) {
	}

	/** Looks the fix and address up off the main thread (Geocoder may use the network). */
	public void startLocation() {
		started = true;
		new Thread("AMapLocationClient") {
			@Override
			public void run() {
				final AMapLocation location = locate();
				main.post(new Runnable() {
					@Override
					public void run() {
						if (started && listener != null) {
							listener.onLocationChanged(location);
						}
					}
				});
			}
		}.start();
	}

	/** A report not yet delivered is dropped. */
	public void stopLocation() {
		started = false;
	}

	private AMapLocation locate() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		try {
			for (String provider : lm.getProviders(true)) {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (best == null || l.getTime() > best.getTime())) {
					best = l;
				}
			}
		} catch (SecurityException e) {
			// no location permission: same as no fix
		}
		if (best == null) {
			return new AMapLocation(new Location("none"));	// no fix known (or no permission): no address
		}
		AMapLocation location = new AMapLocation(best);
		try {
			if (geocoder == null) {
				geocoder = new Geocoder(context);
			}
			List<Address> found = geocoder.getFromLocation(best.getLatitude(), best.getLongitude(), 1);
			if (found != null && !found.isEmpty()) {
				Address a = found.get(0);
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
					sb.append(i > 0 ? " " : "").append(a.getAddressLine(i));
				}
				location.setAddress(sb.toString());
			}
		} catch (IOException e) {
			// no geocoder service: the fix goes without an address
		}
		return location;
	}
}
