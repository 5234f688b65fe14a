package norrorel.help.customer.http;

import com.android.pc.ioc.internet.ResponseEntity;

/** Result of one BaseGetDataController request, called on the main thread. */
public interface OnDataGetListener {
	/** A response body arrived (HTTP 2xx). */
	void onGetDataSucceed(ResponseEntity status);

	/** Network error or non-2xx status. */
	void onGetDataFailed(ResponseEntity status);
}
