/*
 * Lets a Cordova plugin pick documents through the system document picker and hand them to
 * JavaScript as base64 data. selectFilePre checks read-storage permission and, when it is missing,
 * asks through a confirm dialog and then a permission request before calling toSelectFile.
 * toSelectFile turns the requested extension list into MIME types, stores the file-count limit in
 * mSelectNum and launches ACTION_OPEN_DOCUMENT under request code CODE_SELECT_FILE.
 * handleSelectFileResult takes that picker's result code and intent, collects the chosen URIs,
 * enforces the stored limit, reads each file's name and content, and returns a JSON fileList
 * through the callback. init must run first, because every other method uses the activity, Cordova
 * interface and plugin it stores.
 */
package cordova.plugin.sesPlugin;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import com.sylarix.sxdd.mobile.business.utils.IPermissionAlert;
import com.sylarix.sxdd.mobile.business.utils.UIUtils;
import com.sylarix.sxdd.mobile.business.widget.LoadingDialog;
import com.sylarix.sxdd.mobile.business.widget.MyAlertDialog;

import cordova.plugin.sesPlugin.utils.FileUtil;
import cordova.plugin.sesPlugin.utils.PermissionRequestUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.json.JSONArray;
import org.json.JSONObject;

public class SesHandler {

    // 选择文件
    public static int CODE_SELECT_FILE = 201;

    /**
     * Used only to launch the picker, so the result is delivered against mPlugin.
     */
    private CordovaInterface mCordova;
    /**
     * Stays null if init received a null CordovaInterface; handleSelectFileResult checks for that,
     * but the other methods use it directly.
     */
    private Activity mActivity;
    private SesPlugin mPlugin;
    /**
     * Recreated on every handleSelectFileResult call, so it only ever refers to the dialog of the
     * latest result.
     */
    private LoadingDialog mLoadingDialog;

    /**
     * Maximum number of files per pick, where 0 or a negative value means no limit. toSelectFile
     * writes it and handleSelectFileResult reads it later, so a result is checked against the
     * limit of the most recent toSelectFile call.
     */
    private int mSelectNum = 0;

    public SesHandler() {
    }

    /**
     * Stores the Cordova context and plugin. The activity is taken only when cordova is non-null.
     */
    public void init(CordovaInterface cordova, SesPlugin plugin){
        this.mCordova = cordova;
        this.mPlugin = plugin;
        if (mCordova != null){
            mActivity = mCordova.getActivity();
        }
    }


    /**
     * An empty type string stops here with a toast before any permission work. Otherwise the
     * picker opens at once if read permission is already granted, or only after the user taps
     * continue and the permission request succeeds.
     */
    public void selectFilePre(String fileTypeParam, String numParam){
        if (TextUtils.isEmpty(fileTypeParam)){
            Toast.makeText(mActivity, "参数错误", Toast.LENGTH_SHORT).show();
            return;
        }

        boolean hasPermission = PermissionRequestUtils.checkPermission(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (hasPermission){
            toSelectFile(fileTypeParam, numParam);

        } else {
            // The dialog reports the tapped button as an index, and only index 1 goes on to the
            // system permission request. Cancelling does nothing further, so the JavaScript
            // callback gets no reply on that path.
            permissionAlert(mActivity, "为了选择文件，需要您开启存储权限，是否继续？", new IPermissionAlert() {

                @Override
                public void alertNext(int index) {
                    // index 0：取消  1：继续
                    if (index == 1){
                        String[] permissionArray = null;
                        // On Android 11 (API R) and above only read access is requested. Older
                        // versions also ask for write access in the same request.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            permissionArray = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
                        }else{
                            permissionArray = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        }
                        PermissionRequestUtils.requestPermission(mActivity, new PermissionRequestUtils.PermissionCallback() {
                            @Override
                            public void onSuccessful() {
                                toSelectFile(fileTypeParam, numParam);

                            }

                            @Override
                            public void onFailure() {
                                // A refused permission only shows a toast. The picker is not
                                // opened.
                                Toast.makeText(mActivity, "请打开文件存储权限", Toast.LENGTH_SHORT).show();
                            }
                        }, permissionArray);

                    }
                }
            });
        }

    }

