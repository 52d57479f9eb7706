/*
 * Runs the USB-drive start screen: it loads supported vendor and product ids from an XML resource,
 * scans attached USB devices (asking permission for each one), lists the matching drives, checks
 * the chosen disc for a saved bookmark, and then launches the SDL player activity. The steps are
 * chained through the single field mGoState and the mLauncher runnable. Each step sets the next
 * ScanStatus and posts mLauncher on mMsgHandler, and the background scan task and the bookmark
 * thread hand control back the same way. Scan results live in mArrayslist, which the listing,
 * auto-select, resume and detach handling all share. mServerIP and mBookmarkPath carry the chosen
 * media URL and bookmark file into playback.
 */
package com.priravel.dvdplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.util.Linkify;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.priravel.dvdmireru.R;
import com.priravel.uiwidget.SmiLinkTextView;
import com.priravel.util.Env;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.libsdl.app.JUSBSDLActivity;
import org.xmlpull.v1.XmlPullParser;

/**
 * Uses mMsgHandler, mLog, mLogTag, mSkuInstance, mIsUSBMode, the toast helpers, checkLicense and
 * processMsg from the base class, since none of these are declared here.
 */
public class ActivityPrepareUSB extends JUSBLvlActivityImpl implements View.OnClickListener {
    /**
     * Scan results, one map per drive with keys Device, URL and Icons. URL is mProtocal followed
     * by the system USB device name, so other code matches a UsbDevice to an entry with indexOf on
     * that name.
     */
    private final ArrayList<HashMap<String, String>> mArrayslist = new ArrayList<HashMap<String, String>>();
    MyImageButton mRescan;
    /**
     * Filled by InitDeviceParam together with mProductIdAndModelName, in the same order and only
     * for entries marked isForWifi="no". It is also passed to the JDVDMediaUSB constructor.
     */
    private Vector<Pair<Integer, Integer>>  mVendorAndProductId = new Vector<Pair<Integer, Integer>>();
    private Vector<Pair<Integer, String>>   mProductIdAndModelName  = new Vector<Pair<Integer, String>>();
    private final String mItemDevice = "Device";
    private final String mItemURL = "URL";
    private final String mItemIcon = "Icons";

    private BroadcastReceiver mUsbReceiver = null;
    ProgressDialog scanProgressDialog;

    /**
     * Shared by all instances of this activity. A value of -1 means no instance owns the startup
     * flow. onCreate claims it and onDestroy releases it, but only for the owning instance.
     */
    private static int mOwnerHashCode = -1;
    private final String mTag = "Act_USB";
    /**
     * States for mLauncher. STOP and ERR_WIFI_NOT_AVAILABLE have no case there, so posting either
     * one ends the chain.
     */
    enum ScanStatus {LOGO_VIEW, STOP, SCAN_DEVICE, SCAN_DEVICE_AND_PLAYBACK, LIST_DEVICE, LIST_DEVICE_AND_PLAYBACK, ERR_WIFI_NOT_AVAILABLE, AUTO_PLAYBACK, LOCK_DISC, CHECK_BOOKMARK, CONFIRM_BOOKMARK_PLAY, START_PLAYBACK};
    /**
     * Prefix read from the media layer in onCreate. It starts every URL stored in mArrayslist, and
     * it is used to tell USB entries apart when devices are added or removed.
     */
    private String mProtocal = null;
    private JIDVDMedia mDVDMedia = null;
    private PackageInfo m_PackageInfo = null;
    private ScanStatus mGoState = ScanStatus.LOGO_VIEW;
    private String mServerIP = null;

