package cat.gencat.dt.connector.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;

public class UtilsDateDT {

	/**
	 * The 'Z' is a quoted literal, so parsing uses the JVM default zone, not the suffix. Like
	 * dateTimeFormat it is not thread-safe: the methods below use it under the class lock.
	 */
	public static DateFormat dateFormatUTCFormat = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

	/**
	 * Locale.UK makes English day and month names parse whatever the default locale is. The
	 * pattern has the shape of Date.toString() output.
	 */
	public static DateFormat dateTimeFormat = new SimpleDateFormat(
			"EEE MMM d HH:mm:ss z yyyy", Locale.UK);

	/**
	 * Convert a string representing a time in UTC format to the Europe/Madrid
	 * local time.
	 * 
	 * @param dateTime
	 * @return the local time, or null if the string is blank
	 * @throws ParseException
	 */
	public static synchronized Date convertUTCTimeToLocalTime(String dateTime)
			throws ParseException {
		if (StringUtils.isBlank(dateTime))
			return null;
		Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("Europe/Madrid"));
		cal.setTime(dateFormatUTCFormat.parse(dateTime));
		// This adds the Madrid offset at the parsed instant: 3600000 ms in winter and 7200000 ms
		// in summer.
		cal.add(Calendar.MILLISECOND,
				cal.getTimeZone().getOffset(cal.getTime().getTime()));
		return cal.getTime();
	}

	/**
	 * Convert a string representing a time in simpleDateFormat format.
	 * 
	 * @param dateTime
	 * @return the parsed time, or null if the string is blank
	 * @throws ParseException
	 */
	public static synchronized Date convertTimeToLocalTime(String dateTime)
			throws ParseException {
		if (StringUtils.isBlank(dateTime))
			return null;
		Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("Europe/Madrid"));
		cal.setTime(dateTimeFormat.parse(dateTime));
		// The calendar zone does not move the parsed instant, so no offset is applied.
		return cal.getTime();
	}

}
