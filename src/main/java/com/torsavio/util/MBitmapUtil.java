/*
 * An eagerly built singleton, reached through getIntant, that decodes an image file into a Bitmap
 * and turns a Bitmap back into PNG bytes.
 */
package com.torsavio.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

public class MBitmapUtil {

    private static final MBitmapUtil bitmapUtil = new MBitmapUtil();

    private MBitmapUtil() {
    }

    public static MBitmapUtil getIntant() {
        return bitmapUtil;
    }

    /**
     * Null when the file is missing, cannot be decoded or does not fit in memory.
     */
    public Bitmap getBitmapFromPath(String path) {
        try {
            return BitmapFactory.decodeFile(path);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    public byte[] Bitmap2Bytes(Bitmap bm) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect and the whole image is kept.
        bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

}
