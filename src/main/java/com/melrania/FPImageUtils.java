package com.melrania;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.FileOutputStream;

public class FPImageUtils
{
    private static final String TAG = "FPImageUtils";

    // Decodes the image file, scaled to the largest size that fits within w x h, keeping its proportions.
    public static Bitmap decodeBitmapFromFileWithSize(String path, int w, int h)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        // decode at the smallest power of two that still covers the target size
        int sampleSize = 1;
        while (w > 0 && h > 0 && options.outWidth / (sampleSize * 2) >= w && options.outHeight / (sampleSize * 2) >= h)
            sampleSize *= 2;

        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null || w <= 0 || h <= 0)
            return bitmap;
        float scale = Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
    }

    // Returns the bitmap turned clockwise by degrees.
    public static Bitmap rotateBitmapImage(Bitmap bitmap, int degrees)
    {
        if (bitmap == null || degrees % 360 == 0)
            return bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    // Writes the bitmap as a JPEG file; true on success.
    public static boolean writeBitmapToFile(Bitmap bitmap, String path)
    {
        if (bitmap == null)
            return false;
        try {
            FileOutputStream out = new FileOutputStream(path);
            boolean ok = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            return ok;
        }
        catch (Exception e) {
            FPAPI.fpLog('e', TAG, "Unable to write bitmap to <" + path + ">", e);
            return false;
        }
    }
}
