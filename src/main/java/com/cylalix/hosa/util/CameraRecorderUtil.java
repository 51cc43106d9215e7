/*
 * Records short MP4 clips from an android Camera through a MediaRecorder, registers finished clips
 * in the MediaStore video table, and reads back or plays stored clips. One shared instance holds
 * the current recorder, the output file, the listener and a static start time, so startRecording
 * has to run before stopRecording or the max-duration callback. startRecording unlocks the camera,
 * builds a fresh recorder in setMediaRecorderParams (which also creates a timestamp-named output
 * file), then prepares and starts it. When the 8000 ms limit fires or stopRecording is called, the
 * recorder is stopped and released, the preview is stopped, the camera is relocked, and the clip
 * is inserted into MediaStore. The two getVideo overloads look clips up by content Uri or by file
 * path and keep only those within the duration limit.
 */
package com.cylalix.hosa.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.SurfaceView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * 
 * 录制视频类
 * 
 */
public class CameraRecorderUtil {

	/**
	 * 录制视频用的
	 */
	private MediaRecorder mediaRecorder;
	/**
	 * 视频录制的最大时长
	 */
	public final int maxDurationInMs = 8000;
	/**
	 * 限制视频的大小
	 */
	private final long maxFileSizeInBytes = 500000;
	/**
	 * 视频帧率
	 */
	private final int videoFramesPerSecond = 20;
	/**
	 * 单例
	 */
	private static CameraRecorderUtil mCameraRecorderUtil = null;
	/**
	 * 录制好的视频的保存的名字后缀
	 */
	private static final String video_suffix = ".mp4";
	/**
	 * 录制时长
	 */
	private static long duration = 0;

	/**
	 * Private so that instances come only from getInstance.
	 */
	private CameraRecorderUtil() {
	}
	/**
	 * 视频录制完成事件接口
	 */
	public interface RecordStateListener {
		/**
		 * Fired only from the max-duration callback, with the absolute path, the file name and
		 * maxDurationInMs as the length; stopRecording does not call it.
		 */
		public void onFinishRecord(String videoPath, String videoName,
				long videoLength);
	}

	/**
	 * 设置此实例是个单例模式
	 * 
	 * @return
	 */
	public static CameraRecorderUtil getInstance() {
		// The outer check skips locking once the instance exists; the inner check stops two
		// threads that both saw null from each creating one.
		if (mCameraRecorderUtil == null) {
			synchronized (CameraRecorderUtil.class) {
				if (mCameraRecorderUtil == null) {
					mCameraRecorderUtil = new CameraRecorderUtil();
				} else {
					// Reached when another thread created the instance while this one waited for
					// the lock.
					return mCameraRecorderUtil;
				}
			}
		}
		return mCameraRecorderUtil;
	}

	/**
	 * 当前正在录制的文件保存的实体
	 */
	private File currentRecordingFile = null;
	/**
	 * Set through setOnRecordStateListener and checked for null before use.
	 */
	private RecordStateListener mRecordStateListener;

	/**
	 * 开始录制
	 * 
	 * @return 是否成功开始录制
	 */
	public boolean startRecording(Context context, Camera mCamera,
			SurfaceView mSurfaceView) {
		// Starts true and is cleared on every failure path, so true means the recorder started
		// either on the first try or on the retry without a frame rate.
		boolean result=true;
		try {
			// The camera must be unlocked before MediaRecorder.setCamera can use it;
			// stopPreviewing locks it again afterwards.
			mCamera.unlock();
			setMediaRecorderParams(context, mCamera, mSurfaceView, true);
			// Holds the start time in ms until stopRecording turns it into an elapsed time; it is
			// taken before prepare, so prepare time counts toward the length.
			duration = System.currentTimeMillis();
			mediaRecorder.prepare();
			mediaRecorder.start();
		} catch (IllegalStateException e) {
			LogUtil.e("IllegalStateException:"+e.getMessage());
			e.printStackTrace();
			result=false;
		} catch (IOException e) {
			LogUtil.e("IOException"+e.getMessage());
			e.printStackTrace();
			result=false;
		} catch(RuntimeException e){
			String msg=e.getMessage();
			LogUtil.e("RuntimeException:"+e.getMessage());
			// IllegalStateException is caught above, so only other runtime errors reach here; only
			// the exact message "start failed." earns a single retry, and any other message
			// returns false.
			if("start failed.".equals(msg)){//启动失败时不设置帧率重试
				try{
					// setMediaRecorderParams releases the failed recorder and creates a new output
					// file, so the retry writes to a different file name.
					setMediaRecorderParams(context, mCamera, mSurfaceView, false);
					duration = System.currentTimeMillis();
					mediaRecorder.prepare();
					mediaRecorder.start();
				}catch(IOException e1){
					LogUtil.e("IOException e1:" + e.getMessage());
					e1.printStackTrace();
					result=false;
				}catch(RuntimeException e1){
					LogUtil.e("RuntimeException e1:"+e.getMessage());
					e1.printStackTrace();
					result=false;
				}
			}else{
				result=false;
			}
		} catch (Exception e) {
			LogUtil.e("Exception:"+e.getMessage());
			e.printStackTrace();
			result=false;
		}
		return result;
	}

