/*
 * Stand-in for the code scanner library's camera scanner, which no registry reachable here
 * serves and whose camera this host lacks. startPreview plays the camera's part: it reads the
 * image file named by the system property "codescanner.frame" (none set: the camera sees
 * nothing), decodes it with zxing core on a background thread, as the library does, and hands
 * the Result to the DecodeCallback. releaseResources stops it.
 */
package com.budiyev.android.codescanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

public class CodeScanner {

    private DecodeCallback decodeCallback;
    private Thread preview;

    public CodeScanner(Context context, CodeScannerView view) {
    }

    public void setDecodeCallback(DecodeCallback callback) {
        decodeCallback = callback;
    }

    public synchronized void startPreview() {
        String frame = System.getProperty("codescanner.frame");
        if (frame == null || preview != null) return;
        preview = new Thread(() -> {
            Result result = decode(frame);
            synchronized (CodeScanner.this) {
                if (preview != Thread.currentThread()) return;
                preview = null;
            }
            if (result != null && decodeCallback != null) decodeCallback.onDecoded(result);
        }, "CodeScanner");
        preview.start();
    }

    public synchronized void releaseResources() {
        preview = null;
    }

    private static Result decode(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) return null;
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))));
        } catch (Exception e) {
            return null;
        }
    }
}
