/*
 * Main screen of a tabbed app whose content lives in WebPage views inside an AnimationViewFlipper,
 * with a RadioGroup tab bar choosing the tab and pages pushed and popped per tab. Pages get
 * commandHandler and drive the activity by message code: open or close sub pages, reload, show a
 * loading dialog, log out, pay, share, scan a code, or pick and upload an image or video. Upload
 * and pay parameters are parsed from the message string into fields, used once the picker or
 * camera returns through onActivityResult, and the upload result is passed back to the page's
 * JavaScript callback. The login token is copied from a WebView cookie into the "token_file"
 * preferences and added to the location update and upload requests; on create, the local version
 * code is checked against the server's.
 */
package com.cylalix.hosa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.cylalix.hosa.config.Config;
import com.cylalix.hosa.dialog.LoadingDialog;
import com.cylalix.hosa.entity.ImageBackInfo;
import com.cylalix.hosa.entity.ShareEntity;
import com.cylalix.hosa.entity.TwoDimensionCode;
import com.cylalix.hosa.entity.VersionInfo;
import com.cylalix.hosa.entity.VideoBackInfo;
import com.cylalix.hosa.listener.MyPayResultListener;
import com.cylalix.hosa.map.MyLocation;
import com.cylalix.hosa.network.Downloadable;
import com.cylalix.hosa.network.HttpClientUtil;
import com.cylalix.hosa.network.request.BaseHTTPRequest;
import com.cylalix.hosa.network.request.VersionDetectRequest;
import com.cylalix.hosa.parse.JsonParser;
import com.cylalix.hosa.pay.Pay;
import com.cylalix.hosa.share.UmengShare;
import com.cylalix.hosa.util.CameraRecorderUtil;
import com.cylalix.hosa.util.FileUtil;
import com.cylalix.hosa.util.LogUtil;
import com.cylalix.hosa.util.StringUtil;
import com.cylalix.hosa.util.SystemUtil;
import com.cylalix.hosa.view.AnimationViewFlipper;
import com.cylalix.hosa.view.WebPage;
import com.cylalix.hosa.view.WebPageCreator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;

public class MainActivity extends Activity implements AnimationViewFlipper.OnPopToRootListner, AnimationViewFlipper.OnPushViewListner {
	/**
	 * Holds one page stack per tab; its current tag is the checked radio id and decides which
	 * stack message codes act on.
	 */
	AnimationViewFlipper viewFlipper;
	/**
	 * Tab pages keyed by radio button id, created lazily by showView and reloaded all at once by
	 * triggerReload.
	 */
	SparseArray<WebPage> webPages;
	/**
	 * True while only the tab's root page shows; onPopToRoot and onPushView keep it in step, and
	 * message 11 checks it to choose what back does.
	 */
	boolean isRootView = true;

	RadioGroup tabBar;
	LocationClient locationClient;
	MyLocation mMyLocation;
	/**
	 * Upload path and callback names are set by messages 12 and 16 and read when the picker result
	 * comes back; the upload paths are reset to "" after each upload.
	 */
	private String upUrl = ""; // 图片上传地址
	private String callBackMethodName = ""; // 图片上传回调
	private String payCallBackMethodName = ""; // 支付回调函数
	/**
	 * Order id and amount are parsed from the message 14 string and passed to Pay only when the
	 * callback, id and amount are all non-empty.
	 */
	private String payOrderID = ""; // 单号
	private String payTotal_fee = ""; // 钱钱
	private String upVideoUrl = ""; // 视频上传地址
	private String callBackMethodNameOfVideo = ""; // 视频上传回调
	/**
	 * Stays 1 if the package lookup in setVersionCode fails, so any server version above 1 then
	 * offers an update.
	 */
	int versionCode = 1;

	/**
	 * Request codes for onActivityResult; each must differ from the others and from
	 * SCANNING_REQUEST_CODE (1).
	 */
	private static final int REQUEST_CODE_GETIMAGE_BYSDCARD = 0x3;
	private static final int REQUEST_CODE_GETVIDEO_BYSDCARD = 0x4;
	private static final int REQUEST_CODE_GETIMAGE_BYCAMERA = 0x5;
	private static final int REQUEST_CODE_GETVIDEO_BYCAMERA = 0x6;

	/**
	 * Time of the last back press at the root, for the two-second exit window in onBackPressed.
	 */
	private long mExitTime;
	private PopupWindow mPopupWindow = null;
	private String imagePath;
	/**
	 * Set to the camera's output file before launch and read in onActivityResult; dealImage then
	 * replaces it with the compressed or saved file that gets uploaded.
	 */
	private String tmp_filePath;
	private Bitmap bmp;
	private String text;

