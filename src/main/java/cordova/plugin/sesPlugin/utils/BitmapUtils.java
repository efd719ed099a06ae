package cordova.plugin.sesPlugin.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * 图片压缩工具
 */
public class BitmapUtils {

    private static final int MIN_QUALITY = 10;
    private static final int QUALITY_STEP = 10;

    /**
     * Scales the bitmap to fit within maxWidth x maxHeight (aspect ratio kept, never enlarged) and
     * compresses it as JPEG until it is at most maxSizeKb KB: first the quality drops from 100 in
     * steps of 10 down to 10, then the size is halved (quality staying at 10). It stops at 1x1 even
     * if still too large. The given bitmap is recycled when recycle is true.
     */
    public static byte[] compressBmpToByteArray(Bitmap bitmap, int maxWidth, int maxHeight, long maxSizeKb, boolean recycle) {
        Bitmap bmp = bitmap;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width > maxWidth || height > maxHeight) {
            float scale = Math.min((float) maxWidth / width, (float) maxHeight / height);
            int newWidth = Math.max(1, Math.round(width * scale));
            int newHeight = Math.max(1, Math.round(height * scale));
            bmp = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
        }

        long maxBytes = maxSizeKb * 1024;
        int quality = 100;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, quality, output);
        while (output.size() > maxBytes) {
            if (quality > MIN_QUALITY) {
                quality -= QUALITY_STEP;
            } else if (bmp.getWidth() > 1 || bmp.getHeight() > 1) {
                // 尺寸减半
                Bitmap half = Bitmap.createScaledBitmap(bmp, Math.max(1, bmp.getWidth() / 2),
                        Math.max(1, bmp.getHeight() / 2), true);
                if (bmp != bitmap && bmp != half) {
                    bmp.recycle();
                }
                bmp = half;
            } else {
                break;
            }
            output.reset();
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, output);
        }
        byte[] bytes = output.toByteArray();

        if (bmp != bitmap) {
            bmp.recycle();
        }
        if (recycle && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        return bytes;
    }
}
