/*
 * Records a video with the device camera and returns the recorded file's absolute path to the
 * caller as the "videoPath" result extra, then finishes. The camera is opened in onResume and
 * released in onPause. Recording itself is delegated to the CameraRecorderUtil singleton, which
 * receives the open camera and releases it when stopRecording is called. The recording flag
 * decides whether a button press starts or stops recording. A state listener registered on the
 * singleton covers the case where recording ends without a press.
 */
package com.cylalix.hosa;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import com.cylalix.hosa.util.CameraRecorderUtil;
import com.cylalix.hosa.util.LogUtil;

import java.io.IOException;

/**
 * 拍摄视频，录好的文件路径以"videoPath"返回
 */
public class CameraRecorderActivity extends Activity {
	private Camera camera;
	private SurfaceView surfaceView;
	private Button recordBtn;
	/**
	 * True only between a successful startRecording and the stop, whichever of the button, onPause
	 * or the finish callback ends it.
	 */
	private boolean recording = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera_recorder);
		surfaceView = (SurfaceView) findViewById(R.id.camera_recorder_surface);
		recordBtn = (Button) findViewById(R.id.camera_recorder_btn);
		surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				// 首次进入时surface在onResume之后才创建
				if (camera != null) {
					setPreviewDisplay();
				}
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
			}
		});
		recordBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!recording) {
					// State and label change only when the singleton reports that the start
					// succeeded; on false the button stays ready to start again.
					if (CameraRecorderUtil.getInstance().startRecording(CameraRecorderActivity.this, camera, surfaceView)) {
						recording = true;
						recordBtn.setText("停止");
					}
				} else {
					recording = false;
					CameraRecorderUtil.getInstance().stopRecording(CameraRecorderActivity.this, camera);
					camera = null; // stopRecording已释放camera
					// The path is taken from the singleton's current file after stopping. Because
					// returnVideo finishes the activity, onPause later finds camera null and
					// releases nothing.
					returnVideo(CameraRecorderUtil.getInstance().getCurrentRecordingFile().getAbsolutePath());
				}
			}
		});
		CameraRecorderUtil.getInstance().setOnRecordStateListener(new CameraRecorderUtil.RecordStateListener() {
			@Override
			public void onFinishRecord(String videoPath, String videoName, long videoLength) {
				// 到达最长时长，录制已自动结束；此回调之后CameraRecorderUtil还要对camera调用stopPreview/lock，
				// 所以camera不在这里释放，而是在finish()之后的onPause里释放
				recording = false;
				returnVideo(videoPath);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		camera = Camera.open();
		// On first entry the surface usually does not exist yet, so this call can fail and only be
		// logged; surfaceCreated then sets the display again.
		setPreviewDisplay();
		camera.startPreview();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (recording) {
			recording = false;
			// The singleton releases the camera during this stop, so the field is cleared and the
			// release block below skips it.
			CameraRecorderUtil.getInstance().stopRecording(this, camera);
			camera = null;
			// Restores the idle label in case the activity resumes instead of finishing.
			recordBtn.setText("拍摄");
		}
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the singleton's reference to this activity's listener, so later recordings do not
		// call back into a destroyed screen.
		CameraRecorderUtil.getInstance().setOnRecordStateListener(null);
	}

	private void setPreviewDisplay() {
		try {
			camera.setPreviewDisplay(surfaceView.getHolder());
		} catch (IOException e) {
			LogUtil.e("setPreviewDisplay failed", e);
		}
	}

	private void returnVideo(String videoPath) {
		setResult(RESULT_OK, new Intent().putExtra("videoPath", videoPath));
		finish();
	}
}
