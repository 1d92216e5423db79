// Stand-in for the zxing barcode scanner app's CaptureActivity (a camera device): its camera frame is the image file named by the system property "zxing.camera.frame".
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.EnumMap;

/**
 * Decodes the frame with zxing core and finishes at once: RESULT_OK with the "SCAN_RESULT" extra
 * when a code is found, else RESULT_CANCELED (also when no frame is set or it cannot be read).
 */
public class CaptureActivity extends Activity {

    public static final String FRAME_PROPERTY = "zxing.camera.frame";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Result result = decode(System.getProperty(FRAME_PROPERTY));
        if (result == null) {
            setResult(RESULT_CANCELED);
        } else {
            Intent intent = new Intent(getIntent().getAction());
            intent.putExtra("SCAN_RESULT", result.getText());
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    private static Result decode(String path) {
        if (path == null) return null;
        Bitmap frame;
        try (FileInputStream in = new FileInputStream(path)) {
            frame = BitmapFactory.decodeStream(in);
        } catch (IOException ex) {
            return null;
        }
        if (frame == null) return null;
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        EnumMap<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints);
        } catch (NotFoundException ex) {
            return null;
        }
    }
}