	/**
	 * Request code for the scanner activity started by message 18; its result is a JSON string in
	 * the "result" extra.
	 */
	public static final int SCANNING_REQUEST_CODE = 1;
	private PopupWindow sharePopupWindow = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set up the cookie sync manager before any page loads, so the WebView cookies that
		// syncLoginInfo reads are kept.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		CookieSyncManager.createInstance(this);

		// Must run before the tab listener can fire, since choosing the find tab calls
		// requestLocation on mMyLocation.
		initLocationClient();

		tabBar = (RadioGroup) findViewById(R.id.main_rg_tab);
		tabBar.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Choosing the find tab first asks for a fresh location; the result arrives later
				// on the listener set in initLocationClient.
				if (checkedId == R.id.main_rb_find) {
					requestLocation();
				}
				showView(checkedId);
			}
		});

		webPages = new SparseArray<WebPage>();

		viewFlipper = (AnimationViewFlipper) findViewById(R.id.main_viewflipper);
		viewFlipper.setOnPopToRootListner(this);
		viewFlipper.setOnPushViewListner(this);
		// The version code must be read before the detect request is built, since the request
		// carries it.
		setVersionCode();
		executeVersionDetectTask();
		// Opens the main tab at start; the tab bar's check listener isn't fired for this, so no
		// location is requested here.
		showView(R.id.main_rb_main);
	}

	/**
	 * Builds the location helper; each non-null fix is logged and then sent to the server on a new
	 * thread, since the HTTP call must not run on the UI thread.
	 */
	void initLocationClient() {
		mMyLocation = new MyLocation(this);
		mMyLocation.setLocationFinishListener(new MyLocation.LocationFinishListener() {
			@Override
			public void locationFinish(final BDLocation location) {
				if (location != null) {
					StringBuffer sb = new StringBuffer(256);
					sb.append("time : ");
					sb.append(location.getTime());
					sb.append("\nerror code : ");
					sb.append(location.getLocType());
					sb.append("\nlatitude : ");
					sb.append(location.getLatitude());
					sb.append("\nlongitude : ");
					sb.append(location.getLongitude());
					sb.append("\nradius : ");
					sb.append(location.getRadius());
					if (location.getLocType() == BDLocation.TypeGpsLocation) {
						sb.append("\nspeed : ");
						sb.append(location.getSpeed());
						sb.append("\nsatellite : ");
						sb.append(location.getSatelliteNumber());
					} else if (location.getLocType() == BDLocation.TypeNetWorkLocation) {
						sb.append("\naddr : ");
						sb.append(location.getAddrStr());
					}
					// The log lists time, type and coordinates, plus speed and satellites for a
					// GPS fix or the address for a network fix.
					LogUtil.e("///////" + sb.toString());

					new Thread(new Runnable() {
						@Override
						public void run() {
							updateUserLocation(location);
						}
					}).start();

				}
			}
		});
	}

	/**
	 * Asks for one fix; the result is handled by the listener set in initLocationClient, not
	 * returned here.
	 */
	void requestLocation() {
		mMyLocation.location();
	}

	@Override
	protected void onResume() {
		// Runs on every return to the screen, so a login done inside a page is stored as a token
		// before the next request needs it.
		syncLoginInfo();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// 停止定位
		mMyLocation.stopLoc();
		// Stop location updates and release the share helper before the activity goes away.
		UmengShare.getInstance(this).recycle();
		super.onDestroy();
	}

	/**
	 * Sends local version, device id and device string to the update URL off the UI thread;
	 * VersionDetectTask then shows the dialog.
	 */
	private void executeVersionDetectTask() {
		VersionDetectRequest versionDetectRequest = new VersionDetectRequest(Config.URL_UPDATE);
		versionDetectRequest.setVersionCode(versionCode);
		versionDetectRequest.setImei(SystemUtil.getImei(this));
		versionDetectRequest.setUserAgent(SystemUtil.getDevice());
		new VersionDetectTask().execute(versionDetectRequest);
	}

	/**
	 * Search local version code and set
	 */
	void setVersionCode() {
		try {
			PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.e(e.toString());
		}
		LogUtil.d("Local version code:" + versionCode);
	}

	/**
	 * Looks in the host's cookies for a pair starting "code=" and stores the text after its first
	 * "=" as "token" in the "token_file" preferences.
	 */
	private void syncLoginInfo() {
		CookieManager cookieManager = CookieManager.getInstance();
		if (cookieManager.hasCookies()) {
			String cookies = cookieManager.getCookie(Config.getUrlHost());
			if (cookies != null && !cookies.equals("") && cookies.contains("code=")) {
				// Cookie pairs are split on "; ", so "sid=ab; code=X1=2" gives the pairs "sid=ab"
				// and "code=X1=2", and the stored token is "X1=2".
				String[] pairs = cookies.split("; ");
				for (String pair : pairs) {
					if (pair.startsWith("code=")) {
						String token = pair.substring(pair.indexOf("=") + 1);
						SharedPreferences token_sharedPreferences = getSharedPreferences("token_file", MODE_PRIVATE);
						SharedPreferences.Editor token_editor = token_sharedPreferences.edit();
						token_editor.putString("token", token);
						token_editor.commit();
					}
				}
			}
		}
	}

	/**
	 * Runs on a worker thread: builds the location URL, adds the stored token, sends a GET and, on
	 * HTTP 200, asks the handler to reload the find page.
	 */
	void updateUserLocation(BDLocation location) {
		double lat = location.getLatitude();
		double lon = location.getLongitude();
		// MessageFormat renders each double with the locale's default number format, which keeps
		// at most three fraction digits, so 39.915123 becomes 39.915.
		String updateUrl = MessageFormat.format(Config.URL_UPDATE_LOCATION, lat, lon);
		String token = this.getSharedPreferences("token_file", MODE_PRIVATE).getString("token", "");
		// With no stored token, nothing is sent.
		if (!token.equals("")) {
			// The token joins as an extra query parameter: "a?x=1" gives "a?x=1&token=T", while
			// "a" gives "a?token=T".
			if (updateUrl.contains("?")) {
				updateUrl = updateUrl + "&token=" + token;
			} else {
				updateUrl = updateUrl + "?token=" + token;
			}

			HttpResponse httpResponse = null;
			try {
				httpResponse = HttpClientUtil.httpGet(updateUrl);
				// Message 15 goes through commandHandler because the find page reload has to run
				// on the UI thread.
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					// 刷新发现页
					commandHandler.sendEmptyMessage(15);
				}
			} catch (ClientProtocolException e) {
				LogUtil.e(e.toString());
			} catch (IOException e) {
				LogUtil.e(e.toString());
			} catch (Exception e) {
				LogUtil.e(e.toString());
			} finally {
				// Closes the response body in every case so the connection can be reused; a failed
				// request leaves httpResponse null and skips this.
				if (httpResponse != null) {
					try {
						httpResponse.getEntity().getContent().close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Calls load() on every tab page created so far, for example after login state changes.
	 */
	private void triggerReload() {
		for (int i = 0; i < webPages.size(); i++) {
			int key = webPages.keyAt(i);
			WebPage webPage = webPages.get(key);
			webPage.load();
		}

	}

	/**
	 * Creates the tab's page the first time its id is chosen, adds it to the flipper and caches
	 * it; later choices only switch tabs.
	 */
	private void showView(int checkedId) {
		WebPage page = webPages.get(checkedId);
		if (page == null) {
			page = WebPageCreator.newInstance(checkedId, this, commandHandler);
			viewFlipper.addTab(checkedId, page);
			webPages.put(checkedId, page);
		}
		viewFlipper.changeTab(checkedId);
	}

	/**
	 * Posts the version request in the background and returns the parsed VersionInfo, or null on a
	 * non-200 status or any exception; onPostExecute passes it to showUpdateDialog.
	 */
	private class VersionDetectTask extends AsyncTask<BaseHTTPRequest, Integer, VersionInfo> {
		@Override
		protected VersionInfo doInBackground(BaseHTTPRequest... request) {
			VersionInfo versionInfo = null;
			try {
				LogUtil.d("Version detect started");
				HttpResponse response = HttpClientUtil.post(request[0]);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String responseStr = StringUtil.inputStreamToString(response.getEntity().getContent());
					LogUtil.d(responseStr);
					Log.e("****", "" + responseStr);
					// The response body is JSON and is mapped straight onto VersionInfo.
					versionInfo = JSON.parseObject(responseStr, VersionInfo.class);
				}
			} catch (Exception e) {
				LogUtil.e(e.toString());
			}
			return versionInfo;
		}

		@Override
		protected void onPostExecute(VersionInfo versionInfo) {
			super.onPostExecute(versionInfo);
			showUpdateDialog(versionInfo);
		}
	}

	/**
	 * Shows the update prompt only when the server reports a higher version code, for example
	 * server 6 against local 5; a null result shows nothing.
	 */
	private void showUpdateDialog(final VersionInfo versionInfo) {
		if (versionInfo != null && versionInfo.getVersionCode() > versionCode) {
			final String url = versionInfo.getUrl();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.update_confirm);
			builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (SystemUtil.isSDCardAvailable()) {
						// Dots in the version name become underscores, so "1.2.3" becomes "1_2_3",
						// for the downloaded file.
						Downloadable downloadable = new Downloadable(url, getString(R.string.app_name), versionInfo.getVersion().replace(".", "_"));
						Intent intent = new Intent();
						intent.setAction("hosa_action_service_download");
						// The download service is started by action with this app's package set.
						intent.setPackage(getPackageName());
						intent.putExtra("action_download_apk", downloadable);
						MainActivity.this.startService(intent);
					} else {
						Toast.makeText(getBaseContext(), R.string.alert_no_sdcard, Toast.LENGTH_LONG).show();
					}
				}
			});
			builder.setNegativeButton(R.string.cancel, null);
			builder.show();
		}
	}

	/**
	 * Back at a tab's root page, so show the tab bar again.
	 */
	@Override
	public void onPopToRoot() {
		isRootView = true;
		tabBar.setVisibility(View.VISIBLE);
	}

	/**
	 * A sub page now covers the root, so the tab bar is hidden until onPopToRoot.
	 */
	@Override
	public void onPushView() {
		isRootView = false;
		tabBar.setVisibility(View.GONE);

	}

	/**
	 * Created on the UI thread, so messages from pages and from worker threads run their UI
	 * changes here; msg.what picks the command and msg.obj carries its string or object.
	 */
	Handler commandHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			switch (msg.what) {
			case 10: // 隐藏标签栏
				tabBar.setVisibility(View.GONE);
				break;
			case 11: // 返回
				// At the root, back does no pop: on the main tab it opens the publish page as a
				// sub page, on the "my" tab it opens sharing, and on other tabs it does nothing.
				if (isRootView) {
					// The current tag is the checked radio id given to addTab in showView, so it
					// unboxes to an int here.
					switch ((Integer) viewFlipper.getCurrentTag()) {
					case R.id.main_rb_main:
						Message msg2 = Message.obtain();
						msg2.obj = Config.getUrlHost() + "/story/publish";
						msg2.what = 7;
						commandHandler.sendMessage(msg2);
						break;
					case R.id.main_rb_my:
						UmengShare shareTool = UmengShare.getInstance(MainActivity.this);
						shareTool.init();
						ShareEntity shareEntity = new ShareEntity();
						shareEntity.setTitle("嗨客-让健身嗨起来");
						shareEntity.setLink(Config.SHARE_LINK);
						shareEntity.setContent("嗨客-让健身嗨起来 ");
						UmengShare.getInstance(MainActivity.this).postShare(shareEntity);
						break;
					}
				} else {
					viewFlipper.popView(viewFlipper.getCurrentTag(), true);
				}
				break;
			case 12: // 显示图片上传对话框
				// Parses the callback name after "c=" and the upload path after "&p=", in either
				// order; for example "c=onDone&p=upload/image" splits into "" and
				// "onDone&p=upload/image", giving callback "onDone" and path "upload/image".
				String uri = (String) msg.obj;
				if (uri != null) {
					if (uri.contains("c=")) {
						String[] parts = uri.split("c=");
						if ((parts[0] != null) && parts[0].contains("&p=")) {
							String[] pathParts = parts[0].split("&p=");
							upUrl = pathParts[1];
							callBackMethodName = parts[1];
						} else if ((parts[1] != null) && parts[1].contains("&p=")) {
							String[] pathParts = parts[1].split("&p=");
							callBackMethodName = pathParts[0];
							upUrl = pathParts[1];
						}
					}
					// The choice dialog shows even when the string has no "c=", in which case the
					// earlier path and callback stay in place.
					createDialog();
				}

				break;

			case 13: // 图片上传结果回调
				// Passes the uploaded media id to the current page's callback; a null id, sent
				// when the upload failed or was skipped, calls nothing.
				WebPage mWebPage = (WebPage) (viewFlipper.getCurrentWebPage(viewFlipper.getCurrentTag()));
				if (msg.obj != null) {
					String mid = (String) msg.obj;
					mWebPage.invokeJavascript(callBackMethodName, new String[] { mid });
				}
				break;
			case 14: // 支付
				// Splits on "=" and reads each value from the text after the key up to the next
				// "&"; "c=onPay&orderID=42&total_fee=9.9" gives the parts "c", "onPay&orderID",
				// "42&total_fee" and "9.9", so callback "onPay", order "42" and fee "9.9".
				String pay_uri = (String) msg.obj;
				LogUtil.e(pay_uri);
				if (pay_uri != null) {
					if (pay_uri.contains("=")) {
						String[] parts = pay_uri.split("=");
						for (int i = 0; i < parts.length - 1; i++) {
							if (parts[i].endsWith("c")) {
								String[] callbackValue = parts[i + 1].split("&");
								payCallBackMethodName = callbackValue[0];
							} else if (parts[i].endsWith("p")) {
							} else if (parts[i].endsWith("orderID")) {
								String[] orderValue = parts[i + 1].split("&");
								payOrderID = orderValue[0];
							} else if (parts[i].endsWith("total_fee")) {
								String[] feeValue = parts[i + 1].split("&");
								payTotal_fee = feeValue[0];
							}
						}

						LogUtil.e(payCallBackMethodName + "//" + payOrderID + "//" + payTotal_fee);
						// The fields keep values from earlier pay messages, so a string missing a
						// key reuses the last one found.
						if ((payCallBackMethodName != null && !payCallBackMethodName.equals("") && (payOrderID != null && !payOrderID.equals("")) && (payTotal_fee != null && !payTotal_fee
								.equals("")))) {
							// The listener gets the flipper and callback name so the pay result
							// can reach the page's JavaScript.
							Pay pay = new Pay(MainActivity.this);
							MyPayResultListener myPayResultListener = new MyPayResultListener();
							myPayResultListener.setAnimationViewFlipper(viewFlipper);
							myPayResultListener.setCallBackMethodName(payCallBackMethodName);
							myPayResultListener.setOrderID(payOrderID);
							pay.setPayResultListener(myPayResultListener);
							pay.setPayMoney(payTotal_fee);
							pay.performPay();
						}

					}
				}

				break;
			// Sent by updateUserLocation after a successful location upload.
			case 15: // 刷新发现页
				((WebPage) (viewFlipper.getCurrentWebPage(R.id.main_rb_find))).reload();
				break;
			case 16: // 显示视频上传对话框
				// Parsed the same way as message 12, but into the video upload path and callback.
				String video_uri = (String) msg.obj;
				if (video_uri != null) {
					if (video_uri.contains("c=")) {
						String[] parts = video_uri.split("c=");
						if ((parts[0] != null) && parts[0].contains("&p=")) {
							String[] pathParts = parts[0].split("&p=");
							upVideoUrl = pathParts[1];
							callBackMethodNameOfVideo = parts[1];
						} else if ((parts[1] != null) && parts[1].contains("&p=")) {
							String[] pathParts = parts[1].split("&p=");
							callBackMethodNameOfVideo = pathParts[0];
							upVideoUrl = pathParts[1];
						}
					}
					createVideoDialog();
				}

				break;

			case 17: // 视频上传结果回调
				// Passes the uploaded video id to the current page's callback; a null id calls
				// nothing.
				WebPage webPage_video_info = (WebPage) (viewFlipper.getCurrentWebPage(viewFlipper.getCurrentTag()));
				if (msg.obj != null) {
					String mid = (String) msg.obj;
					webPage_video_info.invokeJavascript(callBackMethodNameOfVideo, new String[] { mid });
				}
				break;

			case 7: // 打开子页面
				// Creates a page for the URL and pushes it onto the current tab's stack.
				String url = (String) (msg.obj);
				LogUtil.d("Open sub page:" + url);
				WebPage webPage = WebPageCreator.newInstance(url, MainActivity.this, commandHandler);
				viewFlipper.pushView(viewFlipper.getCurrentTag(), webPage, true);
				break;
			case 18: // 扫描二维码
				// CLEAR_TOP reuses a scanner already on the task; the result is handled under
				// SCANNING_REQUEST_CODE in onActivityResult.
				Intent intent = new Intent();
				intent.setClass(MainActivity.this, MipcaActivityCapture.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intent, SCANNING_REQUEST_CODE);
				break;
			case 5: // 返回首页
				// Re-reads the login cookie first so pages reload with the current token, then
				// every tab returns to its root.
				syncLoginInfo();
				triggerReload();
				viewFlipper.popToRootView(viewFlipper.getCurrentTag(), true);
				break;

			case 9: // 刷新页面并关闭当前页面
				triggerReload();
				viewFlipper.popView(viewFlipper.getCurrentTag(), true);
				break;

			case 6: // 退出登录
				// Logout clears the stored token and session cookies; message 9 is only queued, so
				// it runs after popToRootView returns.
				SharedPreferences token_sharedPreferences = getSharedPreferences("token_file", MODE_PRIVATE);
				SharedPreferences.Editor token_editor = token_sharedPreferences.edit();
				token_editor.remove("token");
				token_editor.commit();

				CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.removeSessionCookie();
				commandHandler.sendEmptyMessage(9);
				viewFlipper.popToRootView(viewFlipper.getCurrentTag(), true);
				break;

			// 0 and 1 show and hide the loading dialog; the upload threads send 0 before starting
			// and 1 when done.
			case 0:
				LoadingDialog.showLoadingDialog(MainActivity.this);
				break;
			case 1:
				LoadingDialog.cancelLoadingDialog();
				break;

			// The pop must come first so the page that gets reloaded is the one now on top.
			case 4: // 关闭当前页面并刷新上一页面
				viewFlipper.popView(viewFlipper.getCurrentTag(), true);
				WebPage wPage = (WebPage) (viewFlipper.getCurrentWebPage(viewFlipper.getCurrentTag()));
				wPage.reload();
				break;
			case 19: // 分享
				// The share entity comes in msg.obj from the page.
				UmengShare shareTool = UmengShare.getInstance(MainActivity.this);
				shareTool.init();
				ShareEntity shareEntity = (ShareEntity) msg.obj;
				UmengShare.getInstance(MainActivity.this).postShare(shareEntity);
				break;

			default:
				break;
			}
		}
	};

	// 视频
	public void createVideoDialog() {
		// Bottom popup with record, pick from gallery and cancel; each button dismisses it after
		// its action.
		View view_addpic = LayoutInflater.from(this).inflate(R.layout.view_addpic, null);
		mPopupWindow = new PopupWindow(view_addpic, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background drawable is set so that outside touches can dismiss the popup.
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.update();
		mPopupWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
		final Button btn1 = (Button) view_addpic.findViewById(R.id.view_addpic_btn1);
		final Button btn2 = (Button) view_addpic.findViewById(R.id.view_addpic_btn2);
		final Button btn3 = (Button) view_addpic.findViewById(R.id.view_addpic_btn3);
		btn1.setText("拍摄");
		btn2.setText("从手机中选择");
		btn3.setText("取消");
		btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MainActivity.this, CameraRecorderActivity.class);
				startActivityForResult(i, REQUEST_CODE_GETVIDEO_BYCAMERA);
				if (mPopupWindow != null) {
					mPopupWindow.dismiss();
				}
			}
		});
		btn2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startVideoPick();
				if (mPopupWindow != null) {
					mPopupWindow.dismiss();
				}
			}
		});
		btn3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPopupWindow != null) {
					mPopupWindow.dismiss();
				}
			}
		});
	}

	// 图片
	public void createDialog() {
		// Same popup as createVideoDialog but for images: camera, gallery or cancel.
		View view_addpic = LayoutInflater.from(this).inflate(R.layout.view_addpic, null);
		mPopupWindow = new PopupWindow(view_addpic, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.update();
		mPopupWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
		final Button btn1 = (Button) view_addpic.findViewById(R.id.view_addpic_btn1);
		final Button btn2 = (Button) view_addpic.findViewById(R.id.view_addpic_btn2);
		final Button btn3 = (Button) view_addpic.findViewById(R.id.view_addpic_btn3);
		btn1.setText("拍照");
		btn2.setText("从手机相册选择");
		btn3.setText("取消");
		btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActionCamera();
				if (mPopupWindow != null) {
					mPopupWindow.dismiss();
				}
			}
		});
		btn2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startImagePick();
				if (mPopupWindow != null) {
					mPopupWindow.dismiss();
				}
			}
		});
		btn3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPopupWindow != null) {
					mPopupWindow.dismiss();
				}
			}
		});
	}

	/**
	 * System chooser for any video; the result comes back under REQUEST_CODE_GETVIDEO_BYSDCARD.
	 */
	private void startVideoPick() {
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType("video/*");
		startActivityForResult(Intent.createChooser(i, "选择视频"), REQUEST_CODE_GETVIDEO_BYSDCARD);
	}

	/**
	 * System chooser for any image; the result comes back under REQUEST_CODE_GETIMAGE_BYSDCARD.
	 */
	private void startImagePick() {
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType("image/*");
		startActivityForResult(Intent.createChooser(i, "选择图片"), REQUEST_CODE_GETIMAGE_BYSDCARD);
	}

	/**
	 * The camera writes the full-size photo to a new timestamped cache file; its path stays in
	 * tmp_filePath for onActivityResult.
	 */
	private void startActionCamera() {
		Intent getImageByCamera = new Intent("android.media.action.IMAGE_CAPTURE");
		tmp_filePath = FileUtil.getCacheAbsolutePath() + System.currentTimeMillis() + ".jpg";
		getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(tmp_filePath)));
		startActivityForResult(getImageByCamera, REQUEST_CODE_GETIMAGE_BYCAMERA);
	}

	/**
	 * Looks up the file path of the chosen content URI and decodes it only when the path ends in
	 * "jpg" or "png"; other types, a null cursor or any exception give null.
	 */
	private Bitmap getImagePick(Intent data) {
		Uri uri = data.getData();
		Bitmap bitmap = null;
		try {
			String[] projection = { MediaStore.Images.Media.DATA };
			// The data column holds the file path, used only to check the extension; the bitmap
			// itself is read from the URI.
			Cursor cursor = managedQuery(uri, projection, null, null, null);
			if (cursor != null) {
				ContentResolver cr = this.getContentResolver();
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				String path = cursor.getString(column_index);
				// Closes the stream in finally even when decoding fails.
				if (path.endsWith("jpg") || path.endsWith("png")) {
					InputStream in = cr.openInputStream(uri);
					try {
						return BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
				}
			}
		} catch (Exception e) {
			LogUtil.e(e.toString(), e);
		}
		return bitmap;
	}

	/**
	 * Turns the camera file or picked image into a JPEG in the cache, then uploads it on a worker
	 * thread and reports the media id through message 13.
	 */
	private void dealImage(int type, Intent data, String imagePath) {
		File file = null;
		// The camera photo is compressed into a new file and tmp_filePath now points to that copy.
		if (type == REQUEST_CODE_GETIMAGE_BYCAMERA) {
			String parentPath = FileUtil.getCacheAbsolutePath();
			String compress_path = parentPath + System.currentTimeMillis() + ".jpg";
			tmp_filePath = FileUtil.compressImage(imagePath, compress_path);
		} else if (type == REQUEST_CODE_GETIMAGE_BYSDCARD) {
			// A picked image is decoded and saved as a new JPEG at quality 90, making sure the
			// cache folder exists first.
			bmp = getImagePick(data);
			String parentPath = FileUtil.getCacheAbsolutePath();
			tmp_filePath = parentPath + System.currentTimeMillis() + ".jpg";
			File f = new File(parentPath);
			if (!f.exists()) {
				f.mkdirs();
			}
			file = new File(tmp_filePath);
			try {
				if (bmp != null) {
					FileUtil.saveImage(file, bmp, 90);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// A picked image is uploaded only if it decoded and the saved file exists; a camera photo
		// is always sent on.
		if ((bmp != null && file != null && file.exists()) || type == REQUEST_CODE_GETIMAGE_BYCAMERA) {
			commandHandler.sendEmptyMessage(0);
			new Thread(new Runnable() {
				@Override
				public void run() {
					ImageBackInfo mImageBackInfo = null;
					// Without an upload path or a stored token, no request is made and the
					// callback gets null.
					if (!upUrl.equals("")) {
						String token = getSharedPreferences("token_file", MODE_PRIVATE).getString("token", "");
						if (!token.equals("")) {
							String upUrl2 = "";
							// The token joins as the only query parameter: "upload/image" gives
							// "upload/image?token=T" and "upload/image?" gives
							// "upload/image?token=T"; the host and "/" go in front.
							if (!upUrl.endsWith("?")) {
								upUrl2 = upUrl + "?token=" + token;
							} else {
								upUrl2 = upUrl + "token=" + token;
							}
							LogUtil.e("upUrl:  " + upUrl);
							String result = HttpClientUtil.upLoadFile(Config.getUrlHost() + "/" + upUrl2, new File(tmp_filePath), "image/jpg", "thumbnail");
							// Cleared once used, so a later pick without a new message 12 uploads
							// nothing.
							upUrl = "";
							mImageBackInfo = JsonParser.parseUpLoadImage(result);
						}
					}
					// Message 13 is always sent, with the media id or null, so the page callback
					// runs when there is an id.
					Message message = new Message();
					if (mImageBackInfo != null) {
						String mid = mImageBackInfo.getMid();
						if (mid != null && !mid.equals("")) {
							message.obj = mid;
						} else {
							message.obj = null;
						}
					} else {
						message.obj = null;
					}

					message.what = 13;
					commandHandler.sendMessage(message);

					// Queued after 13, so the loading dialog closes once the callback has run.
					commandHandler.sendEmptyMessage(1);
				}
			}).start();
		}
	}

	/**
	 * For a camera video the path comes from the recorder's result; for a picked video it is taken
	 * from the second entry of the array returned for the URI.
	 */
	private void dealVideo(int type, Intent data, String videoPath) {
		if (type == REQUEST_CODE_GETVIDEO_BYCAMERA) {

		} else if (type == REQUEST_CODE_GETVIDEO_BYSDCARD) {
			String[] videoInfo = CameraRecorderUtil.getInstance().getVideo(this, data.getData());
			if (videoInfo != null && videoInfo.length > 0) {
				videoPath = videoInfo[1];
			}
		}
		// Stops, without showing loading, when no path was found or the file doesn't exist.
		if (videoPath == null || videoPath.equals("")) {
			return;
		}
		final File file = new File(videoPath);
		if (!(videoPath != null && file != null && file.exists())) {
			return;
		}
		commandHandler.sendEmptyMessage(0);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Unlike images, message 17 is sent only when an upload was tried; loading is
				// hidden either way.
				if (!upVideoUrl.equals("")) {
					String token = getSharedPreferences("token_file", MODE_PRIVATE).getString("token", "");
					if (!token.equals("")) {
						String upUrl2 = "";
						if (!upVideoUrl.endsWith("?")) {
							upUrl2 = upVideoUrl + "?token=" + token;
						} else {
							upUrl2 = upVideoUrl + "token=" + token;
						}
						String result = HttpClientUtil.upLoadFile(Config.getUrlHost() + "/" + upUrl2, file, "video/*", "thumbnail_video");
						// Cleared once used, so a repeated pick without a new message 16 uploads
						// nothing.
						upVideoUrl = "";
						VideoBackInfo mVideoBackInfo = JsonParser.parseUpLoadVideo(result);
						Message message = new Message();
						if (mVideoBackInfo != null) {
							String mid = mVideoBackInfo.getMid();
							if (mid != null && !mid.equals("")) {
								message.obj = mid;
							} else {
								message.obj = null;
							}
						} else {
							message.obj = null;
						}
						message.what = 17;
						commandHandler.sendMessage(message);
					}
				}
				// Runs on every path, so the loading dialog shown before the thread always closes.
				commandHandler.sendEmptyMessage(1);
			}
		}).start();

	}

	/**
	 * Sends each returning activity to its handler by request code: the scanner opens a page,
	 * image and video results go to dealImage and dealVideo.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case SCANNING_REQUEST_CODE:
			if (resultCode == RESULT_OK) {
				// The scan result is a JSON string with a type and an id; "community" opens a
				// commodity detail page and "user" a member page, both through message 7.
				Bundle bundle = data.getExtras();
				String result = bundle.getString("result");
				TwoDimensionCode mTwoDimensionCode = JsonParser.parseTwoDimensionCode(result);
				if (mTwoDimensionCode != null) {
					if (mTwoDimensionCode.getType().equals("community")) {
						Message msg = Message.obtain();
						msg.obj = Config.getUrlHost() + "/shop/showCommodityDetail?comID=" + mTwoDimensionCode.getId();
						msg.what = 7;
						commandHandler.sendMessage(msg);
					} else if (mTwoDimensionCode.getType().equals("user")) {
						Message msg = Message.obtain();
						msg.obj = Config.getUrlHost() + "/member/" + mTwoDimensionCode.getId();
						msg.what = 7;
						commandHandler.sendMessage(msg);
					}
				}
			}
			break;
		case REQUEST_CODE_GETIMAGE_BYSDCARD:
			// Picker results need only non-null data, whatever the result code.
			if (data != null) {
				dealImage(REQUEST_CODE_GETIMAGE_BYSDCARD, data, null);
			}
			break;
		case REQUEST_CODE_GETVIDEO_BYSDCARD:
			if (data != null) {
				dealVideo(REQUEST_CODE_GETVIDEO_BYSDCARD, data, null);
			}
			break;
		case REQUEST_CODE_GETIMAGE_BYCAMERA:
			// The photo path comes from the field set in startActionCamera, since the camera
			// returns no path itself.
			if (resultCode == RESULT_OK) {
				dealImage(REQUEST_CODE_GETIMAGE_BYCAMERA, null, tmp_filePath);
			}
			break;
		case REQUEST_CODE_GETVIDEO_BYCAMERA:
			if (resultCode == RESULT_OK) {
				// The recorder returns the saved file path in the "videoPath" extra.
				String videopath = data.getStringExtra("videoPath");
				dealVideo(REQUEST_CODE_GETVIDEO_BYCAMERA, null, videopath);
			}
			break;
		default:
			break;
		}

	}

	/**
	 * With more than one child in the flipper, back becomes message 11; otherwise a second press
	 * within 2000 ms exits.
	 */
	@Override
	public void onBackPressed() {

		if (viewFlipper.getChildCount() > 1) {
			closeDialog();
			commandHandler.sendEmptyMessage(11);
		} else {
			// For example, a press at time t shows the toast and stores t; another press at t+1500
			// is within 2000 ms and finishes the activity.
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				closeDialog();
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();
			} else {
				finish();
			}
		}
	}

	/**
	 * Dismisses any open chooser or share popup and clears the field so it isn't dismissed again.
	 */
	public void closeDialog() {
		if (mPopupWindow != null && mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
			mPopupWindow = null;
		}
		if (sharePopupWindow != null && sharePopupWindow.isShowing()) {
			sharePopupWindow.dismiss();
			sharePopupWindow = null;
		}
	}
}
