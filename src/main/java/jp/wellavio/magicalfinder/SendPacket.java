/*
 * Builds 132-byte command packets and broadcasts each one three times over UDP to the port fixed
 * at construction. The public variants choose a command and fill in arguments, then funnel into
 * the ten-argument sendPacket, which calls makeSendData to zero the buffer and write fields at
 * fixed offsets, then send to transmit. The layout matches the offsets ReceivePacket parses and
 * ends with the same seven-byte signature. Each send opens and closes its own socket, so an
 * instance keeps no state beyond its port.
 */
package jp.wellavio.magicalfinder;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Random;

public class SendPacket {

	/**
	 * Command codes written to byte 0 of each packet.
	 */
	final static int APF_DISCOVERY = 0x00;
	final static int APF_SETUP	   = 0x02;
	final static int APF_AUTH	   = 0x03;
	final static int APF_UNLOCK	   = 0x04;
    final static int APF_QUERY_ADVANCED_DATA = 0x08;
	final static int BUFSIZE	   = 132;
	final static int DEFAULT_PORT  = 51065;
	final static String APFP_SIGNATURE	   = "IO-DATA";
	/**
	 * Written as the device name for APF_DISCOVERY and APF_UNLOCK, replacing any name the caller
	 * passes.
	 */
	final static String APFP_SEND_DEV_NAME = "FROM-PC" ;

    int port;


    // default network connection
    public SendPacket(int port){
        // Ports below 1024 fall back to DEFAULT_PORT, e.g. new SendPacket(80) sends to 51065.
        if( port >= 1024)
            this.port = port;
        else
            this.port = DEFAULT_PORT;
    }
    public SendPacket(){
        port = DEFAULT_PORT;
    }

    //
    // Build a packet (a default port)
    //
    public void sendPacket( byte command, byte cnfg, String networkburoad, String addr1, String addr2, String addr3,
                            String Mac, String NewPassword, String DevName, boolean clearPassword)
    {
        byte[] bytSend = new byte[BUFSIZE];
        // makeSendData writes into the given array and returns that same array.
        bytSend = makeSendData(bytSend, command, cnfg, networkburoad, addr1, addr2, addr3, Mac, NewPassword, DevName, clearPassword);
        send(bytSend);
    }

    /**
     * Build a packet (a default port)
     *
    * @param command            A command is used to set APF_DISCOVERY or APF_AUTH or APF_UNLOCK
    * @param Mac                Mac address (just set APF_AUTH , should be set at target Mac address)
    * @param clearPassword		Control Auth Packet or Unlock Packet
    */
    public void sendPacket( byte command, String Mac, String NewPassword, boolean clearPassword)
    {
        sendPacket( command, (byte)0x00, null, null, null, null,
                    Mac, NewPassword, null, clearPassword );
    }

    public void sendPacket()
    {
        // Discovery carries no MAC or password; makeSendData supplies the device name.
        sendPacket((byte)APF_DISCOVERY,	null, null, false);
    }

    public void sendPacketPassword( String WEP, String NewPassword, String Mac, String DevName, boolean clearPassword)
    {
        // Arguments land in shifted slots: Mac becomes networkburoad, written as the target MAC at
        // bytes 8-13; NewPassword fills the own-MAC slot at 28-33; WEP becomes the password at
        // 99-114, which is skipped when clearPassword is true.
        sendPacket( ( byte ) APF_AUTH, ( byte ) 0x00, Mac, null, null, null,
                    NewPassword, WEP, DevName, clearPassword);
    }

    public void sendPacketUnlock( String WEP, String NewPassword, String Mac)
    {
        // Same slot mapping as sendPacketPassword; the password field is written only when WEP is
        // non-null.
        sendPacket( (byte)APF_UNLOCK, ( byte )0x00, Mac, null, null, null,
                    NewPassword, WEP, null, false);
    }

    public void sendPacketQueryAdvancedData( String NewPassword, String Mac){
        // Fills only the own MAC at 28-33 and the flag byte at 27; makeSendData writes no password
        // for this command.
        sendPacket( (byte)APF_QUERY_ADVANCED_DATA, Mac, NewPassword, false);
    }

