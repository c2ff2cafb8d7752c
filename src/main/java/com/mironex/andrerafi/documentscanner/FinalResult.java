/*
 * Straightens a photographed page into a rectangle, shows it, lets the user adjust it and saves
 * it. On creation the activity reads an image from app-private storage and four corner points from
 * the launching intent. It fits a target rectangle to the points' bounding box and pairs each
 * point with a box corner. From two 3x3 matrices, inverted with LU decomposition, it builds a
 * projective transform and resamples the page into the top-left of a full-size copy. That warped
 * copy in newMutableBitmap is the base for every later edit, and finalBitmap is the shown crop:
 * each control change calls runModifier, which rebuilds finalBitmap from the base and then applies
 * gamma, sharpening and threshold, while export writes finalBitmap out as a JPEG.
 */
package com.mironex.andrerafi.documentscanner;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicConvolve3x3;
import android.renderscript.ScriptIntrinsicConvolve5x5;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;

/**
 * Every method after onCreate expects newMutableBitmap and finalBitmap to have been set by the
 * warp in onCreate.
 */
public class FinalResult extends AppCompatActivity {



    ImageView finalresult;
    /**
     * Image that is shown and exported; the modifiers replace or rewrite it, and its width and
     * height set the crop that restoreBackedUp takes.
     */
    public Bitmap finalBitmap;
    /**
     * Full-size mutable image whose top-left region holds the warped page; runModifier starts each
     * pass from it, so effects never stack across slider moves.
     */
    public Bitmap newMutableBitmap;
    public CheckBox thresholdCheckBox;
    public SeekBar sharpnessSeek;
    public SeekBar gammaSeek;
    boolean modifyState = false;
    /**
     * Slider progress, used as the number of sharpening passes; 0 means none.
     */
    int sharpenState = 0;
    /**
     * Slider progress; 0 turns gamma off, and any other value n applies gamma n + 1.
     */
    int gammaState = 0;
    /**
     * 3x3 kernel in row order: 5 in the centre, -1 on the four edge neighbours, 0 on the
     * diagonals. The weights sum to 1, so an even area keeps its value while edges gain contrast.
     */
    float[] sharpenFilter = {0f,
            -1f, 0f,
            -1f,    5f, -1f,
            0f,     -1f, 0f};