	public void stopRecording(Context context, Camera mCamera) {
		// After the max-duration callback has run, mediaRecorder is already null, so this call
		// does nothing and the clip is not inserted twice.
		if (mediaRecorder != null && mCamera != null) {
			mediaRecorder.stop();
			mediaRecorder.release();
			mediaRecorder = null;
			// Relocks the camera that startRecording unlocked, so the app owns it again before it
			// is released below.
			stopPreviewing(mCamera);
			if (currentRecordingFile != null) {
				// Turns the stored start time into elapsed ms; for a start at 1000000 and a stop
				// at 1004500 it gives 4500, cast to int for the DURATION column.
				duration = System.currentTimeMillis() - duration;
				insertVideoToSql(context, currentRecordingFile.getName(),
						currentRecordingFile.getPath(), (int) duration,
						currentRecordingFile.length());
			}
			mCamera.release();
		}
	}

	/**
	 * isSupport false leaves out setVideoFrameRate. The calls follow the order MediaRecorder
	 * requires: camera and sources, then output format, then encoders; output file and max
	 * duration must be set before prepare.
	 */
	private void setMediaRecorderParams(final Context context,
			final Camera mCamera, SurfaceView mSurfaceView, boolean isSupport) {
		// Releases a recorder left from an earlier or failed start, so only one recorder holds the
		// camera.
		if (mediaRecorder != null) {
			mediaRecorder.release();
			mediaRecorder = null;
		}
		mediaRecorder = new MediaRecorder();
		// 设置录制视频源为Camera(相机)
		mediaRecorder.setCamera(mCamera);
		// 设置视频源
		mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		// 设置音频源
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
		// 设置录像输出格式
		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		// 设置音频编码器
		mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		// 设置视频编码器
		mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		// 设置每秒帧率
		if(isSupport){
			mediaRecorder.setVideoFrameRate(videoFramesPerSecond);
		}
		// 创建录制视频监听器
		mediaRecorder
				.setOnInfoListener(new MediaRecorder.OnInfoListener() {

					@Override
					public void onInfo(MediaRecorder mr, int what,
							int extra) {
						// Only the max-duration event is handled; the length is reported as
						// maxDurationInMs rather than measured, so MediaStore gets exactly 8000.
						if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
							if (mr != null) {
								mr.stop();
								mr.release();
							}
							// Clearing the field makes a later stopRecording skip its stop and
							// insert.
							mediaRecorder = null;
							insertVideoToSql(context,
									currentRecordingFile.getName(),
									currentRecordingFile.getPath(),
									maxDurationInMs,
									currentRecordingFile.length());
							if (mRecordStateListener != null) {
								mRecordStateListener.onFinishRecord(
										currentRecordingFile.getAbsolutePath(),
										currentRecordingFile.getName(),
										maxDurationInMs);
							}
							// The preview is stopped and the camera locked after the listener
							// runs; the camera is not released on this path.
							stopPreviewing(mCamera);
						}
					}
				});
		
