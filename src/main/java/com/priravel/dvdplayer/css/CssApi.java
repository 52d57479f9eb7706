/*
 * Defines opcodes and payload size limits for a request and response command set, covering drive
 * and disc region, disc locking, CSS keys, authentication, and echo and trial messages. It also
 * checks whether a response's size fits its opcode, either as Base64 text or after decoding.
 */
package com.priravel.dvdplayer.css;

public class CssApi {

	/**
	 * Each opcode is this base plus a step: requests take odd steps and each response takes the
	 * next even one, so CAOP_REQ_ECHO is 0x8001 and CAOP_RESP_ECHO is 0x8002.
	 */
	public static final int CssApiOpCode = 0x8000;

	public static final int CAOP_REQ_ECHO = (CssApiOpCode + 0x0001);
	/**
	 * Each size constant gives the payload bytes for the opcode declared just before it; zero
	 * means that message carries no payload.
	 */
	public static final int OP_REQ_ECHO_MAX_PAYLOAD_SIZE = 93;

	public static final int CAOP_RESP_ECHO = (CssApiOpCode + 0x0002);
	public static final int OP_RESP_ECHO_MAX_PAYLOAD_SIZE = 261;

	public static final int CAOP_REQ_LOCK_DISC = (CssApiOpCode + 0x0003);
	public static final int OP_REQ_LOCK_DISC_MAX_PAYLOAD_SIZE = 0;

	public static final int CAOP_RESP_LOCK_DISC = (CssApiOpCode + 0x0004);
	public static final int OP_RESP_LOCK_DISC_MAX_PAYLOAD_SIZE = 260;

	public static final int CAOP_REQ_QUERY_DISC_REGION = (CssApiOpCode + 0x0005);
	public static final int OP_REQ_QUERY_DISC_REGION_MAX_PAYLOAD_SIZE = 0;

	public static final int CAOP_RESP_QUERY_DISC_REGION = (CssApiOpCode + 0x0006);
	public static final int OP_RESP_QUERY_DISC_REGION_MAX_PAYLOAD_SIZE = 2;

	public static final int CAOP_REQ_QUERY_DRIVE_REGION = (CssApiOpCode + 0x0007);
	public static final int OP_REQ_QUERY_DRIVE_REGION_MAX_PAYLOAD_SIZE = 0;

	public static final int CAOP_RESP_QUERY_DRIVE_REGION = (CssApiOpCode + 0x0008);
	public static final int OP_RESP_QUERY_DRIVE_REGION_MAX_PAYLOAD_SIZE = 4;

	public static final int CAOP_REQ_SET_DRIVE_REGION = (CssApiOpCode + 0x0009);
	public static final int OP_REQ_SET_DRIVE_REGION_MAX_PAYLOAD_SIZE = 1;

	public static final int CAOP_RESP_SET_DRIVE_REGION = (CssApiOpCode + 0x000A);
	public static final int OP_RESP_SET_DRIVE_REGION_MAX_PAYLOAD_SIZE = 0;

	public static final int CAOP_REQ_QUERY_LBN = (CssApiOpCode + 0x000B);
	public static final int OP_REQ_QUERY_LBN_MAX_PAYLOAD_SIZE = 260;

	public static final int CAOP_RESP_QUERY_LBN = (CssApiOpCode + 0x000C);
	public static final int OP_RESP_QUERY_LBN_MAX_PAYLOAD_SIZE = 4;

	public static final int CAOP_REQ_QUERY_SCRAMBLE_STATUS = (CssApiOpCode + 0x000D);
	public static final int OP_REQ_QUERY_SCRAMBLE_STATUS_MAX_PAYLOAD_SIZE = 0;

	public static final int CAOP_RESP_QUERY_SCRAMBLE_STATUS = (CssApiOpCode + 0x000E);
	public static final int OP_RESP_QUERY_SCRAMBLE_STATUS_MAX_PAYLOAD_SIZE = 1;

