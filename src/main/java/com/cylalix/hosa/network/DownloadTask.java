/*
 * Downloads one Downloadable on its own thread into a temporary file, resuming from that file's
 * length. It reports progress, failure or completion to a Handler using DownloadService message
 * codes. A file already at the target path is reported complete at once. Each pass requests the
 * range from the current offset and appends the body. When the download is not stopped, the
 * temporary file is renamed to the target. stopDownload sets the volatile flag that the read loop
 * checks between chunks.
 */
package com.cylalix.hosa.network;

import android.os.Handler;
import android.os.Message;

import com.cylalix.hosa.service.DownloadService;
import com.cylalix.hosa.util.FileUtil;
import com.cylalix.hosa.util.LogUtil;
import com.cylalix.hosa.util.MathsUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

public class DownloadTask extends Thread {

	private long start;
	private long totalSize;
	private volatile boolean stop;

	private int previousRatio = 0;

	private Downloadable downloadable;

	private Handler handler;

	public DownloadTask(Downloadable downloadable, Handler handler) {
		this.downloadable = downloadable;
		this.handler = handler;
	}

	public Downloadable getDownloadable() {
		return downloadable;
	}

	/**
	 * 运行下载任务
	 */
	@Override
	public void run() {
		LogUtil.d("Begin to run download task...");
		String fileName = downloadable.getFileName();
		String targetPath = FileUtil.getTargetPath(fileName);
		String tmpPath = FileUtil.getTmpPath(fileName);
		File targetFile = new File(targetPath);
		if (targetFile.exists()) {
			LogUtil.d("File already downloaded");
			Message msg = handler.obtainMessage();
			msg.what = DownloadService.MESSAGE_NOTIFY_COMPLETE;
			msg.obj = downloadable;
			handler.sendMessage(msg);
		} else {
			File tmpFile = new File(tmpPath);
			if (tmpFile.exists()) {
				start = tmpFile.length();
			}
			FileAccess fileAccess = null;
			try {
				fileAccess = new FileAccess(tmpPath, start);
			} catch (IOException e) {
				LogUtil.e(e.toString(), e);
				// No message is sent when the temporary file cannot be opened.
				stop = true;
				return;
			}
			// Keeps requesting while bytes remain, or while the total is still unknown, which is 0
			// before the first response. A failure sets stop and ends the loop.
			while ((start < totalSize && !stop) || (totalSize == 0 && !stop)) {
				try {
					HttpResponse response = HttpClientUtil.httpGet(
							downloadable.getUrl(), start, totalSize);
					if (response.getStatusLine().getStatusCode() >= 300) {
						throw new IOException(response.getStatusLine().toString());
					}
					HttpEntity httpEntity = response.getEntity();
					// The content length counts only the remaining bytes, so the total adds the
					// offset. For example, 400 bytes already on disk plus a 600-byte body gives
					// 1000.
					totalSize = start + httpEntity.getContentLength();
					BufferedInputStream bis = new BufferedInputStream(
							httpEntity.getContent());
					byte[] buffer = new byte[2048];
					int len = 0;
					while (!stop && (len = bis.read(buffer)) != -1) {
						int count = fileAccess.write(buffer, 0, len);
						start += count;
						// A progress message goes out only when the ratio rises by more than 5
						// points, so starting from 0 the first report comes at 6.
						if (getRatio() - previousRatio > 5) {
							Message msg = handler.obtainMessage();
							msg.what = DownloadService.MESSAGE_REFRESH_RATIO;
							msg.arg1 = getRatio();
							msg.obj = downloadable;
							handler.sendMessage(msg);
							previousRatio = getRatio();
						}
					}
				} catch (Exception e) {
					LogUtil.e(e.toString(), e);
					stop = true;
					Message msg = handler.obtainMessage();
					msg.what = DownloadService.MESSAGE_NOTIFY_FAIL;
					msg.arg1 = totalSize == 0 ? 0 : getRatio();
					msg.obj = downloadable;
					handler.sendMessage(msg);
				}
			}
			try {
				fileAccess.close();
			} catch (Exception e2) {
				// do nothing
			}
			if (!stop && tmpFile.exists()) {
				tmpFile.renameTo(targetFile);
				Message msg = handler.obtainMessage();
				msg.what = DownloadService.MESSAGE_NOTIFY_COMPLETE;
				msg.obj = downloadable;
				handler.sendMessage(msg);
			}
		}
	}

	public int getRatio() {
		return (int) (100.0 * MathsUtil.divideLong(start, totalSize));
	}

	public void stopDownload() {
		stop = true;
	}

}