    /**
     * Compares each Integer in the pair with an int argument, which unboxes it, so the values are
     * compared and not the object identities.
     */
    private boolean IsSupportedDevice(int vendorId, int productId) {
        for (Pair<Integer, Integer> item : mVendorAndProductId) {
            if (item.first == vendorId && item.second == productId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches on product id alone, so the first entry wins when two vendors share a product id.
     * Returns an empty string when no entry matches.
     */
    private String getModelName(int productId) {
        for (Pair<Integer, String> item : mProductIdAndModelName) {
            if (item.first == productId) {
                return item.second;
            }
        }
        return "";
    }

    /**
     * Stores the three values under the keys that the rest of the activity reads back (Device,
     * URL, Icons).
     */
    private void InsertArrayList(ArrayList<HashMap<String, String>> aList, String device, String url, String iid) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(mItemDevice, device);
        map.put(mItemURL, url);
        map.put(mItemIcon, iid);
        aList.add(map);
    }

    /**
     * Builds the about text from the product name and the app's versionName, so m_PackageInfo must
     * already be set (onCreate or InitUI does this). The four listed SKU codes get HTML text with
     * clickable links; every other SKU gets plain text where web URLs are auto-linked.
     */
    private void __showAboutDialog() {
        final AlertDialog.Builder aboutDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
        LayoutInflater inflator = LayoutInflater.from(this);
        View aboutView = inflator.inflate(R.layout.about_view, null);
        aboutDialog.setTitle(R.string.aboutTitle);
        TextView aboutTxtView = (TextView) aboutView.findViewById(R.id.aboutTxtView);
        String skuCode = mSkuInstance.getSkuCode();
        if ((0 == skuCode.compareTo("LonelyMountain"))
                || (0 == skuCode.compareTo("Rivendell"))
                || (0 == skuCode.compareTo("Dalaran"))
                || (0 == skuCode.compareTo("Mirkwood"))) {
            aboutTxtView.setText(Html.fromHtml(getString(R.string.productName) + " " + m_PackageInfo.versionName + getString(R.string.aboutMsg)));
            aboutTxtView.setMovementMethod(SmiLinkTextView.SmiLinkTextViewMovementMethod.getInstance());
        } else {
            aboutTxtView.setText(getString(R.string.productName) + " " + m_PackageInfo.versionName + "\n" + getString(R.string.onlineManual));
            aboutTxtView.setAutoLinkMask(Linkify.WEB_URLS);
        }

        aboutDialog.setView(aboutView);
        final AlertDialog dlg = aboutDialog.create();
        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(true);
        dlg.show();
    }

    /**
     * Walks the view tree depth first. A TextView with id url is hidden when its text begins with
     * mProtocal (indexOf returns 0). It is shown otherwise, including when mProtocal is null,
     * because index then stays -1. Every other TextView is forced visible. INVISIBLE keeps the
     * view's layout space, unlike GONE.
     */
    void FindChildView(View v) {
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View underView = ((ViewGroup)v).getChildAt(i);
                FindChildView(underView);
            }
        }
        if (v instanceof TextView) {
            TextView txtView = null;
            int id = v.getId();
            if (id == R.id.url) {
                txtView = (TextView) v;
            }
            if (txtView != null) {
                String strText = txtView.getText().toString();
                int index = -1;
                if(mProtocal != null) {
                    index = strText.indexOf(mProtocal);
                }
                if (0 == index) {
                    v.setVisibility(View.INVISIBLE);
                } else {
                    v.setVisibility(View.VISIBLE);
                }
            } else {
                v.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Rebuilds the whole screen each time it is called. true shows the found-drive page with the
     * current mServerName as its only row; false shows the no-drive page with a single FAQ row.
     */
    private void InitUI(boolean IsWifiListView) {
        setContentView(R.layout.selected_usb);

        // Empties the shared mItemList one element at a time so the new adapter starts from an
        // empty list.
        while (mItemList.size() > 0) {
            mItemList.remove(0);
        }

        if (IsWifiListView) {
            LinearLayout wifiLayout = (LinearLayout)findViewById(R.id.usb_search_contain);
            mRescan = (MyImageButton)findViewById(R.id.rescan_usb);
            // In the found-drive page the rescan button is detached from its container; its text,
            // colour and listener are still set on the detached view.
            wifiLayout.removeView(mRescan);
            mRescan.setText(getString(R.string.button_rescan));
            mRescan.setColor(getResources().getColor(R.color.orange_text));
            mRescan.setOnClickListener(this);

            TextView wifiDetail = (TextView)findViewById(R.id.scan_usb_detail);
            wifiDetail.setText(R.string.found_drive_description);

            // add the found drive item
            if(mServerName != null){
                ListViewItem item = new ListViewItem(mServerName, R.drawable.device, null);
                mItemList.add(item);
            }
        }
        else {
            mRescan = (MyImageButton)findViewById(R.id.rescan_usb);
            mRescan.setText(getString(R.string.button_rescan));
            mRescan.setColor(getResources().getColor(R.color.orange_text));
            mRescan.setOnClickListener(this);

            TextView wifiDetail = (TextView)findViewById(R.id.scan_usb_detail);
            wifiDetail.setText(R.string.usbPageDescription);

            //add item icon
            ListViewItem item = new ListViewItem(getString(R.string.wifiListItemFAQ), R.drawable.device_type, getString(R.string.usbListItemDetail));
            mItemList.add(item);
        }

        ListItemAdapter adapter = new ListItemAdapter(ActivityPrepareUSB.this, R.layout.list_item, mItemList);

        ListView list = (ListView) findViewById(R.id.usb_list_view);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int i, long k) {
                // On the found-drive page, row 0 is the drive and starts auto playback. On the
                // no-drive page, row 0 opens the USB help web view.
                if (1 == i || (IsWifiListView && 0 == i)) {
                    // Start Player Activity
                    mGoState = ScanStatus.AUTO_PLAYBACK;
                    mMsgHandler.postDelayed(mLauncher, 0);
                } else if (0 == i) {
                    //show WebView
                    Intent intent = new Intent();
                    intent.setClass(ActivityPrepareUSB.this, ActivityWebViewUsb.class);
                    startActivity(intent);
                }
            }
        });
        // Refreshed here so the about dialog has version data after every rebuild.
        m_PackageInfo = Env.getPackageInfo(this);    // get package information
    }