    public void sendPacketSetup(byte cnfg, String networkburoad, String addr1, String addr2, String addr3,
                                String Mac, String NewPassword, String DevName)
    {
        // networkburoad carries the target MAC; NewPassword, if given, must be hex text with two
        // digits per byte.
        sendPacket((byte)APF_SETUP, cnfg, networkburoad, addr1, addr2, addr3,
                   Mac, NewPassword, DevName, false);
    }

    /**
    * Packet layout (132 bytes):
    * [0]       command
    * [1-4]     xid (random)
    * [7]       ParamCnfg
    * [8-13]    target Mac address
    * [14-17]   IP address
    * [18-21]   netmask
    * [22-25]   gateway
    * [27]      flag set for APF_SETUP and APF_QUERY_ADVANCED_DATA
    * [28-33]   Mac address
    * [34-98]   device name
    * [99-114]  password
    * [115-121] "IO-DATA"
    */
    private byte[] makeSendData(byte[] bytData, byte command, byte cnfg, String networkburoad, String addr1, String addr2, String addr3, String Mac,
                                String NewPassword,String DevName, boolean clearPassword)
    {
        //ここに命令ごとのpacketデータの作り方

		// clear the buffer
    	for(int i = 0; i < BUFSIZE; i++)
    		bytData[i] = 0;

        //Command 部
        bytData[0] = command;

        //Random数字の取得部分
        bytData = set_xid( bytData );

        // ParamCnfg, the byte ReceivePacket reads back from offset 7.
        bytData[7] = cnfg;

        //Mac address set when the APF_AUTH, APF_UNLOCK and APF_SETUP command
        if (command == (byte)APF_AUTH || command == (byte)APF_UNLOCK || command == (byte)APF_SETUP )
        {
        	// it input String type "networkburoad(networkburoad is mac address when SETUP, AUTH and UNLOCK)"
        	bytData = set_Mac( bytData, networkburoad, 8 );
        }

        // IP address, netmask and gateway
        if (command == (byte)APF_SETUP && addr1 != null)
        {
        	// Addresses are dotted decimal; a null address leaves its four bytes zero.
        	bytData = set_addr( bytData, addr1, 14);
        }
        if (command == (byte)APF_SETUP && addr2 != null)
        {
        	bytData = set_addr( bytData, addr2, 18);
        }
        if (command == (byte)APF_SETUP && addr3 != null)
        {
        	bytData = set_addr( bytData, addr3, 22);
        }

        if (command == ( byte ) APF_QUERY_ADVANCED_DATA || command == ( byte ) APF_SETUP )
        {
        	bytData[27] =(byte) (0x50);
        }

        //Mac of its own
        if (Mac != null) bytData = set_Mac( bytData, Mac, 28);

        //device name @ MagicaFinder
        if (command == (byte)APF_DISCOVERY || command == (byte)APF_UNLOCK )
        			DevName = APFP_SEND_DEV_NAME;
        // AUTH and SETUP write DevName only when it is non-null; the name is cut to the 65-byte
        // field.
        if (command == (byte)APF_DISCOVERY || command == (byte)APF_UNLOCK ||
        	command == (byte)APF_AUTH      || command == (byte)APF_SETUP  )
        	if(DevName != null	            ) bytData = setStringToByte( bytData, DevName, 34, 65 );

        // Should not set new password when clearPassword is true
        if( (command == (byte)APF_AUTH && clearPassword != true) || (command == (byte)APF_UNLOCK && NewPassword != null) )
        	bytData = setStringToByte( bytData, NewPassword, 99, 16 );
        else
        	if( command == (byte)APF_SETUP && NewPassword != null )// password given as hex string for setup
        		bytData = set_Password( bytData, NewPassword, 99);

        // type "IO-DATA" to the last
        bytData = setStringToByte( bytData, APFP_SIGNATURE , 115, 7);

        // Bytes not set above stay zero from the initial clear.
        return bytData;
    }

