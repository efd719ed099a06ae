/*
 * Handles a single Cordova action and hands the picker result to SesHandler together with the
 * stored callback. execute saves the CallbackContext and starts the selection on the UI thread.
 * onActivityResult passes results for SesHandler.CODE_SELECT_FILE back along with that callback.
 */
package cordova.plugin.sesPlugin;

import android.content.Intent;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova 插件入口。"selectFile" takes [fileTypes, num]; the picked files are answered through the
 * callback kept here, once the picker result comes back in onActivityResult.
 */
public class SesPlugin extends CordovaPlugin {

    private SesHandler mSesHandler;
    /**
     * Only the latest selectFile call is kept, so a second call before the result replaces the
     * first callback.
     */
    private CallbackContext mSelectFileCallback;

    @Override
    protected void pluginInitialize() {
        mSesHandler = new SesHandler();
        // cordova and this plugin are handed over once, at plugin start-up.
        mSesHandler.init(cordova, this);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if ("selectFile".equals(action)) {
            // optString gives "" for a missing argument, so neither value is null.
            final String fileTypes = args.optString(0);
            final String num = args.optString(1);
            mSelectFileCallback = callbackContext;
            // execute runs off the UI thread, so the picker work is moved onto it.
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSesHandler.selectFilePre(fileTypes, num);
                }
            });
            return true;
        }
        // false tells Cordova the action is unknown, which fails the JavaScript call.
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == SesHandler.CODE_SELECT_FILE) {
            mSesHandler.handleSelectFileResult(resultCode, intent, mSelectFileCallback);
        }
    }
}
