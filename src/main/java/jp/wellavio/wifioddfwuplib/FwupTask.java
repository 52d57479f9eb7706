/*
 * Runs a firmware update as an AsyncTask. The worker thread posts dialogs to the main thread and
 * blocks on a shared monitor until the user answers. It then uploads a body joined from three raw
 * resources (head, firmware, tail) and polls the device for status and then progress. Declining
 * the confirm dialog cancels the task, so onCancelled reports RESULT_FIRST_USER. Otherwise
 * doInBackground returns an error flag that onPostExecute turns into a result code. The two dialog
 * fields are shared between posted runnables, the worker and the completion callbacks.
 */
package jp.wellavio.wifioddfwuplib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Enumeration;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Void input, Integer progress type and Boolean result, where the result is true when the update
 * failed. Progress reaches the screen through mHandler and mDialog2 rather than publishProgress,
 * which this class does not call.
 */
public class FwupTask extends AsyncTask<Void, Integer, Boolean> {
	private static String TAG = "FwupTask";
	
	/**
	 * Called after the result listener, in both onPostExecute and onCancelled, with no result
	 * code.
	 */
	public interface IFwupCallbackListenerForUtil {
		public void onFinish();
	}
	
	/**
	 * Receives RESULT_OK or RESULT_CANCELED from onPostExecute, or RESULT_FIRST_USER from
	 * onCancelled.
	 */
	public interface IFwupCallbackListener {
		public void onFinish(int result);
	}
	
	private Context mContext = null;
	/**
	 * Every runnable posted through this handler builds or updates dialogs on the UI thread, in
	 * the order it was posted.
	 */
	private Handler mHandler = null;
	private Resources mResource = null;;
	/**
	 * Holds the confirm dialog first and later the result dialog; the worker dismisses and clears
	 * it after each wait.
	 */
	private Dialog mDialog = null;
	/**
	 * Progress dialog with a max of 100, so the device's percentage is set on it unchanged.
	 */
	private ProgressDialog mDialog2 = null;
	/**
	 * Values 1 to 4 pick firmware1, firmware2, firmware4 or firmware6. Any other value skips the
	 * upload and polling, so the error flag stays false.
	 */
	private int mType;
	
	private IFwupCallbackListener mCallbackListener = null;
	private IFwupCallbackListenerForUtil mCallbackListenerForUtil = null;
	
	/**
	 * Constructor
	 */
	public FwupTask(
		Context context, 
		int type,
		IFwupCallbackListener callbackListener,
		IFwupCallbackListenerForUtil callbackListenerForUtil) 
	{
		mContext = context;
		// getMainLooper ties the handler to the UI thread even when the constructor runs on
		// another thread.
		mHandler = new Handler(mContext.getMainLooper());
		mResource = mContext.getResources();
		mType = type;
		mCallbackListener = callbackListener;
		mCallbackListenerForUtil = callbackListenerForUtil;
	}
	
