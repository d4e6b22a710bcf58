/*
 * Converts between player times in milliseconds and what the screen shows: mm:ss text and 0 to 100
 * seek bar percentages.
 */
package zalsarix.krishnaflutedhun;

import java.util.Locale;

public class TimeFormatter {
	/**
	 * Formats milliseconds as "mm:ss", two digits each. Minutes go on past 59.
	 */
	public String formatTime(long ms) {
		long seconds = ms / 1000;
		// Division truncates: 62500 ms is 62 s and prints as 01:02.
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}

	/**
	 * The position as a percentage, 0 to 100, of the duration. A duration of 0 gives 0.
	 */
	public int getProgressPercentage(long position, long duration) {
		if (duration <= 0)
			return 0;
		return (int) (position * 100 / duration);
	}

	/**
	 * The position in milliseconds that a 0 to 100 percentage of the duration stands for.
	 */
	public int progressToPosition(int percent, int duration) {
		// Widening to long keeps duration * percent from overflowing int; 50 of 60000 gives 30000.
		return (int) ((long) duration * percent / 100);
	}
}
