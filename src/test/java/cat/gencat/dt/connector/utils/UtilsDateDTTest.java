package cat.gencat.dt.connector.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.junit.Test;

public class UtilsDateDTTest {

	@Test
	public void utcTimesGetTheMadridOffsetOfTheirSeason() throws Exception {
		String winter = "2026-01-15T10:00:00.000Z";
		String summer = "2026-07-15T10:00:00.000Z";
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
		assertEquals(utc.parse("2026-07-15 10:00"), UtilsDateDT.convertTimeToLocalTime("Wed Jul 15 12:00:00 CEST 2026"));
		assertNull(UtilsDateDT.convertTimeToLocalTime(""));
	}
}
