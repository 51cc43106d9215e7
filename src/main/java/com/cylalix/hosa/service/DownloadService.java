/*
 * Runs APK downloads in the background and mirrors each one in a status-bar notification. A start
 * intent carries a Downloadable: the service queues a start message, creates a DownloadTask bound
 * to the handler, and stores it in taskMap under the Downloadable's hashCode. The handler turns
 * start, progress, complete and fail messages into updates of one shared RemoteViews and
 * Notification, posted under tag "action_download_apk" with that hash as id. A stop intent, sent
 * by tapping the notification, stops and removes the task, and stop, complete and fail each call
 * stopSelf once taskMap is empty.
 */
package com.cylalix.hosa.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.RemoteViews;

import com.cylalix.hosa.R;
import com.cylalix.hosa.network.DownloadTask;
import com.cylalix.hosa.network.Downloadable;
import com.cylalix.hosa.util.FileUtil;
import com.cylalix.hosa.util.LogUtil;
import com.cylalix.hosa.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * to download store package
 *
 */
public class DownloadService extends Service {
	/**
	 * Looked up once in onCreate and used for posting and cancelling; the complete case fetches
	 * its own instance instead.
	 */
	private NotificationManager notificationManager;
	/**
	 * One layout instance is shared by every download, and each message rewrites its fields before
	 * posting, so it shows the state from the last message handled.
	 */
	private RemoteViews view;
	/**
	 * Replaced by each start command and then reused by every later message, whichever download
	 * that message belongs to.
	 */
	private Notification notification;
	/**
	 * Keyed by downloadable.hashCode(). The same number is the notification id and the request code
	 * and "id" extra of the stop intent, so all four must change together.
	 */
	private Map<Integer, DownloadTask> taskMap;

