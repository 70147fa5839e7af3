/*
 * Static helpers that render a Calendar, or the current time, as text in four fixed patterns: full
 * date and time, date only, compact date digits, and compact date-and-time digits. The shifting
 * variants add a signed amount of one unit, chosen by the YEAR..SECOND codes at the end, to a
 * calendar and then format it with the full or date-only pattern. The no-argument and two-argument
 * forms build a new GregorianCalendar for the current moment in the default time zone and locale.
 */
package com.ralrenia.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public final class DateFormat { 

	public static String getDate(Calendar d) {
		// A new formatter per call means no SimpleDateFormat instance is shared between threads.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return formatter.format(d.getTime());
	}

	public static String getDateD(Calendar d) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		return formatter.format(d.getTime());
	}

	public static String getDateDS(Calendar d) {
		// No separators, so the result is eight digits and sorts in date order as a string.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
		return formatter.format(d.getTime());
	}

	public static String getDateCS(Calendar d) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		return formatter.format(d.getTime());
	}

	public static String getDate() {
		GregorianCalendar d = new GregorianCalendar();
		return getDate(d);
	}

	public static String getDateD() {
		GregorianCalendar d = new GregorianCalendar();
		return getDateD(d);
	}

	public static String getDateCS() {
		GregorianCalendar d = new GregorianCalendar();
		return getDateCS(d);
	}

	public static String getDateDS() {
		GregorianCalendar d = new GregorianCalendar();
		return getDateDS(d);
	}

	/**
	 * Shifts the given calendar by time units of the given type, then formats it with date and time.
	 */
	public static String getDate(int time, int type, Calendar now) {
		// A time of 0 skips the shift entirely. Otherwise the calendar passed in is changed in
		// place, so the caller's object keeps the shift after the call returns.
		if (time != 0) {
			// A type outside the declared codes matches no case and leaves the calendar unchanged.
			switch (type) {
				case YEAR:
					now.add(Calendar.YEAR, time);
					break;
				case MONTH:
					now.add(Calendar.MONTH, time);
					break;
				case DAY:
					now.add(Calendar.DATE, time);
					break;
				case HOUR:
					now.add(Calendar.HOUR_OF_DAY, time);
					break;
				case MINUTE:
					// Calendar.add carries overflow into the larger fields: adding 90 minutes at
					// 10:45 gives 12:15.
					now.add(Calendar.MINUTE, time);
					break;
				case SECOND:
					now.add(Calendar.SECOND, time);
					break;
			}
		}
		return getDate(now);
	}

	public static String getDate(int time, int type) {
		// Because the calendar is fresh, the shift is relative to now: getDate(-30, MINUTE)
		// formats the moment thirty minutes ago.
		GregorianCalendar now = new GregorianCalendar();
		return getDate(time, type, now);
	}

	/**
	 * Shifts the given calendar by time units of the given type, then formats it as a date only.
	 */
	public static String getDateD(int time, int type, Calendar now) {
		// Same shift as the full-format version, but only the date is printed, so an HOUR, MINUTE
		// or SECOND shift shows only when it crosses midnight.
		if (time != 0) {
			switch (type) {
				case YEAR:
					now.add(Calendar.YEAR, time);
					break;
				case MONTH:
					now.add(Calendar.MONTH, time);
					break;
				case DAY:
					now.add(Calendar.DATE, time);
					break;
				case HOUR:
					now.add(Calendar.HOUR_OF_DAY, time);
					break;
				case MINUTE:
					now.add(Calendar.MINUTE, time);
					break;
				case SECOND:
					now.add(Calendar.SECOND, time);
					break;
			}
		}
		return getDateD(now);
	}

	public static String getDateD(int time, int type) {
		GregorianCalendar now = new GregorianCalendar();
		return getDateD(time, type, now);
	}

	/**
	 * These codes are only compared in the switches above; the values need to stay distinct from
	 * one another.
	 */
	public static final int YEAR = 0;

	public static final int MONTH = 1;

	public static final int DAY = 2;

	public static final int HOUR = 3;

	public static final int MINUTE = 4;

	public static final int SECOND = 5;
}
