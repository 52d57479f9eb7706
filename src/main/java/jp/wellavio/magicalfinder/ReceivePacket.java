/*
 * Listens for UDP reply packets in a background worker thread and turns each accepted reply into a
 * run of strings appended to one shared list. A caller builds the object, calls receivePacket() to
 * start the worker, then polls isThreadAlive() and receiveStatus() and reads getData(); stop()
 * ends the loop early. The worker opens the socket in run(), receives with a 500 ms timeout so it
 * can recheck interruption and elapsed time, and closes the socket on exit. The recvSocket field
 * is shared between the worker and stop(), which closes it to break a receive that is blocking.
 */
package jp.wellavio.magicalfinder;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Date;

public class ReceivePacket {

    /**
     * Values of the command byte at offset 0; checkReply accepts only the reply codes listed in
     * its switch.
     */
    static final int APF_DISCOVER = 0x00;
    static final int APF_REPLY = 0x01;
    static final int APF_SETUP = 0x02;
    static final int APF_AUTH = 0x03;
    static final int APF_UNLOCK = 0x04;
    static final int APF_WRP_REPLY = 0x13;
    /**
     * Receive buffer length; every offset parsed in run() lies below it, the last being the
     * signature field ending at byte 121.
     */
    static final int BUFSIZE = 132;
    static final int DEFAULT_PORT = 51065;
    static final int APF_RA_REPLY = 0x06;
    static final int APF_LANDISK_REPLY = 0x07;
    static final int APF_NAS_REPLY = 0x15;
    static final int APF_RR_REPLY = 0x05;
    static final int APF_RT_REPLY = 0x14;
    static final int APF_WAP_REPLY = 0x10;
    static final int APF_WRT_REPLY = 0x11;
    static final int APF_WCB_REPLY = 0x12;
    static final int APF_IPCAM_REPLY = 0x16;
    static final int APF_STB_REPLY = 0x17;
    static final int APF_IPTUNER_REPLY = 0x18;
    static final int APF_VPNBOX_REPLY = 0x19;
    static final int APF_WIRED_DEVICE_REPLY = 0x1A;
    static final int APF_WIFIODD_REPLY= 0x1B;
    /**
     * Listen window in milliseconds; run() stops once WAIT_TIME - 1000, that is 9000 ms, have
     * passed since the loop began.
     */
    static final int WAIT_TIME = 10000;

    /**
     * Null whenever no socket is open, which _openSocket relies on so that it never binds a second
     * socket.
     */
    DatagramSocket recvSocket;
    int port;


    // constructor
    public ReceivePacket(){
        // The worker is created here but not started; a Thread can be started only once, so each
        // instance serves a single listening run.
        thread = new ServerThread(DEFAULT_PORT);
    }
    public ReceivePacket(int port){
        thread = new ServerThread(port);
    }

    @Override
    public void finalize(){
        _closeSocket();
    }

    /**
     * Binds only if no socket is open yet; returns false when binding fails, for example when the
     * port is already taken.
     */
    public boolean openSocket(int port){
        return _openSocket(port);
    }
    public void closeSocket(){
        _closeSocket();
    }

    /**
     * Android only:start thread for receiving packets
     *
     */
    public void receivePacket()
    {
        // start worker-thread
        thread.start();
    }
    
    public void stop(){
    	_threadInterrupt();
    }

    /**
     * Android only: Get receive data from thread
     * @return Receive data list
     */
    public ArrayList<String> getData()
    {
        // Returns the worker's own list, not a copy; each accepted reply adds ten entries, so the
        // list length is always a multiple of ten.
        return thread.strList;
    }

    /**
     * Android only   : is used to check receive or timeout
     *
     * @return  Return true if the reception is received,
     *          or return false if the reception is timeout 10 seconds
     */
    public boolean receiveStatus(){
        // Once set by any accepted reply it stays true; it is never reset to false.
        return thread.receiveFlag;
    }

    /**
     * Android only: Check if thread is alive
     */
    public boolean isThreadAlive(){
        return thread.isAlive();
    }

    ServerThread thread = null;
    /**
     * Owns the receive loop; receiveFlag and strList are written on this thread and read from
     * other threads through the outer getters.
     */
    class ServerThread extends Thread {