	/**
	 * AsyncTask kicks off.
	 */
	@Override
	protected Boolean doInBackground(Void... params) {
		
		// Monitor shared with both dialogs' listeners. The worker waits on it, and a button or
		// cancel listener notifies it to let the worker go on.
		final Object ev = new Object();
		
		mHandler.post(
			new Runnable() {
				@Override
				public void run() {
				
					mDialog = new AlertDialog.Builder(mContext)
						.setTitle(R.string.fwup_title)
						.setMessage(R.string.fwup_confirm)
						.setCancelable(true)
						.setPositiveButton(
							R.string.select_yes,
							new OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									synchronized (ev) {
										ev.notifyAll();
									}
								}
							}
						)
						.setNegativeButton(
							R.string.select_no,
							new OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Cancelling before notifying makes isCancelled() true by the
									// time the worker wakes and checks it.
									cancel(true);
									synchronized (ev) {
										ev.notifyAll();
									}
								}
							}
						)
						.setOnCancelListener(
							new OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									cancel(true);
									synchronized (ev) {
										ev.notifyAll();
									}
								}
							}
						)
						.show();
				}
			}
		);
		
		synchronized (ev) {
			try {
				// Blocks the worker until the user answers. An interrupt also ends the wait, and
				// the code goes on as if the user had answered.
				ev.wait();
			} catch (InterruptedException e) {
				// ignore
			}
		}
		
		mDialog.dismiss();
		mDialog = null;
		
		// After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so this null
		// is never delivered as a result.
		if (isCancelled()) return null;
		
		mHandler.post(
			new Runnable() {
				@Override
				public void run() {
					mDialog2 = new ProgressDialog(mContext);
					mDialog2.setTitle(R.string.fwup_title);
					mDialog2.setMessage(mResource.getText(R.string.fwup_writting));
					mDialog2.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					mDialog2.setMax(100);
					mDialog2.setCancelable(false);
					mDialog2.show();
				}
			}
		);
		
		// Posted after the runnable that shows mDialog2. The main looper runs them in order, so
		// the dialog already exists when its window gets the keep-screen-on flag.
		mHandler.post(
			new Runnable() {
				@Override
				public void run() {
					mDialog2.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		// 画面が落ちないようにする。
				}
			}
		);
		
		// Set by any failed step below. Each later step for the same type runs only while this is
		// false, and its final value becomes the task's result.
		boolean error = false;
		
		if (mType == 1) {
			HttpClient client = new DefaultHttpClient();
			
			try {
				// Opens the three parts of the request body; only the middle one differs between
				// types.
				final InputStream headStream = mResource.openRawResource(R.raw.multipart_head);
				InputStream firmwareStream = mResource.openRawResource(R.raw.firmware1);
				final InputStream tailStream = mResource.openRawResource(R.raw.multipart_tail);
				
				// The enumeration yields head, firmware and tail in that order and reports no more
				// after the third, so the stream reads them back to back.
				SequenceInputStream multipartStream = new SequenceInputStream(
					new Enumeration<InputStream>() {
						private int mCount = 0;
						
						@Override
						public boolean hasMoreElements() {
							return (mCount < 3);
						}
						@Override
						public InputStream nextElement() {
							if (++mCount == 1) return headStream;
							if (mCount == 2) return firmwareStream;
							if (mCount == 3) return tailStream;
							return null;
						}
					}
				);
				
				// The content length is the sum of what each stream reports as available before
				// any is read, e.g. 300 + 1,048,576 + 50 = 1,048,926 bytes.
				int available = headStream.available() + firmwareStream.available() + tailStream.available();
				InputStreamEntity entity = new InputStreamEntity(multipartStream, available);
				
				HttpPost post = new HttpPost(FwupUtil.OddNetwork1_PostUrl);
				post.setEntity(entity);
				
				HttpResponse response = client.execute(post);
				
				// Any status other than 200 counts as a failed upload, and the status and progress
				// polling below are then skipped.
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					error = true;
				}
			} catch (ClientProtocolException e) {
				error = true;
			} catch (IOException e) {
				error = true;
			} finally {
				// Releases the client's connections whatever the outcome, including after an
				// exception.
				client.getConnectionManager().shutdown();
			}
			
			if (!error) {
				// 3秒後にStatusを問い合わせる。
				String status = null;
				boolean interrupted = false;
				
				try {
					// If this sleep is interrupted, the status loop never runs, status stays null
					// and the update is marked failed.
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					interrupted = true;
				}
				
				// Makes up to 10 status reads, each with 3000 as the timeout and a 1000 ms sleep
				// between them. For example, "updating" on the 4th read stops the loop, because
				// the match ignores case.
				for (int i = 0; !interrupted && i < 10; i++) {
					try {
						status = MiscFunc.HttpGetString(FwupUtil.OddNetwork1_StatusUrl, 3000);
						
						if (status != null && status.equalsIgnoreCase("Updating")) {
							break;
						}
						
						Thread.sleep(1000);
						
					} catch (InterruptedException e) {
						break;
					}
				}
				
				// 10回やっても "Updating" を返してくれないときはエラー
				if (status == null || !status.equalsIgnoreCase("Updating")) {
					Log.e(TAG, "Update failed (status : " + status + " )");
					error = true;
				}
			}
			
			if (!error) {
				// Each pass of this loop is one round, and there is no limit on rounds. Polling
				// goes on as long as every round yields a reading from 0 to 99.
				while (true) {
					boolean success = false;
					boolean polled = false;
					
					// Up to 11 reads per round. A null or non-numeric reply or a value outside
					// 0–100 is retried at once. A value of -1 ends the round without a reading,
					// and so does using up all 11 tries; both set error.
					for (int i = 0; i <= 10; i++) {
						String percentage = MiscFunc.HttpGetString(FwupUtil.OddNetwork1_ProgressUrl, 2000);
						if (percentage == null || !percentage.matches("-?\\d{1,3}")) continue;
						
						// The regex allows at most three digits with an optional minus sign, so
						// the value lies in -999 to 999 and parsing cannot overflow.
						int progress = Integer.valueOf(percentage);
						
						// -1 はエラー
						if (progress == -1) break;
						
						if (progress < 0 || 100 < progress) continue;
						
						// Updates the dialog on the UI thread. The null check covers the dialog
						// being cleared before the runnable runs.
						mHandler.post(
							new Runnable() {
								@Override
								public void run() {
									if (mDialog2 != null) mDialog2.setProgress(progress);
								}
							}
						);
						
						// Reaching 100 is the only way this phase ends with success.
						if (progress == 100) {
							success = true;
							break;
						}
						
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
						
						// One accepted reading ends the round after a 100 ms pause, so the next
						// round starts a fresh set of up to 11 tries.
						polled = true;
						break;
					}
					
					if (success) {
						break;
					}
					else if (!polled) {
						error = true;
						break;
					}
				}
			}
		}
		
		// Same upload, status wait and progress polling as type 1, sending firmware2 to the same
		// post URL.
		if (mType == 2) {
			HttpClient client = new DefaultHttpClient();
			
			try {
				final InputStream headStream = mResource.openRawResource(R.raw.multipart_head);
				InputStream firmwareStream = mResource.openRawResource(R.raw.firmware2);
				final InputStream tailStream = mResource.openRawResource(R.raw.multipart_tail);
				
				SequenceInputStream multipartStream = new SequenceInputStream(
					new Enumeration<InputStream>() {
						private int mCount = 0;
						
						@Override
						public boolean hasMoreElements() {
							return (mCount < 3);
						}
						@Override
						public InputStream nextElement() {
							if (++mCount == 1) return headStream;
							if (mCount == 2) return firmwareStream;
							if (mCount == 3) return tailStream;
							return null;
						}
					}
				);
				
				int available = headStream.available() + firmwareStream.available() + tailStream.available();
				InputStreamEntity entity = new InputStreamEntity(multipartStream, available);
				
				HttpPost post = new HttpPost(FwupUtil.OddNetwork1_PostUrl);
				post.setEntity(entity);
				
				HttpResponse response = client.execute(post);
				
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					error = true;
				}
			} catch (ClientProtocolException e) {
				error = true;
			} catch (IOException e) {
				error = true;
			} finally {
				client.getConnectionManager().shutdown();
			}
			
			if (!error) {
				// 3秒後にStatusを問い合わせる。
				String status = null;
				boolean interrupted = false;
				
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					interrupted = true;
				}
				
				for (int i = 0; !interrupted && i < 10; i++) {
					try {
						status = MiscFunc.HttpGetString(FwupUtil.OddNetwork1_StatusUrl, 3000);
						
						if (status != null && status.equalsIgnoreCase("Updating")) {
							break;
						}
						
						Thread.sleep(1000);
						
					} catch (InterruptedException e) {
						break;
					}
				}
				
				// 10回やっても "Updating" を返してくれないときはエラー
				if (status == null || !status.equalsIgnoreCase("Updating")) {
					// Logs the last status seen, which is null if no read returned anything.
					Log.e(TAG, "Update failed (status : " + status + " )");
					error = true;
				}
			}
			
			if (!error) {
				while (true) {
					boolean success = false;
					boolean polled = false;
					
					for (int i = 0; i <= 10; i++) {
						String percentage = MiscFunc.HttpGetString(FwupUtil.OddNetwork1_ProgressUrl, 2000);
						if (percentage == null || !percentage.matches("-?\\d{1,3}")) continue;
						
						int progress = Integer.valueOf(percentage);
						
						// -1 はエラー
						if (progress == -1) break;
						
						if (progress < 0 || 100 < progress) continue;
						
						mHandler.post(
							new Runnable() {
								@Override
								public void run() {
									if (mDialog2 != null) mDialog2.setProgress(progress);
								}
							}
						);
						
						if (progress == 100) {
							success = true;
							break;
						}
						
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
						
						polled = true;
						break;
					}
					
					if (success) {
						break;
					}
					else if (!polled) {
						error = true;
						break;
					}
				}
			}
		}
		
		// Same flow as type 1, sending firmware4.
		if (mType == 3) {
			HttpClient client = new DefaultHttpClient();
			
			try {
				final InputStream headStream = mResource.openRawResource(R.raw.multipart_head);
				InputStream firmwareStream = mResource.openRawResource(R.raw.firmware4);
				final InputStream tailStream = mResource.openRawResource(R.raw.multipart_tail);
				
				SequenceInputStream multipartStream = new SequenceInputStream(
					new Enumeration<InputStream>() {
						private int mCount = 0;
						
						@Override
						public boolean hasMoreElements() {
							return (mCount < 3);
						}
						@Override
						public InputStream nextElement() {
							if (++mCount == 1) return headStream;
							if (mCount == 2) return firmwareStream;
							if (mCount == 3) return tailStream;
							return null;
						}
					}
				);
								
				int available = headStream.available() + firmwareStream.available() + tailStream.available();
				InputStreamEntity entity = new InputStreamEntity(multipartStream, available);
				
				HttpPost post = new HttpPost(FwupUtil.OddNetwork1_PostUrl);
				post.setEntity(entity);
				
				HttpResponse response = client.execute(post);
				
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					error = true;
				}
			} catch (ClientProtocolException e) {
				error = true;
			} catch (IOException e) {
				error = true;
			} finally {
				client.getConnectionManager().shutdown();
			}
			
			if (!error) {
				// 3秒後にStatusを問い合わせる。
				String status = null;
				boolean interrupted = false;
				
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					interrupted = true;
				}
				
				for (int i = 0; !interrupted && i < 10; i++) {
					try {
						status = MiscFunc.HttpGetString(FwupUtil.OddNetwork1_StatusUrl, 3000);
						
						if (status != null && status.equalsIgnoreCase("Updating")) {
							break;
						}
						
						Thread.sleep(1000);
						
					} catch (InterruptedException e) {
						break;
					}
				}
				
				// 10回やっても "Updating" を返してくれないときはエラー
				if (status == null || !status.equalsIgnoreCase("Updating")) {
					Log.e(TAG, "Update failed (status : " + status + " )");
					error = true;
				}
			}
			
			if (!error) {
				while (true) {
					boolean success = false;
					boolean polled = false;
					
					for (int i = 0; i <= 10; i++) {
						String percentage = MiscFunc.HttpGetString(FwupUtil.OddNetwork1_ProgressUrl, 2000);
						if (percentage == null || !percentage.matches("-?\\d{1,3}")) continue;
						
						int progress = Integer.valueOf(percentage);
						
						// -1 はエラー
						if (progress == -1) break;
						
						if (progress < 0 || 100 < progress) continue;
						
						mHandler.post(
							new Runnable() {
								@Override
								public void run() {
									if (mDialog2 != null) mDialog2.setProgress(progress);
								}
							}
						);
						
						if (progress == 100) {
							success = true;
							break;
						}
						
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
						
						polled = true;
						break;
					}
					
					if (success) {
						break;
					}
					else if (!polled) {
						error = true;
						break;
					}
				}
			}
		}
		
		// Same flow as type 1, sending firmware6.
		if (mType == 4) {
			HttpClient client = new DefaultHttpClient();
			
			try {
				final InputStream headStream = mResource.openRawResource(R.raw.multipart_head);
				InputStream firmwareStream = mResource.openRawResource(R.raw.firmware6);
				final InputStream tailStream = mResource.openRawResource(R.raw.multipart_tail);
				
				SequenceInputStream multipartStream = new SequenceInputStream(
					new Enumeration<InputStream>() {
						private int mCount = 0;
						
						@Override
						public boolean hasMoreElements() {
							return (mCount < 3);
						}
						@Override
						public InputStream nextElement() {
							if (++mCount == 1) return headStream;
							if (mCount == 2) return firmwareStream;
							if (mCount == 3) return tailStream;
							return null;
						}
					}
				);
								
				int available = headStream.available() + firmwareStream.available() + tailStream.available();
				InputStreamEntity entity = new InputStreamEntity(multipartStream, available);
				
				HttpPost post = new HttpPost(FwupUtil.OddNetwork1_PostUrl);
				post.setEntity(entity);
				
				HttpResponse response = client.execute(post);
				
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					error = true;
				}
			} catch (ClientProtocolException e) {
				error = true;
			} catch (IOException e) {
				error = true;
			} finally {
				client.getConnectionManager().shutdown();
			}
			
			if (!error) {
				// 3秒後にStatusを問い合わせる。
				String status = null;
				boolean interrupted = false;
				
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					interrupted = true;
				}
				
				for (int i = 0; !interrupted && i < 10; i++) {
					try {
						status = MiscFunc.HttpGetString(FwupUtil.OddNetwork1_StatusUrl, 3000);
						
						if (status != null && status.equalsIgnoreCase("Updating")) {
							break;
						}
						
						Thread.sleep(1000);
						
					} catch (InterruptedException e) {
						break;
					}
				}
				
				// 10回やっても "Updating" を返してくれないときはエラー
				if (status == null || !status.equalsIgnoreCase("Updating")) {
					Log.e(TAG, "Update failed (status : " + status + " )");
					error = true;
				}
			}
			
			if (!error) {
				while (true) {
					boolean success = false;
					boolean polled = false;
					
					for (int i = 0; i <= 10; i++) {
						String percentage = MiscFunc.HttpGetString(FwupUtil.OddNetwork1_ProgressUrl, 2000);
						if (percentage == null || !percentage.matches("-?\\d{1,3}")) continue;
						
						int progress = Integer.valueOf(percentage);
						
						// -1 はエラー
						if (progress == -1) break;
						
						if (progress < 0 || 100 < progress) continue;
						
						mHandler.post(
							new Runnable() {
								@Override
								public void run() {
									if (mDialog2 != null) mDialog2.setProgress(progress);
								}
							}
						);
						
						if (progress == 100) {
							success = true;
							break;
						}
						
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
						
						polled = true;
						break;
					}
					
					if (success) {
						break;
					}
					else if (!polled) {
						error = true;
						break;
					}
				}
			}
		}
		
		// 更新処理が完了しても、ダイアログで全てが終わるまで待つ
		
		mDialog2.dismiss();
		// Cleared so that onPostExecute's own dismiss check finds nothing left to close.
		mDialog2 = null;
		
		// error is reassigned above, so the anonymous runnable needs this final copy to choose the
		// message.
		final boolean error2 = error;
		
		mHandler.post(
			new Runnable() {
				@Override
				public void run() {
				
					// The result dialog's listeners only notify and never cancel the task, so
					// either answer leads on to onPostExecute.
					mDialog = new AlertDialog.Builder(mContext)
						.setTitle(R.string.fwup_title)
						.setMessage(error2 ? R.string.fwup_failed : R.string.fwup_complete)
						.setCancelable(true)
						.setPositiveButton(
							android.R.string.ok, 
							new OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									synchronized (ev) {
										ev.notifyAll();
									}
								}
							}
						)
						.setOnCancelListener(
							new OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									synchronized (ev) {
										ev.notifyAll();
									}
								}
							}
						)
						.show();
				}
			}
		);
		
		// Waits on the same monitor again, until the result dialog is acknowledged or cancelled.
		synchronized (ev) {
			try {
				ev.wait();
			} catch (InterruptedException e) {
				// ignore
			}
		}
		
		mDialog.dismiss();
		mDialog = null;
		
		// True means a step failed. False covers a finished update and also any type outside 1 to
		// 4.
		return error;
	}

	/**
	 * AsyncTask completed.
	 */
	@Override
	protected void onPostExecute(Boolean result) {
		// Both listeners are called without null checks, so the constructor must receive non-null
		// ones. The dialog fields are normally already cleared by doInBackground, which makes the
		// checks below no-ops. result is the error flag: true gives RESULT_OK (-1), which is
		// ResultStatus.ERROR_UPDATE_FAILED, and false RESULT_CANCELED (0), UPDATE_SUCCESSED.
		super.onPostExecute(result);
		
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
		
		if (mDialog2 != null) {
			mDialog2.dismiss();
			mDialog2 = null;
		}
		
		mCallbackListener.onFinish(result ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
		mCallbackListenerForUtil.onFinish();		
	}
	
	/**
	 * AsyncTask is canceled.
	 */
	@Override
	protected void onCancelled() {
		// Runs instead of onPostExecute once cancel(true) has been called. In this class that
		// happens only from the confirm dialog's No button or its cancel listener.
		super.onCancelled();
		
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}

		if (mDialog2 != null) {
			mDialog2.dismiss();
			mDialog2 = null;
		}
		
		// RESULT_FIRST_USER differs from both codes onPostExecute sends, so the listener can tell
		// a declined update from one that ran.
		mCallbackListener.onFinish(Activity.RESULT_FIRST_USER);
		mCallbackListenerForUtil.onFinish();		
	}
}
