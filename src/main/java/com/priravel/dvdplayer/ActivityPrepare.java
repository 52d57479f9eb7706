/*
 * Drives the Wi-Fi flow that finds a disc server, locks its disc, checks its version and starts
 * playback. The flow is a state machine: each step sets mGoState and posts mLauncher to
 * mMsgHandler, and mLauncher's switch runs the next step. Network steps run on worker threads and
 * store their results in shared fields (mServerList, mServerIP, the disc and bookmark flags, the
 * auth and version fields), which the next state reads. The order runs scan, then list or direct
 * pick, LOCK_DISC, CHECK_BOOKMARK, optional PIN auth or a version query, the compatibility check,
 * the bookmark prompt and START_PLAYBACK. Licence policy, payment status and the SKU decide
 * serial-number entry, trial expiry and ad visibility along the way.
 */
package com.priravel.dvdplayer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.format.Time;
import android.text.style.BackgroundColorSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.priravel.dvdmireru.R;
import com.priravel.dvdplayer.css.RemoteCss;
import com.priravel.dvdplayer.sku.SkuBase;
import com.priravel.uiwidget.SmiLinkTextView;
import com.priravel.util.Env;
import com.priravel.util.UtilFunctions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import jp.wellavio.IodCdDvdControl.IodCdDvdControl;
import jp.wellavio.ioqr.QRConnectActivity;

import org.libsdl.app.SDLActivity;
import org.libsdl.app.SDLWifiActivity;
import org.xmlpull.v1.XmlPullParser;

/**
 * The activity's steps chain through mGoState and mLauncher, so a new step needs both a ScanStatus
 * value and a case in mLauncher's switch.
 */
public class ActivityPrepare extends IabActivityImpl
{
   private static String TAG = "wifiSearchPage";
    /**
     * Listens for ActivityFirmware.LOCAL_ACTION_NO. It is registered in onCreate and unregistered
     * in onDestroy.
     */
    BroadcastReceiver mFirmwareUpdateReceiver;
    MyImageButton mQR ;
    MyImageButton mRescan;

   
   /**
    * Result of the disc-ID query in __lockDisc. __checkBookmark reads it to decide whether the
    * flow may go on.
    */
   enum DiscStatus
   {
      NO_DISC,
      DISC_NOT_DVD,
      DVD_VIDEO
   };
   
   /**
    * States of the mLauncher state machine. Each case in mLauncher either does its work and sets
    * the next state itself, or hands the work to a thread that sets it when done.
    */
   enum ScanStatus
   {
      STOP,
      SCAN_SERVERS,
      LIST_AVAILABLE_SERVERS,
      TRAIL_VERSION_EXPIRATION,
      ERR_WIFI_NOT_AVAILABLE,
      LOCK_DISC,
      CHECK_BOOKMARK,
      INPUT_PINCODE_N_DO_AUTH,
      GET_SERVER_VERSION,
      CHECK_AUTH_RESULT,
      CHECK_SERVER_COMPATIBILTY,
      CONFIRM_BOOKMARK_PLAY,
      START_PLAYBACK,
      JUDGE_ODD_LATEST,
      UPDATE_UI_AFTER_FIRMWARE_UPDATE,
   };

   /**
    * The next state for mLauncher to run. Worker threads, dialog handlers and message handlers all
    * write it just before posting mLauncher, so the value at run time decides the step.
    */
   private ScanStatus mGoState = ScanStatus.STOP;

   /**
    * Device Wi-Fi IP found at scan start. Null means Wi-Fi is unavailable and the scan ends in
    * ERR_WIFI_NOT_AVAILABLE.
    */
   private String mClientIP = null;
   /**
    * Address of the chosen server, set from the list or by direct play. Later it is passed to
    * cssMakeRemoteCss and used as the playback path.
    */
   private String mServerIP = null;
   private String mServerName = null;
   /**
    * Found servers as (name, IP) pairs. Echo threads add to it at the same time; Vector's
    * synchronized methods make those adds safe to run in parallel.
    */
   private Vector< Pair<String, String> > mServerList = new Vector< Pair<String, String> >();

   /**
    * Set when the disc-ID query returns -11, and read in CONFIRM_BOOKMARK_PLAY.
    */
   private boolean mIsDiscInfoRetrievalTimeout = false;
   /**
    * Starts true but __lockDisc clears it before each query. Only the -30 reply sets it again, and
    * then __checkBookmark stops the flow.
    */
   private boolean mIsServerOccupied = true;
   private DiscStatus mIsDvdDiscPresent = DiscStatus.NO_DISC;
   
   /**
    * Absolute path of the bookmark file under getFilesDir(), named after the disc ID. It stays
    * null when no DVD ID came back or the name leaves that directory.
    */
   private String mBookmarkPath = null;
   /**
    * Whether the bookmark file exists. After the resume prompt it means whether to resume; false
    * makes __startPlayer delete the file.
    */
   private boolean mIsBookmarkExist = false;

   private PackageInfo m_PackageInfo = null;
   /**
    * Set by the auth thread and checked in CHECK_AUTH_RESULT.
    */
   private boolean m_bIsAuthOk = false;
   /**
    * Version string reported by the server, from either the auth reply or the version query.
    * __checkServerCompatibility compares it with the app's own version.
    */
   private String m_szServerVersion = null;
   /**
    * mbIsExpired and mszExpirationInfo are written together under writeExpirationInfo's lock. The
    * first echo thread that reports expiry wins, and the scan resets mbIsExpired before starting
    * its threads.
    */
   private boolean mbIsExpired = false;
   private String mszExpirationInfo = null;
   private IodCdDvdControl mIODCdDvdCtrl = null;

    /**
     * Starts true and keeps that value until the __checkOddVersion thread writes it. __InitUI uses
     * it to choose between the normal layout and the firmware-update layout.
     */
    private boolean mIsOddLatest = true;
    /**
     * Gates the LOCAL_ACTION_NO receiver. Only when true does that broadcast jump the flow to
     * LOCK_DISC.
     */
    private boolean mIsSkipToFirmwareUpdate = false;

    public ActivityPrepare(){
      mLogTag = "_ActP";
   }

   /**
    * Builds the identity sent with each echo: the Wi-Fi MAC address when unpaid, otherwise the
    * device name. __scanServers appends "#" and the SKU code to it.
    */
   private String makeAppInfo()
   {
      String szReturn = null;
      if (false == mSkuInstance.getPaymentStatus(getApplicationContext()))
      {
         szReturn = Env.getWifiMacAddr(getApplicationContext());
      }
      else
      {
         szReturn = Env.GetDeviceName();
      }
      return szReturn;
   }

   /**
    * Synchronized so that several echo threads reporting expiry at once store only the first
    * report. Later calls are ignored until the scan clears mbIsExpired.
    */
   private synchronized void writeExpirationInfo(String szExpirationInfo)
   {
      if (false == mbIsExpired)
      {
         mbIsExpired = true;
         mszExpirationInfo = szExpirationInfo;
      }
   }

   /**
    * Shows the trial-expired dialog and stops the flow. The posted mLauncher hits STOP and does
    * nothing.
    */
   private void __handleExpiration()
   {
      __showExpirationDialog();
      mGoState = ScanStatus.STOP;
      mMsgHandler.postDelayed(mLauncher, 0);
   };

