package com.mironex.andrerafi.documentscanner;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;

/**
 * Lets the user pick a photo with the system image picker and choose the detection method, then
 * hands both to ResultPreview.
 */
public class MainActivity extends AppCompatActivity {

    private static final int PICK_IMAGE = 1;

    private CheckBox laplacianCheckbox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        laplacianCheckbox = findViewById(R.id.laplacianCheckbox);
    }

    public void pickImage(View view) {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        startActivityForResult(pick, PICK_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK) {
            // mode = true runs LaplacianDetection in ResultPreview, false runs CornerDetection
            Intent preview = new Intent(this, ResultPreview.class);
            preview.putExtra("URI", data.getData().toString());
            preview.putExtra("mode", laplacianCheckbox.isChecked());
            startActivity(preview);
        }
    }
}