    /**
     * The code multiplies the x values by the image width and the y values by its height, so they
     * are fractions of the image size.
     */
    private CornerLocations corners;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_final_result);

        thresholdCheckBox = findViewById(R.id.thresholdCheckbox);
        sharpnessSeek = findViewById(R.id.sharpenSeek);
        gammaSeek = findViewById(R.id.gammaSeek);

        // Each control change reruns the whole chain from the base image rather than applying only
        // the change.
        thresholdCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                runModifier();
            }
        });

        sharpnessSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Stored before runModifier so the rebuild reads the new pass count.
                sharpenState = progress;
                runModifier();
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar){

            }
        });

        gammaSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Stored before runModifier so the rebuild reads the new gamma.
                gammaState = progress;
                runModifier();
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar){

            }
        });

        finalresult = findViewById(R.id.finalImage);
        try {
            // A missing file raises FileNotFoundException, an IOException, so the catch below
            // handles it and finalBitmap stays null.
            FileInputStream imageStream = getApplicationContext().openFileInput(getIntent().getStringExtra("imageName"));
            Bitmap bitmap = BitmapFactory.decodeStream(imageStream);
            imageStream.close();
            corners = getIntent().getParcelableExtra("corners");

            // Row-major ARGB pixels with a stride equal to the width; the same array is refilled
            // at the end as the output buffer.
            int[] intArray = new int[bitmap.getHeight() * bitmap.getWidth()];
            bitmap.getPixels(intArray, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

            // Mutable copy, so setPixels can later write the warped result into it.
            newMutableBitmap = bitmap.copy(bitmap.getConfig(),true);


            // mapped_bitmap is the output grid, prefilled with the original so pixels the warp
            // skips keep their values; intArray_2 is a separate source that the warp only reads,
            // so writes never change later samples.
            int[][] mapped_bitmap = new int[bitmap.getHeight()][bitmap.getWidth()];
            int[][] intArray_2 = new int[bitmap.getHeight()][bitmap.getWidth()];


            for (int i = 0; i < bitmap.getHeight(); i++)
            {
                // Both grids are indexed [row][column], that is [y][x].
                System.arraycopy(intArray,bitmap.getWidth() * i, mapped_bitmap[i], 0, bitmap.getWidth());
                System.arraycopy(intArray,bitmap.getWidth() * i, intArray_2[i], 0, bitmap.getWidth());
            }



            // Corner fractions scaled to pixels; the result is the axis-aligned box as {minX,
            // minY, maxX, maxY}.
            double [] corners = checkForRange(this.corners.corner1x * mapped_bitmap[0].length, this.corners.corner1y * mapped_bitmap.length, this.corners.corner2x * mapped_bitmap[0].length, this.corners.corner2y * mapped_bitmap.length,
                                            this.corners.corner3x * mapped_bitmap[0].length, this.corners.corner3y * mapped_bitmap.length, this.corners.corner4x * mapped_bitmap[0].length, this.corners.corner4y * mapped_bitmap.length );

            // Box size; for example, x from 100 to 1100 gives 1000.
            double actual_x = (corners[2] - corners[0]);
            double actual_y = (corners[3] - corners[1]);
            double aspectRatio = actual_x/actual_y;
            System.out.println("Aspect Ratio: " + Integer.toString(getIntent().getIntExtra("aspectRatio", 0)));
            // Intent values 1 to 4 replace the box's ratio with a fixed width/height ratio; 0, the
            // default, or any other value keeps the box's own ratio.
            switch(getIntent().getIntExtra("aspectRatio", 0)) {
                case 1:
                    aspectRatio = 0.772727d;
                    break;
                case 2:
                    aspectRatio = 1.586d;
                    break;
                case 3:
                    aspectRatio = 1.6667d;
                    break;
                case 4:
                    aspectRatio = 1.5d;
                    break;
            }
            // One side is kept and the other is shortened to match the ratio. For example, a 1000
            // x 800 box with ratio 1.5 gives 1000 / 1.5 = 666.7 <= 800, so the size becomes 1000
            // x 666.7. With the box's own ratio of 1.25, y stays 800.
            if ((actual_x/aspectRatio) <= actual_y) {
                actual_y = (actual_x/aspectRatio);

            } else {
                actual_x = (actual_y * aspectRatio);
            }

            // From here corners holds the destination rectangle, anchored at the origin: (0, 0) to
            // (actual_x, actual_y).
            corners[2] = actual_x;
            corners[3] = actual_y;
            corners[0] = 0;
            corners[1] = 0;

            // Destination corners in the order top-left, top-right, bottom-right, bottom-left,
            // with y growing downward; the matching below fills the source corners in the same
            // order.
            double x0 = corners[0];
            double x1 = corners[2];
            double x2 = corners[2];
            double x3 = corners[0];
            double y0 = corners[1];
            double y1 = corners[1];
            double y2 = corners[3];
            double y3 = corners[3];


            // Columns of A are the first three corners in homogeneous form, and B is the fourth.
            // Solving A X = B gives weights with X0 p0 + X1 p1 + X2 p2 = p3. For the rectangle
            // (0,0), (W,0), (W,H), (0,H) this gives X = (1, -1, 1).
            double[][] ABase = {{x0,x1,x2},
                                {y0,y1,y2},
                                {1,1,1}};

            double[][] BBase = {{x3},
                                {y3},
                                {1}};

            RealMatrix A = MatrixUtils.createRealMatrix(ABase);

            RealMatrix B = MatrixUtils.createRealMatrix(BBase);

            // If three of the corners lie on one line, A is singular and getInverse throws
            // SingularMatrixException, a runtime exception that the IOException catch does not
            // handle.
            LUDecomposition sASolver = new LUDecomposition( A );
            RealMatrix iA = sASolver.getSolver().getInverse();

            RealMatrix X = iA.multiply(B);

            // Scaling each column of A by its weight gives sA. It sends (1,0,0), (0,1,0) and
            // (0,0,1) to the first three corners, and (1,1,1) to the fourth, up to scale.
            RealMatrix col1 = A.getSubMatrix(0,2,0,0).scalarMultiply(X.getEntry(0,0));
            RealMatrix col2 = A.getSubMatrix(0,2,1,1).scalarMultiply(X.getEntry(1,0));
            RealMatrix col3 = A.getSubMatrix(0,2,2,2).scalarMultiply(X.getEntry(2,0));

            RealMatrix sA = MatrixUtils.createRealMatrix(3,3);
            sA.setColumnMatrix(0, col1);
            sA.setColumnMatrix(1, col2);
            sA.setColumnMatrix(2, col3);

            // isA takes the destination rectangle back to that basis; it is combined with the
            // source matrix further down.
            LUDecomposition IDecomposition = new LUDecomposition(sA);
            RealMatrix isA = IDecomposition.getSolver().getInverse();

            // Recomputed because corners was just overwritten with the destination rectangle, and
            // the matching needs the original box.
            corners = checkForRange(this.corners.corner1x * mapped_bitmap[0].length, this.corners.corner1y * mapped_bitmap.length, this.corners.corner2x * mapped_bitmap[0].length, this.corners.corner2y * mapped_bitmap.length,
                    this.corners.corner3x * mapped_bitmap[0].length, this.corners.corner3y * mapped_bitmap.length, this.corners.corner4x * mapped_bitmap[0].length, this.corners.corner4y * mapped_bitmap.length );

            // sdx and sdy keep the points in their given order. dx and dy start with the same
            // values and are reassigned below, so that pair k holds the point matched to box
            // corner k.
            double sdx0 = this.corners.corner1x * mapped_bitmap[0].length;
            double sdx1 = this.corners.corner2x * mapped_bitmap[0].length;
            double sdx2 = this.corners.corner3x * mapped_bitmap[0].length;
            double sdx3 = this.corners.corner4x * mapped_bitmap[0].length;

            double sdy0 = this.corners.corner1y * mapped_bitmap.length;
            double sdy1 = this.corners.corner2y * mapped_bitmap.length;
            double sdy2 = this.corners.corner3y * mapped_bitmap.length;
            double sdy3 = this.corners.corner4y * mapped_bitmap.length;

            double dx0 = this.corners.corner1x * mapped_bitmap[0].length;
            double dx1 = this.corners.corner2x * mapped_bitmap[0].length;
            double dx2 = this.corners.corner3x * mapped_bitmap[0].length;
            double dx3 = this.corners.corner4x * mapped_bitmap[0].length;

            double dy0 = this.corners.corner1y * mapped_bitmap.length;
            double dy1 = this.corners.corner2y * mapped_bitmap.length;
            double dy2 = this.corners.corner3y * mapped_bitmap.length;
            double dy3 = this.corners.corner4y * mapped_bitmap.length;

            // Each name reads point-to-box-corner; for example, threeToTwo is the distance from
            // the third given point to the box's top-right corner (maxX, minY).
            double oneToOne     = distance(corners[0],corners[1], sdx0, sdy0);
            double twoToOne     = distance(corners[0],corners[1], sdx1, sdy1);
            double threeToOne   = distance(corners[0],corners[1], sdx2, sdy2);
            double fourToOne    = distance(corners[0],corners[1], sdx3, sdy3);

            double oneToTwo     = distance(corners[2],corners[1], sdx0, sdy0);
            double twoToTwo     = distance(corners[2],corners[1], sdx1, sdy1);
            double threeToTwo   = distance(corners[2],corners[1], sdx2, sdy2);
            double fourToTwo    = distance(corners[2],corners[1], sdx3, sdy3);

            double oneToThree     = distance(corners[2],corners[3], sdx0, sdy0);
            double twoToThree     = distance(corners[2],corners[3], sdx1, sdy1);
            double threeToThree   = distance(corners[2],corners[3], sdx2, sdy2);
            double fourToThree    = distance(corners[2],corners[3], sdx3, sdy3);

            double oneToFour     = distance(corners[0],corners[3], sdx0, sdy0);
            double twoToFour     = distance(corners[0],corners[3], sdx1, sdy1);
            double threeToFour   = distance(corners[0],corners[3], sdx2, sdy2);
            double fourToFour    = distance(corners[0],corners[3], sdx3, sdy3);

            // Index j = 4 * boxCorner + point, so j / 4 picks the destination corner and j % 4
            // picks the given point.
            double[]distances    = {oneToOne,  twoToOne,   threeToOne,  fourToOne,
                                    oneToTwo,  twoToTwo,   threeToTwo,  fourToTwo,
                                    oneToThree,twoToThree, threeToThree,fourToThree,
                                    oneToFour, twoToFour,  threeToFour, fourToFour};

            // Greedily match each selected corner to the nearest corner of the bounding box
            for (int i = 0; i < 4; i++) {
                // Linear scan for the smallest remaining distance; because of the <=, a tie goes
                // to the later index.
                int index = 0;
                double min = distances[index];
                for (int j = 1; j < distances.length; j++) {
                    if (distances[j] <= min) {
                        min = distances[j];
                        index = j;
                    }
                }
                System.out.println("Corner that is matched: " + Integer.toString(index) + " Number: " + Integer.toString(index % 4));
                // Each case stores the chosen point in the dx/dy pair of box corner j / 4. It then
                // sets the rest of that row, and that point's entries in the other rows, to
                // MAX_VALUE, so neither is used again, and four passes fill all four pairs once
                // each. Example: if point 0 is nearest the bottom-right corner, j = 8, so dx2 and
                // dy2 take sdx0 and sdy0, and entries 8 to 11 plus 0, 4 and 12 drop out.
                switch(index) {
                    case 0:
                        dx0 = sdx0;
                        dy0 = sdy0;
                        distances[0] = Double.MAX_VALUE;
                        distances[1] = Double.MAX_VALUE;
                        distances[2] = Double.MAX_VALUE;
                        distances[3] = Double.MAX_VALUE;
                        distances[4] = Double.MAX_VALUE;
                        distances[8] = Double.MAX_VALUE;
                        distances[12] = Double.MAX_VALUE;
                        break;
                    case 1:
                        dx0 = sdx1;
                        dy0 = sdy1;
                        distances[0] = Double.MAX_VALUE;
                        distances[1] = Double.MAX_VALUE;
                        distances[2] = Double.MAX_VALUE;
                        distances[3] = Double.MAX_VALUE;
                        distances[5] = Double.MAX_VALUE;
                        distances[9] = Double.MAX_VALUE;
                        distances[13] = Double.MAX_VALUE;
                        break;
                    case 2:
                        dx0 = sdx2;
                        dy0 = sdy2;
                        distances[0] = Double.MAX_VALUE;
                        distances[1] = Double.MAX_VALUE;
                        distances[2] = Double.MAX_VALUE;
                        distances[3] = Double.MAX_VALUE;
                        distances[6] = Double.MAX_VALUE;
                        distances[10] = Double.MAX_VALUE;
                        distances[14] = Double.MAX_VALUE;
                        break;
                    case 3:
                        dx0 = sdx3;
                        dy0 = sdy3;
                        distances[0] = Double.MAX_VALUE;
                        distances[1] = Double.MAX_VALUE;
                        distances[2] = Double.MAX_VALUE;
                        distances[3] = Double.MAX_VALUE;
                        distances[7] = Double.MAX_VALUE;
                        distances[11] = Double.MAX_VALUE;
                        distances[15] = Double.MAX_VALUE;
                        break;
                    case 4:
                        dx1 = sdx0;
                        dy1 = sdy0;
                        distances[4] = Double.MAX_VALUE;
                        distances[5] = Double.MAX_VALUE;
                        distances[6] = Double.MAX_VALUE;
                        distances[7] = Double.MAX_VALUE;
                        distances[0] = Double.MAX_VALUE;
                        distances[8] = Double.MAX_VALUE;
                        distances[12] = Double.MAX_VALUE;
                        break;
                    case 5:
                        dx1 = sdx1;
                        dy1 = sdy1;
                        distances[4] = Double.MAX_VALUE;
                        distances[5] = Double.MAX_VALUE;
                        distances[6] = Double.MAX_VALUE;
                        distances[7] = Double.MAX_VALUE;
                        distances[1] = Double.MAX_VALUE;
                        distances[9] = Double.MAX_VALUE;
                        distances[13] = Double.MAX_VALUE;
                        break;
                    case 6:
                        dx1 = sdx2;
                        dy1 = sdy2;
                        distances[4] = Double.MAX_VALUE;
                        distances[5] = Double.MAX_VALUE;
                        distances[6] = Double.MAX_VALUE;
                        distances[7] = Double.MAX_VALUE;
                        distances[2] = Double.MAX_VALUE;
                        distances[10] = Double.MAX_VALUE;
                        distances[14] = Double.MAX_VALUE;
                        break;
                    case 7:
                        dx1 = sdx3;
                        dy1 = sdy3;
                        distances[4] = Double.MAX_VALUE;
                        distances[5] = Double.MAX_VALUE;
                        distances[6] = Double.MAX_VALUE;
                        distances[7] = Double.MAX_VALUE;
                        distances[3] = Double.MAX_VALUE;
                        distances[11] = Double.MAX_VALUE;
                        distances[15] = Double.MAX_VALUE;
                        break;
                    case 8:
                        dx2 = sdx0;
                        dy2 = sdy0;
                        distances[8] = Double.MAX_VALUE;
                        distances[9] = Double.MAX_VALUE;
                        distances[10] = Double.MAX_VALUE;
                        distances[11] = Double.MAX_VALUE;
                        distances[0] = Double.MAX_VALUE;
                        distances[4] = Double.MAX_VALUE;
                        distances[12] = Double.MAX_VALUE;
                        break;
                    case 9:
                        dx2 = sdx1;
                        dy2 = sdy1;
                        distances[8] = Double.MAX_VALUE;
                        distances[9] = Double.MAX_VALUE;
                        distances[10] = Double.MAX_VALUE;
                        distances[11] = Double.MAX_VALUE;
                        distances[1] = Double.MAX_VALUE;
                        distances[5] = Double.MAX_VALUE;
                        distances[13] = Double.MAX_VALUE;
                        break;
                    case 10:
                        dx2 = sdx2;
                        dy2 = sdy2;
                        distances[8] = Double.MAX_VALUE;
                        distances[9] = Double.MAX_VALUE;
                        distances[10] = Double.MAX_VALUE;
                        distances[11] = Double.MAX_VALUE;
                        distances[2] = Double.MAX_VALUE;
                        distances[6] = Double.MAX_VALUE;
                        distances[14] = Double.MAX_VALUE;
                        break;
                    case 11:
                        dx2 = sdx3;
                        dy2 = sdy3;
                        distances[8] = Double.MAX_VALUE;
                        distances[9] = Double.MAX_VALUE;
                        distances[10] = Double.MAX_VALUE;
                        distances[11] = Double.MAX_VALUE;
                        distances[3] = Double.MAX_VALUE;
                        distances[7] = Double.MAX_VALUE;
                        distances[15] = Double.MAX_VALUE;
                        break;
                    case 12:
                        dx3 = sdx0;
                        dy3 = sdy0;
                        distances[12] = Double.MAX_VALUE;
                        distances[13] = Double.MAX_VALUE;
                        distances[14] = Double.MAX_VALUE;
                        distances[15] = Double.MAX_VALUE;
                        distances[0] = Double.MAX_VALUE;
                        distances[4] = Double.MAX_VALUE;
                        distances[8] = Double.MAX_VALUE;
                        break;
                    case 13:
                        dx3 = sdx1;
                        dy3 = sdy1;
                        distances[12] = Double.MAX_VALUE;
                        distances[13] = Double.MAX_VALUE;
                        distances[14] = Double.MAX_VALUE;
                        distances[15] = Double.MAX_VALUE;
                        distances[1] = Double.MAX_VALUE;
                        distances[5] = Double.MAX_VALUE;
                        distances[9] = Double.MAX_VALUE;
                        break;
                    case 14:
                        dx3 = sdx2;
                        dy3 = sdy2;
                        distances[12] = Double.MAX_VALUE;
                        distances[13] = Double.MAX_VALUE;
                        distances[14] = Double.MAX_VALUE;
                        distances[15] = Double.MAX_VALUE;
                        distances[2] = Double.MAX_VALUE;
                        distances[6] = Double.MAX_VALUE;
                        distances[10] = Double.MAX_VALUE;
                        break;
                    case 15:
                        dx3 = sdx3;
                        dy3 = sdy3;
                        distances[12] = Double.MAX_VALUE;
                        distances[13] = Double.MAX_VALUE;
                        distances[14] = Double.MAX_VALUE;
                        distances[15] = Double.MAX_VALUE;
                        distances[3] = Double.MAX_VALUE;
                        distances[7] = Double.MAX_VALUE;
                        distances[11] = Double.MAX_VALUE;
                        break;
                }
            }

            // Writes the given points, the destination corners and the matched source corners to
            // standard output.
            System.out.println("Raw: ");
            System.out.println("x0: "+sdx0);
            System.out.println("y0: "+sdy0);
            System.out.println("x1: "+sdx1);
            System.out.println("y1: "+sdy1);
            System.out.println("x2: "+sdx2);
            System.out.println("y2: "+sdy2);
            System.out.println("x3: "+sdx3);
            System.out.println("y3: "+sdy3);
            System.out.println("Destination: ");
            System.out.println("x0: "+x0);
            System.out.println("y0: "+y0);
            System.out.println("x1: "+x1);
            System.out.println("y1: "+y1);
            System.out.println("x2: "+x2);
            System.out.println("y2: "+y2);
            System.out.println("x3: "+x3);
            System.out.println("y3: "+y3);
            System.out.println("Source: ");
            System.out.println("x0: "+dx0);
            System.out.println("y0: "+dy0);
            System.out.println("x1: "+dx1);
            System.out.println("y1: "+dy1);
            System.out.println("x2: "+dx2);
            System.out.println("y2: "+dy2);
            System.out.println("x3: "+dx3);
            System.out.println("y3: "+dy3);

            // The same construction as A and sA, now for the matched source points, giving dsA
            // from the basis to the page's quadrilateral.
            double[][] darray = {{dx0,dx1,dx2},
                    {dy0,dy1,dy2},
                    {1,1,1}};

            double[][] darrayB = {{dx3},
                    {dy3},
                    {1}};

            RealMatrix dA = MatrixUtils.createRealMatrix(darray);

            RealMatrix dB = MatrixUtils.createRealMatrix(darrayB);

            LUDecomposition dsASolver = new LUDecomposition( dA );

            RealMatrix diA = dsASolver.getSolver().getInverse();

            RealMatrix dX = diA.multiply(dB);

            RealMatrix dcol1 = dA.getSubMatrix(0,2,0,0).scalarMultiply(dX.getEntry(0,0));
            RealMatrix dcol2 = dA.getSubMatrix(0,2,1,1).scalarMultiply(dX.getEntry(1,0));
            RealMatrix dcol3 = dA.getSubMatrix(0,2,2,2).scalarMultiply(dX.getEntry(2,0));

            RealMatrix dsA = MatrixUtils.createRealMatrix(3,3);

            dsA.setColumnMatrix(0, dcol1);
            dsA.setColumnMatrix(1, dcol2);
            dsA.setColumnMatrix(2, dcol3);

            // C maps a destination pixel (x, y, 1) to homogeneous source coordinates: isA takes it
            // into the basis frame and dsA carries it on to the quadrilateral, so each rectangle
            // corner lands on its matched point.
            RealMatrix C = dsA.multiply(isA);

            // Restored because the call at the matching step put the bounding box back into
            // corners.
            corners[2] = actual_x;
            corners[3] = actual_y;
            corners[0] = 0;
            corners[1] = 0;

            // Truncated to int; for example, actual_y 666.7 gives 666 rows.
            int startingX = (int) corners[0];
            int startingY = (int) corners[1];
            int endingX = (int) corners[2];
            int endingY = (int) corners[3];

            // Map each destination pixel back to its source pixel through the projective transform
            double C11 = C.getEntry(0,0), C21 = C.getEntry(1,0), C31 = C.getEntry(2,0), C12 = C.getEntry(0,1), C22 = C.getEntry(1,1), C32 = C.getEntry(2,1), C13 = C.getEntry(0,2), C23 = C.getEntry(1,2), C33 = C.getEntry(2,2);
            // The ending bounds are exclusive, so endingX columns and endingY rows are visited.
            for(int x = startingX; x < endingX; x++)
                for(int y = startingY; y < endingY; y++) {
                    double point11 = x;
                    double point21 = y;
                    double point31 = 1;

                    // Matrix-vector product written out; dividing by Pt31 below turns the
                    // homogeneous result into pixel coordinates.
                    double Pt11 = C11 * point11 + C12 * point21 + C13 * point31;
                    double Pt21 = C21 * point11 + C22 * point21 + C23 * point31;
                    double Pt31 = C31 * point11 + C32 * point21 + C33 * point31;

                    // The cast truncates toward zero, so each output pixel copies one source pixel
                    // with no blending.
                    int Px = (int) (Pt11 / Pt31);
                    int Py = (int) (Pt21 / Pt31);

                    // Points that fall outside the source keep the original pixel already in
                    // mapped_bitmap.
                    if (Px < intArray_2[0].length && Px >= 0 && Py < intArray_2.length && Py >= 0)
                        mapped_bitmap[y][x] = intArray_2[Py][Px];
                }
            // Flattens row by row into the layout that getPixels produced, so setPixels with the
            // same stride puts every pixel back in place.
            int i = 0;
            for (int[] row : mapped_bitmap) {
                for(int pixel : row) {
                    intArray[i] = pixel;
                    i++;
                }
            }

            // The whole image is written, but only the top-left endingX by endingY region holds
            // the warped page.
            newMutableBitmap.setPixels(intArray,0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            // Bitmap.createBitmap throws IllegalArgumentException when endingX or endingY is 0.
            finalBitmap = Bitmap.createBitmap(newMutableBitmap, 0, 0, endingX, endingY);

            finalresult.setImageBitmap(finalBitmap);

        } catch (IOException e) {
            e.printStackTrace();
        }





    }

    /**
     * Returns {minX, minY, maxX, maxY} of the four points. Each branch tests one value against the
     * other three, and with >= or <= the first of several equal values wins. Example: x values 10,
     * 90, 80 and 20 give smallestX 10 and largestX 90. A result stays 0 when no branch matches,
     * which happens when any compared value is NaN.
     */
    public double[] checkForRange(double x0, double y0,double x1, double y1,double x2,double y2,double x3, double y3)
    {
        double largestX = 0;
        double largestY = 0;
        double smallestX = 0;
        double smallestY = 0;
        if(x0 >= x1 && x0 >= x2 && x0 >= x3)
            largestX = x0;
        else if (x1 >= x0 && x1 >= x2 && x1 >= x3)
            largestX = x1;
        else if (x2 >= x0 && x2 >= x1 && x2 >= x3)
            largestX = x2;
        else if (x3 >= x0 && x3 >= x1 && x3 >= x2)
            largestX = x3;

        if(y0 >= y1 && y0 >= y2 && y0 >= y3)
            largestY = y0;
        else if (y1 >= y0 && y1 >= y2 && y1 >= y3)
            largestY = y1;
        else if (y2 >= y0 && y2 >= y1 && y2 >= y3)
            largestY = y2;
        else if (y3 >= y0 && y3 >= y1 && y3 >= y2)
            largestY = y3;


        if(x0 <= x1 && x0 <= x2 && x0 <= x3)
            smallestX = x0;
        else if (x1 <= x0 && x1 <= x2 && x1 <= x3)
            smallestX = x1;
        else if (x2 <= x0 && x2 <= x1 && x2 <= x3)
            smallestX = x2;
        else if (x3 <= x0 && x3 <= x1 && x3 <= x2)
            smallestX = x3;

        if(y0 <= y1 && y0 <= y2 && y0 <= y3)
            smallestY = y0;
        else if (y1 <= y0 && y1 <= y2 && y1 <= y3)
            smallestY = y1;
        else if (y2 <= y0 && y2 <= y1 && y2 <= y3)
            smallestY = y2;
        else if (y3 <= y0 && y3 <= y1 && y3 <= y2)
            smallestY = y3;

        double [] returnValues = {smallestX, smallestY, largestX, largestY};
        return returnValues;
    }

    /**
     * Euclidean distance; for example, (0, 0) to (3, 4) gives 5. Only the order of the distances
     * matters to the matching.
     */
    public static double distance(double x1, double y1, double x2, double y2)
    {
        double base = x2 - x1;
        double height = y2 - y1;
        double hypotenuse = Math.sqrt(base*base + height*height);
        return hypotenuse;
    }

    /**
     * Takes the clicked View, disables it for two seconds to block repeat taps, then writes
     * finalBitmap as a quality-100 JPEG under DCIM/DocumentScanner on external storage.
     */
    public void export(View v) throws IOException {
        // requestPermissions only raises a prompt and returns at once, so this method carries on;
        // without access the file calls below throw, and the catch shows the toast.
        verifyStoragePermissions(this);
        String root = Environment.getExternalStorageDirectory().toString();
        File myDir = new File(root + "/DCIM/DocumentScanner");
        myDir.mkdirs();
        // The name is the time down to the minute plus a literal .JPG. Two exports in the same
        // minute share a name: createNewFile returns false for an existing file, and
        // FileOutputStream then overwrites it.
        String fname = new SimpleDateFormat("yyyyMMddHHmm'.JPG'").format(new Date());
        File file = new File(myDir, fname);
        try {
            v.setEnabled(false);
            // Timer runs its task on a background thread, so the re-enable goes through
            // runOnUiThread; it looks the button up by R.id.export rather than using v.
            Timer buttonTimer = new Timer();
            buttonTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            findViewById(R.id.export).setEnabled(true);
                        }
                    });
                }
            }, 2000);
            file.createNewFile();
            // try-with-resources closes the stream even if compress throws.
            try (FileOutputStream out = new FileOutputStream(file)) {
                finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
            }
            // Registers the new file with the media scanner so gallery apps can list it; the null
            // callback means no notice of completion.
            MediaScannerConnection.scanFile(this, new String[] { file.getPath() }, new String[] { "image/jpeg" }, null);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getBaseContext(), "Application needs permissions in order to export!", Toast.LENGTH_LONG).show();
        }
    }

    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Passes request code 1; Android reports the user's answer to the activity's
     * onRequestPermissionsResult.
     */
    public static void verifyStoragePermissions(Activity activity) {
        // Check if we have write and read permission
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permission2 = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED || permission2 != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    1
            );
        }
    }

    /**
     * Order is restore, gamma, sharpen, threshold. Starting from the base each time means moving a
     * slider back to 0 undoes its effect. Threshold runs last, so with the box checked the output
     * is pure black and white after the other effects.
     */
    public void runModifier() {
        restoreBackedUp();
        if (gammaState > 0) {
            // Progress 1 gives gamma 2, which is an exponent of 1/2.
            gammaCorrection(gammaState+1);
        }
        // Each pass filters the previous result again, so sharpenState 3 means three RenderScript
        // runs and a stronger effect.
        if (sharpenState > 0)
            for (int i = 0; i < sharpenState; i++)
                finalBitmap = convolve3by3(finalBitmap, sharpenFilter);
        if (thresholdCheckBox.isChecked())
            threshold();
        finalresult.setImageBitmap(finalBitmap);


    }

    /**
     * Only the green channel decides, and alpha is replaced too: green below 130 becomes opaque
     * black, and 130 or more becomes opaque white. For example, green 129 turns black.
     */
    public void threshold() {
        int[] intArray = new int[finalBitmap.getHeight() * finalBitmap.getWidth()];
        finalBitmap.getPixels(intArray, 0, finalBitmap.getWidth(), 0, 0, finalBitmap.getWidth(), finalBitmap.getHeight());
        for (int i = 0; i < intArray.length; i++) {
            if(Color.green(intArray[i]) < 130)
                intArray[i] = 0xFF000000;
            else
                intArray[i] = 0xFFFFFFFF;
        }

        finalBitmap.setPixels(intArray,0,finalBitmap.getWidth(),0,0,finalBitmap.getWidth(),finalBitmap.getHeight());
    }

    /**
     * Takes the top-left region of newMutableBitmap at finalBitmap's current size, which matches
     * the warp size from onCreate; it needs finalBitmap to exist already.
     */
    public void restoreBackedUp() {
        finalBitmap = Bitmap.createBitmap(newMutableBitmap, 0, 0, finalBitmap.getWidth(), finalBitmap.getHeight());
    }

    /**
     * Luma weights 0.299 red, 0.587 green and 0.114 blue, which sum to 1; the truncated result
     * goes into all three channels and alpha is kept. Example: red 200, green 100, blue 50 gives
     * 59.8 + 58.7 + 5.7 = 124.2, so each channel becomes 124.
     */
    public void grayScale() {
        int[] intArray = new int[finalBitmap.getHeight() * finalBitmap.getWidth()];
        finalBitmap.getPixels(intArray, 0, finalBitmap.getWidth(), 0, 0, finalBitmap.getWidth(), finalBitmap.getHeight());
        for (int i = 0; i < intArray.length; i++) {
            int p = intArray[i];
            int a = Color.alpha(p);
            double y = (0.587 * Color.green(p) + 0.299 * Color.red(p) + 0.114 * Color.blue(p));
            int r = (int) y;
            int g = (int) y;
            int b = (int) y;
            intArray[i] = Color.argb(a, r, g, b);
        }
        finalBitmap.setPixels(intArray,0,finalBitmap.getWidth(),0,0,finalBitmap.getWidth(),finalBitmap.getHeight());

    }

    /**
     * Same steps as convolve3by3 but with the 5x5 intrinsic, which takes 25 coefficients in row
     * order.
     */
    private Bitmap convolve(Bitmap original, float[] coeffecients) {

        Bitmap bitmap = original.copy(original.getConfig(), true);

        RenderScript rs = RenderScript.create(this);

        Allocation allIn = Allocation.createFromBitmap(rs, original);
        Allocation allOut = Allocation.createFromBitmap(rs, bitmap);

        ScriptIntrinsicConvolve5x5 convolution = ScriptIntrinsicConvolve5x5.create(rs, Element.U8_4(rs));

        convolution.setInput(allIn);
        convolution.setCoefficients(coeffecients);
        convolution.forEach(allOut);

        allOut.copyTo(bitmap);
        rs.destroy();

        return bitmap;
    }

    /**
     * Runs the 3x3 kernel with RenderScript. The input allocation wraps original and the output
     * allocation wraps a mutable copy; forEach fills the output, and copyTo brings the pixels
     * back. Element.U8_4 means four 8-bit channels per pixel. A new RenderScript context is
     * created and destroyed on every call.
     */
    private Bitmap convolve3by3(Bitmap original, float[] coeffecients) {

        // A separate output bitmap, so original stays unchanged as the input for the whole pass.
        Bitmap bitmap = original.copy(original.getConfig(), true);

        RenderScript rs = RenderScript.create(this);

        Allocation allIn = Allocation.createFromBitmap(rs, original);
        Allocation allOut = Allocation.createFromBitmap(rs, bitmap);

        ScriptIntrinsicConvolve3x3 convolution = ScriptIntrinsicConvolve3x3.create(rs, Element.U8_4(rs));

        convolution.setInput(allIn);
        convolution.setCoefficients(coeffecients);
        convolution.forEach(allOut);

        allOut.copyTo(bitmap);
        rs.destroy();

        return bitmap;
    }

    /**
     * Maps each channel through a curve with exponent 1/gamma, then rescales each channel so its
     * largest value in the image becomes 255. c_value multiplies both a value and its channel
     * maximum, so it cancels except for integer truncation. Example for gamma 2: v = 64 gives
     * (int)(255 * 0.501 * 1.649) = 210.
     */
    public void gammaCorrection(double gamma) {
        int[] intArray = new int[finalBitmap.getHeight() * finalBitmap.getWidth()];
        int[] intArrayRed = new int[finalBitmap.getHeight() * finalBitmap.getWidth()];
        int[] intArrayBlue = new int[finalBitmap.getHeight() * finalBitmap.getWidth()];
        int[] intArrayGreen = new int[finalBitmap.getHeight() * finalBitmap.getWidth()];
        float c_value = (float) Math.exp((1.0/gamma));
        // The curve for every channel value 0 to 255, worked out once rather than per pixel.
        int[] curve = new int[256];
        for (int v = 0; v < curve.length; v++)
            curve[v] = (int)(255 * Math.pow(v / 255.0, 1.0/gamma) *c_value);
        finalBitmap.getPixels(intArray, 0, finalBitmap.getWidth(), 0, 0, finalBitmap.getWidth(), finalBitmap.getHeight());
        for (int i = 0; i < intArray.length; i++) {
            int p = intArray[i];
            intArrayRed[i] = curve[Color.red(p)];
            intArrayBlue[i] = curve[Color.blue(p)];
            intArrayGreen[i] = curve[Color.green(p)];
        }

        // Largest curve value per channel across all pixels; the rescaling below divides by it.
        int max_value_red = Integer.MIN_VALUE;
        for(int x : intArrayRed)
            if(x > max_value_red)
                max_value_red = x;
        int max_value_green = Integer.MIN_VALUE;
        for(int x : intArrayGreen)
            if(x > max_value_green)
                max_value_green = x;
        int max_value_blue = Integer.MIN_VALUE;
        for(int x : intArrayBlue)
            if(x > max_value_blue)
                max_value_blue = x;

        for (int i = 0; i < intArray.length; i++) {
            int p = intArray[i];
            int a = Color.alpha(p);
            // The curve lifts the darker values, and dividing by the channel's largest value maps
            // the brightest to 255. For r = 100 with a channel max of 200 and gamma 2: (int)263.3
            // = 263 and (int)372.3 = 372, so 255 * 263 / 372 = 180 by integer division.
            int r = 255*intArrayRed[i]/max_value_red;
            int g = 255*intArrayGreen[i]/max_value_green;
            int b = 255*intArrayBlue[i]/max_value_blue;
            intArray[i] = Color.argb(a, r, g, b);
        }
        finalBitmap.setPixels(intArray,0,finalBitmap.getWidth(),0,0,finalBitmap.getWidth(),finalBitmap.getHeight());
    }
}
