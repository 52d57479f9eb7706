/*
 * Keeps a registry that hands out integer descriptors for WebDAV file objects, mapping each
 * descriptor to its URL and object and each URL back to its descriptor. The three maps and the
 * counter are static, so every instance shares them, and each method is synchronized. Add, Remove
 * and Clear change all three maps together, so they stay in step.
 */
package org.libsdl.app;

import com.priravel.util.SmiLog;

import java.util.HashMap;

 /**
 *
 * This class is management for file descriptor for native side Webdav file access.
 *
 */
class JWebdavFileDatabaseImpl {

    static SmiLog mLog = new SmiLog(false, false, false, false, false);

    /**
     * Next descriptor to hand out; Add only increments it and Clear leaves it alone, so numbers
     * keep rising after a Clear.
     */
    public static Integer mFileDescriptor = 0;

    /**
     * URL文字列からファイルディスクリプタを引く
     */
    private static HashMap< String , Integer> mUrl2FileDescriptor = new HashMap< String , Integer>();

    /**
     * ファイルディスクリプタからURL文字列を引く
     */
    private static HashMap< Integer , String > mFileDescriptor2Url = new HashMap<Integer , String>();

    /**
     * ファイルディスクリプタからWebdavファイルインスタンスを引く
     */
    private static HashMap< Integer , JWebdavFileImpl> mFileDescriptor2WebdavFile = new HashMap<Integer , JWebdavFileImpl>();


    public synchronized int Add(String url, JWebdavFileImpl webdavfile) {
        // Each URL may hold one descriptor; a duplicate returns -1 and leaves the maps and counter
        // unchanged.
        if (mUrl2FileDescriptor.containsKey(url)) {
            mLog.e("eg_webdvFD","Add: Fail: " + url);
            return (-1);
        }

        mUrl2FileDescriptor.put(url, mFileDescriptor);                     // URL文字列からファイルディスクリプタを引く
        mFileDescriptor2Url.put(mFileDescriptor, url);                     // ファイルディスクリプタからURL文字列を引く
        mFileDescriptor2WebdavFile.put(mFileDescriptor, webdavfile);       // ファイルディスクリプタからWebdavファイルインスタンスを引く

        mLog.d("eg_webdvFD"," Add:  ( " + mFileDescriptor + " ) " + url );
        // Returns the value just stored: with the counter at 0, Add returns 0 and the counter
        // becomes 1.
        ++mFileDescriptor;
        return (mFileDescriptor - 1);
    }

    public synchronized JWebdavFileImpl Remove(Integer webdavFd) {
        if (!mFileDescriptor2WebdavFile.containsKey(webdavFd)) {
            mLog.d("eg_webdvFD","Remove: Fail: ( " + webdavFd + " ) ");
            return (null);
        }

        // Removes the entry from all three maps, so lookups by either the old URL or the old
        // descriptor then fail.
        String url = mFileDescriptor2Url.get(webdavFd);
        mUrl2FileDescriptor.remove(url);
        mFileDescriptor2Url.remove(webdavFd);
        JWebdavFileImpl webdavFile = mFileDescriptor2WebdavFile.remove(webdavFd);

        mLog.d("eg_webdvFD"," Remove:  ( " + webdavFd + " ) " + url);

        return (webdavFile);
    }

    public synchronized void Clear() {
        mUrl2FileDescriptor.clear();
        mFileDescriptor2Url.clear();
        mFileDescriptor2WebdavFile.clear();

        mLog.d("eg_webdvFD"," Clear ()");
    }

    public synchronized int Count() {
        // Same as the number of live descriptors, because every map changes together.
        return mFileDescriptor2WebdavFile.size();
    }

    /**
     * URL文字列からファイルディスクリプタを引く
     */
    synchronized int LookupFileDescriptorByUrl(String url) {
        if (!mUrl2FileDescriptor.containsKey(url)) {
            mLog.e("eg_webdvFD","LookupFileDescriptorByUrl: Fail:" + url);
            return (-1);
        }

        // Unboxes the stored Integer; the key check above means the get cannot return null here.
        int result = mUrl2FileDescriptor.get(url);

        mLog.d("eg_webdvFD","LookupFileDescriptorByUrl ( " + result + " ) " + url);
        return (result);
    }

    /**
     * ファイルディスクリプタからURL文字列を引く
     */
    synchronized String LookupUrlByFd(Integer webdavFd) {
        if (!mFileDescriptor2Url.containsKey(webdavFd)) {
            mLog.e("eg_webdvFD","LookupUrlByFd: Fail:" + webdavFd);
            return (null);
        }

        String url = mFileDescriptor2Url.get(webdavFd);

        mLog.d("eg_webdvFD","LookupUrlByFd ( " + webdavFd + " ) " + url);
        return (url);
    }

    /**
     * ファイルディスクリプタからWebdavファイルインスタンスを引く
     */
    synchronized JWebdavFileImpl LookupWebdavFileByFd(Integer webdavFd) {
        if (!mFileDescriptor2WebdavFile.containsKey(webdavFd)) {
            mLog.e("eg_webdvFD","LookupWebdavFileByFd: Fail:" + webdavFd);
            return (null);
        }

        mLog.i("eg_webdvFD","LookupWebdavFileByFd ( " + webdavFd.toString() + " ) ");
        return (mFileDescriptor2WebdavFile.get(webdavFd));
    }

}
