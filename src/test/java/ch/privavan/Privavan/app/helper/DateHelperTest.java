/*
 * Checks DateHelper's parsing of server timestamps and its relative-time text.
 */
package ch.privavan.Privavan.app.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.text.format.DateUtils;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DateHelperTest {

    private static Calendar ago(long millis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis() - millis);
        return cal;
    }

    @Test
    public void parsesServerTimestampsAndTellsRelativeTimes() {
        // 2015-03-14T10:22:31Z is 1426328551 s after the epoch
        assertEquals(1426328551000L, DateHelper.calendarFromString("2015-03-14T10:22:31Z").getTimeInMillis());
        // 12:22 at +02:00 is the same instant as 10:22 UTC; a string with no zone, as on the next
        // line, is expected as UTC too, with .25 giving 250 ms.
        assertEquals(1426328551000L, DateHelper.calendarFromString("2015-03-14T12:22:31+02:00").getTimeInMillis());
        assertEquals(1426328551250L, DateHelper.calendarFromString("2015-03-14T10:22:31.25").getTimeInMillis());
        assertNull(DateHelper.calendarFromString("yesterday"));
        // Month 13 yields null rather than rolling over into the next year.
        assertNull(DateHelper.calendarFromString("2015-13-14T10:22:31Z"));

        // The extra 2000 ms keeps the age from falling below 5 minutes while the call runs.
        assertEquals("5 minutes ago", DateHelper.relativeTimeStringFromCalendar(ago(5 * DateUtils.MINUTE_IN_MILLIS + 2000)));
        assertEquals("3 hours ago", DateHelper.relativeTimeStringFromCalendar(ago(3 * DateUtils.HOUR_IN_MILLIS + 2000)));
        assertEquals("", DateHelper.relativeTimeStringFromCalendar(null));
    }
}
