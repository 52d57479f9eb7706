/*
 * Runs a background loop that asks the camera for single preview frames, crops a square in the
 * middle of each frame and tries to decode a QR code from it. Each decoded result is passed to a
 * listener. The thread and the camera callback share mYUV and the lock ev. The thread clears mYUV,
 * registers a one-shot callback and waits on ev, and onPreviewFrame fills mYUV and notifies.
 * abort() stops the loop.
 */
package jp.wellavio.ioqr;

import android.graphics.Rect;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

public class DetectThread extends Thread implements Camera.PreviewCallback {
    private QRPreviewView mQRPreviewView;
    private final MultiFormatReader multiFormatReader;
    private IDetectThreadCallbackListener mCallbackListener;

    private boolean mAbort = false;
    private Object ev = new Object();
    /**
     * Written by onPreviewFrame and read by run, and cleared at the start of every pass. It stays
     * null if no frame arrived or the crop failed.
     */
    private PlanarYUVLuminanceSource mYUV = null;

    public DetectThread(QRPreviewView qrPreviewView, IDetectThreadCallbackListener listener)
    {
        super();
        mQRPreviewView = qrPreviewView;
        mCallbackListener = listener;
        multiFormatReader = new MultiFormatReader();
        Map<DecodeHintType,Object> hints = new EnumMap<DecodeHintType,Object>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
        multiFormatReader.setHints(hints);
    }

    @Override
    public void run() {
        try {
            // Delays the first frame request by one second.
            Thread.sleep(1000);
        } catch (InterruptedException e1) {
        }

        while (!mAbort) {
            mYUV = null;
            synchronized (ev) {
                try {
                    Camera camera = mQRPreviewView.getCamera();
                    if (camera != null) {
                        camera.setOneShotPreviewCallback(this);
                        // Waits at most one second. The callback notifies on the same lock, so a
                        // frame that arrives quickly ends the wait early.
                        ev.wait(1000);
                    }
                } catch (Exception e) {
                }
            }

            if (mAbort) break;

            // With no usable frame, the loop waits one more second before asking again.
            if (mYUV == null) {
                try {
                    Thread.sleep(1000);
                    continue;
                } catch (InterruptedException e) {
                    break;
                }
            }

            BinaryBitmap bmp = new BinaryBitmap(new HybridBinarizer(mYUV));
            try {
                Result rawResult = multiFormatReader.decodeWithState(bmp);
                mCallbackListener.onDetect(rawResult);
            } catch (ReaderException re) {
            } finally {
                // Clears the reader's state after every attempt, whether or not decoding
                // succeeded.
                multiFormatReader.reset();
            }

            try {
                Thread.sleep(16);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    public void onPreviewFrame(byte[] data, Camera camera) {
        try {
            Camera.Size size = camera.getParameters().getPreviewSize();
            Rect rectSrc = new Rect();
            rectSrc.left = 0;	// left
            rectSrc.top = 0;		// top
            rectSrc.right = size.width;	// right
            rectSrc.bottom = size.height;	// bottom
            Rect rectRev = new Rect();
            Rect rectChk = new Rect();

            //	フォーカス枠の表示画面(LCD)座標の算出
            Rect rectLCD = mQRPreviewView.getDimension();
            int w = rectLCD.right - rectLCD.left;
            int h = rectLCD.bottom - rectLCD.top;
            // The focus square's side is two thirds of the view's shorter side. For a 1080x1920
            // view, img = 720, so rectChk = (180, 600)-(900, 1320).
            int img = w > h ? h : w;
            img = img * 2 / 3;
            //	カメラ画面座標(270度回転したカメラ画像)でのフォーカス座標の算出
            rectChk.left = (w-img) / 2;
            rectChk.right = rectChk.left + img;
            rectChk.top = (h-img) / 2;
            rectChk.bottom = rectChk.top + img;
            //	カメラ画面(90度回転したカメラ画像のYUV)でのフォーカス座標の算出
            rectRev.left = rectChk.top;
            // Turns view coordinates into the rotated sensor image: the view's x axis runs up the
            // image's y axis. With a 1920x1080 preview, the example above gives left 600, top
            // 1080-900 = 180, right 1320, bottom 1080-180 = 900, a 720x720 crop.
            rectRev.top = rectSrc.bottom-rectChk.right;
            rectRev.right = rectChk.bottom;
            rectRev.bottom= rectSrc.bottom-rectChk.left;
            // 受信データより YUVイメージデータを生成(90度回転したカメラ画像)
            mYUV = new PlanarYUVLuminanceSource(data, size.width, size.height,
                    rectRev.left, rectRev.top, rectRev.width(), rectRev.height(), false);
        } catch (Exception e) {
        }

        // Notifies even when building the crop threw, so run stops waiting at once and finds mYUV
        // null.
        synchronized (ev) {
            ev.notifyAll();
        }
    }

    public void abort() {
        mAbort = true;
        // The interrupt breaks the thread out of a sleep or wait, so the flag is checked without
        // waiting out the timeout.
        interrupt();
    }

    public static interface IDetectThreadCallbackListener {
        public void onDetect(Result rawResult);
    }
}
