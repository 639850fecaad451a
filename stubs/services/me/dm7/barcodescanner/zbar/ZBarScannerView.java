// Stand-in for the camera barcode scanner's (ZBar) view: there is no camera here, so it is a
// plain dark frame where the preview would be, and it only tracks whether the camera is on.
package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.widget.FrameLayout;

public class ZBarScannerView extends FrameLayout {

    private ResultHandler resultHandler;

    public ZBarScannerView(Context context) {
        super(context);
        setBackgroundColor(Color.DKGRAY);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public void startCamera() {
        Log.i("ZBar", "camera started");
    }

    public void stopCamera() {
        Log.i("ZBar", "camera stopped");
    }

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }
}
