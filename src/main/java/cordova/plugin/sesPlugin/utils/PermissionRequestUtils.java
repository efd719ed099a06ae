package cordova.plugin.sesPlugin.utils;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * 权限检查与申请。requestPermission adds a headless fragment to the activity (which must be a
 * FragmentActivity, as CordovaActivity is); the fragment asks Android with REQUEST_CODE and calls
 * back from Android's answer, then removes itself. FragmentActivity routes the answer to the
 * fragment, so the code Android sees is the fragment-encoded one ((index + 1) << 16 | REQUEST_CODE).
 */
public class PermissionRequestUtils {

    private static final int REQUEST_CODE = 1001;
    private static final String FRAGMENT_TAG = "PermissionRequestFragment";

    public static boolean checkPermission(Activity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(Activity activity, PermissionCallback callback, String[] permissions) {
        PermissionFragment fragment = new PermissionFragment();
        fragment.setCallback(callback);
        ((FragmentActivity) activity).getSupportFragmentManager()
                .beginTransaction()
                .add(fragment, FRAGMENT_TAG)
                .commitNow();
        fragment.requestPermissions(permissions, REQUEST_CODE);
    }

    public interface PermissionCallback {
        void onSuccessful();

        void onFailure();
    }

    /**
     * 无界面 Fragment，只用来接收权限申请结果
     */
    public static class PermissionFragment extends Fragment {

        private PermissionCallback mCallback;

        public PermissionFragment() {
        }

        void setCallback(PermissionCallback callback) {
            this.mCallback = callback;
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode != REQUEST_CODE) {
                return;
            }
            // All requested permissions must be granted; an empty answer (request cancelled)
            // counts as a failure.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
            if (getFragmentManager() != null) {
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
            if (mCallback != null) {
                if (granted) {
                    mCallback.onSuccessful();
                } else {
                    mCallback.onFailure();
                }
            }
        }
    }
}
