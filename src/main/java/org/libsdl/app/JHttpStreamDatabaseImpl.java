/*
 * Keeps a registry that maps each HTTP URL to an integer descriptor, and each descriptor back to
 * its URL and its stream object. The three maps and the descriptor counter are static, so every
 * instance of the class shares one registry, and each method is synchronized. Add hands out the
 * next counter value, Remove takes a descriptor out of all three maps, and Clear closes every
 * registered stream and restarts numbering at 0. The lookups log a miss and return -1 or null
 * instead of throwing.
 */
package org.libsdl.app;

import com.priravel.util.SmiLog;

import java.util.HashMap;
import java.util.Map;

class JHttpStreamDatabaseImpl
{
    /* Database for lookup Http File */
    public static Integer mFileDescriptor = 0;
    private static SmiLog mLog = new SmiLog( false, false, false, false, false );
    /**
     * Add, Remove and Clear keep this map and the two descriptor-keyed maps in step, so a
     * descriptor in one map is present in all three.
     */
    private static HashMap<String, Integer> mUrl2FileDescriptor = new HashMap<String, Integer>();
    private static HashMap<Integer, String> mFileDescriptor2Url = new HashMap<Integer, String>();
    private static HashMap<Integer, JHttpStreamlmpl> mFileDescriptor2HttpFile = new HashMap<Integer, JHttpStreamlmpl>();

    // Registers a stream under its URL; returns the new fd, or -1 if the URL is already registered
    public synchronized int Add(String cHttpUrl, JHttpStreamlmpl file)
    {
        if (mUrl2FileDescriptor.containsKey(cHttpUrl)) {
            mLog.e("eg_HttpFD", "Add: Fail: " + cHttpUrl);
            return -1;
        }

        // The descriptor is the current counter value: the first Add gives 0 and the next gives 1.
        // A descriptor freed by Remove is not handed out again until Clear resets the counter.
        mUrl2FileDescriptor.put(cHttpUrl, mFileDescriptor);
        mFileDescriptor2Url.put(mFileDescriptor, cHttpUrl);
        mFileDescriptor2HttpFile.put(mFileDescriptor, file);
        mLog.d("eg_HttpFD", " Add:  ( " + mFileDescriptor + " ) " + cHttpUrl);
        return mFileDescriptor++;
    }

    public synchronized JHttpStreamlmpl Remove(Integer nFileDescriptor)
    {
        if (!mFileDescriptor2HttpFile.containsKey(nFileDescriptor)) {
            mLog.d("eg_HttpFD", "Remove: Fail: ( " + nFileDescriptor + " ) ");
            return null;
        }

        JHttpStreamlmpl retFile = mFileDescriptor2HttpFile.get(nFileDescriptor);
        String retUrl = mFileDescriptor2Url.get(nFileDescriptor);

        // The URL key is found through the URL stored for this descriptor, and removing it lets
        // Add register that URL again.
        mUrl2FileDescriptor.remove(retUrl);
        mFileDescriptor2Url.remove(nFileDescriptor);
        mFileDescriptor2HttpFile.remove(nFileDescriptor);
        mLog.d("eg_HttpFD", " Remove:  ( " + nFileDescriptor + " ) " + retUrl);
        return retFile;
    }

    public synchronized void Clear()
    {
        for (Map.Entry<Integer, JHttpStreamlmpl> entry : mFileDescriptor2HttpFile
                .entrySet()) {
            // Each stream's Close runs while its map entry is still present, before the maps are
            // emptied below.
            entry.getValue().Close();
        }
        mUrl2FileDescriptor.clear();
        mFileDescriptor2Url.clear();
        mFileDescriptor2HttpFile.clear();

        // After Clear, new descriptors can equal ones that were issued before it.
        mFileDescriptor = 0;
        mLog.d("eg_HttpFD", " Clear ()");
    }

    // Returns the fd registered for the URL, or -1 if there is none
    public synchronized int LookupFileDescriptorByUrl(String cHttpUrl)
    {
        if (!mUrl2FileDescriptor.containsKey(cHttpUrl)) {
            mLog.e("eg_HttpFD", "LookupFileDescriptorByUrl: Fail:" + cHttpUrl);
            return -1;
        } else {
            int id = mUrl2FileDescriptor.get(cHttpUrl);
            mLog.d("eg_HttpFD", "LookupFileDescriptorByUrl ( " + id + " ) "
                    + cHttpUrl);
            return id;
        }
    }

    // Returns the URL registered for the fd, or null if there is none
    public synchronized String LookupUrlByFd(Integer nFileDescriptor)
    {
        if (!mFileDescriptor2Url.containsKey(nFileDescriptor)) {
            mLog.e("eg_HttpFD", "LookupUrlByFd: Fail:" + nFileDescriptor);
            return null;
        } else {
            String retUrl = mFileDescriptor2Url.get(nFileDescriptor);
            mLog.d("eg_HttpFD", "LookupUrlByFd ( " + nFileDescriptor + " ) "
                    + retUrl);
            return retUrl;
        }
    }

    // Returns the stream registered for the fd, or null if there is none
    public synchronized JHttpStreamlmpl LookupWebdavFileByFd( Integer nFileDescriptor )
    {
        if (!mFileDescriptor2HttpFile.containsKey(nFileDescriptor)) {
            mLog.e("eg_HttpFD", "LookupWebdavFileByFd: Fail:"
                    + nFileDescriptor);
            return null;
        } else {
            mLog.i("eg_HttpFD", "LookupWebdavFileByFd ( "
                    + nFileDescriptor.toString() + " ) ");
            return mFileDescriptor2HttpFile.get(nFileDescriptor);
        }
    }
}
