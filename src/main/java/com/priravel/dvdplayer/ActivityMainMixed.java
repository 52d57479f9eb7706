/*
 * Launcher screen for a DVD player: it finds a disc source over Wi-Fi or USB and opens the
 * matching preparation screen. onCreate may first collect a six-part serial number, then initView
 * builds the buttons and list, loads the allowed USB vendor/product ids from an XML resource and
 * starts scanning in the order that Env last saved. Scanning is a small state machine: each step
 * sets mGoState and posts mLauncher to mMsgHandler, which runs the next step. Wi-Fi scans and disc
 * checks run on plain threads and USB scans on an AsyncTask. When one transport finds nothing, the
 * other is tried only if it has not run yet, which mScanWifiFirst decides.
 */
package com.priravel.dvdplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.priravel.dvdmireru.R;
import com.priravel.dvdplayer.css.RemoteCss;
import com.priravel.util.Env;
import com.priravel.util.UtilFunctions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import jp.wellavio.IodCdDvdControl.IodCdDvdControl;

import org.libsdl.app.SDLActivity;
import org.xmlpull.v1.XmlPullParser;

public class ActivityMainMixed extends ActivityMainBase implements View.OnClickListener, AdapterView.OnItemClickListener {

    private MyImageButton mWifi;
    private MyImageButton mUsb;

    private PackageInfo m_PackageInfo = null;
    /**
     * Result codes returned by __sendEcho and held in mVerifiedResult, which picks the toast shown
     * when serial checking fails.
     */
    private final int SN_VALID = 1;
    private final int SN_INVALID = 2;
    private final int SN_EXPIRED = 3;
    private final int SN_WIFI_NOT_CORRECT = 4;
    /**
     * Rows for the settings list; initListView fills it in a fixed order that onItemClick relies
     * on (index 0 is the type setting, index 1 is about).
     */
    private List<ListViewItem> mItemList = new ArrayList<ListViewItem>();
    /**
     * True only when onCreate opened the serial dialog; the Wi-Fi scan then reports problems by
     * toast instead of falling back to USB.
     */
    private boolean mIsVerifingSN = false;
    private int mVerifiedResult = 0;
    /**
     * Held so the positive-button handler and the Wi-Fi scan can dismiss the dialog; set to null
     * once dismissed so it is dismissed only once.
     */
    private AlertDialog serialDlg = null;
    /**
     * Seeded in onCreate with the stored serial and replaced by the joined chunks typed in the
     * dialog; __sendEcho appends it to the echo payload under policy 33.
     */
    private String finalSerialNum = null;

    /**
     * Steps of the launcher state machine; mLauncher switches on the current value, so a new step
     * must also get a case there or it is ignored.
     */
    enum ScanStatus {
        SCAN_ERROR, SCAN_WIFI_SERVERS, SCAN_USB_SERVERS, LIST_USB_DEVICES,

        START_WIFI_ACTIVITY, START_USB_ACTIVITY, LOCK_DISC_WIFI, LOCK_DISC_USB,
        INIT_VIEW
    };

    /**
     * Servers answering a Wi-Fi echo, stored as (reply text, IP); __lockDiscWifi uses only the
     * first entry's IP.
     */
    private Vector<Pair<String, String>> mServerList = new Vector<Pair<String, String>>();
    private IodCdDvdControl mIODCdDvdCtrl = null;
    /**
     * Runs whichever step mGoState names, so callers must set mGoState before posting this; the
     * same Runnable is reused for every step.
     */
    private Runnable mLauncher = new Runnable() {

        @Override
        public void run() {
            switch (mGoState) {
            // Terminal state: nothing is started, and the screen stays as it is.
            case SCAN_ERROR:
                break;

            case SCAN_WIFI_SERVERS:
                __scanWifiServers();
                break;

            case SCAN_USB_SERVERS:
                __scanUSBServers();
                break;

            case START_WIFI_ACTIVITY: {
                // The chosen transport is saved so the next initView starts scanning with it.
                Env.setScanOrder(ActivityMainMixed.this, "WIFI");

                Intent i = new Intent();
                i.setClass(ActivityMainMixed.this, ActivityPrepare.class);
                startActivity(i);
            }
                break;

            case START_USB_ACTIVITY: {
                Env.setScanOrder(ActivityMainMixed.this, "USB");

                Intent i = new Intent();
                i.setClass(ActivityMainMixed.this, ActivityPrepareUSB.class);
                startActivity(i);
            }
                break;

            case LOCK_DISC_WIFI: {
                __lockDiscWifi();
            }
                break;

            case LOCK_DISC_USB: {
                __lockDiscUSB();
            }
                break;

            case INIT_VIEW:
                initView();
                break;

            case LIST_USB_DEVICES:
                AutoSelectServers();
                break;

            default:
                break;
            }
        }

    };

