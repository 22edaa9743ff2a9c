package org.valroto.utils;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

public class TimeManager {
	private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm:ss");

	/** The current local time as HH:mm:ss, for the clock label. */
	public static String getTime() {
		return LocalTime.now().format(CLOCK);
	}

	/** True on Saturday and Sunday, the days of the double-XP banner. */
	public static boolean isWeekend() {
		DayOfWeek day = LocalDate.now().getDayOfWeek();
		return day == DayOfWeek.SATURDAY || day == DayOfWeek.SUNDAY;
	}
}