   /**
    * Probes one address, and on a reply adds (name, svrIp) to mServerList. The command and the
    * reply format depend on the licence policy. t_nErrCode[0] carries the error code back from
    * RemoteCss.execCmd; a null reply means nothing was added.
    */
   private void __sendEcho(String svrIp, String szAppInfo, int policy, String echoMsg, boolean isPaid)
   {
      int[] t_nErrCode = { -1, 0 };
      byte[] t_RetData = null;
      // Policy 33 adds the stored player serial to the echo.
      if (33 == policy)
      {
         echoMsg += ("#" + Env.getPlayerSN(getApplicationContext()));

         t_RetData = RemoteCss.execCmd(svrIp, t_nErrCode, 32799, echoMsg.getBytes(), echoMsg.length());

         // With policy 33, a null reply with error -5 clears the stored serial. An empty list with
         // an empty serial then makes LIST_AVAILABLE_SERVERS ask for a serial again.
         if ((null == t_RetData) && (-5 == t_nErrCode[0]))
         {
            Env.setPlayerSN(getApplicationContext(), "");
         }
         else if (null != t_RetData)
         {
            String szSvrName = new String(t_RetData, 0, t_RetData.length);
            mServerList.addElement(Pair.create(szSvrName, svrIp));
         }
      }
      else if ((34 == policy) &&
               (true != isPaid))
      {
         // Policy 34 applies only when unpaid. A paid policy-34 install falls to the plain echo in
         // the last branch.
         t_RetData = RemoteCss.execCmd(svrIp, t_nErrCode, 32795, echoMsg.getBytes(), echoMsg.length());

         if (null != t_RetData)
         {
            String szRet = new String(t_RetData, 0, t_RetData.length);
            // The reply is split on '#' into installation date, a number and the server name, in
            // that order. Missing tokens stay null.
            StringTokenizer pToken  = new StringTokenizer(szRet, "#");
            String szInstallationDate = null;
            String szServer = null;
            String szServerName = null;

            if (  true ==  pToken.hasMoreTokens())
            {
               szInstallationDate = pToken.nextToken();
            }

            if ( true == pToken.hasMoreTokens())
            {
               szServer = pToken.nextToken();
            }

            if ( true == pToken.hasMoreTokens())
            {
               szServerName = pToken.nextToken();
            }

            // A negative middle token marks expiry. For example, a reply whose middle token is
            // "-3" stores "date#-3#appInfo" as the expiration info. The server is still listed so
            // that the scan can later send that info to it.
            if ( 0 > Long.valueOf(szServer))
            {
               if ( false == mbIsExpired )
               {
                  writeExpirationInfo(szInstallationDate+"#"+szServer+"#"+szAppInfo);
               }
            }

            mServerList.addElement(Pair.create(szServerName, svrIp));
         }
      }
      else
      {
         // Every other policy, and paid policy 34, uses the plain echo, whose whole reply is the
         // server name.
         t_RetData = RemoteCss.execCmd(svrIp, t_nErrCode, 32769, echoMsg.getBytes(), echoMsg.length());
         if (null != t_RetData)
         {
            String szSvrName = new String(t_RetData, 0, t_RetData.length);
            mServerList.addElement(Pair.create(szSvrName, svrIp));
         }
      }
   }

   /**
    * Runs one scan. The calling thread sets up a progress dialog; a worker thread builds the
    * target address list, starts one echo thread per address, joins them all, then sets
    * LIST_AVAILABLE_SERVERS, TRAIL_VERSION_EXPIRATION or ERR_WIFI_NOT_AVAILABLE and posts
    * mLauncher.
    */
   private void __scanServers()
   {
       Log.d("wifi scan","__scanServers");
      String t_AppInfo = makeAppInfo();
      // These values are read once here and captured as effectively final locals by every echo
      // thread, so all probes in one scan send the same identity and policy.
      String t_echoToken = t_AppInfo + "#" + getString(R.string.skuCode);
      boolean t_bIsPaid = mSkuInstance.getPaymentStatus(getApplicationContext());
      int t_nLicPolicy = mSkuInstance.getLicenseCheckPolicy();
      
      addmulticastLock(getApplicationContext());
      
      final ProgressDialog scanProgressDialog = new ProgressDialog(this);
      scanProgressDialog.setMessage(getString(R.string.search4ServersMsg));
      scanProgressDialog.setCancelable(false);
      scanProgressDialog.setCanceledOnTouchOutside(false);

      int t_nProgressStyle;
      final int t_nFinalProgressStyle;
      // Subnet scanning has a known count of 255 probes, so it gets a horizontal bar with max 255
      // that each echo thread steps by one. The drive-list path has an unknown count and uses a
      // spinner.
      if (false == mSkuInstance.hasExternalSvrLocator())
      {
         t_nFinalProgressStyle = t_nProgressStyle = ProgressDialog.STYLE_HORIZONTAL;
         scanProgressDialog.setProgressStyle(t_nProgressStyle);
         scanProgressDialog.setProgress(0);
         scanProgressDialog.setMax(255);
         scanProgressDialog.setProgressNumberFormat(null);
      }
      else
      {
         t_nFinalProgressStyle = t_nProgressStyle = ProgressDialog.STYLE_SPINNER;
         scanProgressDialog.setProgressStyle(t_nProgressStyle);
      }
      
      scanProgressDialog.show();

      (new Thread(new Runnable()
      {
         @Override
         public void run()
         {
            mLog.i(mLogTag, "Scan thread starts");
             Log.d("wifi scan","Scan thread starts");
            long startTime = System.currentTimeMillis(), endTime;
            // Cleared on the worker thread before any echo thread starts, so results from an
            // earlier scan never mix in.
            mServerList.clear();
            
            mClientIP = Env.GetDeviceWifiIP(ActivityPrepare.this);
             Log.d("wifi scan","Scan mClientIP:"+mClientIP );
            // No Wi-Fi IP means no scan: the dialog is closed and the error state is posted at
            // once.
            if (null == mClientIP)
            {
               scanProgressDialog.dismiss();
               
               mGoState = ScanStatus.ERR_WIFI_NOT_AVAILABLE;
               mMsgHandler.postDelayed(mLauncher, 0);
               return;
            }
            
            String[] serverIpArray = null;
             if (true == mSkuInstance.hasExternalSvrLocator())
             {
                //get drive list and switch each drive's mode
                HashMap<String, String> deviceList = new HashMap<String, String>();
                // Asks the drive control for its device list, filling deviceList. Only a positive
                // count goes on to switch the drives' mode.
                int t_nDeviceCnt = mIODCdDvdCtrl.GetDeviceList(3000, deviceList);
                if (0 < t_nDeviceCnt)
                {
                   // Collects the drives' addresses and switches each one's mode, then waits
                   // before probing. With no drives, serverIpArray stays null and the echo loop is
                   // skipped.
                   serverIpArray = __changeDeviceMode(deviceList);
                   if (null != serverIpArray)
                      __internalSleep(3000);
                }
                else
                {
                   mLog.i(mLogTag, "GetDeviceList failed");
                   Log.w("wifi scan","GetDeviceList failed");
                }
                
             }
             else
            {

                mServerList.clear();
               //Scan servers in local network
               String subnetMask = null;
               if (null != mClientIP)
               {
                  // Keeps the IP up to and including its last dot, so a client address ending in
                  // ".20" gives targets from that prefix plus 1 through 255.
                  subnetMask = mClientIP.substring(0, mClientIP.lastIndexOf(".")+1);
               }
               if (null != subnetMask)
               {
                  serverIpArray = new String[255];
                  for (int i = 0; i < serverIpArray.length; ++i)
                     serverIpArray[i] = subnetMask + (i+1);
               }
            }
            
            // Cleared before the echo threads start, so writeExpirationInfo accepts the first
            // expiry report of this scan.
            mbIsExpired = false;
            if ( null != serverIpArray )
            {
               //Scan servers using multithreading
               Thread[] t_ThreadArray = new Thread[serverIpArray.length];

               for (int i = 0; i < serverIpArray.length; ++i)
               {
                  // A slot left null means no thread was started for that address; __joinThreads
                  // skips it.
                  t_ThreadArray[i] = null;

                  final String t_sSvrIp = serverIpArray[i];
                  Log.d("wifi scan","Scan t_sSvrIp:"+t_sSvrIp );
                  String[] modelName = new String[10];
                   // With the drive control (external locator), only addresses whose reported model
                   // is in the device_filter list get an echo thread. Their slots in t_ThreadArray
                   // stay null otherwise, and __joinThreads skips nulls.
                   if (null != mIODCdDvdCtrl)
                       mIODCdDvdCtrl.GetDVDDriveModel(t_sSvrIp, modelName);
                   if(null == mIODCdDvdCtrl || IsSupportedDevice(modelName[0])){
                       t_ThreadArray[i] = new Thread(new Runnable()
                       {
                           @Override
                           public void run()
                           {
                               __sendEcho(t_sSvrIp, t_AppInfo, t_nLicPolicy, t_echoToken, t_bIsPaid);

                               // Only the horizontal style has a max to count toward. The spinner
                               // has no progress value to step.
                               if (t_nFinalProgressStyle == ProgressDialog.STYLE_HORIZONTAL)
                               {
                                   scanProgressDialog.incrementProgressBy(1);
                               }
                           }
                       });
                       t_ThreadArray[i].start();
                   }
               }

               // Blocks this worker until every echo thread ends, so mServerList and mbIsExpired
               // are final when read below.
               __joinThreads(t_ThreadArray);
            }

            endTime = System.currentTimeMillis();
            mLog.i(mLogTag, "Scan time expense: " + (endTime-startTime) + " ms");
              // On expiry, each server that answered is sent the stored expiration info with
              // command 32797. The list is then emptied, so no server can be chosen.
              if (mbIsExpired)
                      {
               int nSize = mszExpirationInfo.length();
               for (Pair<String, String> svrInfo : mServerList)
               {
                  int[] t_nErrCode = {-1, 0};
                  RemoteCss.execCmd( svrInfo.second, t_nErrCode, 32797, mszExpirationInfo.getBytes(), nSize);
               }
               
               mServerList.clear();
               mGoState = ScanStatus.TRAIL_VERSION_EXPIRATION;
            }
            else
            {
               // Orders the list with PitemSort, so index 0, which direct play picks, depends on
               // that ordering.
               Collections.sort(mServerList, new PitemSort());

                mGoState = ScanStatus.LIST_AVAILABLE_SERVERS;
                   }

            scanProgressDialog.dismiss();
            mMsgHandler.postDelayed(mLauncher, 0);
         }
      })).start();
   }