	/**
	 * Created in initView, so the USB task and the disc checks must run after initView.
	 */
	private JIDVDMedia mDVDMedia = null;
	/**
	 * USB scan results, each a map with the mItemDevice, mItemURL and mItemIcon keys; rebuilt by
	 * MediaUSBTask.onPostExecute and read by AutoSelectServers.
	 */
	private final ArrayList<HashMap<String, String>> mArrayslist = new ArrayList<HashMap<String, String>>();
	/**
	 * USB vendor/product id pairs accepted by IsSupportedDevice, loaded by InitDeviceParam.
	 */
	private Vector<Pair<Integer, Integer>> mVendorAndProductId = new Vector<Pair<Integer, Integer>>();
	private final String mItemDevice = "Device";
	private final String mItemURL = "URL";
	private final String mItemIcon = "Icons";
	private BroadcastReceiver mUsbReceiver = null;
    /**
     * True when Wi-Fi is scanned first; each failure branch checks it to decide whether to try the
     * other transport or stop, so the two scans never loop into each other.
     */
    private boolean mScanWifiFirst;
    private ScanStatus mGoState;
    /**
     * USB path: set from the URL lookup in AutoSelectServers and passed to GET_MEDIA_INFO; Wi-Fi
     * path: the first server's IP.
     */
    private String mServerIP;
	/**
	 * Prefix from GET_MEDIA_PROTOCAL that the USB task puts before a device name to build its URL.
	 */
	private String mProtocal =null;
    private String mClientIP = null;

