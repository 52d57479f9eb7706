package jp.co.calvero.fs;

/***
 * A SCSI transport: sends one command block and moves its data.
 */
public interface ScsiCmd {
	/***
	 * Sends the first cdbLen bytes of cdb. len bytes of data go from buf[ofs] to the device when
	 * write is true, else come from the device into buf[ofs].
	 *
	 * @return the bytes moved, or -1 when the command failed (REQUEST SENSE then tells why)
	 */
	int command(byte[] cdb, int cdbLen, byte[] buf, int ofs, int len, boolean write);
}
