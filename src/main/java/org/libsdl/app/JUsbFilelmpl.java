/*
 * Reads one file from a USB mass-storage volume for native callers through Open, Read, Seek,
 * GetLength and Close, tracking a byte position and the index of the last byte. In stream mode it
 * reads through the file library's input stream, moving forward by skipping and backward by
 * reopening at the target offset. In command mode it converts the byte position to a 2048-byte
 * block number counted from a start block given by SDLActivity.GetNativeDVDLBN, and sends a
 * 12-byte command through JUSBSDLActivity.SCSICommand. Open must run first, because it sets the
 * length and last-byte index that Read and Seek check. OnMounted hands a mounted device to the
 * file library's init.
 */
package org.libsdl.app;

import com.priravel.util.SmiLog;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.co.calvero.fs.ScsiCmd;
import jp.co.calvero.fs.ScsiDisk;
import jp.co.calvero.fs.UsbBotDev;
import jp.co.calvero.io.File;
import jp.co.calvero.io.FileInputStream;

/**
 *
 * This class represent a file descriptor for native side Usb file access.
 * It's a proxy implementation , wrap a reader
 *
 */
public class JUsbFilelmpl implements JReaderInterface {
    // ログ関連
    private static final SmiLog mLog = new SmiLog(false, false, false, false, false);
    private static String mTag = ("UsbStream");

    /**
     * Path as given by the caller; Close sets it to null, after which Read and Seek return -1 and
     * ReOpen fails.
     */
    private String mFileName = null;
    private long  mFileLength = 0;
    /**
     * Index of the last byte (length minus one); Read and Seek use it as their upper bound.
     */
    private long  mFileEndPos = 0;
    private long  mFileCurReadPos = 0;
    /**
     * Selects command mode; ReOpen, Read and Seek all branch on it.
     */
    private boolean mSCSI = false;

    /**
     * Current and starting block numbers; -1 means not yet fetched, and Read and Seek fetch them
     * on demand.
     */
    private long mLBNoffset = -1;
    private long mLBNStart  = -1;
    /**
     * Only this prefix's length is used: that many leading characters are cut from the file name
     * before the block lookup, so a shorter name makes substring throw.
     */
    private String mPrefix = "/USB#0.Part0";

    private FileInputStream mvfsReader = null;
    /**
     * When non-null, each stream-mode read also writes its bytes here.
     */
    private FileOutputStream mOuptputFiles = null;

    /**
     * Only stores the name; nothing is opened until Open.
     */
    public JUsbFilelmpl(String fileName ){
        mFileName = fileName;
        mLog.d(mTag, "JVirtualFSlmpl: " + mFileName);

    }

    /**
     * Resets position and length, then opens the file again at offset. It returns -1 when there is
     * no file name or the file cannot be opened (the I/O exception is logged, the length left at 0).
     */
    private int ReOpen( long offset ) {

        mLog.d(mTag, "ReOpen: " + mFileName );
        int nRet = 0;

        if( mFileName == null){
            nRet = -1;
        } else {
            // Cleared before trying, so a failed open leaves length 0, which makes Read return -1.
            mFileCurReadPos  = 0;
            mFileEndPos = 0;
            mFileLength = 0;

            try {
                if( ! mSCSI  ) {
                    // A stream can only move forward, so a backward seek is done by closing and
                    // reopening here.
                    if (mvfsReader != null) {
                        mvfsReader.close();
                        mvfsReader = null;
                    }

                    mvfsReader = new FileInputStream(new File(mFileName));
                    mFileLength = mvfsReader.available();

                    // For an empty file this is -1, so any Seek to position 0 or beyond fails.
                    mFileEndPos = mFileLength - 1;

                    // Skip may move fewer bytes than asked; the position records the real count.
                    mFileCurReadPos = mvfsReader.skip(offset);

                    mLog.d(mTag, "FileLength: " + mFileLength + " Cur:" + mFileCurReadPos + " End:" + mFileEndPos);
                } else {

                    // The stream is opened only to learn the length and is closed again; the
                    // position is set to the offset with no reading.
                    FileInputStream   stream = new FileInputStream(new File(mFileName));
                    mFileLength = stream.available();
                    mFileEndPos = mFileLength - 1;
                    mFileCurReadPos = offset;

                    mLBNStart = mLBNoffset = SDLActivity.GetNativeDVDLBN(mFileName.substring(mPrefix.length()));

                    stream.close();
                }
            } catch (FileNotFoundException e) {
                mLog.e(mTag, "FileNotFoundException");
                nRet = -1;
            } catch (IOException ex) {
                mLog.e(mTag, "IOException");
                nRet = -1;
            }
        }
        mLog.d(mTag, "<-- ReOpen(): ");

        return nRet;
    }

