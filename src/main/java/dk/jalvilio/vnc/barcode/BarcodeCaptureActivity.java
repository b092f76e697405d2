/*
 * Asks for the camera permission when needed, then builds a Play Services barcode detector and a
 * camera source that feeds it frames drawn on the preview surface. The first frame holding any
 * barcode ends the activity with that barcode as the result. Each failure only shows a status
 * message, leaving the typing button as the way out. The camera starts when the preview surface is
 * created, stops when the surface is destroyed, and is released with the activity.
 */
package dk.jalvilio.vnc.barcode;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

import dk.jalvilio.vnc.R;

/**
 * Camera preview whose frames go to the Play Services barcode detector; the first barcode found
 * is returned as the extra "Barcode" with CommonStatusCodes.SUCCESS. The typing button returns
 * result 27, which the session answers with the Numeric screen.
 */
public class BarcodeCaptureActivity extends Activity implements SurfaceHolder.Callback
{
    /**
     * Request code passed with the camera permission prompt.
     */
    private static final int RC_CAMERA = 2;
    private CameraSource cameraSource;
    private TextView status;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.barcode_capture);
        status = (TextView) findViewById(R.id.status);
        findViewById(R.id.btnType).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Result 27 carries no data; it tells the caller to offer typing instead.
                setResult(27);
                finish();
            }
        });
        // Before Android 6 the permission is granted at install, so the detector starts at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            start_detector();
        else
            requestPermissions(new String[] {Manifest.permission.CAMERA}, RC_CAMERA);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // An empty grant array, as from a cancelled prompt, counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            start_detector();
        else
            status.setText("No camera permission: type the code");
    }

    private void start_detector()
    {
        BarcodeDetector detector = new BarcodeDetector.Builder(this).build();
        // isOperational is false when the detector's libraries are not available on the device, so
        // scanning cannot start.
        if (!detector.isOperational())
        {
            status.setText("The barcode detector is not available: type the code");
            return;
        }
        detector.setProcessor(new Detector.Processor<Barcode>()
        {
            @Override
            public void release()
            {
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections)
            {
                SparseArray<Barcode> found = detections.getDetectedItems();
                // Frames with nothing found are ignored and scanning goes on.
                if (found.size() == 0) return;
                Intent data = new Intent();
                // Barcode is Parcelable, so the whole object goes into the intent; only the first
                // of several barcodes in a frame is returned.
                data.putExtra("Barcode", found.valueAt(0));
                setResult(CommonStatusCodes.SUCCESS, data);
                finish();
            }
        });
        // The surface callback is registered after the camera source is built, so surfaceCreated
        // finds it set.
        cameraSource = new CameraSource.Builder(this, detector).setAutoFocusEnabled(true).build();
        ((SurfaceView) findViewById(R.id.preview)).getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        try
        {
            // start throws SecurityException without camera permission and IOException when the
            // camera cannot be opened.
            cameraSource.start(holder);
        }
        catch (IOException | SecurityException e)
        {
            status.setText("The camera is not available: type the code");
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        // The preview surface is gone, so the camera stops; a new surface starts it again in
        // surfaceCreated.
        cameraSource.stop();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // cameraSource stays null when the detector never started, hence the check.
        if (cameraSource != null) cameraSource.release();
    }
}
