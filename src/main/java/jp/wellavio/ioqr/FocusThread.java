/*
 * Runs a loop that starts a camera autofocus every two seconds, but only while the focus mode is
 * auto or macro. After each start it waits up to five seconds on ev until onAutoFocus notifies it.
 * abort() sets the stop flag and interrupts the thread.
 */
package jp.wellavio.ioqr;

import android.hardware.Camera;

public class FocusThread extends Thread implements Camera.AutoFocusCallback {
    private QRPreviewView mQRPreviewView;
    private Object ev = new Object();
    private boolean mAbort = false;

    public FocusThread(QRPreviewView qrPreviewView)
    {
        super();
        mQRPreviewView = qrPreviewView;
    }

    @Override
    public void run() {
        while (!mAbort) {
            try {
                Camera camera = mQRPreviewView.getCamera();
                if (camera != null) {
                    String focusMode = camera.getParameters().getFocusMode();
                    if ((focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO)) || (focusMode.equals(Camera.Parameters.FOCUS_MODE_MACRO))) {
                        synchronized (ev) {
                            camera.autoFocus(this);
                            // The lock is held while autoFocus is called, so a callback that comes
                            // early blocks until wait releases it and cannot be missed.
                            ev.wait(5000);
                        }
                    }
                }
            } catch (Exception e) {
            }

            // Exceptions in the focus step, including an interrupted wait, are ignored, so the
            // flag is checked here before sleeping.
            if (mAbort) break;

            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    public void onAutoFocus(boolean success, Camera camera) {
        synchronized (ev) {
            ev.notifyAll();
        }
    }

    public void abort() {
        mAbort = true;
        interrupt();
    }
}