    @Override
    public int Close() {
        // Reader and writer are closed separately, but one IOException skips the rest; the fields
        // are nulled anyway below.
        mLog.d(mTag, "--> close(): " + mFileName );

        try {
            if( mvfsReader != null  ){
                mvfsReader.close();

            }
            if( mOuptputFiles != null  ){
                mOuptputFiles.close();
            }
        } catch (IOException e) {
            mLog.e(mTag, "IOException");
        }
        mvfsReader = null;
        mOuptputFiles = null;

        mFileName = null;
        mFileCurReadPos  = 0;
        mFileEndPos = 0;
        mFileLength = 0;
        mLog.d(mTag, "<-- close(): " );
        return 0;
    }

    @Override
    public int Open() {
        mLog.i(mTag, "--> Open():: " + mFileName);

        int nRet = 0;

        // On success the object's hash code is returned as the handle; -1 means failure.
        if( ReOpen(0) >= 0 ){
             nRet = this.hashCode();
        } else {
            nRet = -1;
        }

        mLog.i(mTag, "<-- Open():: " + nRet);
        return nRet;
    }

    @Override
    public long GetLength() {
        mLog.d(mTag, "GetLength: " + mFileLength + " " + mFileName);
        return mFileLength ;
    }

    @Override
    public int Read(byte[] pD, int nSize) {
        mLog.d(mTag, "--> Read: " + mFileName + " nSize=" + nSize);
        int nRet = -1;
        if( mFileName != null && mFileLength != 0  ){

            // Bytes left up to the end, clipped to nSize; with length 5000, end 4999 and position
            // 4096, 904 remain, so nSize 2048 reads 904.
            int nLength = (int) (mFileEndPos - mFileCurReadPos + 1);

            if( nLength > nSize ){
                nLength = nSize;
            }
            if ( ! mSCSI  ){
                if( nLength > 32*1024 )
                    mLog.d(mTag, "--> larger Read: " + mFileName + " nSize=" + nSize);
                if( mvfsReader != null ){
                    int nOffset = 0;
                    int nCurRead = 0;

                    // Loops because one read may return fewer bytes; stops on end of stream, zero
                    // bytes or an error, keeping what it already has.
                    while( nLength > 0 ) {
                        try {
                            nCurRead = mvfsReader.read( pD, nOffset, nLength );
                        } catch (IOException e) {
                            mLog.e(mTag, "IOException");
                            break;
                        }
                        if( nCurRead > 0) {
                            nOffset += nCurRead;
                            nLength -= nCurRead;
                        } else {
                            break;
                        }
                    }
                    // If nothing arrived, the result stays -1 and the position is unchanged.
                    if( nOffset > 0 ){
                        mFileCurReadPos += nOffset;
                        try {
                            if (mOuptputFiles != null) {
                                mOuptputFiles.write( pD, 0, nOffset );
                            }
                        } catch (IOException e) {
                            mLog.e(mTag, "IOException");
                        }
                        nRet = nOffset;
                    } else {
                        mLog.e(mTag, "--> Read 0 size!");
                    }
                }
            } else {
                mLog.d(mTag, "--> Read: use command mode: " + mFileName + " nSize=" + nSize);
                //SCSIコマンド使用
                int   nCurRead = 0;

                if( mLBNStart < 0 || mLBNoffset < 0 ){
                    mLBNStart = mLBNoffset = SDLActivity.GetNativeDVDLBN(mFileName.substring(mPrefix.length()));
                }
                // Block count in 2048-byte units: 6144 bytes gives 3, and any remainder under 2048
                // is not counted.
                int nBlk = (nLength >> 11);
                int nIdx = 0;
                byte[] pCom = new byte[12];

                pCom[nIdx++] = (byte)0x28;	//op code
                pCom[nIdx++] = (byte)0x00;
                // Bytes 2 to 5 hold the block number in big-endian order; bytes 7 and 8 hold the
                // block count.
                pCom[nIdx++] = (byte)((mLBNoffset>>24)&0xff);
                pCom[nIdx++] = (byte)((mLBNoffset>>16)&0xff);
                pCom[nIdx++] = (byte)((mLBNoffset>> 8)&0xff);
                pCom[nIdx++] = (byte)((mLBNoffset    )&0xff);
                pCom[nIdx++] = (byte)0x00;	//reserved
                pCom[nIdx++] = (byte)((nBlk>>8)&0xff);
                pCom[nIdx++] = (byte)((nBlk    )&0xff);
                pCom[nIdx++] = (byte)0x00;
                pCom[nIdx++] = (byte)0x00;
                pCom[nIdx++] = (byte)0x00;

                // The whole of nSize is offered as the receive buffer; the returned count advances
                // the byte position, and the block number moves by nBlk.
                nCurRead = JUSBSDLActivity.SCSICommand( pCom, pCom.length, pD , nSize , false );
                mLog.d(mTag, "offset:" + mLBNoffset + " Block:" + nBlk +" Read:" + nCurRead );
                mFileCurReadPos += nCurRead;
                mLBNoffset += nBlk;
                nRet = nCurRead;
            }
        }

        mLog.d(mTag, "<-- Read: " + nRet + " Cur:" + mFileCurReadPos);
        return nRet;
    }