    /**
     * Sets mIsOddLatest from a background thread. When the device is not on the drive's route, the
     * drive is taken as up to date and no check runs.
     */
    private void __checkOddVersion() {
        (new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                Log.d(TAG, "__checkOddVersion: " );
                if ( UtilFunctions.isConnectToDriverRoute(ActivityPrepare.this))
                {
                    ODDUpdateChecker oddUpdateChecker = new ODDUpdateChecker(ActivityPrepare.this);
                    mIsOddLatest = oddUpdateChecker.isODDDrvierVersionLatest();
                }
                else
                {
                    mIsOddLatest = true;
                }
                Log.d(TAG, "__checkOddVersion mIsOddLatest: "  + mIsOddLatest);
            }
        })).start();
    }

    /**
     * Rebuilt by every __InitUI call and backs the list view's adapter.
     */
    private List<ListViewItem> mItemList = new ArrayList<ListViewItem>();
    /**
     * Loads the selected_wifi layout and fills the list for one of three cases: a drive found and
     * up to date, a drive found that needs a firmware update, or no drive found. The click handler
     * below maps list positions to LOCK_DISC or the help page for each case.
     */
    private boolean __InitUI(boolean _found){
        ListViewItem updateFirmwareItem;
        setContentView(R.layout.selected_wifi);
        mItemList.clear();
        LinearLayout  wifiContain = (LinearLayout) findViewById(R.id.wifi_search_contain);
        if(_found){
            if(mIsOddLatest){
                // Up-to-date case: both buttons are taken out of the container, and the list holds
                // the drive entry only, labelled with mServerName when set.
                mQR = (MyImageButton) findViewById(R.id.qrconnect);
                wifiContain.removeView(mQR);
                mRescan = (MyImageButton )findViewById(R.id.rescan);
                wifiContain.removeView(mRescan);

                mRescan.setText(getString(R.string.button_update_firmware));  //本体更新
                mRescan.setImageResource(R.drawable.updatefirmware);
                mRescan.setEnabled(false);

                TextView foundMessage = (TextView)findViewById(R.id.wifi_found_message);  //発見しました。
                foundMessage.setText(getResources().getString(R.string.found_drive_description));

                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)mRescan.getLayoutParams();
                layoutParams.setMargins(0,0,0,0);
                mRescan.setLayoutParams(layoutParams);

                mRescan.setColor(getResources().getColor(R.color.orange_text));
                mRescan.setDisable(true);

                ListViewItem foundDrive;
                if(mServerName  != null){ //本体名
                    foundDrive=  new ListViewItem(mServerName,R.drawable.device,null);
                }else {
                    foundDrive=  new ListViewItem(getString(R.string.wifiListItemDevice),R.drawable.device,null);
                }
                mItemList.add(foundDrive);
            }else{
                //發現dvd driver 但需要upgrade;
                mQR = (MyImageButton) findViewById(R.id.qrconnect);

                // Update-needed case: the rescan button stays, relabelled to open
                // ActivityFirmware, and the list holds the update entry at index 0 and the drive
                // at index 1.
                wifiContain.removeView(mQR);
                mRescan = (MyImageButton )findViewById(R.id.rescan);
                mRescan.setText(getString(R.string.button_update_firmware));  //本体更新
                mRescan.setImageResource(R.drawable.updatefirmware);
                TextView foundMessage = (TextView)findViewById(R.id.wifi_found_message);
                foundMessage.setText(getResources().getString(R.string.wifiUpdateFirmware));

                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)mRescan.getLayoutParams();
                layoutParams.setMargins(0,0,0,0);
                mRescan.setLayoutParams(layoutParams);

                mRescan.setColor(getResources().getColor(R.color.orange_text));
                mRescan.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        delayedActivitySwitch(ActivityFirmware.class, 0, false);
                    }
                });

                updateFirmwareItem= new ListViewItem(getString(R.string.wifiListItemUpdate), R.drawable.device_type, null);
                mItemList.add(updateFirmwareItem);

                ListViewItem foundDrive;
                if(mServerName  != null){
                    foundDrive=  new ListViewItem(mServerName,R.drawable.device,null);
                }else {
                    foundDrive=  new ListViewItem(getString(R.string.wifiListItemDevice),R.drawable.device,null);
                }
                mItemList.add(foundDrive);
            }

        }else{
            // Not-found case: the QR button opens QRConnectActivity, and rescan sets SCAN_SERVERS
            // and posts mLauncher.
            mQR = (MyImageButton )findViewById(R.id.qrconnect);
            mQR.setText(getString(R.string.button_qr));
            mQR.setColor(getResources().getColor(R.color.orange_text));
            mQR.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    delayedActivitySwitch(QRConnectActivity.class, 0, false);
                }
            });

            mRescan = (MyImageButton )findViewById(R.id.rescan);
            mRescan.setText(getString(R.string.button_rescan));
            mRescan.setColor(getResources().getColor(R.color.orange_text));
            mRescan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mGoState = ScanStatus.SCAN_SERVERS;
                    mMsgHandler.postDelayed(mLauncher, 0);
                }
            });

            // mItemList was cleared at the top of this method and nothing is added in this branch,
            // so the FAQ entry is always added here as the only item.
            if(mItemList.size() == 0){
                ListViewItem wifiFAQ;
                wifiFAQ =  new ListViewItem(getString(R.string.wifiListItemFAQ), R.drawable.device_type, getString(R.string.wifiListItemDetail));
                mItemList.add(wifiFAQ);
            }


        }
        ListItemAdapter adapter = new ListItemAdapter(this,R.layout.list_item,mItemList);
        ListView  listView =(ListView) findViewById(R.id.wifi_list_view);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Item clicks map to list positions. With a drive found, in the out-of-date layout,
                // index 0 is the update entry and index 1 is the drive, and both start LOCK_DISC.
                // In the up-to-date layout, index 0 is the drive. Any other click, and the FAQ
                // entry of the not-found layout, opens the wifi help page.
                if(_found&&((i==1)||((i==0)&&(mIsOddLatest==false)))){
                    mGoState = ScanStatus.LOCK_DISC;
                    mMsgHandler.postDelayed(mLauncher, 0);
                }else if(_found&&(i==0)&&(mIsOddLatest == true)){
                    mGoState = ScanStatus.LOCK_DISC;
                    mMsgHandler.postDelayed(mLauncher, 0);
                }else{
                    delayedActivitySwitch(ActivityWebViewWifi.class, 0, false);
                }
            }
        });
        return true;
    }

   /**
    * Shows found servers as radio buttons in a cancelable dialog. Picking one stores its IP and
    * moves to LOCK_DISC; cancelling leaves mServerIP null and the flow idle.
    */
   private boolean __listFoundServers()
   {
      mServerIP = null;

      final AlertDialog t_ServerListAlertDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK).create();
      
      ScrollView t_SListSV = new ScrollView(this);
      t_SListSV.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      
      LinearLayout t_SListView = new LinearLayout(this);
      t_SListView.setOrientation(LinearLayout.VERTICAL);
      t_SListView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      
      RadioGroup t_RadioGroup = new RadioGroup(this);
      RadioGroup.LayoutParams t_LayoutParam = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT,RadioGroup.LayoutParams.WRAP_CONTENT);
      t_LayoutParam.setMargins(10, 0, 10, 0);
      t_RadioGroup.setLayoutParams(t_LayoutParam);
      
      int i = 0;
      for (i = 0; i < mServerList.size(); ++i)
      {
         RadioButton tRadioBtn = new RadioButton(this);
         // Each button's ID equals its index in mServerList, which lets the listener below use
         // checkedId both as a child index and as a list index.
         tRadioBtn.setId(i);
         tRadioBtn.setText(mServerList.get(i).first + " (" + mServerList.get(i).second + ")");
         tRadioBtn.setTextColor(Color.WHITE);
         tRadioBtn.setTextSize(18);
         t_RadioGroup.addView(tRadioBtn);
      }

      t_RadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
      {
         @Override
         public void onCheckedChanged(RadioGroup group, int checkedId)
         {
            // The child at position checkedId is the button whose ID is checkedId, because IDs
            // were assigned in the same order the buttons were added.
            RadioButton rb = (RadioButton) group.getChildAt(checkedId);
            if (null != rb)
            {
               t_ServerListAlertDialog.dismiss();
               mServerIP = mServerList.get(checkedId).second;
               mLog.i(mLogTag, "Choose: " + rb.getText().toString());
               mLog.i(mLogTag, "Server IP: " + mServerIP);
            
               mGoState = ScanStatus.LOCK_DISC;
               mMsgHandler.postDelayed(mLauncher, 0);
            }
         }
      });

      t_SListView.addView(t_RadioGroup);
      
      t_SListSV.addView(t_SListView);
      
      t_ServerListAlertDialog.setView(t_SListSV);
      t_ServerListAlertDialog.setTitle(R.string.serverSelectionTitle);
      t_ServerListAlertDialog.setCancelable(true);
      t_ServerListAlertDialog.setCanceledOnTouchOutside(true);
      t_ServerListAlertDialog.show();

      return true;
   }

   /**
    * Dispatcher for the state machine. Each run reads mGoState once and runs the matching step.
    * Steps that finish at once set the next state and post this runnable again; others set it
    * later from a thread or dialog handler.
    */
   private Runnable mLauncher = new Runnable()
   {
      @Override
      public void run()
      {
         switch (mGoState)
         {
            case STOP:
               break;
            case SCAN_SERVERS:
               Env.setCurrentNetwork(ActivityPrepare.this, ConnectivityManager.TYPE_WIFI);
               
               __scanServers();
               break;
            case TRAIL_VERSION_EXPIRATION:
               __handleExpiration();
               break;
            case LIST_AVAILABLE_SERVERS:
               // An empty list ends the scan. With policy 33 and an empty serial, the user is
               // asked for a serial, whose entry restarts the scan; otherwise the not-found layout
               // and message are shown.
               if (mServerList.isEmpty())
               {
                  if (33 == mSkuInstance.getLicenseCheckPolicy())
                  {
                     if (0 == Env.getPlayerSN(getApplicationContext()).compareTo(""))
                     {
                        toastMsgShort(R.string.invalidSerialToast);
                        __inputSN();
                     }else{
                         __InitUI(false);
                         __notifyNoSvrFound();
                     }

                  }
                  else
                  {
                      __InitUI(false);
                     __notifyNoSvrFound();
                  }

                  mGoState = ScanStatus.STOP;
               }
               else
               {
                  // Direct play takes the first entry of the sorted list without asking. Otherwise
                  // the found-drive layout and the selection dialog are shown.
                  if (SkuBase.m_bIsDirectPlay)
                  {
                     mServerName = mServerList.get(0).first;
                     __InitUI(true);
                     mServerIP = mServerList.get(0).second;
                     mLog.i(mLogTag, "Server IP: " + mServerIP);

                     mGoState = ScanStatus.LOCK_DISC;
                     mMsgHandler.postDelayed(mLauncher, 0);
                  }
                  else
                  {
                     __InitUI(true);
                     __listFoundServers();
                  }
               }
               break;
            case ERR_WIFI_NOT_AVAILABLE:
               toastMsgShort(R.string.wifiIsNotAvailableToast);
               
               mGoState = ScanStatus.STOP;
               break;
            case LOCK_DISC:
               __lockDisc();
               break;
            case CHECK_BOOKMARK:
               __checkBookmark();
               break;
            case INPUT_PINCODE_N_DO_AUTH:
               __inputPincode_n_DoAuth();
               break;
            case GET_SERVER_VERSION:
               __requestServerVersion();
               break;
            // The auth reply already carries the server version, so the auth path goes to the
            // compatibility check without GET_SERVER_VERSION.
            case CHECK_AUTH_RESULT:
               __checkAuthResult();
               break;
            case CHECK_SERVER_COMPATIBILTY:
               __checkServerCompatibility();
               break;
            case CONFIRM_BOOKMARK_PLAY:
               // Both a disc-ID timeout and a missing bookmark path close the remote session and
               // stop. With a path, an existing bookmark triggers the resume prompt, else playback
               // starts fresh.
               if (true == mIsDiscInfoRetrievalTimeout)
               {
                  toastMsgShort(R.string.serverLostToast);
   
                  SDLActivity.cssCloseRemoteCss();
                  mGoState = ScanStatus.STOP;
                  break;
               }
               if (null == mBookmarkPath)
               {
                  mLog.e(mLogTag, "server state error!");
                  toastMsgShort(R.string.serverLostToast);
                  
                  SDLActivity.cssCloseRemoteCss();
                  mGoState = ScanStatus.STOP;
               }
               else
               {
                  if (true == mIsBookmarkExist)
                  {
                     __confirmBookmarkPlay();
                  }
                  else
                  {
                     mGoState = ScanStatus.START_PLAYBACK;
                     mMsgHandler.postDelayed(mLauncher, 0);
                  }
               }
               break;
            case START_PLAYBACK:
               __startPlayer(mServerIP, mBookmarkPath);
               break;
                // Shown after a successful firmware update: the drive counts as up to date and the
                // not-found layout is rebuilt, which offers a rescan.
                case UPDATE_UI_AFTER_FIRMWARE_UPDATE:
                    mIsOddLatest = true;
                    __InitUI(false);
                    break;
            default:
               break;
         }
      }
   };

    /**
     * Opens a remote session to mServerIP on a worker thread and queries its version. A null reply
     * leaves m_szServerVersion null, which the compatibility check rejects.
     */
    private  void __requestServerVersion()
   {
      (new Thread(new Runnable()
      {
         @Override
         public void run()
         {
            byte[] t_RetData = null;
            int[] t_nErrCode = {0};
            Env.WriteLog("=============");

            SDLActivity.cssMakeRemoteCss(mServerIP);

            t_RetData = SDLActivity.cssQueryVersion(t_nErrCode);

            if (null != t_RetData)
            {
               m_szServerVersion = new String(t_RetData, 0, t_RetData.length);
            }
            else
            {
               m_szServerVersion = null;
            }
            
            

            mGoState = ScanStatus.CHECK_SERVER_COMPATIBILTY;
            mMsgHandler.postDelayed(mLauncher, 0);

            Env.WriteLog("Reply QueryVersion");
         }
      })).start();
   }

  
   /**
    * Wrong PIN closes the session and stops. Success goes on with the version that came back in
    * the auth reply.
    */
   private void __checkAuthResult()
   {
      if (false == m_bIsAuthOk)
      {
         toastMsgShort(R.string.incorrectPincodeToast);
         SDLActivity.cssCloseRemoteCss();
         mGoState = ScanStatus.STOP;
      }
      else
      {
         mGoState = ScanStatus.CHECK_SERVER_COMPATIBILTY;
         mMsgHandler.postDelayed(mLauncher, 0);
      }
   }

   private void __checkServerCompatibility()
   {
      if ((null == m_szServerVersion) || (0 == m_szServerVersion.compareTo("")))
      {
         toastMsgShort(R.string.versionMismatchToast);
         SDLActivity.cssCloseRemoteCss();
         mGoState = ScanStatus.STOP;
         return;
      }
    
      String szClientVersion = m_PackageInfo.versionName.substring(0, m_PackageInfo.versionName.lastIndexOf('.'));

      String szServer = m_szServerVersion.substring(0, m_szServerVersion.lastIndexOf('.'));
      // Cuts the full server string at the last dot of the once-trimmed string, which drops the
      // last two dot-separated parts.
      String szServerVersion = m_szServerVersion.substring(0, szServer.lastIndexOf('.'));

      if (false == szClientVersion.equals(szServerVersion))
      {
         toastMsgShort(R.string.versionMismatchToast);
         SDLActivity.cssCloseRemoteCss();
         mGoState = ScanStatus.STOP;
      }
      else
      {
         mGoState = ScanStatus.CONFIRM_BOOKMARK_PLAY;
         mMsgHandler.postDelayed(mLauncher, 0);
      }
   }
  
   /**
    * Turns the drive map's values into an address array, switching each drive's mode as it goes.
    * An empty map returns null, which __scanServers treats as nothing to probe.
    */
   private String[] __changeDeviceMode(HashMap<String, String> deviceList)
   {
      if (0 >= deviceList.size())
      {
         return null;
      }
      String[] serverIpArray = new String[deviceList.size()];
      int index = 0;
      
      Set<String> key = deviceList.keySet();
      for (Iterator<String> it = key.iterator(); it.hasNext();)
      {
         String str = it.next();
         serverIpArray[index] = deviceList.get(str);
         mIODCdDvdCtrl.ChangeDvdMode(serverIpArray[index]);
         index++;
      }
      return serverIpArray;
   }

   private void __internalSleep(long millis)
   {
      try
      {
         Thread.sleep(3000);
      } catch (InterruptedException e)
      {
         e.printStackTrace();
      }
   }

   /**
    * Joins each started thread in order. An interrupt stops the wait early and leaves any
    * remaining threads unjoined.
    */
   private void __joinThreads(Thread[] threadArray)
   {
      try
      {
         for (int i = 0; i < threadArray.length; ++i)
         {
            if (null != threadArray[i])
            {
               threadArray[i].join();
            }
         }
      } catch (InterruptedException e)
      {
         e.printStackTrace();
      }
   }

   /**
    * Shows a blocking progress dialog, queries the disc ID on a worker thread, records the outcome
    * in the disc and bookmark fields, then moves to CHECK_BOOKMARK.
    */
   private void __lockDisc()
   {
      final ProgressDialog dvdInfoProgressDialog = ProgressDialog.show(this, null, getString(R.string.detectBookmarksMsg), true);
      dvdInfoProgressDialog.setCancelable(false);
      dvdInfoProgressDialog.setCanceledOnTouchOutside(false);

      (new Thread(new Runnable()
      {
         @Override
         public void run()
         {
            byte[] t_RetData = null;
            int[] t_nErrCode = {0};
            String bookmarkName = null;
            File bookmarkFile = null;

            // All outcome fields are reset first, so a value left over from an earlier attempt
            // cannot leak into this one.
            mIsDiscInfoRetrievalTimeout = false;
            mIsServerOccupied = false;
            mIsDvdDiscPresent = DiscStatus.NO_DISC;
            mBookmarkPath = null;
            mIsBookmarkExist = false;

            Env.WriteLog("Request disc ID");

            // Opens the remote session that later steps reuse. Every failure path after this calls
            // cssCloseRemoteCss.
            SDLActivity.cssMakeRemoteCss(mServerIP);

            t_RetData = SDLActivity.cssQueryDiscID(t_nErrCode);

            Log.d(mLogTag, "__lockDisc " + "t_nErrCode:" + t_nErrCode[0]);
            // The error code is checked before the reply: -11 sets the timeout flag, -30 the
            // occupied flag, -29 no disc and -31 a non-DVD disc. Only when none of these match
            // does a non-null reply count as a DVD ID.
            if (t_nErrCode[0] == -11)
            {
               mIsDiscInfoRetrievalTimeout = true;
            }
            else if (t_nErrCode[0] == -30)
            {
               mIsServerOccupied = true;
            }
            else if (t_nErrCode[0] == -29)
            {
               mIsDvdDiscPresent = DiscStatus.NO_DISC;
            }
            else if (t_nErrCode[0] == -31)
            {
               mIsDvdDiscPresent = DiscStatus.DISC_NOT_DVD;
            }
            else if (null != t_RetData)
            {
               // The disc ID is used as the bookmark file name under the app's files directory.
               bookmarkName = new String(t_RetData, 0, t_RetData.length);
               mIsDvdDiscPresent =  DiscStatus.DVD_VIDEO;

               File filesDir = getFilesDir();
               String t_szBookmarkPath = filesDir.getAbsolutePath() + "/" + bookmarkName;
               bookmarkFile =  new File(t_szBookmarkPath);
               // Only a name that resolves inside filesDir becomes mBookmarkPath. For example, an
               // ID of "../x" resolves outside it, so the path stays null and
               // CONFIRM_BOOKMARK_PLAY later stops with a lost-server toast.
               if (__isInsideDir(filesDir, bookmarkFile))
               {
                  mBookmarkPath = t_szBookmarkPath;
                  mIsBookmarkExist = bookmarkFile.exists();

                  if (true == mIsBookmarkExist)
                  {
                     mLog.i(mLogTag, "bmark detected: " + mBookmarkPath);
                  }
               }
               else
               {
                  mLog.e(mLogTag, "invalid disc ID: " + bookmarkName);
               }
            }
            Env.WriteLog("Reply disc ID");

            dvdInfoProgressDialog.dismiss();

            mGoState = ScanStatus.CHECK_BOOKMARK;
            mMsgHandler.postDelayed(mLauncher, 0);
         }
      })).start();
   }
   
   /**
    * Compares canonical paths, which resolve "." and ".." segments, so a name that escapes the
    * base fails the prefix test. An IOException counts as outside.
    */
   private static boolean __isInsideDir(File baseDir, File file)
   {
      try
      {
         String basePath = baseDir.getCanonicalPath();
         String filePath = file.getCanonicalPath();
         // Requiring the separator after the base rejects sibling directories whose names merely
         // start with the base name, and the base directory itself.
         return filePath.startsWith(basePath + File.separator);
      }
      catch (IOException e)
      {
         return false;
      }
   }

   /**
    * Stops with a toast when the server is busy or the disc is missing or not a DVD. Otherwise it
    * chooses PIN auth or a plain version query from the SKU's authentication setting.
    */
   private void __checkBookmark()
   {
      if (true == mIsServerOccupied)
      {
         toastMsgShort(R.string.serverOccuppiedToast);
         
         SDLActivity.cssCloseRemoteCss();
         mGoState = ScanStatus.STOP;
      }
      else
      {
         // A -11 timeout leaves the disc status at NO_DISC, so that outcome also ends here with
         // the insert-DVD toast.
         if (DiscStatus.NO_DISC == mIsDvdDiscPresent)
         {
        	Log.d("wifi scan","cannot find disc.");

            toastMsgLong(R.string.insertDVDToast);
            
            SDLActivity.cssCloseRemoteCss();
            mGoState = ScanStatus.STOP;
         }
         else if (DiscStatus.DISC_NOT_DVD == mIsDvdDiscPresent)
         {
            toastMsgLong(R.string.insertDVDToast2);
            
            SDLActivity.cssCloseRemoteCss();
            mGoState = ScanStatus.STOP;
         }
         else
         {
            if (mSkuInstance.useAuthentication())
            {
               mGoState = ScanStatus.INPUT_PINCODE_N_DO_AUTH;
            }
            else
            {
               mGoState = ScanStatus.GET_SERVER_VERSION;
            }
         }
      }
      
      // Posted in every branch; in the stop branches mLauncher hits STOP and does nothing.
      mMsgHandler.postDelayed(mLauncher, 0);
   }
   
   /**
    * Asks whether to resume from the bookmark. "No" clears mIsBookmarkExist so that __startPlayer
    * deletes the file, and either answer goes on to START_PLAYBACK.
    */
   private void __confirmBookmarkPlay()
   {
      AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
      
      DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
      {
         @Override
         public void onClick(DialogInterface dialog, int which)
         {
            dialog.dismiss();
            switch (which)
            {
               case DialogInterface.BUTTON_NEGATIVE:
                  mIsBookmarkExist = false;
                  break;
               case DialogInterface.BUTTON_POSITIVE:
                  mIsBookmarkExist = true;
                  break;
               default:
                  break;
            }
            
            mGoState = ScanStatus.START_PLAYBACK;
            mMsgHandler.postDelayed(mLauncher, 0);
         }
      };
      builder.setPositiveButton(R.string.yesBtn, dialogClickListener);
      builder.setNegativeButton(R.string.noBtn, dialogClickListener);
      
      // Not cancelable, so the flow only continues through one of the two buttons.
      builder.setCancelable(false);
      
      builder.setMessage(R.string.continueFromLastPosMsg);
      
      builder.show();
   }

   /**
    * Starts SDLWifiActivity with the server address under "PATH" and, when known, the bookmark
    * path under "Bookmark".
    */
   private void __startPlayer(String url, String bookmarkPath)
   {
      mLog.i(mLogTag, "Playback Url: " + url + ", bmark: " + bookmarkPath);

      Intent intent = new Intent();
      Bundle bundle = new Bundle();
      bundle.putString("PATH", url);

      if (null != bookmarkPath)
      {
         bundle.putString("Bookmark", bookmarkPath);
         mLog.d(mLogTag, "set bmark: " + bookmarkPath + " resume: " + mIsBookmarkExist);
         
         // When not resuming, the old bookmark file is deleted before the player starts, so
         // playback begins from the start.
         if (false == mIsBookmarkExist)
         {
            new File(bookmarkPath).delete();
            mLog.d(mLogTag, "delete bmark: " + bookmarkPath);
         }
      }
      
      intent.putExtras(bundle);
      intent.setClass(ActivityPrepare.this, SDLWifiActivity.class );
      startActivity(intent);
   }

   
   /**
    * Trial check against the stored first-launch time: true when the milliseconds elapsed since
    * then exceed mTrialLength.
    */
   private boolean isLocalExpiration()
   {
      String szFirstLaunchTime = Env.getFirstLaunchTime(getApplicationContext());

      Time tFirstLaunchTime = new Time();
      tFirstLaunchTime.parse(szFirstLaunchTime);
      tFirstLaunchTime.normalize(true);
      long msFirstLaunchTime = tFirstLaunchTime.toMillis(true);

      Time tNow = new Time();
      tNow.setToNow();
      tNow.normalize(true);
      long msNow = tNow.toMillis(true);

      long msExpense = msNow - msFirstLaunchTime;

      return msExpense > mTrialLength;
   }

   /**
    * Builds the about text from the product name and the app's version. Four SKU codes get HTML
    * with a link movement method; the rest get plain text with web links made clickable.
    */
   private void __showAboutDialog()
   {
      AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);

      LayoutInflater inflater = LayoutInflater.from(this);
      View aboutViewContent = inflater.inflate(R.layout.about_view, null);

      builder.setTitle(R.string.aboutTitle);
      TextView txtView = (TextView)aboutViewContent.findViewById(R.id.aboutTxtView);
      String szSku = mSkuInstance.getSkuCode();
      if (0 == szSku.compareTo("LonelyMountain") ||
         0 == szSku.compareTo("Rivendell")||
          0 == szSku.compareTo("Dalaran")||
             0 == szSku.compareTo("Mirkwood"))
      {
         txtView.setText(Html.fromHtml(getString(R.string.productName) + " " + m_PackageInfo.versionName + getString(R.string.aboutMsg)));
         txtView.setMovementMethod(SmiLinkTextView.SmiLinkTextViewMovementMethod.getInstance());
      }
      else
      {
         txtView.setText(getString(R.string.productName) + " " + m_PackageInfo.versionName + "\n" + getString(R.string.onlineManual));
         txtView.setAutoLinkMask(Linkify.WEB_URLS);
      }

      
      builder.setView(aboutViewContent);

      AlertDialog dlg = builder.create();
      dlg.setCancelable(true);
      dlg.setCanceledOnTouchOutside(true);

      dlg.show();
   }

   /**
    * Informational only: the button just closes the dialog, and the flow has already been set to
    * STOP by __handleExpiration.
    */
   private void __showExpirationDialog()
   {
      AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
      

      builder.setMessage(R.string.trialExpiredMsg);    
      DialogInterface.OnClickListener btnOnClickListener = new DialogInterface.OnClickListener()
      {

         @Override
         public void onClick(DialogInterface dialog, int which)
         {
            dialog.dismiss();

         }
      };

      builder.setPositiveButton(R.string.yesBtn, btnOnClickListener);
      
      AlertDialog dlg = builder.create();
      dlg.setCancelable(true);
      dlg.setCanceledOnTouchOutside(true);
      
      dlg.show();
   }
   
   /**
    * With the dialog, only the neutral "more info" button does anything beyond closing it.
    */
   private void __notifyNoSvrFound()
   {
      // SNF_USE_TOAST shows only a toast. Otherwise a dialog offers a link to the wifi help page.
      if (SkuBase.SNF_USE_TOAST == mSkuInstance.getServerNotFoundBehavior())
      {
         toastMsgShort(R.string.noServerFoundToast);
         
         return;
      }
      
      AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
      
      builder.setMessage(R.string.noServerFoundMsg);
      
      DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
      {
         @Override
         public void onClick(DialogInterface dialog, int which)
         {
            dialog.dismiss();
            switch (which)
            {
               case DialogInterface.BUTTON_NEGATIVE:
                  break;
               case DialogInterface.BUTTON_POSITIVE:
                  break;
               case DialogInterface.BUTTON_NEUTRAL:
                  delayedActivitySwitch(ActivityWebViewWifi.class, 0, false);
                  break;
               default:
                  break;
            }
         }
      };
      
      builder.setPositiveButton(R.string.yesBtn, dialogClickListener);
      builder.setNeutralButton(R.string.moreInfoBtn, dialogClickListener);
      
      AlertDialog dlg = builder.create();
      dlg.setCancelable(true);
      dlg.setCanceledOnTouchOutside(true);
      
      dlg.show();
   }

   /**
    * Click handler for the start screen's paired left and right buttons. Search asks for a serial
    * first when policy 33 has none stored; otherwise it starts a scan.
    */
   public void onClick(View v)
   {
      switch (v.getId())
      {
         case R.id.searchBtnL:
         case R.id.searchBtnR:
            int licPolicy = mSkuInstance.getLicenseCheckPolicy();
            String playerSn = Env.getPlayerSN(getApplicationContext());
            
            if (33 == licPolicy)
            {
               if ( 0 == playerSn.compareTo(""))
               {
                  __inputSN();
                  break;
               }
            }
            
            mGoState = ScanStatus.SCAN_SERVERS;
            mMsgHandler.postDelayed(mLauncher, 0);
            break;
         case R.id.aboutBtnL:
         case R.id.aboutBtnR:
            __showAboutDialog();
            break;
         case R.id.iabBtnL:
         case R.id.iabBtnR:
            delayedActivitySwitch(ActivityIAB.class, 0, false);
            break;
         case R.id.guideBtnL:
         case R.id.guideBtnR:
            delayedActivitySwitch(ActivityFirmware.class, 0, false);
            break;
            case R.id.qrconnectBtnL:
            case R.id.qrconnectBtnR:
                delayedActivitySwitch(QRConnectActivity.class, 0, false);
                break;
         default:
            mLog.e(mLogTag, "getID(): " + v.getId());
            break;
      }
   }

   /**
    * Collects a serial in six EditText chunks, stores it with Env.setPlayerSN and restarts the
    * scan. The dialog can't be cancelled and stays open until every chunk passes
    * UtilFunctions.isWellFormedSnChunk.
    */
   private void __inputSN()
   {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      LayoutInflater inflater = LayoutInflater.from(this);
      View viewContent = inflater.inflate(R.layout.auth_view2, null);
      EditText[] eSNList = new EditText[6];

      builder.setView(viewContent);
      eSNList[0] = (EditText) viewContent.findViewById(R.id.num1);
      eSNList[1] = (EditText) viewContent.findViewById(R.id.num2);
      eSNList[2] = (EditText) viewContent.findViewById(R.id.num3);
      eSNList[3] = (EditText) viewContent.findViewById(R.id.num4);
      eSNList[4] = (EditText) viewContent.findViewById(R.id.num5);
      eSNList[5] = (EditText) viewContent.findViewById(R.id.num6);

      builder.setPositiveButton(R.string.yesBtn, null);
     
      // One watcher shared by all six fields moves focus to the next field once the focused one
      // holds 5 characters and the edited text carries no BackgroundColorSpan.
      TextWatcher tw  =  new TextWatcher()
      {
         private boolean m_bIsInputComplete = false;
         
         @Override
         public void afterTextChanged(Editable s)
         {
            BackgroundColorSpan[]  bcsArray = s.getSpans(0, s.length(), BackgroundColorSpan.class);
            if ((0 != s.length()) &&
               (5 == s.toString().length()) &&
               (0 == bcsArray.length))
            {
               m_bIsInputComplete = true;
            }
            
            if (true == m_bIsInputComplete)
            {
               int i = 0;
               // The loop ends at the focused field's index, or at 6 when none has focus, which
               // the next test excludes.
               for (i = 0; i < eSNList.length; ++i)
               {
                  if (true == eSNList[i].hasFocus())
                  {
                     break;
                  }
               }
               
               if ((i < eSNList.length) && (5 == eSNList[i].getText().toString().length()))
               {
                  int t_nNextIndex = i+1;
                  
                  if (t_nNextIndex < eSNList.length)
                  {
                     eSNList[i].clearFocus();
                     eSNList[t_nNextIndex].requestFocus();
                  }

               }
               m_bIsInputComplete = false;
            }
         }

         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after)
         {
         }

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count)
         {
         }
      };
      // One AllCaps filter is shared by all fields, so letters are stored upper-case.
      InputFilter[] filters = new InputFilter[1];
      filters[0] = new InputFilter.AllCaps();
     
      for (int i = 0; i < eSNList.length; ++i)
      {
         eSNList[i].addTextChangedListener(tw);
         eSNList[i].setFilters(filters);
      }
      
      final AlertDialog serialDlg = builder.create();
      // The positive button's listener is attached in onShow, after the button exists. Its own
      // click handler replaces the dialog's automatic dismiss, so invalid input keeps the dialog
      // open.
      serialDlg.setOnShowListener(new DialogInterface.OnShowListener()
      {
        @Override
        public void onShow(DialogInterface dialog)
        {
           serialDlg.getButton(AlertDialog.BUTTON_POSITIVE)
           .setOnClickListener(new View.OnClickListener()
           {
             @Override
             public void onClick(View view)
             {
               String[] snArray =
               {
                  eSNList[0].getText().toString(),
                  eSNList[1].getText().toString(),
                  eSNList[2].getText().toString(),
                  eSNList[3].getText().toString(),
                  eSNList[4].getText().toString(),
                  eSNList[5].getText().toString(),
               };
               
               for (int i = 0; i < snArray.length; ++i)
               {
                  if (false == UtilFunctions.isWellFormedSnChunk(snArray[i]))
                  {
                     toastMsgShort(R.string.invalidSerialToast);
                     return;
                  }
               }
               
               serialDlg.dismiss();
            
               String sn = snArray[0] + snArray[1] + snArray[2] + snArray[3] + snArray[4] + snArray[5];
               // For this SKU every 'O' in the serial is stored as 'Q'.
               if (0 == mSkuInstance.getSkuCode().compareTo("LonelyMountain"))
               {
                  sn = sn.replace('O', 'Q');
               }
               Env.setPlayerSN(getApplicationContext(), sn);
               
               mGoState = ScanStatus.SCAN_SERVERS;
               mMsgHandler.postDelayed(mLauncher, 0);
             }
           });
        }
      });
      
      serialDlg.setCancelable(false);
      serialDlg.setCanceledOnTouchOutside(false);

      
      serialDlg.show();
   }
   
   /**
    * Asks for a PIN. Cancelling closes the remote session and stops. Confirming reads the PIN on
    * the current thread, then sends it on a worker thread, whose reply sets m_bIsAuthOk and
    * m_szServerVersion before CHECK_AUTH_RESULT runs.
    */
   private void __inputPincode_n_DoAuth()
   {
      AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
      LayoutInflater inflater = LayoutInflater.from(this);
      View viewContent = inflater.inflate(R.layout.auth_view, null);
      builder.setView(viewContent);
      final EditText ePincode = (EditText) viewContent.findViewById(R.id.pincode);
      
      DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
      {
         @Override
         public void onClick(DialogInterface dialog, int which)
         {
            dialog.dismiss();
            switch (which)
            {
               case DialogInterface.BUTTON_NEGATIVE:
                  SDLActivity.cssCloseRemoteCss();
                  mGoState = ScanStatus.STOP;
                  break;
               case DialogInterface.BUTTON_POSITIVE:
                  {
                     final String t_szPincode =  ePincode.getText().toString();
                     (new Thread(new Runnable()
                     {
                        @Override
                        public void run()
                        {
                           Env.WriteLog("=============");

                           SDLActivity.cssMakeRemoteCss(mServerIP);

                           byte[] t_RetData = null;
                           int[] t_nErrCode = {0};
                           t_RetData = SDLActivity.cssAuthenicate(
                              t_nErrCode,
                              t_szPincode.getBytes());

                           // A non-null reply means success and is also taken as the server
                           // version string.
                           if (null != t_RetData)
                           {
                              m_bIsAuthOk = true;
                              m_szServerVersion = new String(t_RetData, 0, t_RetData.length);
                           }
                           else
                           {
                              m_bIsAuthOk = false;
                              m_szServerVersion = null;
                           }

                           Env.WriteLog("Reply Authentication");

                           mGoState = ScanStatus.CHECK_AUTH_RESULT;
                           mMsgHandler.postDelayed(mLauncher, 0);
                        }
                     })).start();
                  }
                  break;
               default:
                  break;
            }
         }
      };
      
      builder.setNegativeButton(R.string.noBtn, dialogClickListener);
      builder.setPositiveButton(R.string.yesBtn, dialogClickListener);
      builder.show();
   }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }
  
   
   /**
    * Handles the activity's own message codes and passes unknown ones to the superclass. Every
    * code handled here returns true.
    */
   @Override
   protected boolean processMsg(android.os.Message msg)
   {
      switch (msg.what)
      {
         default:
            return super.processMsg(msg);
         case -1005:
            mLog.e(mLogTag, "App flow err (1)");
            break;
         case 16387:
            mLog.e(mLogTag, "App flow err (2)");
            break;
         case 16388:
            mLog.e(mLogTag, "App flow err (3)");
            break;
         // Clears the stored payment status, then sends 16386, which reruns the scan setup below
         // as unpaid.
         case 16390:
            mSkuInstance.setPaymentStatus(getApplicationContext(), false);

            sendCmd(16386);
            break;
         // Both codes start a scan. An unpaid install whose policy is not 32, 33 or 37 loads an ad
         // first, and policy 35 with an expired local trial turns the scan into STOP, so the
         // posted mLauncher does nothing.
         case 16385:
         case 16386:
            {
               mGoState = ScanStatus.SCAN_SERVERS;

               boolean bIsPaid = mSkuInstance.getPaymentStatus(getApplicationContext());
               if (false == bIsPaid)
               {
                  int licPolicy = mSkuInstance.getLicenseCheckPolicy();
                  if ((32 != licPolicy) &&
                     (33 != licPolicy) &&
                     (37 != licPolicy))
                  {
                     loadAd(R.id.adContainer);
                     if (35 == licPolicy &&
                             true == isLocalExpiration())
                     {
                        mGoState = ScanStatus.STOP;
                     }
                  }
               }
               
               __updateAdVisibility();

               mMsgHandler.postDelayed(mLauncher, 0);
            }
            break;
      }
      return true;
   };

   /**
    * Sets up the screen, the firmware receiver, the device filter list and the drive control when
    * the SKU has an external locator. Policy 33 with no serial asks for one and returns early;
    * otherwise the drive version check starts, and then either billing setup (policies 34 to 36)
    * or an immediate scan follows.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      mLog.v(mLogTag, "onCreate()");
      super.onCreate(savedInstanceState);
      
      addmulticastLock(getApplicationContext());
      // prepare_view is loaded only when QR connect is disabled. Once a scan result is shown,
      // __InitUI replaces the content with selected_wifi either way.
      if (!(mSkuInstance.isIoDataQrConnectEnabled())) {
          setContentView(R.layout.prepare_view);
      }
       InitDeviceParam();
      // With mIsSkipToFirmwareUpdate set, a LOCAL_ACTION_NO broadcast goes straight on to lock the
      // disc.
      mFirmwareUpdateReceiver = new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {
              if (intent.getAction().equals(ActivityFirmware.LOCAL_ACTION_NO)) {
                  if(mIsSkipToFirmwareUpdate) {
                      mGoState = ScanStatus.LOCK_DISC;
                      mMsgHandler.postDelayed(mLauncher, 0);
                  }
              }
          }
      };
      IntentFilter intentFilter = new IntentFilter(ActivityFirmware.LOCAL_ACTION_NO);
      LocalBroadcastManager.getInstance(this)
              .registerReceiver(mFirmwareUpdateReceiver, intentFilter);

      m_PackageInfo = Env.getPackageInfo(ActivityPrepare.this);

      Env.setCurrentNetwork(this, ConnectivityManager.TYPE_WIFI);
      if (mSkuInstance.hasExternalSvrLocator())
      {
         mIODCdDvdCtrl = new IodCdDvdControl(this);
      }

      int licPolicy = mSkuInstance.getLicenseCheckPolicy();
      String playerSn = Env.getPlayerSN(getApplicationContext());
      
      if (33 == licPolicy)
      {
         if (0 == playerSn.compareTo(""))
         {
            __inputSN();
            return;
         }
      }
      __checkOddVersion();
      // For these policies scanning is left to processMsg once billing reports a result, rather
      // than started here.
      if ((34 == licPolicy) ||
          (35 == licPolicy) ||
          (36 == licPolicy))
      {
         setupIab(mSkuInstance.getKey());
      }
      else
      {
         mGoState = ScanStatus.SCAN_SERVERS;
         mMsgHandler.postDelayed(mLauncher, 0);
      }
   }

   @Override
   public void onRestart()
   {
      mLog.i(mLogTag, "onRestart()");
      super.onRestart();

      __updateAdVisibility();
   }

   @Override
   public void onDestroy()
   {
      mLog.i(mLogTag, "onDestroy()");
      destroyAd();
      LocalBroadcastManager.getInstance(this).unregisterReceiver(mFirmwareUpdateReceiver);
      super.onDestroy();
   }

   @Override
   public void onPause()
   {
      mLog.i(mLogTag, "onPause()");
      pauseAd();
      
      super.onPause();
   }

   @Override
   public void onResume()
   {
      mLog.i(mLogTag, "onResume()");
      super.onResume();
      resumeAd();

        // A "success" value left in the stored settings is cleared first, so the update-complete
        // state runs only once per update.
        if((Env.getRegString(this,"Firmware_update_result","")).equals("success")){
            Env.setRegString(this,"Firmware_update_result","");
            mGoState = ScanStatus.UPDATE_UI_AFTER_FIRMWARE_UPDATE;
            mMsgHandler.postDelayed(mLauncher, 0);
        }
   }
   
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

   /**
    * Ads are hidden when paid or when the policy is 32, 33 or 37, the same set processMsg excludes
    * from loading ads.
    */
   private void __updateAdVisibility()
   {
      boolean bIsPaid = mSkuInstance.getPaymentStatus(getApplicationContext());
      int licPolicy = mSkuInstance.getLicenseCheckPolicy();
      
      if (bIsPaid || (32 == licPolicy) ||
              (33 == licPolicy) ||
              (37 == licPolicy))
      {
         setAdVisibility(View.GONE);
      }
      else
      {
         setAdVisibility(View.VISIBLE);
      }
   }

    /**
     * Reads res/xml/device_filter into mModelNameList. Each usb-device element with a model-name
     * attribute is kept unless its isForWifi attribute is present and not "yes". A parse error
     * ends the loop silently, keeping the models read so far.
     */
    private void InitDeviceParam() {
        mModelNameList.clear();
        XmlResourceParser xml = getResources().getXml(R.xml.device_filter);

        try {
            while (xml.next() !=  XmlPullParser.END_DOCUMENT) {
                String tagName = xml.getName();
                if (tagName == null) {
                    continue;
                }
                if (tagName.equals("usb-device")) {
                    String modelName = null;
                    // Defaults to "yes", so an element without isForWifi is included.
                    String isForWifiValue = "yes";
                   int count =  xml.getAttributeCount();
                    for (int i = 0; i < count; i++) {
                         String attrName = xml.getAttributeName(i);
                        if (attrName == null) {
                            continue;
                        }
                        String attrValue = xml.getAttributeValue(i);
                        if (attrValue == null) {
                            continue;
                        }
                         if (attrName.equals("model-name"))
                        {
                            modelName = attrValue;
                        }
                        else if (attrName.equals("isForWifi"))
                        {
                            isForWifiValue = attrValue;
                        }
                    }
                    if (modelName != null) {
                        if ("yes".equals(isForWifiValue)) {
                            mModelNameList.add(modelName);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        xml.close();
    }
    private List<String> mModelNameList = new ArrayList<String>();
    /**
     * Exact, case-sensitive match of the drive's reported model against the filter list. A null
     * model is never a match, so its address gets no echo thread.
     */
    private boolean IsSupportedDevice(String modelName)
    {
        Log.d("wifi scan","IsSupportedDevice, modelName:"+modelName);
        for (Iterator<String> iterator = mModelNameList.iterator(); iterator.hasNext(); ) {
            String oneDevice = iterator.next();
            Log.d("wifi scan", "IsSupportedDevice, model in xml:" + oneDevice);
            if (( modelName != null) && ( oneDevice != null))
            {
                if (oneDevice.equals(modelName))
                {
                    Log.d("wifi scan","IsSupportedDevice, return true.");
                    return true;
                }
            }
        }
        Log.d("wifi scan","IsSupportedDevice, return false.");
        return false;
    }
}