		// 创建保存录像的文件
		File videoRoot=new File(FileUtil.getCacheAbsolutePath() + "vidio");
		// Creates the folder and any missing parents on first use.
		if (!videoRoot.exists()) {
			videoRoot.mkdirs();
		}
		// Names the file by the current time in ms plus .mp4.
		File videoFile = new File(videoRoot, System.currentTimeMillis()
				+ video_suffix);
		// Stored before recording so that stopRecording and the info callback know which file to
		// register.
		setCurrentRecordingFile(videoFile);
		// 设置录像的输出的文件路径
		mediaRecorder.setOutputFile(videoFile.getPath());
		// 设置最长录制时长
		mediaRecorder.setMaxDuration(maxDurationInMs);
		// 设置预览显示
		mediaRecorder.setPreviewDisplay(mSurfaceView.getHolder().getSurface());
	}

	/**
	 * 当录制结束，停止预览
	 * 
	 * @param mCamera
	 */
	private void stopPreviewing(Camera mCamera) {
		mCamera.stopPreview();
		// Takes the camera back after the unlock in startRecording.
		mCamera.lock();
	}

	private void setCurrentRecordingFile(File file) {
		currentRecordingFile = file;
	}

	/**
	 * Returns the last file made by setMediaRecorderParams, even if starting failed, or null
	 * before any attempt.
	 */
	public File getCurrentRecordingFile() {
		return currentRecordingFile;
	}

	/**
	 * 将录制的视频保存到媒体中
	 * @param videoName
	 * @param videoPath
	 * @param timeLength
	 * @param videoSize
	 */
	private void insertVideoToSql(Context context, String videoName,
			String videoPath, int timeLength, long videoSize) {
		// Writes the title, file path, duration in ms and size in bytes into the external video
		// table.
		ContentValues values = new ContentValues(4);
		values.put(MediaStore.Video.VideoColumns.TITLE, videoName);
		values.put(MediaStore.Video.Media.DATA, videoPath);
		values.put(MediaStore.Video.VideoColumns.DURATION, Integer.valueOf(timeLength));
		values.put(MediaStore.Video.VideoColumns.SIZE, Long.valueOf(videoSize));

		ContentResolver resolver = context.getContentResolver();
		Uri uri = resolver.insert(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
		// A failed insert is only logged; the caller is not told.
		if (uri == null) {
			LogUtil.e("插入视频   ++++++++++++++++++++++++++++++");
		}
	}

	/**
	 * 按照录制的视频uri来获取视频存储信息
	 * @param activity
	 * @param videoUri
	 * @return 返回三个元素，分别是videoName、videoPath、timeLength
	 */
	public String[] getVideo(Activity activity, Uri videoUri) {
		// Starts as three nulls, which is what comes back when no row qualifies.
		String[] videoData = new String[3];
		String[] videoCursor = { MediaStore.Video.VideoColumns.TITLE, MediaStore.Video.VideoColumns.DATA,
				MediaStore.Video.VideoColumns.DURATION };
		// managedQuery ties the cursor to the activity's lifecycle, so it is not closed here.
		Cursor actualVideoCursor = activity.managedQuery(videoUri, videoCursor,
				null, null, null);
		if (null != actualVideoCursor && actualVideoCursor.moveToFirst()) {
			do
			{
				// Every row is visited; each qualifying row overwrites the array, so the last one
				// wins, and each row over the limit shows its own toast.
				String timeLength = actualVideoCursor.getString(2);
				if ((timeLength != null) && (!timeLength.equals(""))) {
					// 视频时长不能超过最大时长
					if (Integer.parseInt(timeLength) <= maxDurationInMs) {
						videoData[0] = actualVideoCursor.getString(0);
						videoData[1] = actualVideoCursor.getString(1);
						videoData[2] = timeLength;
					} else {
						 Toast.makeText(activity, "对不起，上传的视频文件不能超过8秒",
						 Toast.LENGTH_SHORT).show();
					}
				}
			} while (actualVideoCursor.moveToNext());
		}
		return videoData;
	}

	/**
	 * 从手机中的视频为参数来直接获得视频名,
	 * @param videoPath
	 * @return 返回三个元素，分别是videoName、videoPath、timeLength
	 */
	public String[] getVideo(Context context, String videoPath) {
		String[] videoData = new String[3];
		ContentResolver contentVideoResolver = context.getContentResolver();
		Uri VIDEO_URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		String[] projection = new String[] { MediaStore.Video.VideoColumns.TITLE,
				MediaStore.Video.VideoColumns.DATA, MediaStore.Video.VideoColumns.DURATION };
		// The bound is strict here, so a clip stored at exactly 8000 ms, which the max-duration
		// callback records, does not match.
		String selection = "duration< ? and _data=?"; // 限制视频时长小于最大时长
		// Order matches the placeholders: the duration limit first, then the path.
		String[] args = new String[] { String.valueOf(maxDurationInMs),
				videoPath };
		Cursor cursorVideo = contentVideoResolver.query(VIDEO_URI, projection,
				selection, args, null);
		if (cursorVideo != null && cursorVideo.moveToFirst()) {
			// Nulls stay if nothing matches; with several matches the last row wins.
			do {
				videoData[0] = cursorVideo.getString(0);
				videoData[1] = cursorVideo.getString(1);
				videoData[2] = cursorVideo.getString(2);
			} while (cursorVideo.moveToNext());
		}
		if (cursorVideo != null) {
			cursorVideo.close();
		}
		return videoData;
	}

	/**
	 * 播放视频
	 * @param videoPath
	 */
	public void playVideo(Context context,String videoPath) {
		Intent mediaIntent=new Intent(Intent.ACTION_VIEW);
		// A plain file-system path gets the file scheme; a URL is used as it is.
		mediaIntent.setDataAndType(videoPath.startsWith("/") ? Uri.fromFile(new File(videoPath)) : Uri.parse(videoPath),"video/*");
		context.startActivity(mediaIntent);
	}

	/**
	 * 设置录制完成监听事件
	 * @param listener
	 */
	public void setOnRecordStateListener(RecordStateListener listener) {
		// Replaces any earlier listener; null turns the callback off.
		mRecordStateListener = listener;
	}
}
