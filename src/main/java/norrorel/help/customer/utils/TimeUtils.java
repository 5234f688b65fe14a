package norrorel.help.customer.utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/** Delivery-slot helpers for the booking-time popup. */
public class TimeUtils {

	/** First and last slot start hour: slots 09:00-10:00 ... 20:00-21:00. */
	private static final int FIRST_HOUR = 9, LAST_HOUR = 20;

	/**
	 * Today's slots: "time" is the label "HH:mm-HH:mm", "isChecked" is true when the slot starts
	 * later than now.
	 */
	public static List<HashMap<String, Object>> initTime() {
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		Calendar now = Calendar.getInstance();
		int nowMinutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		for (int h = FIRST_HOUR; h <= LAST_HOUR; h++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("time", String.format("%02d:00-%02d:00", h, h + 1));
			map.put("isChecked", h * 60 > nowMinutes);
			list.add(map);
		}
		return list;
	}

	/** "HH:mm" start of a slot label. */
	public static String subTimeString(String slot) {
		return slot.split("-")[0].trim();
	}

	/** Seconds since the epoch of "yyyy-MM-dd HH:mm". */
	public static long getStringTimeToLong(String time) {
		return Tools.getStringToGetTime(time);
	}

	public static Date getNextDay(Date date, int days) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.add(Calendar.DAY_OF_MONTH, days);
		return c.getTime();
	}
}