    /**
     * Shows a modal dialog with six 5-character fields; the positive button checks and verifies
     * the serial, and on success saves it and moves the state machine to INIT_VIEW.
     */
    private void __inputSN() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.auth_view2, null);

        // キーボードのビュー範囲の調整
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        builder.setView(layout);
        // The order of this array sets both the focus order and the order in which the chunks are
        // joined into the serial.
        final EditText[] serialInputList = {
                (EditText) layout.findViewById(R.id.num1), (EditText) layout.findViewById(R.id.num2),
                (EditText) layout.findViewById(R.id.num3), (EditText) layout.findViewById(R.id.num4),
                (EditText) layout.findViewById(R.id.num5), (EditText) layout.findViewById(R.id.num6)
        };

        // The listener is null here because a listener passed to the builder would close the
        // dialog on every press; onShow replaces it so an invalid serial keeps the dialog open.
        builder.setPositiveButton(R.string.yesBtn, null);
        // One watcher is shared by all six fields; it finds the active field by focus, not by
        // which Editable changed.
        TextWatcher textWatcher = new TextWatcher() {
            private boolean m_bIsInputComplete = false;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {
                BackgroundColorSpan[] bgcspan = s.getSpans(0, s.length(), BackgroundColorSpan.class);
                // A field counts as complete at exactly 5 characters with no background-colour
                // span in its text; a sixth character does not set the flag.
                if (s.length() != 0 && s.toString().length() == 5 && bgcspan.length == 0) {
                    m_bIsInputComplete = true;
                }
                if (m_bIsInputComplete) {
                    int i = 0;
                    // Finds the focused field; if none has focus, i ends at 6 and the length check
                    // below skips the move.
                    for (; i < serialInputList.length; i++) {
                        if (serialInputList[i].hasFocus() == true) {
                            break;
                        }
                    }
                    if (i < serialInputList.length && serialInputList[i].getText().toString().length() == 5) {
                        // Moves focus forward one field, e.g. finishing field index 2 focuses
                        // index 3; the last field (index 5) keeps focus.
                        int j = i + 1;
                        if (j < serialInputList.length) {
                            serialInputList[i].clearFocus();
                            serialInputList[j].requestFocus();
                        }
                    }
                    // Reset so each completed chunk moves focus once, not again on later edits.
                    m_bIsInputComplete = false;
                }
            }
        };

        InputFilter[] inputarray = new InputFilter[1];
        // AllCaps upper-cases typed letters, so the chunks are checked and joined in upper case.
        inputarray[0] = new InputFilter.AllCaps();
        for (int i = 0; i < 6; i++) {
            serialInputList[i].addTextChangedListener(textWatcher);
            serialInputList[i].setFilters(inputarray);
        }

        serialDlg = builder.create();
        serialDlg.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                serialDlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String[] serialChunkList = {
                                serialInputList[0].getText().toString(), serialInputList[1].getText().toString(),
                                serialInputList[2].getText().toString(), serialInputList[3].getText().toString(),
                                serialInputList[4].getText().toString(), serialInputList[5].getText().toString()
                        };
                        // Any malformed chunk stops the submit with a toast and leaves the dialog
                        // open for correction.
                        for (int i = 0; i < 6; i++) {
                            if (!UtilFunctions.isWellFormedSnChunk(serialChunkList[i])) {
                                toastMsgShort(R.string.invalidSerialToast);
                                return;
                            }
                        }
                        // The six chunks are joined with no separator, so six 5-character chunks
                        // give a 30-character serial.
                        finalSerialNum = serialChunkList[0] + serialChunkList[1] + serialChunkList[2]
                                + serialChunkList[3] + serialChunkList[4] + serialChunkList[5];

                        // For this SKU code every letter O in the serial becomes Q before
                        // verification, and it is also saved in that form.
                        if (mSkuInstance.getSkuCode().compareTo("LonelyMountain") == 0) {
                            finalSerialNum = finalSerialNum.replace('O', 'Q');
                        }
                        int nRetVal = SDLActivity.egpVerify(finalSerialNum);
                        // Any non-negative result from egpVerify is accepted; negative results
                        // only show a toast and keep the dialog.
                        if (nRetVal >= 0) {
                            // 1) 正常のシリアルナンバーの場合
                            if (serialDlg != null) {
                                serialDlg.dismiss();
                                serialDlg = null;
                            }

                            Env.setPlayerSN(getApplicationContext(), finalSerialNum);
                            mGoState = ScanStatus.INIT_VIEW;
                            // initView is posted instead of called, so the dialog click handler
                            // returns before the layout is replaced.
                            mMsgHandler.postDelayed(mLauncher, 0);
                        } else {
                            // 2) 異常のシリアルナンバーの場合
                            toastMsgShort(R.string.invalidSerialToast);
                        }
                    }
                });
            }
        });
        serialDlg.setCancelable(false);
        serialDlg.setCanceledOnTouchOutside(false);
        serialDlg.show();

    }

    /**
     * Builds the main layout, then chooses the first scan from the saved scan order: "WIFI" starts
     * with the Wi-Fi scan, and any other value starts with USB.
     */
    private void initView() {
        // onCreate already creates this control; the null check keeps it from being created twice
        // when initView runs after the serial dialog.
        if (mSkuInstance.hasExternalSvrLocator() && (mIODCdDvdCtrl == null)) {
            mIODCdDvdCtrl = new IodCdDvdControl(this);
        }
        setContentView(R.layout.main);

        mWifi = (MyImageButton)findViewById(R.id.wifi);
        mWifi.setText(getString(R.string.button_wifi));
        mWifi.setColor(getResources().getColor(R.color.orange_text));
        
        mUsb = (MyImageButton)findViewById(R.id.usb);
        mUsb.setText(getString(R.string.button_usb));
        mUsb.setColor(getResources().getColor(R.color.orange_text));

        // 動作ボタンの登録
        mWifi.setOnClickListener(this);
        mUsb.setOnClickListener(this);

        // ListView準備
        m_PackageInfo = Env.getPackageInfo(this);
        initListView();

        ListItemAdapter adapter = new ListItemAdapter(this, R.layout.list_item, mItemList);
        ListView listView = (ListView)findViewById(R.id.list_view);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

		// The id list must be loaded before JDVDMediaUSB is built, because that object is given
		// the same Vector.
		InitDeviceParam();

		mDVDMedia = new JDVDMediaUSB(this, mVendorAndProductId);
		int[] status = { 0 };
		// Asked once per initView; MediaUSBTask later puts this prefix before each device name.
		byte[] data = mDVDMedia.Get(JIDVDMedia.Property.GET_MEDIA_PROTOCAL, status);
		mProtocal = new String(data, 0, data.length);
		if (Env.getScanOrder(this).equals("WIFI")) {
			
		mScanWifiFirst = true;
		mGoState = ScanStatus.SCAN_WIFI_SERVERS;
		mMsgHandler.postDelayed(mLauncher, 0);
		}else{
		// すぐ検索ループ開始
		mScanWifiFirst = false;			
		mGoState = ScanStatus.SCAN_USB_SERVERS;
		mMsgHandler.postDelayed(mLauncher, 0);
	}
	}


    /**
     * Releases the multicast lock taken in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        freemulticastLock();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The multicast lock is held for the whole life of the activity and released in onDestroy.
        addmulticastLock(getApplicationContext());

        int nPolicy = mSkuInstance.getLicenseCheckPolicy();
        // An empty stored serial under policy 33 means no serial has been accepted yet.
        String playerSN = finalSerialNum = Env.getPlayerSN(getApplicationContext());

        if (mSkuInstance.hasExternalSvrLocator()) {
            mIODCdDvdCtrl = new IodCdDvdControl(this);
        }
        // Policy 33 with no stored serial blocks on the serial dialog; initView then runs from its
        // success handler instead of here.
        if ((nPolicy == 33)
				&& (playerSN.compareTo("") == 0)) {
            mIsVerifingSN = true;
            __inputSN();
        }else{
        initView();
        }
    }

    /**
     * Adds exactly two rows, type setting then about; onItemClick matches clicks to rows by these
     * positions.
     */
    private void initListView() {
        ListViewItem it = null;

        it = new ListViewItem(getString(R.string.typesettingbutton), R.drawable.device_type, getString(R.string.typesettingstip));
        mItemList.add(it);

        it = new ListViewItem(getString(R.string.typesettingabout), R.drawable.about,
                String.format(getString(R.string.typesettingaboutVersion), m_PackageInfo.versionName));
        mItemList.add(it);

    }

    /**
     * Needs two presses to exit: the first shows a toast and arms mIsUserQuitReq, the second
     * finishes the activity if it arrives before the background timer disarms it.
     */
    @Override
    public void onBackPressed() {
        mLog.i(mLogTag, "onBackPressed()");
        if (isFinishing()) {
            return;
        }

        if (mIsUserQuitReq) {
            finish();
            mIsUserQuitReq = false;
        } else {
            toastMsgShort(getExitConfirmMsgId());
            mIsUserQuitReq = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Waits 2000 ms after a short toast and 3500 ms otherwise, so the window
                        // to exit roughly matches how long the toast stays on screen.
                        Thread.sleep((mToast.getDuration() == Toast.LENGTH_SHORT) ? 2000 : 3500);
                        if (mIsUserQuitReq) {
                            mIsUserQuitReq = false;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * The buttons open the preparation screens directly and skip the scan; the scan order is not
     * saved.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.wifi: {
            Intent intent = new Intent();
            intent.setClass(this, ActivityPrepare.class);
            startActivity(intent);
        }
            break;

        case R.id.usb: {
            Intent intent = new Intent();
            intent.setClass(this, ActivityPrepareUSB.class);
            startActivity(intent);
        }
            break;

        default:
            break;
        }
    }

    /**
     * Opens the web view in about mode; four SKU codes get a title plus product message, and all
     * others get the product name, version and manual text.
     */
    private void __showAboutDialog() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isAbout", true);
        String skuCode = mSkuInstance.getSkuCode();
        if (skuCode.compareTo("LonelyMountain") == 0 || skuCode.compareTo("Rivendell") == 0
                || skuCode.compareTo("Dalaran") == 0 || skuCode.compareTo("Mirkwood") == 0) {
            bundle.putString("msg", getString(R.string.aboutMsg_title) + " "
                    + getString(R.string.productName) + getString(R.string.aboutMsg));
        } else {
            bundle.putString("msg", getString(R.string.productName) + " "
                    + m_PackageInfo.versionName + "\n" + getString(R.string.onlineManual));
        }
        intent.putExtras(bundle);
        intent.setClass(this, ActivityWebView.class);
        startActivity(intent);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions follow initListView: 1 is the about row and 0 the type setting row, which
        // opens the web view through delayedActivitySwitch.
        if (position == 1) {
            // About
            __showAboutDialog();
        } else if (position == 0) {
            // 遷移 Web
            delayedActivitySwitch(ActivityWebView.class, 0, false);
        }

    }

    /**
     * Identifies the client in the echo payload: the Wi-Fi MAC address when payment status is
     * false, otherwise the device name.
     */
    private String makeAppInfo() {
        String UUID = null;
        if (mSkuInstance.getPaymentStatus(getApplicationContext()) == false) {
            UUID = Env.getWifiMacAddr(getApplicationContext());
        } else {
            UUID = Env.GetDeviceName();
        }
        return UUID;
    }

    private void __internalSleep(long millis) {
        try {
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the map returned by GetDeviceList into an array of its values in HashMap iteration
     * order; an empty map gives null, so callers treat null as no device found.
     */
    private String[] __changeDeviceMode(HashMap<String, String> ioDeviceList) {
        if (ioDeviceList.size() <= 0)
            return null;

        int i = 0;
        String outputMsg[] = new String[ioDeviceList.size()];
        for (String devId : ioDeviceList.keySet()) {
            outputMsg[i] = ioDeviceList.get(devId);
            i++;
        }

        return outputMsg;
    }

    ProgressDialog scanProgressDialog;

    /**
     * Prepares a Looper on the calling worker thread so the toast can be created there;
     * Looper.loop then keeps this thread running its message loop.
     */
    private void __showSNDialog(int msgId) {
        Looper.prepare();
        toastMsgShort(msgId);
        Looper.loop();
    }

    /**
     * Shows a spinner, then on a new thread reads the device's Wi-Fi IP and, for SKUs with an
     * external locator, asks the control for devices for up to 3000 ms; a hit starts the Wi-Fi
     * preparation screen and a miss falls back to USB when Wi-Fi went first.
     */
    private void __scanWifiServers() {
        // This local dialog hides the scanProgressDialog field, so __showProgressDialog cannot
        // dismiss it; every exit path of the thread below dismisses it itself.
        final ProgressDialog scanProgressDialog = new ProgressDialog(this);
        scanProgressDialog.setMessage(getString(R.string.search4ServersMsg));
        scanProgressDialog.setCancelable(false);
        scanProgressDialog.setCanceledOnTouchOutside(false);
        scanProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        scanProgressDialog.show();

        // Payload is the client id and the SKU code joined by '#', e.g. id "A" and code "B" give
        // "A#B".
        String skuInfo = makeAppInfo() + "#" + getString(R.string.skuCode);
        mSkuInstance.getPaymentStatus(getApplicationContext());
        mSkuInstance.getLicenseCheckPolicy();

        new Thread(new Runnable() {
            @Override
            public void run() {
                mLog.i(mLogTag, "Scan thread starts");

                mServerList.clear();
                mClientIP = Env.GetDeviceWifiIP(ActivityMainMixed.this);
                // A null IP is treated as no Wi-Fi connection; the scan ends at once, either
                // handing off to USB or telling the serial flow that Wi-Fi is missing.
                if (mClientIP == null) {
                    scanProgressDialog.dismiss();
                    if (mIsVerifingSN == false) {

                        if (mScanWifiFirst) {
                            mGoState = ScanStatus.SCAN_USB_SERVERS;
                            mMsgHandler.postDelayed(mLauncher, 0);

                        }
                    } else {
                        __showSNDialog(R.string.wifiIsNotAvailableToast);
                    }

                    return;
                }

                HashMap<String, String> ioDeviceList = null;
                String[] iodMsgList = null;
                // Without an external locator, iodMsgList stays null, so the code below goes
                // straight to the USB fallback.
                if (mSkuInstance.hasExternalSvrLocator()) {
                    ioDeviceList = new HashMap<String, String>();
                    if (mIODCdDvdCtrl.GetDeviceList(3000, ioDeviceList) > 0) {
                        iodMsgList = __changeDeviceMode(ioDeviceList);
                        if (iodMsgList != null) {
                            __internalSleep(3000);
                        }
                    } else {
                        scanProgressDialog.dismiss();
                        if (mIsVerifingSN == false) {
                            if (mScanWifiFirst) {
                                mGoState = ScanStatus.SCAN_USB_SERVERS;
                                mMsgHandler.postDelayed(mLauncher, 0);
                            }
                            return;
                        }
                        else
                            mVerifiedResult = SN_WIFI_NOT_CORRECT;
                    }
                }

                // A non-null list means at least one device answered; in the serial flow it picks
                // the failure toast from mVerifiedResult while no serial is stored, and otherwise
                // closes the serial dialog.
                if (iodMsgList != null) {
                    scanProgressDialog.dismiss();
                    if (mIsVerifingSN == false) {
                        mGoState = ScanStatus.START_WIFI_ACTIVITY;
                        mMsgHandler.postDelayed(mLauncher, 0);
                    } else {
                        int licensePolicy = mSkuInstance.getLicenseCheckPolicy();
                        String serialNum = Env.getPlayerSN(getApplicationContext());
                        if ((licensePolicy == 33)
                                && (serialNum.compareTo("") == 0)) {
                            int triedResourceId = R.string.invalidSerialToast;
                            if (mVerifiedResult == SN_WIFI_NOT_CORRECT) {
                                triedResourceId = R.string.wifiIsNotAvailableToast;
                            } else if (mVerifiedResult == SN_EXPIRED) {
                                triedResourceId = R.string.trialExpiredMsg;
                            }
                            __showSNDialog(triedResourceId);
                        } else {
                            if (serialDlg != null) {
                                serialDlg.dismiss();
                                serialDlg = null;
                            }
                        }
                    }
                    return;
                }

                // fall back to usb
                if (mIsVerifingSN == false) {
                    scanProgressDialog.dismiss();
                    if (mScanWifiFirst) {
                        mGoState = ScanStatus.SCAN_USB_SERVERS;
                        mMsgHandler.postDelayed(mLauncher, 0);
                    }
                }
            }
        }).start();
    }

    /**
     * Sends an echo to one server using a command chosen by license policy and records any
     * replying server in mServerList as (reply text, destIP).
     */
    private int __sendEcho(String destIP, String newIP, int license_check_policy, String appInfo,
            boolean ioModeDeviceExists) {
        final int CSS_CMD_INVALID = -1;
        final int CSS_CMD_INVALID_SERIAL = -5;
        int[] ackStatus = {
                CSS_CMD_INVALID, 0
        };

        // Policy 33 adds the serial to the payload, e.g. "A#B" becomes "A#B#" plus finalSerialNum;
        // a CSS_CMD_INVALID_SERIAL status clears the stored serial so the next launch asks for it
        // again.
        if (license_check_policy == 33) {
            appInfo += "#" + finalSerialNum;
            byte[] echoReply = RemoteCss.execCmd(destIP, ackStatus, 32799, appInfo.getBytes(), appInfo.length());
            if (echoReply == null) {
                if (ackStatus[0] == CSS_CMD_INVALID_SERIAL) {
                    Env.setPlayerSN(getApplicationContext(), "");
                    return SN_INVALID;
                }
            } else {
                mServerList.addElement(Pair.create(new String(echoReply, 0, echoReply.length), destIP));
                return SN_VALID;
            }
        } else if (license_check_policy == 34 && !ioModeDeviceExists) {
            byte[] echoReply = RemoteCss.execCmd(destIP, ackStatus, 32795, appInfo.getBytes(), appInfo.length());
            if (echoReply == null) {
                return SN_EXPIRED;
            }
            String rawMsg = new String(echoReply, 0, echoReply.length);
            // The server name is the text before the first '#', e.g. a reply "Srv#x" stores "Srv";
            // an empty reply leaves sn null.
            StringTokenizer tz = new StringTokenizer(rawMsg, "#");
            String sn = null;
            if (tz.hasMoreTokens()) {
                sn = tz.nextToken();
            }
            mServerList.addElement(Pair.create(sn, destIP));
        } else {
            byte[] echoReply = RemoteCss.execCmd(destIP, ackStatus, 32769, appInfo.getBytes(), appInfo.length());
            if (echoReply != null) {
                mServerList.addElement(Pair.create(new String(echoReply, 0, echoReply.length), destIP));
                return SN_VALID;
            }
        }

        return SN_INVALID;

    }

    /**
     * Waits for each non-null thread in order; an interrupt ends the wait and the remaining
     * threads are not joined.
     */
    private void __joinThreads(Thread[] ts) {
        try {
            for (int i = 0; i < ts.length; i++) {
                if (ts[i] != null) {
                    ts[i].join();
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Confirms on a worker thread that the chosen USB source returns media info; on success it
     * starts the USB preparation screen, otherwise it tries Wi-Fi if USB went first or ends in
     * SCAN_ERROR.
     */
    private void __lockDiscUSB() {
    	mLog.i("" , "__lockDisc");
        final ProgressDialog checkBmkDialog = ProgressDialog.show(this, null,
                getString(R.string.detectBookmarksMsg), true);
        checkBmkDialog.setCancelable(false);
        checkBmkDialog.setCanceledOnTouchOutside(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean canUseIt = false;
                {
                    int[] status = { 0 };
                    // Any non-null reply counts as usable; the contents and status are not
                    // checked.
                    byte[] data = mDVDMedia.Get(JIDVDMedia.Property.GET_MEDIA_INFO, status, mServerIP);
                    if (data != null) {
                        canUseIt = true;
                    }
                }

                if (canUseIt) {
                    // Ok, Good.
                    mGoState = ScanStatus.START_USB_ACTIVITY;
                } else {
                    if (!mScanWifiFirst) {
						// try to scan wifi servers
						mGoState = ScanStatus.SCAN_WIFI_SERVERS;
					} else {
						mGoState = ScanStatus.SCAN_ERROR;
					}
				}
                checkBmkDialog.dismiss();
                // mLauncher is posted only after mGoState is set on this thread, so the next step
                // sees the new state.
                mMsgHandler.postDelayed(mLauncher, 0);
            }
        }).start();
    }
    
    /**
     * Creates the shared scan dialog on first use and shows or dismisses it; USB scanning shows it
     * here and AutoSelectServers dismisses it.
     */
    private void __showProgressDialog(boolean show){
    	if(scanProgressDialog == null){
    		scanProgressDialog = new ProgressDialog(this);
    	}
    	
		if (show) {
			scanProgressDialog.setMessage(getString(R.string.search4ServersMsg));
			scanProgressDialog.setCancelable(false);
			scanProgressDialog.setCanceledOnTouchOutside(false);
			scanProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            scanProgressDialog.show();
		}else{
			scanProgressDialog.dismiss();
		}
    }
    
	/**
	 * Starts a USB scan: the dialog shows now, and MediaUSBTask later moves the state to
	 * LIST_USB_DEVICES, which calls AutoSelectServers.
	 */
	private void __scanUSBServers() {
    	mLog.i("" , "__scanServers");
		__showProgressDialog(true);
		new MediaUSBTask().execute();
    }

    /**
     * Lists supported USB devices that the DVD media layer accepts, asking the user for permission
     * device by device; results are returned as (label, protocol plus device name) pairs.
     */
    public class MediaUSBTask extends AsyncTask<Void, Integer, Vector<Pair<String, String>>> {

		private final static String KEY_EXTRA_USB_DEVICE = "jp.co.calvero.scsisample.USB_DEVICE";
		private final static String ACTION_USB_PERMISSION = "jp.co.calvero.scsisample.USB_PERMISSION";
		private Activity mActivity = null;
		private BroadcastReceiver mUsbReceiver = null;
		/**
		 * Lock the background thread waits on after each permission request; the receiver notifies
		 * it when the matching broadcast arrives.
		 */
		private final Object mUsbSyncObj = new Object();

		MediaUSBTask() {
			mActivity = ActivityMainMixed.this;
		}

		// USBの接続状態の監視用
		private void InitUsbReceiver(){
			// Built once per task; ListenUsbDevice registers it and onPostExecute unregisters it.
			if (mUsbReceiver != null) {
				return;
			}
			
			mUsbReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if (!action.equals(ACTION_USB_PERMISSION)){
						return;
					}

					UsbDevice usbDevice = (UsbDevice) intent
							.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if (usbDevice == null) {
						return;
					}
					
					// The extra set on the PendingIntent carries the requesting device's name, so
					// broadcasts for other devices do not wake the waiting thread.
					if (!usbDevice.getDeviceName().equals(
							intent.getStringExtra(KEY_EXTRA_USB_DEVICE)))
						return;

					synchronized (mUsbSyncObj) {
						mUsbSyncObj.notify();
					}
				}
			};
		}
		// USBの接続状態の監視用
		private void ListenUsbDevice(){
			InitUsbReceiver();
			
			IntentFilter filter = new IntentFilter(); 
			filter.addAction(ACTION_USB_PERMISSION);
			mActivity.registerReceiver(mUsbReceiver, filter);
		}
		
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Registered before doInBackground so the permission broadcast cannot arrive with no
            // receiver.
            ListenUsbDevice();
        }

        @Override
		protected Vector<Pair<String, String>> doInBackground(Void... params) {
			UsbManager usb = (UsbManager) mActivity.getSystemService(Context.USB_SERVICE);
			Vector<Pair<String, String>> vMedia = new Vector<Pair<String, String>>();
			for (final UsbDevice usbDevice : usb.getDeviceList().values()) {
                Log.d("main", "1 doInBackground has usbDevice:"+usbDevice);
				// Devices whose ids are not in mVendorAndProductId are skipped before any
				// permission request.
				if (!IsSupportedDevice(usbDevice.getVendorId(),
						usbDevice.getProductId())) {
					continue;
				}

				if (!usb.hasPermission(usbDevice)) {
					// The permission broadcast has to carry the device name so the receiver can
					// match it; FLAG_UPDATE_CURRENT puts this device's name into a request left
					// pending for another. FLAG_MUTABLE lets the system add its own extras, such as
					// EXTRA_DEVICE, to this intent.
					PendingIntent intent = PendingIntent.getBroadcast(
							mActivity, 0, new Intent() {
								{
									setAction(ACTION_USB_PERMISSION);
									putExtra(KEY_EXTRA_USB_DEVICE,
											usbDevice.getDeviceName());
								}
							}, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
					usb.requestPermission(usbDevice, intent);

					// 検索ループを停止する
					try {
						synchronized (mUsbSyncObj) {
							// Blocks this device's loop step until the receiver notifies, i.e.
							// until the user answers the permission prompt.
							mUsbSyncObj.wait();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
                Log.d("main", "2 doInBackground has usbDevice:"+usbDevice);
				// Checked again because the user may refuse; refused devices are left out of the
				// result.
				if (usb.hasPermission(usbDevice)) {
                    Log.d("main", "3 doInBackground has usbDevice:"+usbDevice);
					Object obj_disc = usbDevice;
					int[] status = { 0 };
					// The media layer returns null for a device it cannot use as a disc source,
					// and that device is then left out.
					obj_disc = mDVDMedia.Set(JIDVDMedia.Property.SET_MEDIA_SEARCH, status, obj_disc);
					if (obj_disc != null) {
						if (mProtocal != null) {
                            Log.d("main", "4 doInBackground has usbDevice:"+usbDevice);
							// URL is mProtocal followed by the device name; with a null protocol
							// no entry is added.
							vMedia.addElement(Pair.create(ActivityMainMixed.this.getString(R.string.usbDVD),mProtocal + usbDevice.getDeviceName()));
						}
					}
				}
			}
            Log.d("main", "doInBackground vMedia :"+vMedia.size());
			return vMedia;
		}

		@Override
		protected void onProgressUpdate(Integer... params) {
			super.onProgressUpdate(params);
		}
		
		@Override
		protected void onPostExecute(Vector<Pair<String, String>> vMedia) {
			// The list is rebuilt from this scan only, so earlier results are dropped.
			mArrayslist.clear();
			for (Pair<String, String> pair : vMedia) {
				InsertArrayList(mArrayslist, pair.first, pair.second,
								String.valueOf(R.drawable.ic_dvdusb));
			}
			// Advances only if the state is still SCAN_USB_SERVERS, so a state changed meanwhile
			// is not overwritten; the 200 ms delay lets the UI update first.
			if(mGoState == ScanStatus.SCAN_USB_SERVERS ){
                Log.d("", "ListenUSBDevice()SCAN_USB_SERVERS");
				mGoState = ScanStatus.LIST_USB_DEVICES;
				mMsgHandler.postDelayed(mLauncher, 200);
			}
			// Unregistered here, so each task registers and removes its own receiver once.
			mActivity.unregisterReceiver(mUsbReceiver);
		}
	}

	/**
	 * Builds one row map keyed by the three item-name fields; the icon is stored as the resource
	 * id in decimal text.
	 */
	private void InsertArrayList(ArrayList<HashMap<String, String>> arraydata, String device, String url, String icon) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(mItemDevice, device);
		map.put(mItemURL, url);
		map.put(mItemIcon, icon);
		arraydata.add(map);
	}
	
	/**
	 * Linear search of the loaded id pairs; a match needs both vendor and product id to be equal.
	 */
	private boolean IsSupportedDevice(int nVendorId, int nProductId) {
		for (Pair obj : mVendorAndProductId) {
            Log.d("", "IsSupportedDevice obj 1:" + obj.first + " obj 2:"
					+ obj.second);
            Log.d("", "IsSupportedDevice nVendorId:" + nVendorId + " nProductId:"
					+ nProductId);
			if ((Integer) obj.first == nVendorId
					&& (Integer) obj.second == nProductId) {
				return true;
			}
		}
		return false;
	}

    /**
     * On a worker thread, opens a remote CSS session to the first server in mServerList, asks for
     * the disc ID and closes the session; a reply starts the Wi-Fi preparation screen, otherwise
     * USB is tried if Wi-Fi went first.
     */
    private void __lockDiscWifi() {
        final ProgressDialog checkBmkDialog = ProgressDialog.show(this, null,
                getString(R.string.detectBookmarksMsg), true);
        checkBmkDialog.setCancelable(false);
        checkBmkDialog.setCanceledOnTouchOutside(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean canUseIt = false;
                {
                    int[] status = { 0 };
                    Env.WriteLog("Request disc ID");
                    mServerIP = null;
                    if (mServerList.size() > 0) {
                        mServerIP = mServerList.get(0).second;
                    }
                    if (mServerIP != null) {
                        // Open, query and close run in this order so that every query has a
                        // session and the session is closed even when the reply is null.
                        SDLActivity.cssMakeRemoteCss(mServerIP);
                        byte[] data = SDLActivity.cssQueryDiscID(status);
                        SDLActivity.cssCloseRemoteCss();

                        if (data != null) {
                            canUseIt = true;
                        }
                    } else {
                        // An empty server list ends here; USB is tried only if Wi-Fi went first,
                        // otherwise the state machine stops.
                        checkBmkDialog.dismiss();
                        if (mScanWifiFirst) {
							// try to scan usb server
							mGoState = ScanStatus.SCAN_USB_SERVERS;
							mMsgHandler.postDelayed(mLauncher, 0);
						}
						return;
					}
                }

                if (canUseIt) {
                    // Ok, Good.
                    mGoState = ScanStatus.START_WIFI_ACTIVITY;
                } else {
                    if (mScanWifiFirst) {
						// try to scan usb server
						mGoState = ScanStatus.SCAN_USB_SERVERS;
					} else {
						mGoState = ScanStatus.SCAN_ERROR;
					}
				}
                Env.WriteLog("Reply disc ID");
                checkBmkDialog.dismiss();
                mMsgHandler.postDelayed(mLauncher, 0);
            }
        }).start();
    }
	
    /**
     * Takes only the first USB result, converts its URL through GET_MEDIA_URL into mServerIP and
     * starts the USB preparation screen; on failure it tries Wi-Fi only when USB went first.
     */
    private void AutoSelectServers() {
		Log.d("","AutoSelectServers, mArrayslist.size():"+mArrayslist.size());
		__showProgressDialog(false);
		mServerIP = null;
		byte  buf[] = null;
		int[] status = { 0 };
		
		if (mArrayslist.size() > 0) {
			final HashMap<String, String> map = mArrayslist.get(0);
			buf = mDVDMedia.Get(JIDVDMedia.Property.GET_MEDIA_URL, status,map.get(mItemURL));
			Log.d("","mItemURL :"+mItemURL);
		}

		// Success needs both a buffer and status 0; an empty result list leaves buf null and goes
		// down the failure branch.
		if ((buf != null)&&(status[0]==0)) {
			mServerIP = new String(buf, 0, buf.length);
			mGoState = ScanStatus.START_USB_ACTIVITY;
			mMsgHandler.postDelayed(mLauncher, 0);
		}else{
			if (!mScanWifiFirst) {
				mGoState = ScanStatus.SCAN_WIFI_SERVERS;
				mMsgHandler.postDelayed(mLauncher, 0); 
			}
        }
    }

	/**
	 * Reads usb-device tags from the device_filter XML and keeps the vendor/product pairs marked
	 * isForWifi="no"; a tag without isForWifi defaults to "yes" and is left out.
	 */
	private void InitDeviceParam() {
		mVendorAndProductId.clear();
		XmlResourceParser parser = getResources().getXml(R.xml.device_filter);
		try {
			int eventType = parser.next();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String tagName = parser.getName();
				if (tagName != null && tagName.equals("usb-device")) {
					int vendorId = 0;
					int productId = 0;
					String isForWifi = "yes";
					int count = parser.getAttributeCount();
					for (int i = 0; i < count; i++) {
						String name = parser.getAttributeName(i);
						if (name != null) {
							String value = parser.getAttributeValue(i);
							if (value != null) {
								if (name.equals("vendor-id")) {
									// Non-digit characters are stripped before parsing, e.g.
									// "v1234" becomes 1234; a value with no digits makes
									// Integer.valueOf throw.
									vendorId = Integer.valueOf(value.replaceAll("[^0-9]", ""));
								} else if (name.equals("product-id")) {
									productId = Integer.valueOf(value.replaceAll("[^0-9]", ""));
								} else if (name.equals("isForWifi")) {
									isForWifi = value;
								}
							}
						}
					}
					// Ids that are zero or missing are skipped, so both attributes must be present
					// and positive.
					if (vendorId > 0 && productId > 0 && "no".equals(isForWifi)) {
						mVendorAndProductId.addElement(Pair.create(vendorId,
                                productId));
					}
                    Log.d("", "InitDeviceParam mVendorAndProductId:"
							+ mVendorAndProductId);
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
		}
		// The catch above swallows any parse error and keeps the pairs read so far; the parser is
		// closed either way.
		parser.close();
	}
 }
