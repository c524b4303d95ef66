/*
 * Checks UtilsDateDT's two string-to-Date conversions: UTC timestamps get the Madrid offset of
 * their season, Date.toString-style text parses back to its instant, blank input gives null, and
 * results stay right while two threads convert at once.
 */
package cat.gencat.dt.connector.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import org.junit.Test;

public class UtilsDateDTTest {

	@Test
	public void utcTimesGetTheMadridOffsetOfTheirSeason() throws Exception {
		String winter = "2026-01-15T10:00:00.000Z";
		String summer = "2026-07-15T10:00:00.000Z";
		// The converted instant must be the UTC instant plus one hour (3600000 ms) in January and
		// two hours (7200000 ms) in July.
		assertEquals(UtilsDateDT.dateFormatUTCFormat.parse(winter).getTime() + 3600000,
				UtilsDateDT.convertUTCTimeToLocalTime(winter).getTime());
		assertEquals(UtilsDateDT.dateFormatUTCFormat.parse(summer).getTime() + 7200000,
				UtilsDateDT.convertUTCTimeToLocalTime(summer).getTime());
		assertNull(UtilsDateDT.convertUTCTimeToLocalTime(" "));
	}

	@Test
	public void dateToStringTimesAreParsed() throws Exception {
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		// 12:00 CEST is UTC+2, so the result must be 10:00 UTC; the expected value uses a UTC
		// formatter so the machine's zone doesn't matter.
		assertEquals(utc.parse("2026-07-15 10:00"), UtilsDateDT.convertTimeToLocalTime("Wed Jul 15 12:00:00 CEST 2026"));
		assertNull(UtilsDateDT.convertTimeToLocalTime(""));
	}

	@Test
	public void threadsConvertingAtOnceGetTheirOwnTimes() throws Exception {
		final String[] utc = { "2026-01-15T10:00:00.000Z", "2025-07-01T23:30:15.250Z" };
		final String[] text = { "Wed Jul 15 12:00:00 CEST 2026", "Sun Dec 01 08:05:09 UTC 2024" };
		final List<Throwable> faults = new Vector<Throwable>();
		Thread[] threads = new Thread[2];
		for (int t = 0; t < threads.length; t++) {
			final int i = t;
			// Expected values are computed once on the main thread before any worker starts.
			final Date utcTime = UtilsDateDT.convertUTCTimeToLocalTime(utc[i]);
			final Date textTime = UtilsDateDT.convertTimeToLocalTime(text[i]);
			threads[t] = new Thread(() -> {
				try {
					for (int n = 0; n < 3000; n++) {
						assertEquals(utcTime, UtilsDateDT.convertUTCTimeToLocalTime(utc[i]));
						assertEquals(textTime, UtilsDateDT.convertTimeToLocalTime(text[i]));
					}
				} catch (Throwable fault) {
					// An assertion failing in a worker thread doesn't fail the test by itself, so
					// it is kept in a synchronized Vector and checked after join.
					faults.add(fault);
				}
			});
			threads[t].start();
		}
		for (Thread thread : threads) {
			thread.join();
		}
		assertEquals(new Vector<Throwable>(), faults);
	}
}