    /**
     * 选择文件
     *
     * @param fileTypeParam  文件类型
     */
    public void toSelectFile(String fileTypeParam, String numParam) {
        // Unknown extensions produce an empty array, so a request such as ".exe" alone shows the
        // parameter-error toast and never opens the picker.
        String[] acceptType = convertAcceptType(fileTypeParam);
        if (acceptType == null || acceptType.length == 0) {
            Toast.makeText(mActivity, "参数错误", Toast.LENGTH_SHORT).show();
            return;
        }
        // Resetting before parsing makes a missing or non-numeric count, such as "abc", mean no
        // limit, instead of carrying over the previous pick's limit.
        mSelectNum = 0;
        if (!TextUtils.isEmpty(numParam)){
            try {
                mSelectNum = Integer.parseInt(numParam);

            }catch (Exception e){
                e.printStackTrace();
                mSelectNum = 0;
            }

        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        // Only a limit of exactly 1 turns multi-selection off. With a limit of 3 the user can
        // still pick any number of files, and handleSelectFileResult rejects an oversized
        // selection afterwards.
        if (mSelectNum == 1){
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,false);

        }else{
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,true);

        }
        if (acceptType.length > 0){
            // Restricts the picker to the converted types, while the wildcard type set above keeps
            // every one of them eligible.
            intent.putExtra(Intent.EXTRA_MIME_TYPES, acceptType);

        }

