package cordova.plugin.sesPlugin.utils;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import java.io.InputStream;

import sdk.core.common.util.FileUtils;

/**
 * 文件工具
 */
public class FileUtil {

    /**
     * Reads the content behind uri through the ContentResolver and returns it as Base64 (NO_WRAP).
     * Returns "" when it cannot be read, and also for empty content.
     */
    public static String getFileBase64(Context context, Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                return "";
            }
            return Base64.encodeToString(FileUtils.readStream(in), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
