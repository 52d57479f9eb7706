package jp.co.calvero.fs;

/***
 * Settings of the file systems, off by default.
 */
public class TransferSetting {
	/***
	 * No background free-cluster scan and no FAT auto repair.
	 */
	public static boolean no_background_thread;
	/***
	 * Joliet: list the whole disc as BD_DVD_MEDIA_IMAGE.iso in the root.
	 */
	public static boolean ripping;
	/***
	 * Joliet: read MPEGAV and SEGMENT files of a CD as raw 2352-byte sectors with a RIFF header.
	 */
	public static boolean cd_bridge;
	/***
	 * Joliet: with cd_bridge, name those files .mpg.
	 */
	public static boolean vcd_ext_change;
	/***
	 * Joliet: read PICTURES/JACKET01.00N, .00S and .00T as raw 2352-byte sectors.
	 */
	public static boolean offset_clearable;
}
