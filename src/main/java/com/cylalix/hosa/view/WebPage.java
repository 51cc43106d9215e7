/*
 * Shows a web page in an inflated layout with back and reload buttons and a title that is either
 * text or an image, and turns navigation inside the WebView into app actions. load resolves the
 * stored url against the configured host, adding the device id and a saved token, and viewDidLoad
 * chooses between reload and first load from two flags. The inner client intercepts URLs: custom
 * hs commands, /go?, /token and plain links become integer-coded Handler messages, while image,
 * video and dial requests are started directly.
 */
package com.cylalix.hosa.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cylalix.hosa.R;
import com.cylalix.hosa.config.Config;
import com.cylalix.hosa.dialog.LoadingDialog;
import com.cylalix.hosa.entity.ShareEntity;
import com.cylalix.hosa.scaleimage.ImageZoomFragmentActivity;
import com.cylalix.hosa.util.CameraRecorderUtil;
import com.cylalix.hosa.util.LogUtil;
import com.cylalix.hosa.util.SystemUtil;

import java.net.URLDecoder;
import java.util.ArrayList;

public  class WebPage extends IPage {
		protected WebView webView;
		private ImageView imgv_back;
		protected RelativeLayout backBtn;
		protected RelativeLayout reloadBtn;
		protected TextView titleView;
		protected ImageView titleImage;
		
		/**
		 * Relative path or absolute URL; it must be set before load, since getCombinedUrl
		 * dereferences it.
		 */
		protected String url;
		protected String title;
		/**
		 * Set from outside through setNeedReload and cleared by reload; it takes priority over a
		 * first load in viewDidLoad.
		 */
		protected boolean needReload;
		protected boolean isLoaded;
		
		public WebPage(Context context,Handler handler){
			super(context, handler);
		}
		
