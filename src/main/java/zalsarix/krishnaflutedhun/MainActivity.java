/*
 * A static field, so the value lasts as long as the process does.
 */
package zalsarix.krishnaflutedhun;

public class MainActivity {
	/**
	 * The track MPActivity plays when it opens, an index into its 22 tracks. 0 is the first.
	 */
	public static int selectedTrackIndex = 0;
}