        int port;
        boolean receiveFlag = false;
        ArrayList<String> strList = new ArrayList<String>();

        public ServerThread(int port){
            this.port = port;
        }
        public void run() {

            // If the port cannot be bound, the thread ends at once with an empty list and
            // receiveFlag still false.
            if(!_openSocket(port))return;

            // buffer for receiving
            byte[] recvBuffer = new byte[BUFSIZE];
            // packet for receiving
            DatagramPacket recvPacket = new DatagramPacket(recvBuffer, BUFSIZE);


            // keep receiving until the wait time has elapsed or stop() is called
            Date nowData = new Date();
            // With the 500 ms receive timeout, the interruption and time checks run at least every
            // half second even when nothing arrives.
            while ( !isInterrupted() && getElapsedTime(nowData) < WAIT_TIME - 1000) {

                try {
                    recvSocket.setSoTimeout(500);

                    // receive packet
                    recvSocket.receive(recvPacket);

                } catch (InterruptedIOException iioe) {
                    // A timeout closes and reopens the socket before looping again; if the thread
                    // was interrupted meanwhile, or rebinding fails, it ends with the socket
                    // closed.
                    _closeSocket();
                    if(isInterrupted() || !_openSocket(port)) return;
                    continue;
                } catch (IOException ioe) {
                    // Any other I/O error ends the thread, including the SocketException a receive
                    // throws when stop() closes the socket under it.
                    ioe.printStackTrace();
                    _closeSocket();
                    return;
                }

                // Signature at bytes 115-121 and command at byte 0 follow the same layout
                // SendPacket writes.
                String strSignature = new String(recvBuffer, 115, 7);
                int command = bytetoint(recvBuffer[0]);
                if (checkReply(command, strSignature)) {
                    // Entries are appended in a fixed order: byte 5 as two hex digits, command in
                    // decimal, IP, netmask, gateway, MAC, device name, device mode, password
                    // field, ParamCnfg.
                    String xid = bytetoString(recvBuffer[5]);
                    strList.add(xid);

                    // reply command
                    String strCommand = String.valueOf(command);
                    strList.add(strCommand);

                    // IP address, netmask and gateway
                    String strIP = getAddr(recvBuffer[14], recvBuffer[15], recvBuffer[16], recvBuffer[17]);
                    strList.add(strIP);
                    String strMask = getAddr(recvBuffer[18], recvBuffer[19], recvBuffer[20], recvBuffer[21]);
                    strList.add(strMask);
                    String strGW = getAddr(recvBuffer[22], recvBuffer[23], recvBuffer[24], recvBuffer[25]);
                    strList.add(strGW);

                    // get Mac
                    String Mac = bytetoString(recvBuffer[28]) + ":"
                            + bytetoString(recvBuffer[29]) + ":"
                            + bytetoString(recvBuffer[30]) + ":"
                            + bytetoString(recvBuffer[31]) + ":"
                            + bytetoString(recvBuffer[32]) + ":"
                            + bytetoString(recvBuffer[33]);
                    strList.add(Mac);

                    // get device name
                    String devNameString = new String(recvBuffer, 34, 65);
                    ReturnStringValue splitdevName = new ReturnStringValue();
                    splitdevName = splitDevName(devNameString, command);
                    strList.add(splitdevName.strDevName);
                    strList.add(splitdevName.strDevMode);

                    // get WEP password
                    boolean PwdCnfigFlag = true;
                    String PwdString = "";
                    // Bytes 99-114 become 32 uppercase hex characters; if all sixteen are 0xFF the
                    // hex text is replaced by a fixed placeholder string.
                    for (int i = 99; i < 115; i++) {
                    	PwdString = PwdString + bytetoString(recvBuffer[i]);
                    	if (recvBuffer[i] != (byte) 0xFF) PwdCnfigFlag = false;
                    }
                    if (PwdCnfigFlag == true) PwdString = "Base64-encorded-password";
                    strList.add(PwdString);

                    // get ParamCnfg
                    String ParamCnfgString = bytetoString(recvBuffer[7]);
                    strList.add(ParamCnfgString);



                    // change receive flag to true
                    receiveFlag = true;
                }
            }
            // Reached when the window expires or the thread is interrupted between receives.
            _closeSocket();
        }