		@Override
		protected void initView() {
			view = LayoutInflater.from(context).inflate(R.layout.view_webpage, null);
			
			webView = (WebView) view.findViewById(R.id.webpage_webview);
			titleView = (TextView) view.findViewById(R.id.webpage_txt_title);
			titleImage = (ImageView) view.findViewById(R.id.webpage_imgv_title);
			
			backBtn = (RelativeLayout) view.findViewById(R.id.webpage_layout_back);
			imgv_back = (ImageView) view.findViewById(R.id.webpage_img_back);
			backBtn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Uses the page's current handler, so a later setHandler redirects this code
					// 11 message.
					WebPage.this.handler.sendEmptyMessage(11);
				}
			});
			
			reloadBtn = (RelativeLayout) view.findViewById(R.id.webpage_layout_reload);
			reloadBtn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					reload();
				}
			});;
			// The client keeps the handler passed here; a later setHandler changes only the page
			// field, not the client's copy.
			webView.setWebViewClient(new CommandHandleWebViewClient(context,handler));
			webView.getSettings().setJavaScriptEnabled(true);
			WebChromeClient wvcc = new WebChromeClient(){
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
						// A title equal to the home-page literal swaps in the title drawable; any
						// other title is written into the text view, which becomes the visible
						// one.
						if(title.equals("首页")){
							setImageTitleResource(R.drawable.img_title);
							setImageTitleVisibility(View.VISIBLE);
							setTextTitleVisibility(View.GONE);
						}else{
							titleView.setText(title);
							
							setImageTitleVisibility(View.GONE);
							setTextTitleVisibility(View.VISIBLE);
						}
						
					}   
					
				};
				
			webView.setWebChromeClient(wvcc);
		}
		
		public void setBackBtnBackGround(int ResId){
			imgv_back.setImageResource(ResId);
		}
		
		public void setTextTitleVisibility(int visibility){
			titleView.setVisibility(visibility);
		}
		
		public void setImageTitleVisibility(int visibility){
			titleImage.setVisibility(visibility);
		}
		
		public void setImageTitleResource(int resId){
			titleImage.setImageResource(resId);
		}
		
		public void hideBackBtn(){
			if(backBtn != null)
				backBtn.setVisibility(View.GONE);
		}
		
		@Override
		public void viewDidLoad(){
			// Once a load has finished and no reload is requested, showing the page again keeps
			// the current document.
			if(needReload){
				reload();
			}else if(!isLoaded){
				load();
			}
			
			
		}
		
		@Override
		public void viewDidUnload(){
		}
		
		public void load(){
			webView.loadUrl(getCombinedUrl(url));
		}
		
		public void setUrl(String url){
			this.url = url;
		}
		
		protected String getCombinedUrl(String url){
			if(url.contains("http://") || url.contains("https://"))
				return url;
			
			String combinedUrl = url;
			if(!url.startsWith("/") && !Config.getUrlHost().endsWith("/"))
				combinedUrl = "/" + url;
			
			
			String deviceId = SystemUtil.getDeviceId(context);
			
			if(url.contains("?"))
				combinedUrl = combinedUrl + "&deviceid=" + deviceId;
			else
				combinedUrl = combinedUrl + "?deviceid=" + deviceId;
			
			SharedPreferences sharedPreferences = context.getSharedPreferences("token_file", Context.MODE_PRIVATE);
			String token = sharedPreferences.getString("token", "");
			// An empty or absent token omits the parameter; when one is present, & is correct
			// because deviceid has already opened the query.
			if(!token.equals("")){
				 combinedUrl = combinedUrl + "&token=" + token;
			}
			
			combinedUrl = Config.getUrlHost() + combinedUrl;
			
			return combinedUrl;
		}
		
		public void reload(){
			webView.reload();
			needReload = false;
		}
		
		public void setNeedReload(boolean needReload){
			this.needReload = needReload;
		}
		
		public class CommandHandleWebViewClient extends WebViewClient {
			Handler handler;
			Context context;
			public CommandHandleWebViewClient(Context context,Handler handler){
				this.handler = handler;
				this.context = context;
			}
			
			/**
			 * The injected script creates window.HOSABrage and calls HOSABrageLoaded, which the
			 * page itself has to define; without it the call throws in the page's script.
			 */
			private String loadBridge(){
				return "window.HOSABrage = {init:true};" +
						"HOSABrageLoaded();";
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				LogUtil.e("Overrided url:" + url);
				
				boolean overrided = true;
				if(view.getOriginalUrl() == null){
					// 根据 URL，判断是否需要登录
					if(url.contains("/signin?")){
						// The URL still loads in the WebView here; code 10 is only an extra
						// notice.
						this.handler.sendEmptyMessage(10);
					}
					overrided = false;
				}else// 以下可命令处理
				if (url.startsWith("hs")) { // 自定义命令
					// Branches test with contains in this order, so a command URL matching several
					// words takes the first one listed.
					if(url.contains("show_loading")){
						this.handler.sendEmptyMessage(0);
					}else if(url.contains("hide_loading")){
						this.handler.sendEmptyMessage(1);
					}else if(url.contains("upload") && url.startsWith("hs://upload?")){
						Message message = new Message();
						message.obj = url;
						message.what = 12;
						this.handler.sendMessage(message);
					} else if (url.contains("upload_video") && url.startsWith("hs://upload_video?")){
						Message message = new Message();
						message.obj = url;
						message.what = 16;
						this.handler.sendMessage(message);
					} else if (url.contains("show_videos?")){
						// hs://show_videos?o=XXX
						int index = url.indexOf("o=") + 2;
						String videoURL = Config.getUrlHost() + "/videoShow/"+url.substring(index);
						LogUtil.e("url:" + videoURL);
						CameraRecorderUtil.getInstance().playVideo(context, videoURL);
					}
					else if(url.contains("payment")){ //支付命令
						Message msg = new Message();
						msg.obj = url;
						msg.what = 14;
						this.handler.sendMessage(msg);
					}else if (url.contains("ihjscan")) { // Scan camera
						Message message = new Message();
						message.what = 18;
						this.handler.sendMessage(message);
					}else if (url.contains("ihjshare")) { // push share
						// Decoding first means encoded separators inside values become real &
						// characters and cut those values short.
						String urldecode = URLDecoder.decode(url);
						LogUtil.e("//***//" + urldecode);
						ShareEntity shareEntity = new ShareEntity();
						/**
						 * 解析title
						 */
						if(urldecode.contains("title=")){
							int index = urldecode.indexOf("title=");
							String title = urldecode.substring(index);
							index = title.indexOf("&");//解析的是第一个&以前
							String themeTitle = "";
							// Each field takes the text between its key and the next &, or to the
							// end: title=Hi&des=x gives Hi, and title=& gives an empty string.
							if(index != "title=".length()){
								if(index != -1){
									themeTitle = title.substring("title=".length(),title.indexOf("&"));
								}else{
									themeTitle = title.substring("title=".length());
								}
							}
							shareEntity.setTitle(themeTitle);
						}
						/**
						 * 解析imageurl
						 */
						if(urldecode.contains("imageurl=")){
							int index = urldecode.indexOf("imageurl=");
							String imageUrl = urldecode.substring(index);
							index = imageUrl.indexOf("&");//解析的是第一个&以前
							String themeImageUrl = "";
							if(index != "imageurl=".length()){
								if(index != -1){
									themeImageUrl = imageUrl.substring("imageurl=".length(),imageUrl.indexOf("&"));
								}else{
									themeImageUrl = imageUrl.substring("imageurl=".length());
								}
								// Relative image paths get the host prefixed, with / added when
								// missing: img/a.png becomes host/img/a.png.
								if(!themeImageUrl.startsWith("http://") && !themeImageUrl.startsWith("https://")){
									if(themeImageUrl.startsWith("/")){
										themeImageUrl = Config.getUrlHost() + themeImageUrl;
									}else{
										themeImageUrl = Config.getUrlHost() + "/" + themeImageUrl;
									}
								}
							}
							shareEntity.setImageUrl(themeImageUrl);
						}
						/**
						 * 解析des
						 */
						if(urldecode.contains("des=")){
							int index = urldecode.indexOf("des=");
							String decString = urldecode.substring(index);
							index = decString.indexOf("&");//解析的是第一个&以前
							String themeDes = "";
							if(index != "des=".length()){
								if(index != -1){
									themeDes = decString.substring("des=".length(),decString.indexOf("&"));
								}else{
									themeDes = decString.substring("des=".length());
								}
							}
							shareEntity.setContent(themeDes);
						}
						
						/**
						 * 解析link
						 */
						if(urldecode.contains("link=")){
							int index = urldecode.indexOf("link=");
							String linkString = urldecode.substring(index);
							index = linkString.indexOf("&");//解析的是第一个&以前
							String theme = "";
							if(index != "link=".length()){
								if(index != -1){
									theme = linkString.substring("link=".length(),linkString.indexOf("&"));
								}else{
									theme = linkString.substring("link=".length());
								}
								if(!theme.startsWith("http://") && !theme.startsWith("https://")){
									if(theme.startsWith("/")){
										theme = Config.getUrlHost() + theme;
									}else{
										theme = Config.getUrlHost() + "/" + theme;
									}
								}
							}
							shareEntity.setLink(theme);
						}
						// Keys absent from the URL leave the matching ShareEntity fields unset;
						// code 19 carries the entity.
						Message m = new Message();
						m.what = 19;
						m.obj = shareEntity;
						handler.sendMessage(m);
					}else if(url.contains("show_images")){//显示图片
						LogUtil.e("Go command   ***  :" + url);
						ArrayList<String[]> images = new ArrayList<String[]>();
						//hs://show_images?o=id1,id2&i=3
						String imgurl = url.substring(url.indexOf("o=")+2,url.indexOf("&i"));
						if(imgurl.contains(",")){
							String[] imgurls = imgurl.split(",");
							for(int index = 0 ;index < imgurls.length; index++){
								String[] imgs = new String[2];
								imgs[0] = Config.getUrlHost()+"/media/"+imgurls[index]+"?source=1";
								imgs[1] = Config.getUrlHost()+"/media/"+imgurls[index]+"?source=1";
								images.add(imgs);
								LogUtil.e("**----" + Config.getUrlHost()+"/media/"+imgurls[index]+"?source=1");
							}
						}else{
							String[] imgs = new String[2];
							imgs[0] = Config.getUrlHost()+"/media/"+imgurl+"?source=1";
							imgs[1] = Config.getUrlHost()+"/media/"+imgurl+"?source=1";
							images.add(imgs);
							LogUtil.e("**----" + Config.getUrlHost()+"/media/"+imgurl+"?source=1");
						}
						// The text after &i= must parse as an integer, or parseInt throws; it is
						// passed to the zoom activity as the index extra.
						String i = url.substring(url.indexOf("&i=")+3);
						LogUtil.e("**--index--" + i);
						Intent intent = new Intent(context, ImageZoomFragmentActivity.class);
						intent.putExtra("al", images);
						intent.putExtra("index", Integer.parseInt(i));
						context.startActivity(intent);
						
					}
				}else if (url.contains("/go?")){ //页面跳转命令
					String command = url.substring(url.indexOf("/go?") + 4);
					
					LogUtil.d("Go command:" + command);
					
					if(command.startsWith("back")){ // 返回
						this.handler.sendEmptyMessage(4);
					}else{
						LogUtil.e("Invalid go command");
					}
					
				}else if(url.contains("/token")){ // 获取token
					// A URL ending exactly in /token sends 6; one with anything after /token sends
					// 5.
					if(url.endsWith("/token"))
						this.handler.sendEmptyMessage(6);
					else
						this.handler.sendEmptyMessage(5);
				}else if(url.startsWith("tel:")){ // 打电话
					Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse(url));
					context.startActivity(intent);
				}else if(url.startsWith("mailto:")){
				}
				else{ // 内部链接
					// Every remaining URL goes to the Handler as code 7 with the URL, instead of
					// loading here.
					Message msg = Message.obtain();
					msg.obj = url;
					msg.what = 7;
					this.handler.sendMessage(msg);
					
				}
				return overrided;
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				String script = loadBridge();
				view.loadUrl("javascript:"+script);
				
				if(LoadingDialog.isDialogShowing())
					this.handler.sendEmptyMessage(1);
				
				WebPage.this.isLoaded = true;
				
				super.onPageFinished(view, url);
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon){
				// javascript: loads, such as the bridge and invokeJavascript, would otherwise pop
				// the loading dialog.
				if(!url.startsWith("javascript:"))
					LoadingDialog.showLoadingDialog(this.context);
				
				super.onPageStarted(view, url, favicon);
			}
		}
		
		/**
		 * Builds a call with each parameter as a single-quoted string: f with {a, b} gives
		 * javascript:f('a','b'). At least one parameter is needed, or the call is left unclosed as
		 * javascript:f('.
		 */
		public void invokeJavascript(String method, String[] params){
			String url = "javascript:" + method + "('";
			for(int i = 0; i < params.length; i ++){
				if(i == (params.length - 1))
					url += params[i] + "')";
				else 
					url += params[i] + "','";
			}
			webView.loadUrl(url);
		}
	}