	public static final int CAOP_REQ_CSS_OPEN = (CssApiOpCode + 0x000F);
	public static final int OP_REQ_CSS_OPEN_MAX_PAYLOAD_SIZE = 0;

	public static final int CAOP_RESP_CSS_OPEN = (CssApiOpCode + 0x0010);
	public static final int OP_RESP_CSS_OPEN_MAX_PAYLOAD_SIZE = 0;

	public static final int CAOP_REQ_GET_CSS_KEY = (CssApiOpCode + 0x0011);
	public static final int OP_REQ_CSS_KEY_MAX_PAYLOAD_SIZE = 4;

	public static final int CAOP_RESP_GET_CSS_KEY = (CssApiOpCode + 0x0012);
	public static final int OP_RESP_CSS_KEY_MAX_PAYLOAD_SIZE = 5;

	public static final int CAOP_REQ_CSS_CLOSE = (CssApiOpCode + 0x0013);
	public static final int OP_REQ_CSS_CLOSE_MAX_PAYLOAD_SIZE = 0;

	public static final int CAOP_RESP_CSS_CLOSE = (CssApiOpCode + 0x0014);
	public static final int OP_RESP_CSS_CLOSE_MAX_PAYLOAD_SIZE = 0;

	public static final int CAOP_REQ_QUERY_DVD_DISC_PRESENT = (CssApiOpCode + 0x0015);
	public static final int OP_REQ_DVD_DISC_MAX_PAYLOAD_PRESENT_SIZE = 0;

	public static final int CAOP_RESP_QUERY_DVD_DISC_PRESENT = (CssApiOpCode + 0x0016);
	public static final int OP_RESP_DVD_DISC_MAX_PAYLOAD_PRESENT_SIZE = 1;

	public static final int CAOP_REQ_AUTHENTICATE = (CssApiOpCode + 0x0017);
	public static final int OP_REQ_AUTHENTICATE_MAX_PAYLOAD_SIZE = 4;

	public static final int CAOP_RESP_AUTHENTICATE = (CssApiOpCode + 0x0018);
	public static final int OP_RESP_AUTHENTICATE_MAX_PAYLOAD_SIZE = 260;

	public static final int CAOP_REQ_GET_VERSION_INFO = (CssApiOpCode + 0x0019);
	public static final int OP_REQ_GET_VERSION_INFO_MAX_PAYLOAD_SIZE = 0;

	public static final int CAOP_RESP_GET_VERSION_INFO = (CssApiOpCode + 0x001A);
	public static final int OP_RESP_GET_VERSION_INFO_MAX_PAYLOAD_SIZE = 260;

	public static final int CAOP_REQ_ECHO_TRIAL = (CssApiOpCode + 0x001B);
	public static final int OP_REQ_ECHO_TRIAL_MAX_PAYLOAD_SIZE = 261;

	public static final int CAOP_RESP_ECHO_TRIAL = (CssApiOpCode + 0x001C);
	public static final int OP_RESP_ECHO_TRIAL_MAX_PAYLOAD_SIZE = 261;

	public static final int CAOP_REQ_UPDATE_TRIAL = (CssApiOpCode + 0x001D);
	public static final int OP_REQ_UPDATE_TRIAL_MAX_PAYLOAD_SIZE = 261;

	public static final int CAOP_RESP_UPDATE_TRIAL = (CssApiOpCode + 0x001E);
	public static final int OP_RESP_UPDATE_TRIAL_MAX_PAYLOAD_SIZE = 261;

	public static final int CAOP_REQ_ECHO_WSN = (CssApiOpCode + 0x001F);
	public static final int OP_REQ_ECHO_WSN_MAX_PAYLOAD_SIZE = 123;

	public static final int CAOP_RESP_ECHO_WSN = (CssApiOpCode + 0x0020);
	public static final int OP_RESP_ECHO_WSN_MAX_PAYLOAD_SIZE = 261;