        /**
         * For APF_LANDISK_REPLY and APF_NAS_REPLY names containing '@' or '?', splits at that
         * character and uses the second piece as the mode; with '?' the mode keeps a leading '?'.
         * Example: "abc?xyz" gives name "abc" and mode "?xyz"; '@' is chosen when both occur. All
         * other names are trimmed and get an empty mode.
         */
        private ReturnStringValue splitDevName( String devNameString, int command){

        	ReturnStringValue returnValue = new ReturnStringValue();

        	if( (command != APF_LANDISK_REPLY && command != APF_NAS_REPLY) ||
                 (devNameString.indexOf('@') < 0 && devNameString.indexOf('?') < 0 )  ){

            	returnValue.strDevName = devNameString.trim();
            	returnValue.strDevMode = "";

            }else	{

            	String par;
            	String[] devNameArray;

            	if(devNameString.indexOf('@') > -1){
                    par = "@";
                    returnValue.strDevMode = "";
                }else{
                    // Escaped because split takes a regular expression, in which '?' is a
                    // quantifier.
                    par = "\\?";
                    returnValue.strDevMode = "?";
                }

                devNameArray = devNameString.split(par);
                returnValue.strDevName = devNameArray[0];
                returnValue.strDevMode += devNameArray[1].trim();
        	}
        	return returnValue;
        }

        private class ReturnStringValue{
        	String strDevName;
        	String strDevMode;
        }

        /**
         * Request codes such as APF_DISCOVER reach the default branch and are rejected, so
         * broadcast requests heard on the same port never enter the list; a reply code also needs
         * the exact seven-character signature.
         */
        private boolean checkReply(int command, String signature)
        {
            switch (command)
            {
                case APF_REPLY:
                case APF_RA_REPLY:
                case APF_LANDISK_REPLY:
                case APF_RR_REPLY:
                case APF_WRP_REPLY:
                case APF_WAP_REPLY:
                case APF_WRT_REPLY:
                case APF_WCB_REPLY:
                case APF_NAS_REPLY:
                case APF_RT_REPLY:
                case APF_IPCAM_REPLY:
                case APF_STB_REPLY:
                case APF_IPTUNER_REPLY:
                case APF_VPNBOX_REPLY:
                case APF_WIRED_DEVICE_REPLY:
                case APF_WIFIODD_REPLY:
                    if (signature.equals("IO-DATA"))return true;
                    break;
                default:
                    return false;
            }
            return false;
        }

        private String getAddr(byte b1, byte b2, byte b3, byte b4)
        {
            String str1 = String.valueOf(bytetoint(b1));
            String str2 = String.valueOf(bytetoint(b2));
            String str3 = String.valueOf(bytetoint(b3));
            String str4 = String.valueOf(bytetoint(b4));
            return str1 + "." + str2 + "." + str3 + "." + str4;
        }

        /**
         * Pads to two uppercase hex digits, e.g. 0x0A gives "0A" and -1 gives "FF".
         */
        private String bytetoString(byte b1)
        {
            String string1 = Integer.toHexString(bytetoint(b1)).toUpperCase();
            if (string1.length() == 1) {
                string1 = "0" + string1;
            }
            return string1;
        }

        /**
         * Masks to 0-255 so negative Java bytes read as unsigned, e.g. (byte)0xC0 gives 192
         * instead of -64.
         */
        private int bytetoint(byte b1)
        {
            return 0xFF & b1;
        }
    }
    /**
     * Wall-clock milliseconds since the given time.
     */
    private long getElapsedTime(Date time)
    {
        Date current = new Date();
        return current.getTime() - time.getTime();
    }
    private boolean _openSocket(int port){
        try {
            if(recvSocket == null){
                recvSocket = new DatagramSocket(port);
            }
        } catch (SocketException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }
    /**
     * Nulls the field after closing so the next _openSocket binds afresh.
     */
    private void _closeSocket(){
        if(recvSocket != null){
            recvSocket.close();
            recvSocket = null;
        }
    }
    private void _threadInterrupt(){
    	thread.interrupt();
    	// only closed here, to end a receive under way: the worker thread drops its socket itself
    	DatagramSocket socket = recvSocket;
    	if(socket != null) socket.close();
    }

}
