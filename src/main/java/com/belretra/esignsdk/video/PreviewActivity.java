/*
 * Opens a camera preview once the SurfaceView's surface exists, and the record button records to a
 * new MP4 in app-private storage. Camera and MediaRecorder live in shared fields: startRecord
 * unlocks the camera to the recorder, and stop, pause and surface loss release the recorder first,
 * then the camera. Pausing drops any recording without a result; only the second click sets
 * RESULT_OK.
 */
package com.belretra.esignsdk.video;

import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.belretra.esignsdk.EsignSdk;
import com.belretra.esignsdk.R;

import java.io.File;

/**
 * Records a video while the page's action list is shown. The first click on the record button starts
 * recording, the second stops it and returns the file path as extra "fileName" with RESULT_OK.
 */
public class PreviewActivity extends AppCompatActivity implements SurfaceHolder.Callback, View.OnClickListener {

    private static final String TAG = "PreviewActivity";

    private SurfaceView mSurfaceView;
    private TextView mBtnRecord;
    private Camera mCamera;
    /**
     * Rotation hint written into the video: 90 by default, and 270 when a front camera is found.
     */
    private int mOrientation = 90;
    private MediaRecorder mRecorder;
    private File mFile;
    /**
     * Decides what the single record button does next; releaseRecorder resets it to false.
     */
    private boolean mRecording = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        mSurfaceView = findViewById(R.id.surface_view);
        mBtnRecord = findViewById(R.id.btn_record);
        TextView tvAction = findViewById(R.id.tv_action);
        // Shows the action list passed in by the caller; a missing extra leaves the text empty.
        tvAction.setText(getIntent().getStringExtra("actionList"));
        //设置录制按钮颜色
        if (EsignSdk.getInstance().getRecordBtnBgColor() != 0) {
            // A colour value of 0 means none is configured, so the layout's own button colours
            // stay.
            mBtnRecord.setBackgroundColor(ContextCompat.getColor(this, EsignSdk.getInstance().getRecordBtnBgColor()));
        }
        if (EsignSdk.getInstance().getRecordBtnTextColor() != 0) {
            mBtnRecord.setTextColor(ContextCompat.getColor(this, EsignSdk.getInstance().getRecordBtnTextColor()));
        }
        mBtnRecord.setOnClickListener(this);
        // Camera opening waits for surfaceCreated, because the preview needs a ready surface.
        mSurfaceView.getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // 优先使用前置摄像头
            int cameraId = -1;
            Camera.CameraInfo info = new Camera.CameraInfo();
            // Takes the first front-facing camera; with none, cameraId stays -1.
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    cameraId = i;
                    mOrientation = 270;
                    break;
                }
            }
            // Camera.open() with no id opens the first back-facing camera. If there is none it
            // returns null, the next call then throws, and the catch below handles it.
            mCamera = cameraId >= 0 ? Camera.open(cameraId) : Camera.open();
            // The preview is rotated 90 degrees for either camera; only the recording hint
            // differs.
            mCamera.setDisplayOrientation(90);
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "open camera failed", e);
            // On failure the camera is let go and mCamera becomes null, so startRecord later skips
            // setCamera.
            releaseCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The recorder is released before the camera because it holds the unlocked camera.
        releaseRecorder();
        releaseCamera();
    }

    @Override
    public void onClick(View v) {
        if (!mRecording) {
            startRecord();
        } else {
            stopRecord();
        }
    }

    private void startRecord() {
        // A name like record_<millis>.mp4 gives each recording its own file in app-private
        // storage.
        mFile = new File(getFilesDir(), "record_" + System.currentTimeMillis() + ".mp4");
        mRecorder = new MediaRecorder();
        if (mCamera != null) {
            // unlock hands the camera over to MediaRecorder and must come before setCamera.
            mCamera.unlock();
            mRecorder.setCamera(mCamera);
        }
        // Sources must be set before the output format, and encoders and the output file after it,
        // or MediaRecorder throws IllegalStateException.
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mRecorder.setOrientationHint(mOrientation);
        mRecorder.setOutputFile(mFile.getAbsolutePath());
        // The preview keeps showing on the same surface while recording.
        mRecorder.setPreviewDisplay(mSurfaceView.getHolder().getSurface());
        try {
            mRecorder.prepare();
            mRecorder.start();
        } catch (Exception e) {
            Log.e(TAG, "start record failed", e);
            // A failed start releases the recorder and leaves mRecording false, so the next click
            // tries again.
            releaseRecorder();
            return;
        }
        // Set only after start succeeds, so the button switches to stop only while a recording is
        // running.
        mRecording = true;
        mBtnRecord.setText("停止录制");
    }

    private void stopRecord() {
        try {
            // stop throws RuntimeException when no valid data was recorded, as with a click right
            // after start; the error is only logged.
            mRecorder.stop();
        } catch (RuntimeException e) {
            Log.e(TAG, "stop record failed", e);
        }
        releaseRecorder();
        releaseCamera();
        Intent data = new Intent();
        // The path is returned whether or not stop succeeded.
        data.putExtra("fileName", mFile.getAbsolutePath());
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen drops any recording and frees the camera; no result is set, so the
        // caller sees RESULT_CANCELED if the activity then finishes.
        releaseRecorder();
        releaseCamera();
    }

    private void releaseRecorder() {
        if (mRecorder != null) {
            // reset returns the recorder to idle before release frees it.
            mRecorder.reset();
            mRecorder.release();
            mRecorder = null;
        }
        // Runs even without a recorder, so the button text is restored after any stop, pause or
        // failure.
        mRecording = false;
        mBtnRecord.setText("开始录制");
    }

    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }
}