    @Override
    public long Seek(long pos) {
        mLog.d(mTag, "--> Seek: " + mFileName + " pos:" + pos);
        long nRet = -1;

        // Positions past the last byte are rejected with -1.
        if( mFileName != null && pos <= mFileEndPos ){
            if( mSCSI ) {
                if( mLBNStart < 0 || mLBNoffset < 0){
                    mLBNStart = mLBNoffset = SDLActivity.GetNativeDVDLBN(mFileName.substring(mPrefix.length()));
                }
                mFileCurReadPos = pos;
                // Only the block number changes here: pos 10000 gives block 4 (10000 >> 11), so
                // the next read starts at mLBNStart + 4, with the 1808 bytes in that block before
                // pos included.
                long offset = (pos >> 11 );     //ブロック単位で送る
                mLBNoffset  = mLBNStart + offset;

                mLog.d(mTag, "<-- Seek:  offset :" + offset + " LBN mLBNStart:" + mLBNStart +" LBN offset:" + mLBNoffset );
                nRet = pos;

            } else if( mvfsReader != null  ){
                if( mFileCurReadPos != pos ){
                    if( pos > mFileCurReadPos ){
                        // Forward moves skip from the current position; if skip throws, the
                        // position stays and is still returned.
                        long nDistance = pos - mFileCurReadPos;
                        try {
                            mFileCurReadPos += mvfsReader.skip(nDistance);
                        } catch (IOException e) {
                            mLog.e(mTag, "IOException");
                        }
                        nRet = mFileCurReadPos;
                    } else {
                        // Backward moves reopen at pos, which resets and recomputes length and
                        // position.
                        if( ReOpen( pos ) < 0){
                            nRet = -1;
                        } else {
                            nRet = mFileCurReadPos;
                        }
                    }
                } else {
                    nRet = mFileCurReadPos;
                }
            }
        }
        mLog.d(mTag, "<-- Seek: " + mFileName + " mFileCurReadPos:" + mFileCurReadPos );
        return nRet;
    }

    /**
     *
     * ネイテイブアフィリケーションから該当ファイルの存在を検出する
     *
     * @param fileName 該当ファイル名　（フルパス）
     * @return boolean　メデイア内存在：true　、不存在の場合：false。
     */
    public static boolean probeExist(String fileName) {
        //ファイルの存在を検出する処理
        File f = new File(fileName);
        // Checks existence through the file library's File, so it sees only the volume given to
        // OnMounted's init.
        boolean bExitst = f.exists();
        mLog.d(mTag, "probeExist: " + fileName + " bExitst:" + bExitst);
        return f.exists();
    }

    public static boolean OnMounted( UsbBotDev device ) {
        if( device == null){
            return false;
        }

        final ScsiCmd[] scsi = {device};
        // Sets a static flag on the disk class before init; both calls change global state shared
        // by every file.
        ScsiDisk.devide32K = true;
        File.init(scsi);

        return true;
    }
}