        // The result returns to mPlugin under request code 201.
        mCordova.startActivityForResult(mPlugin, intent, SesHandler.CODE_SELECT_FILE);

    }

    /**
     * Builds the JSON reply for one picker result. An OK result with no intent or no URIs still
     * succeeds, with an empty fileList.
     */
    public void handleSelectFileResult(int resultCode, Intent data, CallbackContext callbackContext){
        if (mActivity == null){
            callbackContext.error("文件选择失败");
            return;

        }

        // Configured before the try block so the catch handler can safely test and dismiss it. It
        // is shown only after the count check passes.
        mLoadingDialog = new LoadingDialog(mActivity);
        mLoadingDialog.setLoadingText("加载中...");
        mLoadingDialog.setInterceptBack(false);
        mLoadingDialog.setSize(14);

        try{
            if (resultCode == Activity.RESULT_OK) {
                // A single selection arrives in getData, and a multiple selection in ClipData.
                // Clip items without a URI are dropped, so the array holds only non-null URIs.
                Uri[] results = new Uri[]{};
                if (data != null) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        results = new Uri[]{uri};
                    } else {
                        ClipData clipData = data.getClipData();
                        if (clipData != null) {
                            final int numSelectedFiles = clipData.getItemCount();
                            if (numSelectedFiles > 0) {
                                List<Uri> list = new ArrayList<>();
                                for (int i = 0; i < numSelectedFiles; i++) {
                                    Uri uri1 = clipData.getItemAt(i).getUri();
                                    if (uri1 != null) {
                                        list.add(uri1);
                                    }
                                }
                                // Copies the list into an array sized to the URIs actually kept,
                                // which can be fewer than numSelectedFiles.
                                results = new Uri[list.size()];
                                for (int i = 0; i < list.size(); i++) {
                                    results[i] = list.get(i);
                                }
                            }
                        }
                    }
                }

                // For example, with a limit of 2 and three files picked, the user sees a toast,
                // the callback gets the count-exceeded error and no file is read. This return
                // leaves the loading dialog unshown, so nothing needs dismissing.
                if (mSelectNum > 0 && results.length > mSelectNum){
                    Toast.makeText(mActivity, "最多可以选" + mSelectNum + "个文件，请重新选择", Toast.LENGTH_LONG).show();
                    callbackContext.error("文件数量超出");
                    return;
                }

                if (!mLoadingDialog.isShowing()){
                    mLoadingDialog.show();
                }

                JSONArray ja = new JSONArray();
                for (int i = 0; i < results.length; i++) {
                    Uri uri = results[i];

                    JSONObject fileObjectR = new JSONObject();

                    if (uri != null) {
                        // A fallback name made from the current time down to milliseconds plus
                        // ".file". It is used when the provider gives no usable display name.
                        String name = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.getDefault()).format(new Date()) + ".file";
                        String size = "";

                        // Queries the provider's metadata row. If the cursor is null or empty, the
                        // fallback name stays.
                        Cursor returnCursor = mActivity.getContentResolver().query(uri, null, null, null, null);
                        try {
                            if (returnCursor != null && returnCursor.moveToFirst()) {
                                int displayNameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                                if (!returnCursor.isNull(displayNameIndex)) {
                                    String fileName = returnCursor.getString(displayNameIndex);
                                    if (!TextUtils.isEmpty(fileName)) {
                                        name = fileName;
                                    }
                                }
                                int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
                                if (!returnCursor.isNull(sizeIndex)) {
                                    size = returnCursor.getString(sizeIndex);
                                }

                            }
                        } finally {
                            // Closing in finally releases the cursor even when reading a column
                            // throws. The outer catch then reports the failure.
                            if (returnCursor != null) {
                                returnCursor.close();
                            }
                        }

                        // The provider's MIME type. When it is null or empty, the data field is
                        // bare base64 with no data-URI prefix.
                        String fileType = mActivity.getContentResolver().getType(uri);

                        String dataBase64 = FileUtil.getFileBase64(mActivity, uri);
                        // A file whose base64 comes back empty is left out of the list entirely,
                        // so fileList can be shorter than the selection.
                        if (!TextUtils.isEmpty(dataBase64)){
                            String preStr = "";
                            if (!TextUtils.isEmpty(fileType)){
                                // For example, a PNG gives the prefix "data:image/png;base64,",
                                // ready for direct use as a data URI on the JavaScript side.
                                preStr = "data:" + fileType + ";base64,";

                            }
                            fileObjectR.put("name", name);
                            fileObjectR.put("data", preStr + dataBase64);

                            ja.put(fileObjectR);

                        }

                    }

                }

                // The reply is a JSON string shaped like
                // {"fileList":[{"name":"a.pdf","data":"data:application/pdf;base64,..."}]}. The
                // dialog is dismissed before success is sent.
                JSONObject jo = new JSONObject();
                jo.put("fileList", ja);
                String result = jo.toString();
                if (mLoadingDialog.isShowing()){
                    mLoadingDialog.dismiss();
                }

                callbackContext.success(result);

            } else {
                // Any result code other than RESULT_OK, such as the user backing out of the
                // picker, is reported as a cancelled selection.
                callbackContext.error("取消选择文件");
                return;
            }

        }catch (Exception e){
            // Any exception while reading files or building JSON drops the files processed so far.
            // It dismisses the dialog and sends one generic failure.
            e.printStackTrace();
            if (mLoadingDialog.isShowing()){
                mLoadingDialog.dismiss();
            }

            callbackContext.error("文件选择失败");

        }
    }

    private String[] convertAcceptType(String typeStr){
        String[] type = new String[]{};
        if (TextUtils.isEmpty(typeStr)){
            return type;
        }
        String[] split = typeStr.split(",");
        List<String> list = new ArrayList<>();
        // A single token maps to at most one MIME type. An unrecognised one leaves the list empty.
        if (split.length == 1){
            String split0 = split[0];
            if ("image/*".equals(split0)){
                list.add("image/*");

            }else if (".txt".equals(split0)){
                list.add("text/plain");

            }else if (".jpg".equals(split0)){
                list.add("image/jpeg");

            } else if (".jpeg".equals(split0)){
                list.add("image/jpeg");

            } else if (".png".equals(split0)){
                list.add("image/png");

            } else if (".bmp".equals(split0)){
                list.add("image/bmp");

            } else if (".gif".equals(split0)){
                list.add("image/gif");

            } else if (".pdf".equals(split0)){
                list.add("application/pdf");

            } else if (".doc".equals(split0)){
                list.add("application/msword");

            } else if (".docx".equals(split0)){
                list.add("application/vnd.openxmlformats-officedocument.wordprocessingml.document");

            } else if (".xls".equals(split0)){
                list.add("application/vnd.ms-excel");

            } else if (".xlsx".equals(split0)){
                list.add("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");

            } else if (".ppt".equals(split0)){
                list.add("application/vnd.ms-powerpoint");

            } else if (".pptx".equals(split0)){
                list.add("application/vnd.openxmlformats-officedocument.presentationml.presentation");

            }

        }else if (split.length > 1){
            boolean isSelectAllImage = false;
            for (int i = 0; i < split.length; i++){
                if ("image/*".equals(split[i])){
                    isSelectAllImage = true;
                    break;

                }

            }

            // Records the MIME types already added, each followed by a comma, so repeats are
            // dropped. For example, ".jpg,.jpeg,.jpg" yields a single "image/jpeg". The check is a
            // substring test on the joined text.
            StringBuilder addedTypes = new StringBuilder();
            for (int i = 0; i < split.length; i++){
                String splitT = split[i];
                if ("image/*".equals(splitT)){
                    if (addedTypes.toString().contains("image/*")){
                        continue;

                    }
                    list.add("image/*");
                    addedTypes.append("image/*");
                    addedTypes.append(",");

                } else if (".txt".equals(splitT)){
                    // 此处需特殊处理 text/plain
                    if (addedTypes.toString().contains("text/plain")){
                        continue;

                    }
                    list.add("text/plain");
                    addedTypes.append("text/plain");
                    addedTypes.append(",");

                } else if (".jpg".equals(splitT)){
                    if (isSelectAllImage){
                        continue;
                    }

                    if (addedTypes.toString().contains("image/jpeg")){
                        continue;

                    }
                    list.add("image/jpeg");
                    addedTypes.append("image/jpeg");
                    addedTypes.append(",");

                }  else if (".jpeg".equals(splitT)){
                    if (isSelectAllImage){
                        continue;
                    }

                    if (addedTypes.toString().contains("image/jpeg")){
                        continue;

                    }
                    list.add("image/jpeg");
                    addedTypes.append("image/jpeg");
                    addedTypes.append(",");

                } else if (".png".equals(splitT)){
                    if (isSelectAllImage){
                        continue;
                    }

                    if (addedTypes.toString().contains("image/png")){
                        continue;

                    }
                    list.add("image/png");
                    addedTypes.append("image/png");
                    addedTypes.append(",");

                } else if (".bmp".equals(splitT)){
                    if (isSelectAllImage){
                        continue;
                    }

                    if (addedTypes.toString().contains("image/bmp")){
                        continue;

                    }
                    list.add("image/bmp");
                    addedTypes.append("image/bmp");
                    addedTypes.append(",");

                } else if (".gif".equals(splitT)){
                    if (isSelectAllImage){
                        continue;
                    }

                    if (addedTypes.toString().contains("image/gif")){
                        continue;

                    }
                    list.add("image/gif");
                    addedTypes.append("image/gif");
                    addedTypes.append(",");

                } else if (".pdf".equals(splitT)){
                    if (addedTypes.toString().contains("application/pdf")){
                        continue;

                    }
                    list.add("application/pdf");
                    addedTypes.append("application/pdf");
                    addedTypes.append(",");

                } else if (".doc".equals(splitT)){
                    if (addedTypes.toString().contains("application/msword")){
                        continue;

                    }
                    list.add("application/msword");
                    addedTypes.append("application/msword");
                    addedTypes.append(",");

                } else if (".docx".equals(splitT)){
                    if (addedTypes.toString().contains("application/vnd.openxmlformats-officedocument.wordprocessingml.document")){
                        continue;

                    }
                    list.add("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
                    addedTypes.append("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
                    addedTypes.append(",");

                } else if (".xls".equals(splitT)){
                    if (addedTypes.toString().contains("application/vnd.ms-excel")){
                        continue;

                    }
                    list.add("application/vnd.ms-excel");
                    addedTypes.append("application/vnd.ms-excel");
                    addedTypes.append(",");

                } else if (".xlsx".equals(splitT)){
                    if (addedTypes.toString().contains("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")){
                        continue;

                    }
                    list.add("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
                    addedTypes.append("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
                    addedTypes.append(",");

                } else if (".ppt".equals(splitT)){
                    if (addedTypes.toString().contains("application/vnd.ms-powerpoint")){
                        continue;

                    }
                    list.add("application/vnd.ms-powerpoint");
                    addedTypes.append("application/vnd.ms-powerpoint");
                    addedTypes.append(",");

                } else if (".pptx".equals(splitT)){
                    if (addedTypes.toString().contains("application/vnd.openxmlformats-officedocument.presentationml.presentation")){
                        continue;

                    }
                    list.add("application/vnd.openxmlformats-officedocument.presentationml.presentation");
                    addedTypes.append("application/vnd.openxmlformats-officedocument.presentationml.presentation");
                    addedTypes.append(",");

                }

            }

        }

        // When nothing matched, the empty array created at the start is returned, and toSelectFile
        // treats it as a parameter error.
        if (list.size() > 0){
            type = new String[list.size()];
            for (int i = 0; i < list.size(); i++){
                type[i] = list.get(i);

            }

        }


        return type;
    }

    /**
     * Derives a data-URI prefix from a path's extension, ignoring case. For example, "Report.PDF"
     * gives "data:application/pdf;base64,". An empty path, ".txt" or any unlisted extension
     * returns null.
     */
    private String getPreStr(String path){
        if (TextUtils.isEmpty(path)){
            return null;
        }
        path = path.toLowerCase();

        String tag = "";
        if (path.endsWith(".pdf")){
            tag = "application/pdf";

        } else if (path.endsWith(".jpeg") || path.endsWith(".jpg")) {
            tag = "image/jpeg";

        } else if (path.endsWith(".png")){
            tag = "image/png";

        } else if (path.endsWith(".gif")){
            tag = "image/gif";

        } else if (path.endsWith(".bmp")){
            tag = "image/bmp";

        } else if (path.endsWith(".doc")){
            tag = "application/msword";

        } else if (path.endsWith(".docx")){
            tag = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";

        } else if (path.endsWith(".xls")){
            tag = "application/vnd.ms-excel";

        } else if (path.endsWith(".xlsx")){
            tag = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

        } else if (path.endsWith(".ppt")){
            tag = "application/vnd.ms-powerpoint";

        } else if (path.endsWith(".pptx")){
            tag = "application/vnd.openxmlformats-officedocument.presentationml.presentation";

        }

        if (TextUtils.isEmpty(tag)){
            return null;
        }
        return "data:" + tag + ";base64,";
    }

    /**
     * Builds a two-button confirm dialog whose right button reports index 1 and left button index
     * 0 to iPermissionAlert. Touching outside does not cancel it, while the back key can.
     */
    public void permissionAlert(Context context, String message, IPermissionAlert iPermissionAlert){
        UIUtils instance = UIUtils.getInstance(context);
        int screenWidth = instance.getScreenWidth();
        MyAlertDialog myAlertDialog = new MyAlertDialog(context).setCanceledOnTouchOut(false).setBackCancelable(true);
        myAlertDialog.setTitleText("温馨提示").setLeftText("取消").setRightText("继续")
                .setContentText(message)
                .setContentSize(15)
                .setContentTextGravity(Gravity.LEFT)
                .setRightColor(Color.parseColor("#3366dd"))
                .setWidth((int) (0.75f*screenWidth));
        myAlertDialog.setCustomDialogListener(new MyAlertDialog.MyDialogClickListener() {
            @Override
            public void clickRight(Dialog dialog, Object o) {
                iPermissionAlert.alertNext(1);
            }

            @Override
            public void clickLeft(Dialog dialog, Object o) {
                iPermissionAlert.alertNext(0);
            }
        });

    }

}
