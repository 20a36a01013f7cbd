package ch.privavan.Privavan.app.helper;

import android.text.format.DateUtils;
import android.util.Log;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Dates as the server sends them and as the screens show them.
 */
public class DateHelper {

	private static final String TAG = "DateHelper";

	/**
	 * The server's timestamps, ISO 8601: "2015-06-01T14:03:22", optionally with fractional
	 * seconds and a zone ("Z" or "+02:00"). A timestamp without a zone is UTC.
	 */
	private static final Pattern TIMESTAMP = Pattern.compile(
			"(\\d{4})-(\\d{2})-(\\d{2})[T ](\\d{2}):(\\d{2})(?::(\\d{2})(?:\\.(\\d{1,9}))?)?\\s*(Z|[+-]\\d{2}:?\\d{2})?");

	/**
	 * Returns the calendar for a server timestamp, or null when the text is not one.
	 */
	public static Calendar calendarFromString(String timestamp) {
		if (timestamp == null) {
			return null;
		}
		Matcher m = TIMESTAMP.matcher(timestamp.trim());
		if (!m.matches()) {
			Log.d(TAG, "Unparseable timestamp: " + timestamp);
			return null;
		}

		String zone = m.group(8);
		TimeZone timeZone;
		if (zone == null || zone.equals("Z")) {
			timeZone = TimeZone.getTimeZone("UTC");
		} else {
			String offset = zone.contains(":") ? zone : zone.substring(0, 3) + ":" + zone.substring(3);
			timeZone = TimeZone.getTimeZone("GMT" + offset);
		}

		Calendar cal = Calendar.getInstance(timeZone);
		cal.clear();
		cal.setLenient(false);
		cal.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
				Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)),
				m.group(6) == null ? 0 : Integer.parseInt(m.group(6)));
		if (m.group(7) != null) {
			// Only milliseconds are kept: ".5" is 500 ms, ".1234567" is 123 ms.
			String fraction = (m.group(7) + "00").substring(0, 3);
			cal.set(Calendar.MILLISECOND, Integer.parseInt(fraction));
		}
		try {
			cal.getTimeInMillis();
		} catch (IllegalArgumentException e) {
			// Out-of-range fields such as month 13 or 25 o'clock.
			Log.d(TAG, "Invalid timestamp: " + timestamp);
			return null;
		}
		return cal;
	}

	/**
	 * How long ago (or from now) the calendar's time is, such as "5 minutes ago" or "2 days ago".
	 * A null calendar gives "".
	 */
	public static String relativeTimeStringFromCalendar(Calendar calendar) {
		if (calendar == null) {
			return "";
		}
		return DateUtils.getRelativeTimeSpanString(calendar.getTimeInMillis(), System.currentTimeMillis(),
				DateUtils.MINUTE_IN_MILLIS).toString();
	}

	/**
	 * Date and time in the device's locale and time zone. A null calendar gives "".
	 */
	public static String stringFromCalendarLocalized(Calendar calendar) {
		if (calendar == null) {
			return "";
		}
		DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault());
		format.setTimeZone(TimeZone.getDefault());
		return format.format(calendar.getTime());
	}
}
