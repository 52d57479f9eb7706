/*
 * Finds DVD servers on the handset's Wi-Fi subnet, lets the user pick one, checks the disc,
 * bookmark, PIN and server version, then starts the playback activity. One Runnable, mLauncher,
 * works as a state machine: most steps set mGoState and repost mLauncher through mMsgHandler, so
 * the next step runs from the handler rather than inside the worker thread or dialog callback that
 * just finished. Scanning runs in MediaTask, which probes each address of the subnet on its own
 * thread and fills mServerList and mArrayslist; mArrayslist backs the server ListView. The disc,
 * PIN and version queries also run on plain threads and pass their results back through shared
 * fields such as mBookmarkPath, mIsBookmarkExist, m_bIsAuthOk and m_szServerVersion. A run ends in
 * START_PLAYBACK, or in STOP, often after the media session is closed.
 */
package com.priravel.dvdplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.priravel.dvdmireru.R;
import com.priravel.dvdplayer.css.RemoteCss;
import com.priravel.dvdplayer.sku.SkuBase;
import com.priravel.util.Env;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

import org.libsdl.app.SDLWifiActivity;

public class ActivityPrepareWifi extends ActivityMainLite {
	/**
	 * Pixel cap for the list and frame heights. InitUI sets it to three fifths of the display
	 * height, and it is zero before then.
	 */
	private int mMaxHeight = 0; 

	private SwipeRefreshLayout mSwipeLayout = null;
	private FrameLayout mFrameLayout = null;
    /**
     * Rows for the server ListView's SimpleAdapter, each with "device", "url" and "img" keys
     * matching the adapter's from-array. The adapter is built on this same list, so it is cleared
     * and refilled in place and then followed by invalidateViews rather than replaced.
     */
    private ArrayList<HashMap<String, String>> mArrayslist = new ArrayList<HashMap<String, String>>();

	/**
	 * Current step of the mLauncher state machine. The step that finishes writes it, and mLauncher
	 * reads it the next time it runs.
	 */
	private ScanStatus mGoState = ScanStatus.STOP;

	/**
	 * Set as a side effect of FindMediaIP. It stays null when no Wi-Fi address is found, and
	 * LIST_AVAILABLE_SERVERS reports that case as Wi-Fi being unavailable.
	 */
	private String mClientIP = null;	// Wifi IP of current handset

	// Required for bookmark management.
	private String mServerIP = null;
	/**
	 * (name, address) pairs from the last scan, sorted by name. LIST_AVAILABLE_SERVERS treats an
	 * empty vector as no server found.
	 */
	private Vector<Pair<String,String>> mServerList = new Vector<Pair<String,String> >();

	/**
	 * Set only by __lockDisc when the media-info query returns status -11, and checked again in
	 * CONFIRM_BOOKMARK_PLAY.
	 */
	private boolean mIsDiscInfoRetrievalTimeout = false;

	enum DiscStatus {
		NO_DISC,
		DISC_NOT_DVD,
		DVD_VIDEO,
	};

	/**
	 * Starts true, but __lockDisc resets it to false before each query, so only a -30 status from
	 * that query leaves it set.
	 */
	private boolean mIsServerOccupied = true ;					 //Server busy (no respond)
	private DiscStatus mIsDvdDiscPresent = DiscStatus.NO_DISC; 	 //Disc presence (no disc, DVD disc/other ) 

	/**
	 * Absolute path of the bookmark file under getFilesDir(). It is null when the disc reply gave
	 * no usable name, and CONFIRM_BOOKMARK_PLAY then stops the run.
	 */
	private String mBookmarkPath = null;
	/**
	 * First records whether the bookmark file exists. After the confirmation dialog it records
	 * whether the user chose to resume, and __startPlayer deletes the file when it is false.
	 */
	private boolean mIsBookmarkExist = false;

	private PackageInfo m_PackageInfo = null;
	private boolean m_bIsAuthOk = false;
	/**
	 * Filled either from the PIN reply or from the version query. __checkServerCompatibility
	 * treats null or empty as a mismatch.
	 */
	private String m_szServerVersion = null;

	/**
	 * Steps of mLauncher. The usual path is SCAN_SERVERS, LIST_AVAILABLE_SERVERS, LOCK_DISC and
	 * CHECK_BOOKMARK, then the optional PIN or version steps, then CONFIRM_BOOKMARK_PLAY and
	 * START_PLAYBACK; STOP matches no case, so the machine idles there.
	 */
	enum ScanStatus {
		STOP,
		SCAN_SERVERS,
		LIST_AVAILABLE_SERVERS,
		TRAIL_VERSION_EXPIRATION,
		LOCK_DISC,
		CHECK_BOOKMARK,
		INPUT_PINCODE_N_DO_AUTH,
		GET_SERVER_VERSION,
		CHECK_AUTH_RESULT,
		CHECK_SERVER_COMPATIBILTY,
		CONFIRM_BOOKMARK_PLAY,
		START_PLAYBACK,
	};

	public ActivityPrepareWifi() {
		// Tag passed to every mLog call in this class.
		mLogTag = "_ActP";
	}

	/**
	 * Shows the expiry notice and parks the machine in STOP. The repost runs mLauncher once more,
	 * but STOP has no case, so nothing further happens.
	 */
	private void __handleExpiration() {
		__showExpirationDialog();
		mGoState = ScanStatus.STOP;
		mMsgHandler.postDelayed(mLauncher, 0);
	}