    /**
     * set xid
     * fills bytes 1 to 4 with random values
     * @param bytData         Certain packet
     * @return                the packet with xid set
     */
    private byte[] set_xid( byte[] bytData )
    {
    	// Every byte value is possible, since nextInt(256) - 128 spans -128 to 127.
    	for( int i = 1; i < 5; i++ )
	    	bytData[i] = (byte)(new Random().nextInt( 256 ) - 128);
    	return bytData;
    }

    private byte[] setStringToByte( byte[] bytData, String str, int startnum, int length )
    {
    	// Copies at most length bytes of the platform-charset encoding and leaves the rest of the
    	// field zero; e.g. APFP_SEND_DEV_NAME fills 7 of the 65 name bytes.
    	byte[] bytString = new byte[str.length()];
    	bytString = str.getBytes();
    	for( int i = 0 ; i < bytString.length && i < length ; i++ )
    		bytData[startnum+i] = bytString[i];
    	return bytData;
    }

    private byte[] set_Mac( byte[] bytData, String Mac, int startnum )
    {
    	// Expects six hex pairs split by ':' or '.', e.g. "00:A0:B0:12:34:56" gives bytes 0x00,
    	// 0xA0, 0xB0, 0x12, 0x34, 0x56.
    	String[] strMac = new String[6];
    	if     ( Mac.indexOf( ':' ) >= 0 )   strMac = Mac.split(":");
    	else if( Mac.indexOf( '.' ) >= 0 )   strMac = Mac.split("\\.");

    	for(int i = 0; i < 6; i++)
        	bytData[ startnum + i ] = ( byte ) ( StringtoByte( strMac[ i ] ) & 0xff );
    	return bytData;
    }

    private byte[] set_Password( byte[] bytData, String str, int startnum )
    {
    	// Reads the string as 32 hex characters, two per byte, e.g. "0A1B..." gives 0x0A, 0x1B and
    	// so on for sixteen bytes.
    	for( int i = 0; i < 16; i++ )
        	bytData[ startnum + i ] = ( byte ) ( StringtoByte( str.substring(i*2, (i+1)*2) ) & 0xff );
    	return bytData;
    }
    
    private byte[] set_addr( byte[] bytData, String str, int startnum )
    {
    	
    	String[] strAddr = str.split("\\.");
    	for (int i = 0; i < 4; i++){
    		 // Each part is parsed as decimal and narrowed, so "192" is stored as (byte)-64, which
    		 // ReceivePacket reads back as 192.
    		 bytData[startnum + i] = Integer.valueOf(strAddr[i]).byteValue();
    	}
    	return bytData;
    }
    private byte StringtoByte(String str)
    {
    	// Only the first two characters are parsed, as hexadecimal.
    	return ( byte ) Integer.parseInt( str.substring( 0, 2 ), 16 );
    }

    private void send( byte[] bytData )
    {
    	// Goes to the limited broadcast address unless the wifiodd.broadcast system property names
    	// another.
    	InetSocketAddress sendAddress = new InetSocketAddress( System.getProperty("wifiodd.broadcast", "255.255.255.255"), port );
        DatagramPacket sendPacket = null;
        DatagramSocket sendSocket = null;

        try
        {
            // get packet
            sendPacket = new DatagramPacket( bytData, 0, bytData.length, sendAddress );

            // make socket
            sendSocket = new DatagramSocket();
            // Needed for the socket to send to a broadcast address.
            sendSocket.setBroadcast( true );

            // send packet 3times
            sendSocket.send( sendPacket );
            // Three copies raise the chance at least one datagram arrives; receivers may see the
            // same packet more than once.
            sendSocket.send( sendPacket );
            sendSocket.send( sendPacket );
        }
        catch( SocketException se )
        {
            // Errors are printed and swallowed, so callers get no sign that nothing was sent.
            se.printStackTrace();
            return;
        }
        catch( IOException ioe )
        {
            ioe.printStackTrace();
            return;
        }
        finally
        {
            // Runs on every path, closing the socket opened for this call.
            if( sendSocket != null ) sendSocket.close();
        }
    }

}