    @Override
    public void onClick(View v) {
        // Both about buttons open the same dialog. Rescan restarts the scan in the mode that plays
        // the first drive found.
        switch (v.getId()) {
            case R.id.aboutBtnL:
            case R.id.aboutBtnR:
                __showAboutDialog();
                break;
            case R.id.rescan_usb:
                mGoState = ScanStatus.SCAN_DEVICE_AND_PLAYBACK;
                mMsgHandler.postDelayed(mLauncher, 0);
                break;
            default:
                mLog.e(mLogTag, "getID(): " + v.getId());
        }
    }

    /**
     * Does nothing unless the flow is still at LOGO_VIEW. The battery notice appears until the
     * user ticks the box once, which stores BatteryNotice=1. Both paths continue with
     * SCAN_DEVICE_AND_PLAYBACK.
     */
    private void StartFeature() {
        mLog.i(mTag, "StartFeature");
        if (mGoState == ScanStatus.LOGO_VIEW) {
            boolean noticeChecked = Env.getRegInt(this, "BatteryNotice", 0) > 0 ? true : false;
            if (!noticeChecked) {
                final Dialog dialog = new Dialog(this);
                dialog.setContentView(R.layout.notice_view);
                dialog.setTitle(getString(R.string.batteryTitle));

                final CheckBox chkbox = (CheckBox) dialog.findViewById(R.id.chkbox);
                Button btn = (Button) dialog.findViewById(R.id.btn_OK);
                btn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        if (chkbox.isChecked()) {
                            Env.setRegInt(ActivityPrepareUSB.this, "BatteryNotice", 1);
                        }
                        dialog.dismiss();

                        mGoState = ScanStatus.SCAN_DEVICE_AND_PLAYBACK;
                        mMsgHandler.postDelayed(mLauncher, 0);
                    }
                });
                // The dialog can't be dismissed any other way, so the OK button is the only way
                // the flow moves on.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            } else {
                mGoState = ScanStatus.SCAN_DEVICE_AND_PLAYBACK;
                mMsgHandler.postDelayed(mLauncher, 0);
            }
        }
    }

    /**
     * When the SKU does not allow USB devices, nothing is posted and the state chain stops here.
     * Otherwise the spinner stays up until listAvailableServers dismisses it once the scan task
     * ends.
     */
    private void __scanServers() {
        mLog.i(mTag, "__scanServers");
        if (mSkuInstance.allowUSBDevice()) {
            __showProgressDialog(true);
            new MediaUSBTask().execute();
        }
    }

    /**
     * Reuses one dialog instance. Both flags start as true and are passed negated, so the spinner
     * is neither cancelable nor dismissed by an outside touch.
     */
    private void __showProgressDialog(boolean show) {
        if (scanProgressDialog == null) {
            scanProgressDialog = new android.app.ProgressDialog(this);
        }
        if (show) {
            boolean cancelable = true, canceledOnTouchOutside = true;
            scanProgressDialog.setMessage(getString(R.string.search4ServersMsg));
            scanProgressDialog.setCancelable(!cancelable);
            scanProgressDialog.setCanceledOnTouchOutside(!canceledOnTouchOutside);
            scanProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            scanProgressDialog.show();
        } else {
            scanProgressDialog.dismiss();
        }
    }

    /**
     * Called after a scan, with mArrayslist already rebuilt. It always dismisses the scan spinner,
     * clears mServerIP and redraws the page: the found-drive view when there is at least one
     * entry, otherwise a plug-in toast and the no-drive view. Always returns true.
     */
    private boolean listAvailableServers() {
        final AlertDialog tServerListAlertDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK).create();
        ScrollView sView = new ScrollView(this);
        sView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout lLayout = new LinearLayout(this);
        lLayout.setOrientation(LinearLayout.VERTICAL);
        lLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        RadioGroup radioGroup = new RadioGroup(this);
        RadioGroup.LayoutParams radioGroupLParam = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
        radioGroupLParam.setMargins(10, 0, 10, 0);
        radioGroup.setLayoutParams(radioGroupLParam);

        __showProgressDialog(false);
        mServerIP = null;
        if(0 < mArrayslist.size()) {
            // In the auto-play mode the first entry's name becomes mServerName and
            // AutoSelectServers picks that same first entry.
            if(mGoState == ScanStatus.LIST_DEVICE_AND_PLAYBACK) {
                mServerName = mArrayslist.get(0).get("Device");
                mGoState = ScanStatus.AUTO_PLAYBACK;
                mMsgHandler.postDelayed(mLauncher, 0);
            }
            else {
                // mServerName ends up as the last entry's name. A radio button is added only for
                // entries whose name equals the usbDVD string.
                for (int i = 0; i < mArrayslist.size(); i++) {
                    String device = mArrayslist.get(i).get("Device");
                    mServerName = device;
                    if (0 == device.compareTo(getString(R.string.usbDVD))) {
                        RadioButton rButton = new RadioButton(this);
                        // The button id is the entry's index in mArrayslist, which the checked
                        // listener uses to look the entry up again.
                        rButton.setId(i);
                        rButton.setText(" " + device);
                        rButton.setTextColor(Color.WHITE);
                        rButton.setTextSize(18.0f);
                        radioGroup.addView(rButton);
                    }
                }
                radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        RadioButton tempButton = (RadioButton) group.findViewById(checkedId);
                        if (tempButton != null) {
                            tServerListAlertDialog.dismiss();
                            HashMap<String, String> map = mArrayslist.get(tempButton.getId());
                            int[] err = {0};
                            // Resolves the entry's URL into the playback URL. It continues to
                            // LOCK_DISC only when the buffer is non-null and err[0] is 0.
                            byte[] buffer = mDVDMedia.Get(JIDVDMedia.Property.GET_MEDIA_URL, err, map.get(mItemURL));
                            if (null != buffer && 0 == err[0]) {
                                mServerIP = new String(buffer, 0, buffer.length);
                                mLog.i(mLogTag, "Server IP: " + mServerIP);
                                mGoState = ScanStatus.LOCK_DISC;
                                mMsgHandler.postDelayed(mLauncher, 0);
                            }
                        }
                    }
                });

                lLayout.addView(radioGroup);
                sView.addView(lLayout);
                tServerListAlertDialog.setView(sView);
                tServerListAlertDialog.setTitle(R.string.serverSelectionTitle);
                tServerListAlertDialog.setCancelable(true);
                tServerListAlertDialog.setCanceledOnTouchOutside(true);
            }
            InitUI(true);
        }
        else {
            toastMsgShort(getString(R.string.plzPlugODD));
            InitUI(false);
        }
        return true;
    }

    /**
     * Name of the drive shown as the single row of the found-drive page.
     */
    private String mServerName = null;
    /**
     * Always uses the first scan entry. Example: with an empty mArrayslist the buffer stays null,
     * so the user sees the plug-in toast and the state becomes STOP, which mLauncher ignores.
     */
    private void AutoSelectServers() {
        mLog.i(mTag, "AutoSelectServers");
        mServerIP = null;
        byte[] buffer = null;
        int[] err = {0};
        if(0 < mArrayslist.size())
        {
            HashMap<String, String> map = mArrayslist.get(0);
            buffer = mDVDMedia.Get(JIDVDMedia.Property.GET_MEDIA_URL, err, map.get(mItemURL));
        }
        if (null != buffer && 0 == err[0]) {
            mServerIP = new String(buffer, 0, buffer.length);
        }
        else {
            toastMsgShort(getString(R.string.plzPlugODD));
        }

        mGoState = (mServerIP != null) ? ScanStatus.LOCK_DISC : ScanStatus.STOP;
        mMsgHandler.postDelayed(mLauncher, 0);
    }

    /**
     * The disc query runs on its own thread so that the modal spinner can show while it works.
     * DetectBookmarks posts CHECK_BOOKMARK when it finishes.
     */
    private void __lockDisc() {
        mLog.i(mTag, "__lockDisc");
        ProgressDialog progress = ProgressDialog.show(this, null, getString(R.string.detectBookmarksMsg), true);
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        new Thread(new DetectBookmarks(progress)).start();
    }

    private String mBookmarkPath = null;
    private boolean mIsBookmarkExist = false;
    private List<ListViewItem> mItemList = new ArrayList<ListViewItem>();
    /**
     * Reads the disc id for mServerIP and decides whether a bookmark file exists for it, leaving
     * the result in mIsDvdDiscPresent, mBookmarkPath and mIsBookmarkExist for __checkBookmark and
     * __confirmBookmarkPlay.
     */
    class DetectBookmarks implements Runnable {
        private ProgressDialog mProgreeDlg = null;

        public DetectBookmarks(ProgressDialog dlg) {
            mProgreeDlg = dlg;
        }

        @Override
        public void run() {
            int[] err = {0};
            byte[] buffer = null;
            // Resets all three results first so that values from an earlier disc never carry over.
            mIsDvdDiscPresent = DiscStatus.NO_DISC;
            mBookmarkPath = null;
            mIsBookmarkExist = false;

            buffer = mDVDMedia.Get(JIDVDMedia.Property.GET_MEDIA_INFO, err, mServerIP);
            // -29: no disc, -31: disc is not a DVD
            if(-29 == err[0]){
                mIsDvdDiscPresent = DiscStatus.NO_DISC;
            }
            else if(-31 == err[0]){
                mIsDvdDiscPresent = DiscStatus.DISC_NOT_DVD;
            }
            else if(null != buffer) {
                String strID = new String(buffer, 0, buffer.length);
                mIsDvdDiscPresent = DiscStatus.DVD_VIDEO;
                // One bookmark file per disc id, stored directly in the app's private files
                // directory.
                mBookmarkPath = getFilesDir().getAbsolutePath() + "/" + strID;
                File file = new File(mBookmarkPath);
                mIsBookmarkExist =  file.exists();
                if (true == mIsBookmarkExist) {
                    mLog.i(mLogTag, "bmark detected: " + mBookmarkPath);
                }
            }

            mProgreeDlg.dismiss();

            mGoState = ScanStatus.CHECK_BOOKMARK;
            mMsgHandler.postDelayed(mLauncher, 0);
        }
    }

    /**
     * Result of the disc probe; only DVD_VIDEO lets the flow reach playback.
     */
    enum DiscStatus {NO_DISC,DISC_NOT_DVD,DVD_VIDEO};
    private DiscStatus mIsDvdDiscPresent = DiscStatus.NO_DISC;
    /**
     * Turns the probe result into either a toast plus STOP, or CONFIRM_BOOKMARK_PLAY. The 200 ms
     * post happens in both cases; STOP is then ignored by mLauncher.
     */
    private void __checkBookmark() {
        mLog.i(mTag, "__checkBookmark");
        if(DiscStatus.NO_DISC == mIsDvdDiscPresent){
            toastMsgLong(R.string.insertDVDToast);
            mGoState = ScanStatus.STOP;
        } else if(DiscStatus.DISC_NOT_DVD == mIsDvdDiscPresent){
            toastMsgLong(R.string.insertDVDToast2);
            mGoState = ScanStatus.STOP;
        } else {
            mGoState = ScanStatus.CONFIRM_BOOKMARK_PLAY;
        }

        mMsgHandler.postDelayed(mLauncher, 200);
    }

    /**
     * A null bookmark path stops the flow without posting. When no bookmark exists, playback
     * starts at once; otherwise the user is asked whether to resume.
     */
    private void __confirmBookmarkPlay() {
        mLog.i(mTag, "__confirmBookmarkPlay");
        if (null == mBookmarkPath) {
            mLog.e(mTag, "server state error!");
            toastMsgShort(R.string.serverLostToast);
            mGoState = ScanStatus.STOP;
        } else if (!mIsBookmarkExist) {
            mGoState = ScanStatus.START_PLAYBACK;
            mMsgHandler.postDelayed(mLauncher, 0);
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The answer is stored in mIsBookmarkExist, which __startPlayer reads
                            // to decide whether to keep the bookmark file.
                            mIsBookmarkExist = true;
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            mIsBookmarkExist = false;
                            break;

                        default:
                            break;
                    }
                    mGoState = ScanStatus.START_PLAYBACK;
                    mMsgHandler.postDelayed(mLauncher, 0);
                }

            };
            builder.setPositiveButton(R.string.yesBtn, clickListener);
            builder.setNegativeButton(R.string.noBtn, clickListener);
            // Not cancelable, so one of the two buttons must be pressed before playback starts.
            builder.setCancelable(false);
            builder.setMessage(R.string.continueFromLastPosMsg);
            builder.show();
        }
    }

    /**
     * Passes the media URL as PATH and, when present, the bookmark path as Bookmark to the SDL
     * player activity.
     */
    private void __startPlayer(String serverIP, String bmarkPath) {
        mLog.i(mTag, "Playback Url: " + serverIP + ", bmark: " + bmarkPath);
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("PATH", serverIP);
        if (null != bmarkPath) {
            bundle.putString("Bookmark", bmarkPath);
            mLog.d(mTag, "set bmark: " + bmarkPath + " resume: " + mIsBookmarkExist);
            // When resume was declined the file is deleted before the player starts, so it no
            // longer exists there. When no bookmark existed, delete finds nothing to remove.
            if (!mIsBookmarkExist) {
                new File(bmarkPath).delete();
                mLog.d(mTag, "delete bmark: " + bmarkPath);
            }
        }
        intent.putExtras(bundle);
        intent.setClass(this, JUSBSDLActivity.class);
        startActivity(intent);
    }

    /**
     * Compares attached USB devices with mArrayslist. It returns SCAN_DEVICE_AND_PLAYBACK when a
     * supported, permitted device appears in no stored URL, SCAN_DEVICE when a stored USB entry
     * has no matching permitted device any more, and STOP when nothing has changed.
     */
    private ScanStatus OnUpdateDeviceTable() {
        UsbManager manager = (UsbManager)getSystemService(Context.USB_SERVICE);
        for(UsbDevice usbDevice : manager.getDeviceList().values()) {
            if(IsSupportedDevice(usbDevice.getVendorId(), usbDevice.getProductId())){
                // Devices without permission are skipped, so a newly attached drive that has not
                // been granted access does not trigger a rescan here.
                if(manager.hasPermission(usbDevice) ) {
                    boolean bIsFind = true;
                    for(HashMap<String, String> map : mArrayslist){
                        if(0 <= map.get("URL").indexOf(usbDevice.getDeviceName())){
                            bIsFind = false;
                            break;
                        }
                    }
                    if(bIsFind)
                        return ScanStatus.SCAN_DEVICE_AND_PLAYBACK;
                }
            }
        }

        // find removed devices
        for(HashMap<String, String> map : mArrayslist){
            // Entries whose URL lacks mProtocal are not USB entries and are left alone.
            if(0 > map.get(mItemURL).indexOf(mProtocal))
                continue;

            boolean bIsFind = true;
            for(UsbDevice usbDevice : manager.getDeviceList().values()){
                if(IsSupportedDevice(usbDevice.getVendorId(), usbDevice.getProductId())){
                    if(manager.hasPermission(usbDevice) && 0 <= map.get(mItemURL).indexOf(usbDevice.getDeviceName())) {
                        bIsFind = false;
                        break;
                    }
                }
            }
            if(bIsFind)
                return ScanStatus.SCAN_DEVICE;
        }
        return ScanStatus.STOP;
    }
    /**
     * Unregisters any earlier receiver first, so at most one receiver is registered. It shares the
     * instance lock with ReleaseUSBDeviceListen.
     */
    private synchronized void ListenUSBDevice() {
        ReleaseUSBDeviceListen();
        mUsbReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if(action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                }
                else if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                    // Nothing is listed, so a detach cannot change the screen.
                    if(0 == mArrayslist.size())
                        return;

                    UsbDevice usbDevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if(!IsSupportedDevice(usbDevice.getVendorId(), usbDevice.getProductId())){
                        return ;
                    }
                    for (HashMap<String, String> map : mArrayslist) {
                        if (0 > map.get(mItemURL).indexOf(mProtocal) || 0 > map.get(mItemURL).indexOf(usbDevice.getDeviceName())) {
                            continue;
                        }
                        // Returns right after removing the entry, so the for-each loop never
                        // continues over the changed list. LIST_DEVICE then redraws from what
                        // remains.
                        mArrayslist.remove(map);
                        mGoState = ScanStatus.LIST_DEVICE;
                        mMsgHandler.postDelayed(mLauncher, 0);
                        return ;
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiver(mUsbReceiver, filter);

    }
    /**
     * The null check makes repeated calls harmless; unregistering a receiver that is not
     * registered throws IllegalArgumentException.
     */
    private synchronized void ReleaseUSBDeviceListen() {
        if(mUsbReceiver != null) {
            unregisterReceiver(mUsbReceiver);
            mUsbReceiver = null;
        }
    }
    /**
     * Parses res/xml/device_filter. Each usb-device tag starts from default values, and the tag is
     * kept only when both ids are above 0 and isForWifi is "no". A missing isForWifi therefore
     * excludes the device.
     */
    private void InitDeviceParam() {
        int vendorId = 0, productId = 0,index = 0;
        String modelName = "", isForWifi="yes";
        int indexTable = 0;

        mVendorAndProductId.clear();
        mProductIdAndModelName.clear();

        XmlResourceParser parser = getResources().getXml(R.xml.device_filter);
        try {
            int xmlEventType;
            while ((xmlEventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (xmlEventType == XmlPullParser.START_TAG && "usb-device".equals(parser.getName())) {
                    index = vendorId = productId = 0;
                    modelName = "";
                    isForWifi = "yes";
                    for (index = 0; index < parser.getAttributeCount(); index++) {
                        String attributeName = parser.getAttributeName(index);
                        if (attributeName == null) {
                            continue;
                        }

                        String attributeValue = parser.getAttributeValue(index);
                        if (attributeValue == null) {
                            continue;
                        }
                        if (attributeName.equals("vendor-id")) {
                            // Non-digits are stripped and the rest is read as decimal; for
                            // example, " 1234 " becomes 1234. A value with no digits makes
                            // Integer.valueOf throw, which ends parsing with the entries collected
                            // so far.
                            vendorId = Integer.valueOf(attributeValue.replaceAll("[^0-9]", ""));
                        } else if (attributeName.equals("product-id")) {
                            productId = Integer.valueOf(attributeValue.replaceAll("[^0-9]", ""));
                        } else if (attributeName.equals("model-name")) {
                            modelName = attributeValue;
                        } else if (attributeName.equals("isForWifi")) {
                            isForWifi = attributeValue;
                        }
                    }
                    if ((vendorId > 0) && (productId > 0)) {
                        if ("no".equals(isForWifi)) {
                            // indexTable counts the entries kept so far, so this insertion
                            // appends, keeping both vectors aligned index for index.
                            mVendorAndProductId.insertElementAt(Pair.create(vendorId, productId), indexTable);
                            mProductIdAndModelName.insertElementAt(Pair.create(productId, modelName), indexTable);
                            indexTable++;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        parser.close();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        mLog.d(mTag, "onNewIntent(): " + hashCode());
        mLog.d(mTag, "FLAG_ACTIVITY_CLEAR_TOP(): " + (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP));
        mLog.d(mTag, "FLAG_ACTIVITY_CLEAR_TASK(): " + (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK));
        mLog.d(mTag, "FLAG_ACTIVITY_SINGLE_TOP(): " + (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP));
        mLog.d(mTag, "FLAG_ACTIVITY_NEW_TASK(): " + (intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK));
        mLog.d(mTag, "FLAG_ACTIVITY_REORDER_TO_FRONT(): " + (intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
    }

    /**
     * Set on the first confirmRetry call so that later calls return without opening a second
     * dialog.
     */
    private boolean m_bIsRetrying = false;
    private final Runnable mDelayedCheckerRunnable = new Runnable() {
        @Override
        public void run() {
            mLog.i(mLogTag, "delayed checker...");
            checkLicense();
        }
    };


    /**
     * Removing before posting leaves at most one license check pending.
     */
    private void delayedLicenseCheck(long delayMillis) {
        mMsgHandler.removeCallbacks(mDelayedCheckerRunnable);
        mMsgHandler.postDelayed(mDelayedCheckerRunnable, delayMillis);
    }

    /**
     * Yes repeats the license check. No sends 12290, which processMsg turns into an immediate
     * exit.
     */
    private void confirmRetry() {
        if (m_bIsRetrying) {
            return;
        }
        m_bIsRetrying = true;

        final AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        checkLicense();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        sendCmd(12290);
                        break;

                    default:
                        break;
                }
            }

        };
        builder.setPositiveButton(R.string.yesBtn, clickListener);
        builder.setNegativeButton(R.string.noBtn, clickListener);
        builder.setCancelable(false);
        builder.setMessage(R.string.retryLVL);
        builder.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        // Set before super.onCreate so that it already holds while the base class's onCreate runs.
        mIsUSBMode = true;
        super.onCreate(savedInstanceState);

        mLog.v(mTag, "onCreate(): " + hashCode());
        // Only the first live instance runs the startup flow; any other instance finishes at once.
        if (0 > mOwnerHashCode) {
            mOwnerHashCode = hashCode();
            m_PackageInfo = Env.getPackageInfo(this);
            // Must run before JDVDMediaUSB is built, because the media object receives the parsed
            // vendor and product table.
            InitDeviceParam();
            if (Env.getDisplayAspectRatio(this) < 1.0) {
                ImageView logoImage = (ImageView) findViewById(R.id.Viewlogo);
                if (null != logoImage) {
                    logoImage.setImageResource(R.drawable.ic_logo_43);
                }
            }
            mDVDMedia = new JDVDMediaUSB(this, mVendorAndProductId);

            //For get protocal
            int[] err = {0};
            byte[] buffer = null;
            buffer = mDVDMedia.Get(JIDVDMedia.Property.GET_MEDIA_PROTOCAL, err);
            mProtocal = new String(buffer, 0, buffer.length);

            // Under license policy 37 the flow waits for the license check, which starts 500 ms
            // later; otherwise the logo step is posted at once.
            if (mSkuInstance.getLicenseCheckPolicy() == 37) {
                setupLVL();
                delayedLicenseCheck(500);
            } else {
                mGoState = ScanStatus.LOGO_VIEW;
                mMsgHandler.postDelayed(mLauncher, 0);
            }
        } else {
            finish();
        }
    }

    @Override
    public void onRestart() {
        mLog.i(mTag, "onRestart()");
        super.onRestart();
    }

    @Override
    public void onDestroy() {
        mLog.i(mTag, "onDestroy() " + hashCode());
        // Releases ownership only when this instance holds it, so a second instance that finished
        // early does not clear the owner's claim.
        if (mOwnerHashCode == hashCode()) {
            mOwnerHashCode = -1;
        }
        if(mDVDMedia != null) {
            int[] err = {0};
            mDVDMedia.Set(JIDVDMedia.Property.SET_CLEAN_RESOURCE, err);
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        mLog.i(mTag, "onPause()");
        // No detach receiver is registered while the flow is still at LOGO_VIEW, so nothing is
        // released then.
        if(mGoState != ScanStatus.LOGO_VIEW) {
            ReleaseUSBDeviceListen();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        mLog.i(mTag, "onResume()");
        // After the first scan has started, a resume rescans when the device table changed while
        // paused, then starts listening for detaches again.
        if(mGoState != ScanStatus.LOGO_VIEW) {
            ScanStatus state = OnUpdateDeviceTable();
            if (state != ScanStatus.STOP) {
                mGoState = state;
                mMsgHandler.postDelayed(mLauncher, 0);
            }
            ListenUSBDevice();
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        mLog.i(mTag, "onStop()");
        super.onStop();
    }

    /**
     * Single dispatcher for the state chain. It runs on mMsgHandler and acts on whatever mGoState
     * holds when it executes.
     */
    private Runnable mLauncher = new Runnable() {
        public void run() {
            switch (mGoState) {
            case LOGO_VIEW:
                StartFeature();
                break;
            case SCAN_DEVICE:
            case SCAN_DEVICE_AND_PLAYBACK:
                __scanServers();
                break;
            case LIST_DEVICE:
            case LIST_DEVICE_AND_PLAYBACK:
                listAvailableServers();
                break;
            case AUTO_PLAYBACK:
                AutoSelectServers();
                break;
            case LOCK_DISC:
                __lockDisc();
                break;
            case CHECK_BOOKMARK:
                __checkBookmark();
                break;
            case CONFIRM_BOOKMARK_PLAY:
                __confirmBookmarkPlay();
                break;
            case START_PLAYBACK:
                __startPlayer(mServerIP, mBookmarkPath);
                break;
            default:
                break;
            }
        }
    };

    /**
     * Enumerates supported USB devices on a background thread. It asks for USB permission where
     * needed, waits for each answer, and returns (model name, URL) pairs for devices the media
     * layer accepts.
     */
    public class MediaUSBTask extends AsyncTask<Void, Integer, Vector<Pair<String, String>>> {
        private Activity mActivity = null;
        private BroadcastReceiver mUsbReceiver = null;
        private static final String ACTION_USB_PERMISSION = "jp.co.calvero.scsisample.USB_PERMISSION";
        private static final String KEY_EXTRA_USB_DEVICE = "jp.co.calvero.scsisample.USB_DEVICE";
        /**
         * doInBackground waits on this object and the permission receiver notifies it.
         */
        private final Object mUsbSyncObj = new Object();

        MediaUSBTask() {
            mActivity = ActivityPrepareUSB.this;
        }

        /**
         * Created once per task. It notifies on any permission broadcast that carries a device,
         * whether access was granted or denied. doInBackground then checks hasPermission again.
         */
        private void InitUsbReceiver() {
            if (mUsbReceiver != null) {
                return;
            }

            mUsbReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (action.equals(ACTION_USB_PERMISSION) == false)
                        return;

                    UsbDevice dev = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (dev == null)
                        return;

                    synchronized (mUsbSyncObj) {
                        mUsbSyncObj.notify();
                    }
                }
            };
        }

        /**
         * Registered in onPreExecute on the UI thread and unregistered in onPostExecute.
         */
        private void ListenUsbDevice() {
            InitUsbReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_USB_PERMISSION);
            mActivity.registerReceiver(mUsbReceiver, filter);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            ListenUsbDevice();
        }

        @Override
        protected Vector<Pair<String, String>> doInBackground(Void... params) {
            UsbManager manager = (UsbManager)mActivity.getSystemService(Context.USB_SERVICE);
            Vector<Pair<String, String>> m_vAllUrlList = new Vector<Pair<String, String>>();

            for(UsbDevice usbDevice : manager.getDeviceList().values()) {
                if(!IsSupportedDevice(usbDevice.getVendorId(), usbDevice.getProductId()))
                    continue;

                for (Pair<Integer, Integer> item : mVendorAndProductId) {
                    if (item.first == usbDevice.getVendorId() && item.second == usbDevice.getProductId()) {
                        break;
                    }
                }

                // Each device without permission blocks the scan until the user answers the system
                // prompt.
                if(false == manager.hasPermission(usbDevice))
                {
                    // The double-brace block is an anonymous Intent subclass that adds the device
                    // name as an extra. Every request uses request code 0.
                    manager.requestPermission(usbDevice, PendingIntent.getBroadcast(mActivity, 0, new Intent(ACTION_USB_PERMISSION) {{
                        putExtra(KEY_EXTRA_USB_DEVICE, usbDevice.getDeviceName());
                    }}, PendingIntent.FLAG_MUTABLE));

                    // block until the permission broadcast arrives
                    try {
                        synchronized (mUsbSyncObj) {
                            mUsbSyncObj.wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                if (manager.hasPermission(usbDevice)) {
                    int[] err = {0};
                    // A device is listed only when the media layer accepts it for search and
                    // mProtocal is known. Its URL is mProtocal plus the system device name.
                    if (mDVDMedia.Set(JIDVDMedia.Property.SET_MEDIA_SEARCH, err, usbDevice) != null && mProtocal != null) {
                        m_vAllUrlList.addElement(Pair.create(getModelName(usbDevice.getProductId()), (mProtocal + usbDevice.getDeviceName())));
                    }
                }

            }
            return m_vAllUrlList;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        /**
         * Replaces mArrayslist with this scan's results, storing the icon as the decimal string of
         * the drawable id. The next state depends on the mode the scan was started in.
         */
        @Override
        protected void onPostExecute(Vector<Pair<String, String>> result) {

            mArrayslist.clear();
            for (Pair<String, String> item : result) {
                InsertArrayList(mArrayslist, item.first, item.second, String.valueOf(R.drawable.ic_dvdusb));
            }
            // Auto-play mode goes on to LIST_DEVICE_AND_PLAYBACK. A plain rescan goes to
            // LIST_DEVICE. Any other current state posts nothing, so the scan spinner is then left
            // showing.
            if(mGoState == ScanStatus.SCAN_DEVICE_AND_PLAYBACK){
                mLog.i(mTag, "ListenUSBDevice() LIST_DEVICE_AND_PLAYBACK");
                mGoState = ScanStatus.LIST_DEVICE_AND_PLAYBACK;
                mMsgHandler.postDelayed(mLauncher, 200);
            }
            else if(mGoState == ScanStatus.SCAN_DEVICE){
                mGoState = ScanStatus.LIST_DEVICE;
                mLog.i(mTag, "ListenUSBDevice() LIST_DEVICE");
                mMsgHandler.postDelayed(mLauncher, 200);
            }
            mActivity.unregisterReceiver(mUsbReceiver);
        }
    }

    @Override
    protected boolean processMsg(Message msg) {
        switch (msg.what) {
            case 12289: {
                toastMsgShort(R.string.errorTitle);
                delayedActivityExit(5000);
            }
            break;
            case 12290:
                delayedActivityExit(0);
                break;
            case 12291:
                confirmRetry();
                break;
            case 12292:
                mGoState = ScanStatus.LOGO_VIEW;
                mMsgHandler.postDelayed(mLauncher, 2500);
                break;
            default:
                return super.processMsg(msg);
        }
        return true;
    }
}