	private void __scanServers() {
		// Start WIFI scan
        if( mSkuInstance.allowWifiServer() ) {
	        // Turns the spinner on only when the scan did not start from a pull gesture, as on the
	        // first scan from onCreate. The call is posted to the view's queue instead of made
	        // directly.
	        if( mSwipeLayout.isRefreshing() == false ) {
	        	// Show the refresh indicator
	        	mSwipeLayout.post(new Runnable() {
	                 @Override
	                 public void run() {
	                     mSwipeLayout.setRefreshing(true);
	                 }
	             });
	        }

	    	ListView availableServers = (ListView)findViewById(R.id.listView1);
	    	// Row clicks are blocked for the whole scan; listAvailableServers enables them again.
	    	availableServers.setEnabled( false ) ;

        	// Both lists are emptied first because onPostExecute appends to mServerList; without
        	// this, a second scan would list every server twice.
        	mServerList.clear();
    		mArrayslist.clear();
    		// Placeholder row shown while probing. Its empty "url" is what a click on it would
    		// look up.
    		HashMap<String,String> item0 = new HashMap<String,String>();
    		item0.put( "device", "Scanning ..." );
            item0.put( "url", "" );
            item0.put( "img", String.valueOf(R.drawable.ic_search) );
    		mArrayslist.add(item0);
    		availableServers.invalidateViews();
            // Shrinks the list to the single placeholder row and gives the surrounding frame the
            // same height, so the menu list below moves up.
            int nFixedHeight = adjustHieght(availableServers, mMaxHeight);
            // re-size layout
            mFrameLayout = (FrameLayout)findViewById(R.id.frame_container);
            ViewGroup.LayoutParams params = mFrameLayout.getLayoutParams();
            params.height = nFixedHeight;
            mFrameLayout.setLayoutParams(params);
            mFrameLayout.requestLayout();

            // A new task is created on every scan because an AsyncTask instance can run only once.
            new MediaTask().execute();
        }
	}

	private boolean listAvailableServers() {
		// List available servers
    	mServerIP = null;
		// Runs once a scan found at least one server. Clearing mServerIP above means only the next
		// row click supplies the address.
		if( mSwipeLayout.isRefreshing()==true ) {
    		mSwipeLayout.setRefreshing(false);
    	}
		
       	// Measured again now that mArrayslist holds one row per server instead of the placeholder.
       	ListView availableServers = (ListView)findViewById(R.id.listView1);
    	availableServers.invalidateViews();
    	int nFixedHeight = adjustHieght(availableServers, mMaxHeight);
    	// re-size layout
    	mFrameLayout = (FrameLayout)findViewById(R.id.frame_container);
        ViewGroup.LayoutParams params = mFrameLayout.getLayoutParams();
        params.height = nFixedHeight;
    	mFrameLayout.setLayoutParams(params);
    	mFrameLayout.requestLayout();
        
    	// Row clicks work again; the machine now waits until a click posts LOCK_DISC.
    	availableServers.setEnabled( true ) ;

    	return true;
	}

