/*
 * Loads the image named by the "URI" extra, detects four document corners off the main thread, and
 * hands them to the SelectEdges view so the user can adjust them. Corners are held in
 * CornerLocations as fractions of the image width and height. The window ignores touches from
 * onCreate until the detection thread posts its result back to the main looper. goToFinal then
 * saves the bitmap as a private JPEG file and starts FinalResult with the file name, the corners
 * and the chosen aspect ratio index.
 */
package com.mironex.andrerafi.documentscanner;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ResultPreview extends AppCompatActivity {

    /**
     * Written by the detection thread and read by goToFinal; SelectEdges keeps this same object
     * and moves its corners in place, so the user's drags are what gets sent on.
     */
    private CornerLocations corners;

    private ImageView imagePreview;
    private ProgressBar progressBar;
    private SelectEdges selectEdges;
    private Spinner spinner;
    private Bitmap bitmap;

    private Button next;
    private boolean mode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result_preview);
        // Touches stay blocked until corners are ready, since SelectEdges reads its corners on
        // every touch event.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        imagePreview = findViewById(R.id.imagePreview);
        progressBar = findViewById(R.id.progressBar);
        selectEdges = findViewById(R.id.selectEdges);
        spinner = findViewById(R.id.spinner);

        // if the parameter mode = True, the method used will be LaplacianDetection
        mode = getIntent().getBooleanExtra("mode", true);

        // obtain bitmap
        Uri selectedImage = Uri.parse(getIntent().getStringExtra("URI"));
        InputStream imageStream;
        try {
            imageStream = getContentResolver().openInputStream(selectedImage);
            bitmap = BitmapFactory.decodeStream(imageStream);
            imageStream.close();
            imagePreview.setImageBitmap(bitmap);

        } catch (IOException e) {
            // A read failure ends the activity with a toast instead of showing a preview.
            Toast.makeText(getBaseContext(), "Error", Toast.LENGTH_LONG).show();
            finish();
        }

        next = findViewById(R.id.finish);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-enables the button that goToFinal disabled, and re-runs detection on every resume, so
        // returning from FinalResult replaces any manual adjustments with freshly detected
        // corners.
        next.setEnabled(true);
        progressBar.setVisibility(View.VISIBLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // apply the corner detection method
                if (mode) {
                    LaplacianDetection cornerDetect = new LaplacianDetection();
                    corners = cornerDetect.detectCorners(bitmap, getApplicationContext());
                } else {
                    CornerDetection cornerDetect = new CornerDetection();
                    corners = cornerDetect.detectCorners(bitmap);
                }

                double[] x = {corners.corner1x, corners.corner2x, corners.corner3x, corners.corner4x};
                double[] y = {corners.corner1y, corners.corner2y, corners.corner3y, corners.corner4y};

                double minimumDistance = Double.MAX_VALUE;

                // Compares all six pairs of the four corners (i < j) to find the closest pair.
                for (int i = 0; i < 3; i++) {
                    for (int j = i + 1; j < 4; j++) {
                        double distance = FinalResult.distance(x[i], y[i], x[j], y[j]);
                        if (distance < minimumDistance) {
                            minimumDistance = distance;
                        }
                    }
                }

                // fall back to default corners when detected corners nearly coincide
                final float PERCENT_SMALLEST = 0.01f;
                // The threshold is in the same fractional units as the corners; if any pair falls
                // below it, the corners become a square inset 20% from each edge, ordered
                // top-left, top-right, bottom-right, bottom-left.
                if (minimumDistance < PERCENT_SMALLEST) {
                    corners.corner1x = 0.2f;
                    corners.corner2x = 0.8f;
                    corners.corner3x = 0.8f;
                    corners.corner4x = 0.2f;

                    corners.corner1y = 0.2f;
                    corners.corner2y = 0.2f;
                    corners.corner3y = 0.8f;
                    corners.corner4y = 0.8f;

                    // Toasts must be shown from the main thread, so the message is posted to the
                    // main looper.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getBaseContext(), "Corners were not detected!", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                // draw corners on the SelectEdges view
                Handler handler = new Handler(Looper.getMainLooper());
                // The view update and clearing of the touch block run on the main thread only
                // after the corners are final, so the first allowed touch finds populated corners.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        selectEdges.setCorners(corners);
                        progressBar.setVisibility(View.INVISIBLE);
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    }
                });

            }
        }).start();
    }

    public void goToFinal(View view) {
        // Disabled so repeated taps don't start several FinalResult activities; the failure paths
        // below turn it back on.
        next.setEnabled(false);
        // start the final activity
        try {
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            // The image goes to a private app file named "bitmap" at JPEG quality 100, replacing
            // any earlier one, and only that name is put in the intent.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bs);

            try (FileOutputStream fo = openFileOutput("bitmap", MODE_PRIVATE)) {
                fo.write(bs.toByteArray());
            }

            Intent goNext = new Intent(this, FinalResult.class);
            goNext.putExtra("imageName", "bitmap");
            goNext.putExtra("corners", corners);
            // The aspect ratio is sent as the spinner's item position, so the receiver depends on
            // the order of the spinner's entries.
            goNext.putExtra("aspectRatio", spinner.getSelectedItemPosition());
            startActivity(goNext);
        } catch (Exception e) {
            try {
                e.printStackTrace();
                Toast.makeText(getBaseContext(), "Error", Toast.LENGTH_LONG).show();
                next.setEnabled(true);
            }
            catch (Exception ex) {
                ex.printStackTrace();
                next.setEnabled(true);
            }
        }
    }
}