	/**
	 * Command outcome values: 0 for success and 1 for a timeout.
	 */
	public static final int CATMOUT_CMD_OK = 0;
	public static final int CATMOUT_CMD_TIMEOUT = 1;



	private static final int SERIAL_NUMBER_LENGTH = 30;
	/**
	 * MAX_LENGTH equals the 260-byte limit of the lock-disc, authenticate and version responses.
	 */
	public static final int MAX_LENGTH = 260;
	public static final int MAX_COMPUTERNAME_LENGTH = 15;
	private static final int MAX_SKEWNAME_LENGTH = 32;


	/**
	 * Checks the length of a response that is still in Base64 form, and rejects any opcode not
	 * listed, including every request opcode. Base64 turns each 3 bytes into 4 characters,
	 * rounding up, so a payload of n bytes needs 4 × ceil(n / 3) characters.
	 */
	public static boolean IsValidBase64Response(int OpCode, int ResponseSize)
	{
		boolean Ret = false;

		switch (OpCode) {
		case CAOP_RESP_LOCK_DISC:
		case CAOP_RESP_AUTHENTICATE:
		case CAOP_RESP_GET_VERSION_INFO:
		case CAOP_RESP_ECHO:
		case CAOP_RESP_UPDATE_TRIAL:
		case CAOP_RESP_ECHO_TRIAL:
		case CAOP_RESP_ECHO_WSN:
			// Base64 length of a 261-byte payload
			if(ResponseSize <= 4 * 87){
				Ret = true;
			}
			break;
		// A 4-byte payload takes two Base64 groups, which gives 8 characters.
		case CAOP_RESP_QUERY_DRIVE_REGION:
			if(ResponseSize <= 8){
				Ret = true;
			}
			break;
		// A 2-byte payload rounds up to one group of 4 characters.
		case CAOP_RESP_QUERY_DISC_REGION:
			if(ResponseSize <= 4){
				Ret = true;
			}
			break;
		default:
			break;
		}

		return Ret;
	}


	/**
	 * Checks the decoded length of a response against the payload sizes above. Opcodes that are
	 * not listed give false, and for the variable-length responses any size up to the limit
	 * passes, zero included.
	 */
	public static boolean IsValidResponse(int OpCode, int ResponseSize)
	{
		boolean Ret = false;

		switch (OpCode) {
		case CAOP_RESP_LOCK_DISC:
		case CAOP_RESP_AUTHENTICATE:
		case CAOP_RESP_GET_VERSION_INFO:
			// Authenticate and version share the lock-disc limit of 260 bytes.
			if(ResponseSize <= OP_RESP_LOCK_DISC_MAX_PAYLOAD_SIZE){
				Ret = true;
			}
			break;
		case CAOP_RESP_ECHO_WSN:
		case CAOP_RESP_UPDATE_TRIAL:
		case CAOP_RESP_ECHO_TRIAL:
		case CAOP_RESP_ECHO:
			// 260 + 1 equals the 261-byte limit of the echo, trial and WSN responses.
			if(ResponseSize <= OP_RESP_LOCK_DISC_MAX_PAYLOAD_SIZE + 1){
				Ret = true;
			}
			break;
		case CAOP_RESP_QUERY_DRIVE_REGION:
			// Region replies must have exactly their size, 4 bytes for the drive and 2 for the
			// disc, unlike the upper bounds used for the other responses.
			if(ResponseSize == OP_RESP_QUERY_DRIVE_REGION_MAX_PAYLOAD_SIZE){
				Ret = true;
			}
			break;
		case CAOP_RESP_QUERY_DISC_REGION:
			if(ResponseSize == OP_RESP_QUERY_DISC_REGION_MAX_PAYLOAD_SIZE){
				Ret = true;
			}
			break;
		default:
			break;
		}

		return Ret;
	}


}