	private void __inputPincode_n_DoAuth() {
		// Show AUTH view
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		View authView = inflater.inflate(R.layout.auth_view, null);
		builder.setView(authView);

      	// Final so the click listener can read the entered PIN after the dialog closes.
      	final EditText pincodeEditText = (EditText)authView.findViewById(R.id.pincode);
      	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      		public void onClick(DialogInterface dialog, int which) {
	      		dialog.dismiss();
				switch (which) {
	              case DialogInterface.BUTTON_POSITIVE:
	            	  {
	            		// The text is read on the UI thread before the worker starts, and the
	            		// worker only sees this copy.
	            		String szPinCode = pincodeEditText.getText().toString();
            			new Thread(new Runnable() {
            				public void run() {
	            				int[] status = new int[]{0};
                                // A null reply or a nonzero status counts as a wrong PIN. On
                                // success, the reply bytes are kept as the server version for the
                                // later compatibility check.
                                byte[] resp = mDVDMedia.Set(JIDVDMedia.Property.SET_PIN_CODE, status, szPinCode );
		            	        if( resp==null || status[0]!=0 ) {
		            	        	m_bIsAuthOk = false;
		            	        	m_szServerVersion = null;
		            	        } else {
		            	        	m_bIsAuthOk = true;
		            	        	m_szServerVersion = new String(resp,0,resp.length);
		            	        }
								// Hands control back through the handler, so CHECK_AUTH_RESULT
								// does not run on this worker thread.
								mGoState = ScanStatus.CHECK_AUTH_RESULT;
								mMsgHandler.postDelayed(mLauncher, 0);
            				}
            			}).start();
	            	  }
	            	  break;
	              // The negative button, as cancelling the dialog, closes the media session and
	              // stops without reposting, ending the flow.
	              default:
					{
						int[] status = {0};
						mDVDMedia.Set(JIDVDMedia.Property.SET_MEDIA_CLOSE, status);
	            		mGoState = ScanStatus.STOP;
					}
	            	  break;
	            }
	       	}
      	};
      	builder.setNegativeButton(R.string.noBtn, listener);
		builder.setPositiveButton(R.string.yesBtn, listener);
      	// Back-press or touch-outside cancels are sent to the same branch as the negative button,
      	// so the session is closed either way.
      	builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
      		public void onCancel(DialogInterface dialog) {
      			listener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
      		}
      	});
      	builder.show();
	}

	private void __requestServerVersion() {
		// Use background thread to query server version.
		new Thread(new Runnable() {
		    @Override
			public void run() {
				int[] status = new int[]{0};
                // A null reply leaves m_szServerVersion null, which __checkServerCompatibility
                // rejects.
                byte[] resp = mDVDMedia.Get(JIDVDMedia.Property.GET_SVR_VER, status, mServerIP) ;
				m_szServerVersion = (resp!=null? new String(resp,0,resp.length):null);
				// Goes straight to the compatibility check, because this path has no PIN result to
				// look at.
				mGoState = ScanStatus.CHECK_SERVER_COMPATIBILTY;
				mMsgHandler.postDelayed(mLauncher, 0);
		    }
		}).start();
	}

	private void __checkAuthResult() {
		// A failed PIN shows a toast, closes the session and stops without reposting. Success
		// moves on to check the version captured from the PIN reply.
		if (!m_bIsAuthOk) {
			toastMsgShort(R.string.incorrectPincodeToast);
			int[] status = {0};
			mDVDMedia.Set(JIDVDMedia.Property.SET_MEDIA_CLOSE, status);
			mGoState = ScanStatus.STOP;
		} else {
			mGoState = ScanStatus.CHECK_SERVER_COMPATIBILTY;
			mMsgHandler.postDelayed(mLauncher, 0);
		}
	}

	private void __checkServerCompatibility() {
		// A missing or empty version fails before any string cutting.
		if (m_szServerVersion == null || m_szServerVersion.compareTo("") == 0) {
			toastMsgShort(R.string.versionMismatchToast);
			int[] status = {0};
			mDVDMedia.Set(JIDVDMedia.Property.SET_MEDIA_CLOSE, status);
			mGoState = ScanStatus.STOP;
			return;
		}
		// The app version loses only its last component, so "1.2.3" becomes "1.2".
		String szAppVer = m_PackageInfo.versionName;
		int nAppDot = szAppVer.lastIndexOf('.');
		szAppVer = szAppVer.substring(0, nAppDot);
		// The server version drops its last two components
		String szSvrVer = m_szServerVersion;
		nAppDot = szSvrVer.lastIndexOf('.');
		szSvrVer = szSvrVer.substring(0, nAppDot);
		nAppDot = szSvrVer.lastIndexOf('.');
		szSvrVer = m_szServerVersion.substring(0, nAppDot);
		if (szAppVer.equals(szSvrVer)) {
			mGoState = ScanStatus.CONFIRM_BOOKMARK_PLAY;
			mMsgHandler.postDelayed(mLauncher, 0);
		} else {
			toastMsgShort(R.string.versionMismatchToast);
			int[] status = {0};
			mDVDMedia.Set(JIDVDMedia.Property.SET_MEDIA_CLOSE, status);
			mGoState = ScanStatus.STOP;
		}
	}

	private void __lockDisc() {
		// Modal spinner that the user cannot dismiss. The worker thread below closes it when the
		// query finishes.
		final ProgressDialog checkBmkDialog = ProgressDialog.show( ActivityPrepareWifi.this, null, getString(R.string.detectBookmarksMsg), true ) ;
		checkBmkDialog.setCancelable( false );
		checkBmkDialog.setCanceledOnTouchOutside( false ) ;

		// detect bookmark in background
		new Thread(new Runnable() {
		    @Override
			public void run() {
		    	// Every disc field is reset before each query, so results from an earlier server
		    	// choice cannot carry over.
		    	mIsDiscInfoRetrievalTimeout = false;
		    	mIsServerOccupied = false;
		    	mIsDvdDiscPresent = DiscStatus.NO_DISC ;
		    	mBookmarkPath = null;
		    	mIsBookmarkExist = false;
				int[] status = new int[]{0};
                // The status codes below are tested in order; any other status with a non-null
                // reply marks a DVD-Video disc.
                byte[] resp = mDVDMedia.Get( JIDVDMedia.Property.GET_MEDIA_INFO, status, mServerIP );
				if( status[0]==-11 ) {
					mIsDiscInfoRetrievalTimeout = true ;
				} else if( status[0]==-30 ) {
					mIsServerOccupied = true ;
				} else if( status[0]==-29 ) {
					mIsDvdDiscPresent = DiscStatus.NO_DISC ;
				} else if( status[0]==-31 ) {
					mIsDvdDiscPresent = DiscStatus.DISC_NOT_DVD ;
				} else {
					if( resp != null ) {
						// The reply names the bookmark file
						mIsDvdDiscPresent = DiscStatus.DVD_VIDEO;
						// The reply is taken as a file name relative to the app's files directory.
						String szBookmarkPath = getFilesDir().getAbsolutePath() + "/" + new String(resp,0,resp.length);
				    	File bkmkFile = new File(szBookmarkPath);
				    	// A path that resolves outside that directory leaves mBookmarkPath null,
				    	// so the run later stops in CONFIRM_BOOKMARK_PLAY.
				    	if( isInsideDir(getFilesDir(), bkmkFile) ) {
				    		mBookmarkPath = szBookmarkPath;
				    		mIsBookmarkExist = bkmkFile.exists();
				    	}
					}
				}
				checkBmkDialog.dismiss();
				// Always goes on to CHECK_BOOKMARK, which decides from the flags set above whether
				// the run continues.
				mGoState = ScanStatus.CHECK_BOOKMARK;
				mMsgHandler.postDelayed(mLauncher, 0);
		    }
		}).start();
	}

	/**
	 * Canonical paths resolve ".." and symlinks before the prefix test. The trailing separator
	 * keeps a sibling such as "files2/x" from passing for "files". Returns false if resolving
	 * throws.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String szBase = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(szBase);
		} catch (IOException e) {
			return false;
		}
	}

	private void __checkBookmark() {
		// A busy server, a missing disc and a non-DVD disc all end the run with the same toast and
		// a session close.
		if (mIsServerOccupied || DiscStatus.NO_DISC == mIsDvdDiscPresent || DiscStatus.DISC_NOT_DVD == mIsDvdDiscPresent) {
			toastMsgShort(R.string.serverOccuppiedToast);
			int[] status = {0};
			mDVDMedia.Set(JIDVDMedia.Property.SET_MEDIA_CLOSE, status);
			mGoState = ScanStatus.STOP;
		} else if( mSkuInstance.useAuthentication() ) {
			// Authentication comes first, and its reply already carries the server version, so
			// GET_SERVER_VERSION is not used on that path.
			mGoState = ScanStatus.INPUT_PINCODE_N_DO_AUTH ;
		} else if( mSkuInstance.checkServerVersion() ) {
			mGoState = ScanStatus.GET_SERVER_VERSION ;
		} else {
			mGoState = ScanStatus.CONFIRM_BOOKMARK_PLAY ;
		}
		// Reposted for every branch; on STOP, mLauncher runs and does nothing.
		mMsgHandler.postDelayed(mLauncher, 0);
	}

	private void __confirmBookmarkPlay() {
		// if bookmark exist, popup confirmation dialog.
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
      	// Both buttons go on to START_PLAYBACK. Yes keeps the saved position, and No makes
      	// __startPlayer delete it.
      	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      		public void onClick(DialogInterface dialog, int which) {
	      		dialog.dismiss();
	            switch (which) {
	              case DialogInterface.BUTTON_POSITIVE:
	            	  	// Resume Playback
	            	  	mIsBookmarkExist = true;
	            	  	break;
	              case DialogInterface.BUTTON_NEGATIVE:
	            		mIsBookmarkExist = false;
	            	  	break;
	            }
	            mGoState = ScanStatus.START_PLAYBACK;
	            mMsgHandler.postDelayed(mLauncher, 0);
	       	}
      	};
		builder.setPositiveButton(R.string.yesBtn, listener);
		builder.setNegativeButton(R.string.noBtn, listener);
      	// Not cancelable, so one of the two buttons always runs and the run cannot stall here.
      	builder.setCancelable(false);
      	builder.setMessage(R.string.continueFromLastPosMsg);
      	builder.show();
	}
	
	private void __startPlayer( String szSvrIP, String szBookmarkPath ) {
		// Start the video controller
		mLog.i(mLogTag, "Playback Url: " + szSvrIP + ", bmark: " + szBookmarkPath);

    	Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // The server address travels under "PATH" and the bookmark path under "Bookmark", both as
        // intent extras for SDLWifiActivity.
        bundle.putString("PATH", szSvrIP);

        // Set bookmark; delete it when playback should not resume.
	    if( szBookmarkPath != null ) {
	    	bundle.putString("Bookmark", szBookmarkPath);
	    	mLog.d(mLogTag, "set bmark: " + szBookmarkPath + " resume: "+ mIsBookmarkExist );
	    	// When resume was declined, the file is deleted before launch, but its path is still
	    	// passed.
	    	if( !mIsBookmarkExist ) {
	    		new File(szBookmarkPath).delete();
		    	mLog.d(mLogTag, "delete bmark: " + szBookmarkPath );
	    	}
	    }
        intent.putExtras(bundle);
		intent.setClass(this,SDLWifiActivity.class);
		startActivity(intent);
	}

    private void __showAboutDialog() {
		// Show AboutDialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		View aboutView = inflater.inflate(R.layout.about_view, null);
		builder.setTitle(R.string.aboutTitle);
		TextView aboutText=(TextView)aboutView.findViewById(R.id.aboutTxtView);
		// Uses the version name read in onCreate, so it relies on m_PackageInfo being set before
		// the dialog can open.
		String szAbout = getString(R.string.productName) + " " + m_PackageInfo.versionName + "\n" + getString(R.string.onlineManual);
		aboutText.setText( szAbout );
		builder.setView(aboutView);
		AlertDialog dialog = builder.create();
		dialog.setCancelable( true );
		dialog.setCanceledOnTouchOutside( true );
		dialog.show();
    }
    
	private void __showExpirationDialog() {
		// Show Expiration Dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.trialExpiredMsg);
		builder.setPositiveButton(R.string.yesBtn,new DialogInterface.OnClickListener() {  
	         public void onClick(DialogInterface dialog, int which) {
	             dialog.dismiss();  
	         }
	     }); 
		
		AlertDialog dialog = builder.create();
		dialog.setCancelable( true );
		dialog.setCanceledOnTouchOutside( true );
		dialog.show();
	}
	

	// Adjusts the list view height to fit its items, limited to nMaxHeight
	private int adjustHieght(ListView myListView, int nMaxHeight) {
		// With no adapter, returns MATCH_PARENT and leaves the list's params unchanged.
		ListAdapter myListAdapter = myListView.getAdapter();
		if (myListAdapter == null) {
			return ViewGroup.LayoutParams.MATCH_PARENT;
		}
		// measure every item for the total size
		int totalHeight = 0;
		// Rows are measured at the list's current width. UNSPECIFIED height lets each row report
		// its full natural height.
		int widthSpecification =
			View.MeasureSpec.makeMeasureSpec(myListView.getWidth(), View.MeasureSpec.UNSPECIFIED);

		for (int size = 0; size < myListAdapter.getCount(); size++) {
			View listItem = myListAdapter.getView(size, null, myListView);
			listItem.measure(widthSpecification, View.MeasureSpec.UNSPECIFIED);
			totalHeight += listItem.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = myListView.getLayoutParams();
		// Example: three 100-pixel rows with 2-pixel dividers give 300 + 2*2 = 304, then the cap
		// applies, such as 1152 on a 1920-pixel-high display.
		params.height = totalHeight + (myListView.getDividerHeight() * (myListAdapter.getCount() - 1));
		if( params.height > nMaxHeight ) {
			params.height = nMaxHeight ;
		}
		myListView.setLayoutParams(params);
		myListView.requestLayout();

		return params.height ;
	}

	private void InitUI() {
		Point size = new Point();
        this.getWindowManager().getDefaultDisplay().getSize( size );
        // Integer maths: 1920*3/5 = 1152.
        mMaxHeight = size.y*3/5 ;
        
    	HashMap<String,String> item0 = new HashMap<String,String>();
        item0.put( "device", "Please pull down to refresh" );
        item0.put( "url", "" );
        item0.put( "img", String.valueOf(R.drawable.ic_search) );
    	mArrayslist.add(item0);
        // The adapter holds mArrayslist itself, which is why later scans refill that list instead
        // of building a new adapter.
        SimpleAdapter deviceAdapter = new SimpleAdapter(this.getBaseContext(), mArrayslist, R.layout.affichageitem,
             new String[] {"img", "device", "url"}, new int[] {R.id.img, R.id.device, R.id.url });
       	ListView availableServers = (ListView)findViewById(R.id.listView1);
       	availableServers.setAdapter(deviceAdapter);
       	availableServers.setTextFilterEnabled(true);
       	availableServers.setOnItemClickListener(new ListView.OnItemClickListener() {
       	    public void onItemClick(AdapterView<?> myAdapter, View myView, int myItemInt, long mylng) {
       	        // The row's map; its "url" is the address that was probed during the scan.
       	        HashMap<String,String> selectedFromList = (HashMap<String,String>)(myAdapter.getItemAtPosition(myItemInt));
       	        int[] status = {0};
                // A null reply or nonzero status leaves mServerIP unchanged, which is null after
                // listAvailableServers.
                byte[] resp = mDVDMedia.Get(JIDVDMedia.Property.GET_MEDIA_URL, status, selectedFromList.get("url")) ;
       	        if( resp!=null && status[0]==0 ) {
       	        	mServerIP = new String(resp, 0, resp.length);
       	        }
       	        mLog.i(mLogTag, "Server IP: " + mServerIP );
       	        
       	        // check disc
       	        mGoState = ScanStatus.LOCK_DISC;
           	    // Any row click starts the disc check, including a click on a placeholder row.
           	    mMsgHandler.postDelayed(mLauncher, 0);
       	    }
        });

       	// Initial height of the list for its single placeholder row, reused below for the frame.
       	int num = adjustHieght(availableServers, mMaxHeight);

        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
            	// Pull-to-refresh restarts from a scan, whatever state the machine was in.
            	mGoState = ScanStatus.SCAN_SERVERS;  	
        		mMsgHandler.postDelayed(mLauncher, 0);
            }
        });
        mSwipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        mSwipeLayout.setProgressBackgroundColorSchemeResource(android.R.color.holo_blue_light);

        // re-size layout
        mFrameLayout = (FrameLayout)findViewById(R.id.frame_container);
        ViewGroup.LayoutParams params = mFrameLayout.getLayoutParams();
        params.height = num;
        mFrameLayout.setLayoutParams(params);
        mFrameLayout.requestLayout();

        // A second list used as a small menu, styled with the same row layout as the server list.
        final ListView listViewMenu = (ListView)findViewById(R.id.listView2);
        ArrayList<HashMap<String,String> > menuList = new ArrayList<HashMap<String,String> >();
    	HashMap<String,String> item = new HashMap<String,String>();
        item.put( "device", getString(R.string.aboutLabel));
        item.put( "url", "" );
        item.put( "img", String.valueOf(R.drawable.ic_about_btn1) );
        menuList.add(item);
    	HashMap<String,String> item1 = new HashMap<String,String>();
        item1.put( "device", getString(R.string.buyAndRestoreLabel));
        item1.put( "url", "" );
        item1.put( "img", String.valueOf(R.drawable.ic_purchase_btn1) );
        menuList.add(item1);
        SimpleAdapter aboutAdapter = new SimpleAdapter(this.getBaseContext(), menuList, R.layout.affichageitem,
             new String[] {"img", "device", "url"}, new int[] {R.id.img, R.id.device, R.id.url});
       	listViewMenu.setAdapter( aboutAdapter );
       	adjustHieght(listViewMenu, mMaxHeight);
		listViewMenu.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
       	    public void onItemClick(AdapterView<?> myAdapter, View myView, int myItemInt, long mylng) {
       	        HashMap<String,String> selectedFromList = (HashMap<String,String>)(myAdapter.getItemAtPosition(myItemInt));
				// The first row is About
				if( myItemInt == 0 ) {
					// Row 0 opens About and returns; any other row falls through to the generic
					// dialog below.
					__showAboutDialog();
					return;
				}

				// Other rows only show a dialog naming the chosen entry.
				AlertDialog.Builder builder = new AlertDialog.Builder(ActivityPrepareWifi.this);
				builder.setTitle("Click item");
				builder.setMessage("Choose : "+selectedFromList.get("device"));
				builder.setPositiveButton("Ok", null);
				builder.show();
       	    }
		});
	}

	// -------------------------------- activity lifecycle linked --------------------------------
    @Override
	public void onCreate(Bundle savedInstanceState) {
		mLog.v(mLogTag, "onCreate()");
		super.onCreate(savedInstanceState);
		// SkuBase reads the activity's resources, which exist only from onCreate on.
		mDVDMedia = new JDVDMediaWifi(SkuBase.getInstance(this));

		// The layout must be set before InitUI, because InitUI looks up its views by id.
		setContentView(R.layout.activity_wifi);
		
		InitUI();

    	// Read before the first scan; the version check and the About dialog both use it.
    	m_PackageInfo = Env.getPackageInfo( this ) ;
    	
    	//firstly scan for servers
    	mGoState = ScanStatus.SCAN_SERVERS;  	
		// Starts the first scan. SCAN_SERVERS does nothing when the SKU does not allow Wi-Fi
		// servers.
		mMsgHandler.postDelayed(mLauncher, 0);
	}
    
	@Override
	public void onRestart() {
        mLog.i(mLogTag, "onRestart()");
        super.onRestart();
		
    	// Visibility is worked out again on restart, so a purchase made elsewhere hides the ads.
    	__updateAdVisibility();
	}
	
	@Override
	public void onDestroy() {
        mLog.i(mLogTag, "onDestroy()");
        destroyAd();
        super.onDestroy();
	}

	@Override
	public void onPause() {
        mLog.i(mLogTag, "onPause()");
        // pause ad first.
        pauseAd();
        super.onPause();
	}
    
	@Override
	public void onResume() {
        mLog.i(mLogTag, "onResume()");
        super.onResume();
	    resumeAd();
    }
    
    public boolean onCreateOptionsMenu(Menu menu) {
    	return false;
    }

    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	return super.onOptionsItemSelected(item);
    }
    
    private void __updateAdVisibility() {
    	boolean bPurchased = mSkuInstance.getPaymentStatus(getApplicationContext());
    	int nSerialType = mSkuInstance.getLicenseCheckPolicy() ;
    	// Ads are hidden when purchased or for license policies 32, 33 and 37; any other policy
    	// shows them.
    	if( bPurchased || nSerialType==32 || nSerialType==33 || nSerialType==37 ) {
    		setAdVisibility(View.GONE);    		
    	} else {
    		setAdVisibility(View.VISIBLE);
    	}
    }

    // --------------------------------------- Main control logic -------------------------------------- //
	private JIDVDMedia mDVDMedia = null ;

	/**
	 * Passes all messages to the base class.
	 */
	protected boolean processMsg(Message msg) {
    	return super.processMsg( msg ) ;
    }

    // State machine driving server scan, disc check and playback start.
    private Runnable mLauncher = new Runnable() {
        @Override
        public void run() {
        	// STOP, and any state without a case, does nothing. The machine waits until a click,
        	// refresh, dialog or worker posts it again.
        	switch( mGoState ) {
        	case SCAN_SERVERS :
        		__scanServers() ;
        		break ;
        	case TRAIL_VERSION_EXPIRATION :
        		__handleExpiration();
        		break ;
        	case LIST_AVAILABLE_SERVERS :
        		// An empty result shows one toast: no Wi-Fi address, a missing serial under policy
        		// 33, or no server found.
        		if( mServerList.isEmpty() ) {
                	if( mSkuInstance.allowWifiServer() ) {
                		if( mClientIP == null ) {
                			toastMsgShort(R.string.wifiIsNotAvailableToast);
                    		mGoState = ScanStatus.STOP ;
                    	} else if( mSkuInstance.getLicenseCheckPolicy() == 33 && Env.getPlayerSN(getApplicationContext()).compareTo("")==0 ) {
                			// Policy 33 with an empty stored serial gets the invalid-serial toast
                			// and then __inputSN.
                			toastMsgShort(R.string.invalidSerialToast);
                			__inputSN() ;
                    	} else {
                    		toastMsgShort(R.string.noServerFoundToast);
                    	}
                	}
            		// Every empty-list branch ends in STOP without a repost.
            		mGoState = ScanStatus.STOP ;
        		} else {
        			// wait for server selection
        			listAvailableServers();
        		}
        		break ;
        	case LOCK_DISC :
        		__lockDisc() ;
        		break ;
        	case CHECK_BOOKMARK :
        		__checkBookmark() ;
        		break ;
		    case INPUT_PINCODE_N_DO_AUTH:
				__inputPincode_n_DoAuth() ;
				break ;
			case GET_SERVER_VERSION:
				__requestServerVersion() ;
				break ;
			case CHECK_AUTH_RESULT:
				__checkAuthResult();
				break ;
			case CHECK_SERVER_COMPATIBILTY:
				__checkServerCompatibility();
				break;
    	    case CONFIRM_BOOKMARK_PLAY :
    	    	// A timeout or a missing bookmark path closes the session and stops with the
    	    	// server-lost toast.
    	    	if( mIsDiscInfoRetrievalTimeout) {
	            	toastMsgShort(R.string.serverLostToast);
					int[] status = {0};
					mDVDMedia.Set(JIDVDMedia.Property.SET_MEDIA_CLOSE, status);
					mGoState = ScanStatus.STOP;
    	    	} else if( mBookmarkPath == null ) {
            		mLog.e(mLogTag, "server state error!");
	            	toastMsgShort(R.string.serverLostToast);
					int[] status = {0};
					mDVDMedia.Set(JIDVDMedia.Property.SET_MEDIA_CLOSE, status);
					mGoState = ScanStatus.STOP;
				} else if( mIsBookmarkExist ) {
    	    		// An existing bookmark asks the user first. Otherwise playback starts with
    	    		// mIsBookmarkExist false.
    	    		__confirmBookmarkPlay() ;
				} else {
					mGoState = ScanStatus.START_PLAYBACK;
					mMsgHandler.postDelayed(mLauncher, 0);
				}
    	    	break ;
    	    case START_PLAYBACK :
            	// Uses the address from the clicked row and the path from __lockDisc.
            	__startPlayer(mServerIP, mBookmarkPath) ;
    	    	break ;
        	}
        }
    };

    /**
     * Orders pairs by name, comparing char values in order; when one name is a prefix of the
     * other, the shorter comes first. Example: "DVD" against "DVD2" matches on 3 chars, then 3 < 4
     * gives -1.
     */
    class SortElements implements Comparator<Object>
    {
        public int compare(Object element1, Object element2)
        {
            char[] s1 = ((Pair<String, String>) element1).first.toCharArray();
            char[] s2 = ((Pair<String, String>) element2).first.toCharArray();

            int len1 = ((Pair<String, String>) element1).first.length();
            int len2 = ((Pair<String, String>) element2).first.length();

            int n = len1 < len2 ? len1 : len2;

            int i = 0;
            while (i < n)
            {
                if (s1[i] > s2[i])
                    return 1;
                else if (s1[i] < s2[i])
                    return -1;
                i++;
            }

            if (len1 < len2)
                return -1;
            else if (len1 > len2)
                return 1;

            return 0;
        }
    }

    public class MediaTask extends AsyncTask<Void,Integer,Vector<Pair<String,String>>> {
    	/**
    	 * Found in onPreExecute only when the SKU has no external server locator; otherwise no
    	 * progress is shown.
    	 */
    	private ProgressBar mProgressBar = null ;
    	private Activity mActivity = null ;
    	
    	MediaTask(){
    		mActivity = ActivityPrepareWifi.this ;
    	}
    	
    	private String[] FindMediaIP() {
        	// Find the local IP and build all addresses of its subnet
        	String szClientIP = mClientIP = Env.GetDeviceWifiIP( mActivity.getApplicationContext() );
        	if( szClientIP == null ) {
        		return null ;
        	}
        	
            // Keeps everything up to and including the last dot, so a client ending in ".20"
            // yields a prefix to which 1 through 255 are appended.
            String substr = szClientIP.substring(0,szClientIP.lastIndexOf(".")+1);
            String mediaIP[] = null ;
            if( substr != null ) {
            	mediaIP = new String[255] ;
            	for( int i=0 ; i<mediaIP.length ; i++ ) {
            		mediaIP[i]=(substr+(i+1));
            	}
            }

            return mediaIP;
    	}

        // Splits the trial reply into its three '#'-separated fields
    	private String[] ParseTrialInfo( byte[] allMsg ) {
    		if( allMsg == null ) {
    			return null ;
    		}

    		// StringTokenizer treats repeated '#' as one separator, so "a##c" gives "a", "c" and
    		// null rather than an empty middle field.
    		StringTokenizer token = new StringTokenizer(new String(allMsg,0,allMsg.length), "#" );
    		String[] trialInfo = new String[3] ;
    		trialInfo[0] = token.hasMoreTokens()?token.nextToken():null ;
    		trialInfo[1] = token.hasMoreTokens()?token.nextToken():null ;
    		trialInfo[2] = token.hasMoreTokens()?token.nextToken():null ;

    		return trialInfo ;
    	}
    	
    	private boolean mbIsExpired = false ;
    	private String mszExpirationInfo = null ;

    	private byte[] GetTrialDeviceName( byte[] allMsg, String szAppInfo ) {
    		String[] trialInfo = ParseTrialInfo( allMsg ) ;

            // A negative second field marks the trial as expired. Only the first such reply is
            // recorded, joined with this handset's info.
            if( trialInfo[0]!=null && trialInfo[1]!=null && Long.valueOf(trialInfo[1])<0 && mbIsExpired==false ) {
            	mbIsExpired = true ;
            	mszExpirationInfo = trialInfo[0]+"#"+trialInfo[1]+"#"+szAppInfo ;
            }

            // The third field is the server's display name; null makes the caller drop that
            // server.
            return (trialInfo[2]!=null? trialInfo[2].getBytes():null) ;
    	}

		@Override
		protected void onPreExecute() {
        	super.onPreExecute();
        	
        	if( mProgressBar == null && mSkuInstance.hasExternalSvrLocator()==false ) {
        		mProgressBar = (ProgressBar)findViewById(R.id.progressBar1);
        	} 
        	if( mProgressBar != null ) {
            	mProgressBar.setProgress(0);
            	// Max 255 matches one tick per probed address.
            	mProgressBar.setMax(255);
            	mProgressBar.setVisibility(ProgressBar.VISIBLE);
        	}
		}

        @Override
		protected Vector<Pair<String,String> > doInBackground(Void... arg0) {
        	// Find the local subnet addresses to query
        	final String[] mediaIP = FindMediaIP() ;
        	
        	if( mediaIP != null ) {
            	// Purchased copies identify by device name, others by the Wi-Fi MAC address.
            	boolean bPurchased = mSkuInstance.getPaymentStatus( getApplicationContext() ) ;
            	int nSerialType = mSkuInstance.getLicenseCheckPolicy() ;

            	// WIFI Display Name
        		final String szAppInfo = bPurchased? Env.GetDeviceName() : Env.getWifiMacAddr( getApplicationContext() ) ;
        		String szSubmitInfo = szAppInfo + '#' + getString(R.string.skuCode);
        		// The service id depends on the license policy. Policy 33 also appends the stored
        		// serial, and policy 34 uses another id only while unpurchased.
        		Integer nServiceId = 32769 ;
        		if( nSerialType == 33 ) {
        			nServiceId = 32799 ;
        			szSubmitInfo += '#' + Env.getPlayerSN(getApplicationContext());
        		} else if( nSerialType == 34 && bPurchased==false) {
        			nServiceId = 32795 ;
        		}
            	final Integer nProductServiceId = nServiceId ;
        		final String szSubmitMsg = szSubmitInfo ;

    	        // After scan, list all servers IP.
    	        final Vector<Pair<String,String> > vMedia = new Vector<Pair<String,String> >();

				// One thread per subnet address, so 255 probes run at once.
				Thread[] threads = new Thread[mediaIP.length];
				for( int i=0 ; i<mediaIP.length; i++ ) {
          			final String szSvrIp = mediaIP[i];
					threads[i]= new Thread(new Runnable() {
						@Override
           				public void run() {
							int[] status = new int[]{-1, 0};
           					byte[] resp = mDVDMedia.Set( JIDVDMedia.Property.SET_MEDIA_SEARCH, status, szSvrIp, nProductServiceId, szSubmitMsg);
			           		// A null reply with status -5 clears the stored player serial.
			           		if( resp==null && status[0]==-5 ) {
			           			Env.setPlayerSN(getApplicationContext(), "");
			           		}
           					// Only replies to the trial service id are parsed for expiry; the rest
           					// are used as the name directly.
           					if( resp != null && nProductServiceId.intValue() == 32795 ) {
           						resp = GetTrialDeviceName( resp, szAppInfo ) ;
           					}
           					if( resp != null ) {
			           			// Vector's addElement is synchronized, so the probe threads can
			           			// append at the same time.
			           			vMedia.addElement( Pair.create(new String(resp,0,resp.length),szSvrIp) );
			           		}
							// One tick per probe, whether or not it found a server.
							MediaTask.this.publishProgress(0);
           				}
       				});
		        	threads[i].start();
		        }

				// Waits for every probe. An interrupt stops the waiting and returns whatever was
				// collected so far.
				for (int i = 0; i < threads.length; i++) {
					try {
						threads[i].join();
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}
				}

				return vMedia;
        	}

			// Null when the handset has no Wi-Fi address.
			return null;
        }
        
        @Override
        protected void onProgressUpdate(Integer...progress) {
        	if( mProgressBar != null ) {
        		mProgressBar.incrementProgressBy( 1 );
        	}
        	super.onProgressUpdate(progress);
        }
        
        @Override
		protected void onPostExecute(Vector<Pair<String,String> > vMedia) {
        	if( mProgressBar != null ) {
        		mProgressBar.setVisibility(ProgressBar.GONE);
        	}

        	// On expiry, sends the expiration info to each server found, clears the list and
        	// switches to TRAIL_VERSION_EXPIRATION.
        	if( mbIsExpired ) {
        		int nSize = mszExpirationInfo.length() ;
        		for( Pair<String,String> media: vMedia ) {
        			int[] status = new int[] {-1, 0};
                	RemoteCss.execCmd( media.second, status, 32797,
                			mszExpirationInfo.getBytes(), nSize );
        		}
        		vMedia.clear();
        		mGoState = ScanStatus.TRAIL_VERSION_EXPIRATION ;
        	} else {
            	// Sort list by device name
        		mArrayslist.clear();
            	if( vMedia != null && vMedia.size()!=0 ) {
	            	// Sorting before appending keeps mServerList, and so the ListView rows, in
	            	// name order.
	            	Collections.sort( vMedia, new SortElements() );
            	}
            	
            	if( vMedia != null ) {
		            for( Pair<String,String> media: vMedia ) {
						mServerList.addElement(media);
		            }
            	}

	        	// Advances only if the machine is still in SCAN_SERVERS, so another state set
	        	// meanwhile is kept.
	        	if( ScanStatus.SCAN_SERVERS == mGoState ) {
	        		mGoState = ScanStatus.LIST_AVAILABLE_SERVERS ;
	        	}
	            
            	//construct all devices in the listview
            	for( int i=0; i<mServerList.size(); i++ )
				{
					// Each server becomes a row whose "url" holds its probed address for the click
					// handler.
					HashMap<String,String> tmpHash = new HashMap<String,String>();
					tmpHash.put("device" , mServerList.get(i).first );
					tmpHash.put("url"    , mServerList.get(i).second );
					tmpHash.put("img"	 , String.valueOf(R.drawable.ic_dvdwifi) );
					mArrayslist.add(tmpHash);
				}
        	}
        	// Runs the state chosen above, either the server listing or the expiry step.
        	mMsgHandler.postDelayed(mLauncher, 0);

        	// Stops the pull-to-refresh spinner whatever the outcome.
        	mSwipeLayout.setRefreshing(false);
		}
    }

    private void __inputSN() {
    }

}