	/**
	 * Values of Message.what read by the handler; progress and fail messages carry a percentage in
	 * arg1.
	 */
	public static final int MESSAGE_START_DOWNLOAD = 0;
	public static final int MESSAGE_REFRESH_RATIO = 1;
	public static final int MESSAGE_NOTIFY_COMPLETE = 2;
	public static final int MESSAGE_NOTIFY_FAIL = 3;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null allows no binding, so the service is driven only by started intents.
		return null;
	}

	@Override
	public void onCreate() {
		FileUtil.createDownloadFolder();
		notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
		view = new RemoteViews(this.getPackageName(), R.layout.downloadnotification);
		taskMap = new HashMap<Integer, DownloadTask>();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogUtil.d("Download service on command");
		String action = intent.getAction();
		if (action.equals("hosa_action_service_stop_download")) {
			LogUtil.d("Download service on command:stop");
			// A missing extra gives 0. The lookup then finds nothing, and only the notification
			// cancel and the empty-map check run. A stopped task sends no further message, so its
			// notification is cancelled here.
			int id = intent.getIntExtra("id", 0);
			DownloadTask task = taskMap.get(id);
			if (task != null) {
				task.stopDownload();
				taskMap.remove(id);
			}
			notificationManager.cancel("action_download_apk", id);
			if (taskMap.isEmpty()) {
				this.stopSelf();
			}
		} else if (action.equals("hosa_action_service_download")) {
			LogUtil.d("Download service on command:start");
			// The message is only queued. The handler runs on the thread that built the service,
			// so it handles this start after onStartCommand returns, by which time the
			// notification below exists.
			Downloadable downloadable = (Downloadable) intent.getSerializableExtra("action_download_apk");
			Message msg = handler.obtainMessage();
			msg.what = MESSAGE_START_DOWNLOAD;
			msg.obj = downloadable;
			handler.sendMessage(msg);
			startDownload(downloadable, handler);
			// Each start command builds a new Notification in the shared field; the start message
			// handled later fills in its flags, view and tap intent and posts it.
			notification = new Notification(R.drawable.ic_launcher, this.getResources().getString(R.string.downloading), System.currentTimeMillis());
			notification.contentView = view;
		}

		// If the process is killed, the system does not recreate the service, so unfinished
		// downloads are not resumed here.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Stops every task still in the map, whatever caused the service to be destroyed.
		for (DownloadTask task : taskMap.values()) {
			task.stopDownload();
		}
		taskMap.clear();
		super.onDestroy();
	}

	private Handler handler = new Handler() {
		public void dispatchMessage(android.os.Message msg) {
			if (view == null) {
				view = new RemoteViews(DownloadService.this.getPackageName(), R.layout.downloadnotification);
			}
			// obj is read before the switch, so every message must carry the Downloadable.
			Downloadable downloadable = (Downloadable) msg.obj;
			String fileName = downloadable.getFileName();
			String name = downloadable.getName();

			Intent intent;
			PendingIntent pend;

			int ratio;
			switch (msg.what) {
			case MESSAGE_START_DOWNLOAD:
				LogUtil.d("Notice start download");
				// A new download always starts at 0% on a bar whose maximum is 100.
				ratio = 0;
				// set text of UI
				view.setTextViewText(R.id.notification_txt_name, name);
				view.setTextViewText(R.id.notification_txt_hint, getResources().getString(R.string.downloading));
				view.setTextViewText(R.id.notification_txt_cancel, getResources().getString(R.string.click_to_cancel));
				view.setViewVisibility(R.id.notification_txt_cancel, View.VISIBLE);
				view.setProgressBar(R.id.notification_pb_download, 100, ratio, false);
				view.setTextViewText(R.id.notification_txt_ratio, ratio + "%");

				// set notification info
				notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_AUTO_CANCEL | Notification.FLAG_NO_CLEAR;
				notification.contentView = view;

				// set intent to cancel in layout
				intent = new Intent();
				intent.setAction("hosa_action_service_stop_download");
				intent.setPackage(getPackageName());
				intent.putExtra("id", downloadable.hashCode());
				// The request code is the download's hashCode, so each download keeps its own
				// PendingIntent and "id" extra.
				pend = PendingIntent.getService(DownloadService.this, downloadable.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
				notification.contentIntent = pend;
				notificationManager.notify("action_download_apk", downloadable.hashCode(), notification);
				break;

			case MESSAGE_REFRESH_RATIO:
				// arg1 is a percentage expected in 0..100 to match the bar's maximum; for example,
				// arg1 = 42 shows "42%" and fills the bar to 42 of 100.
				ratio = msg.arg1;
				view.setTextViewText(R.id.notification_txt_name, name);
				view.setTextViewText(R.id.notification_txt_hint, getResources().getString(R.string.downloading));
				view.setTextViewText(R.id.notification_txt_cancel, getResources().getString(R.string.click_to_cancel));
				view.setViewVisibility(R.id.notification_txt_cancel, View.VISIBLE);
				view.setProgressBar(R.id.notification_pb_download, 100, ratio, false);
				view.setTextViewText(R.id.notification_txt_ratio, ratio + "%");

				notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_AUTO_CANCEL | Notification.FLAG_NO_CLEAR;
				notification.contentView = view;

				intent = new Intent();
				intent.setAction("hosa_action_service_stop_download");
				intent.setPackage(getPackageName());
				intent.putExtra("id", downloadable.hashCode());
				// FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with this
				// request code instead of keeping the old ones.
				pend = PendingIntent.getService(DownloadService.this, downloadable.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
				notification.contentIntent = pend;
				notificationManager.notify("action_download_apk", downloadable.hashCode(), notification);
				break;

			case MESSAGE_NOTIFY_COMPLETE:
				// add notification info to indicate install
				ratio = 100;
				// Reads the view back from the shared notification, which the start and progress
				// cases set to this same object.
				view = notification.contentView;
				view.setProgressBar(R.id.notification_pb_download, 100, ratio, false);
				view.setTextViewText(R.id.notification_txt_ratio, ratio + "%");
				view.setTextViewText(R.id.notification_txt_hint, getResources().getString(R.string.click_to_install));
				view.setViewVisibility(R.id.notification_txt_cancel, View.GONE);
				notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_AUTO_CANCEL | Notification.FLAG_NO_CLEAR;
				intent = new Intent();
				// ACTION_VIEW with the package-archive MIME type hands the file to the system
				// installer; NEW_TASK is needed because a service starts the activity.
				intent.setAction(Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setDataAndType(Uri.fromFile(FileUtil.getTargetFile(StringUtil.getFileFromUrl(fileName))),
						"application/vnd.android.package-archive");
				PendingIntent contentIntent = PendingIntent.getActivity(DownloadService.this, 0, intent, 0);
				notification.contentIntent = contentIntent;
				NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				nm.notify("action_download_apk", downloadable.hashCode(), notification);
				// Only the map entry goes; the notification stays until tapped, which opens the
				// installer and auto-cancels it.
				taskMap.remove(downloadable.hashCode());
				if (taskMap.isEmpty()) {
					stopSelf();
				}
				break;

			case MESSAGE_NOTIFY_FAIL:
				LogUtil.d("Notice download fail");
				// The bar stays at the percentage reached before the failure, given in arg1.
				ratio = msg.arg1;
				view = notification.contentView;
				view.setTextViewText(R.id.notification_txt_hint, getResources().getString(R.string.download_failed));
				view.setProgressBar(R.id.notification_pb_download, 100, ratio, false);
				view.setTextViewText(R.id.notification_txt_ratio, ratio + "%");
				// Tapping still sends the stop intent. Since the task is removed below, that stop
				// finds no task, so it only cancels the notification and stops the service if the
				// map is empty.
				intent = new Intent();
				intent.setAction("hosa_action_service_stop_download");
				intent.setPackage(getPackageName());
				intent.putExtra("id", downloadable.hashCode());
				pend = PendingIntent.getService(DownloadService.this, downloadable.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
				notification.contentIntent = pend;
				notificationManager.notify("action_download_apk", downloadable.hashCode(), notification);
				taskMap.remove(downloadable.hashCode());
				if (taskMap.isEmpty()) {
					stopSelf();
				}
				break;
			}
		};
	};

	/**
	 * The key must be the same hashCode that the handler and the stop intent use, or completion
	 * and stop will not find the task.
	 */
	private void startDownload(Downloadable downloadable, Handler handler) {
		DownloadTask downloadTask = new DownloadTask(downloadable, handler);
		taskMap.put(downloadable.hashCode(), downloadTask);
		downloadTask.start();
	}
}
