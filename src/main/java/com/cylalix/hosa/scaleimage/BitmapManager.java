/*
 * Loads bitmaps into ImageView widgets from three tiers: a process-wide in-memory map of soft
 * references, image files at cache paths resolved by ImageCache, and HTTP downloads run on a
 * four-thread pool. The loadBitmap variants look in memory, then on disk, show a default bitmap on
 * a miss and queue a background job. The job downloads to the cache file, decodes it, optionally
 * scales it, stores it in memory and posts it back through a Handler. The caches and maps are
 * static, so every instance and thread shares them; only the default bitmap belongs to an
 * instance.
 */
package com.cylalix.hosa.scaleimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class BitmapManager {
	private static final String TAG ="BitmapManager";
	
	/**
	 * Shared memory cache keyed by URL, or by file path for local images; the runtime may clear
	 * soft references under memory pressure, so a present key can still yield null.
	 */
	private static Map<String, SoftReference<Bitmap>> cache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());// 缓存
	/**
	 * Every background download in the class runs here; at most four run at once and the rest wait
	 * in the pool's queue.
	 */
	private static ExecutorService pool = Executors.newFixedThreadPool(4);
	/**
	 * Maps each view to the last URL requested for it; weak keys let a discarded view drop out,
	 * and the download handler checks this entry so a reused view does not show an older image.
	 */
	private static Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());// 正在运行的任务
	/**
	 * Used as a set of URLs (values are empty strings) whose download through the three-argument
	 * getNetBitmap is under way, so a second request for the same URL can wait instead of fetching
	 * twice.
	 */
	private static Map<String,String> map_downLoad_url = Collections.synchronizedMap(new WeakHashMap<String,String>());
	/**
	 * Placeholder shown by the instance loadBitmap methods while the real image is fetched; when
	 * null the view keeps its current image.
	 */
	private Bitmap defaultBmp;
	
	public void setDefaultBmp(Bitmap bmp){
		defaultBmp = bmp;
	}
	
	 /**加载本地图片
	 * 
	 * @param filePath  路径
	 * @param imageView 视图
*/
	 public static void loadLocalBitmap(String filePath,ImageView imageView){
		File file = new File(filePath);
		
		// Local images are cached under their file path rather than a URL; a file that does not
		// exist leaves the view unchanged.
		Bitmap bmp  = getBitmapFromCache(filePath);
		if(bmp!=null){
			imageView.setImageBitmap(bmp);
		}else{
        if(file.exists()){
        	bmp = ImageUtils.getBitmapByPath(filePath, 100);
        	if(bmp!=null){
        		cache.put(filePath, new SoftReference<Bitmap>(bmp));
        	}
        	imageView.setImageBitmap(bmp);
        	}
		}
	}
	 
	
	
	public  BitmapManager(){
		
	}

	public  BitmapManager(Bitmap def) {
		defaultBmp = def;
	}
	
	public void loadBitmap(String url,String filePath, ImageView imageView, DownLoadPercentInterface dpi){
		// A null or empty URL is ignored.
		if(!StringUtils.isEmpty(url)){
	  		long now_time = System.currentTimeMillis();
				File file = new File( ImageCache.getCacheAbsolutePath(url,filePath,imageView.getContext()) );
				// A cache file older than CACHE_ENABLE_DATELINE milliseconds is shown and then
				// refreshed from the network; taking the absolute difference also treats a
				// modification time in the future as stale.
				if(file.exists() && 	(  Math.abs((now_time- file.lastModified()))>ImageCache.CACHE_ENABLE_DATELINE  )  ){
		  			Log.d(TAG,"128 文件存在且过了缓存有效期");
					loadBitmap(url,filePath,imageView,true,dpi);
				}else{
		  			Log.d(TAG,"131  ");
					// A missing or fresh file takes the normal path, which goes to the network
					// only after both a memory and a disk miss.
					loadBitmap(url,filePath,imageView,defaultBmp,0,0,dpi);
				}
		}
	}
	
	public void loadBitmap(String url,String filePath, ImageView imageView,boolean update, DownLoadPercentInterface dpi){
		if(url!=null){
		 
			// update chooses between the memory, disk, network fallback and the forced refresh in
			// loadBitmapFromNet; width and height of 0 mean no scaling.
			if(!update)
				loadBitmap(url,filePath,imageView,defaultBmp,0,0,dpi);
			else					
				loadBitmapFromNet(url,filePath,imageView,defaultBmp,0,0,dpi);
		}
	}
	
	/**
	 * Same dispatch as the instance method, but with the default bitmap passed in instead of the
	 * instance field.
	 */
	public static void loadBitmap(String url, String filePath, ImageView imageView,
			Bitmap defaultBmp,boolean update, DownLoadPercentInterface dpi) {
		
		if(url!=null){
		 
			if(!update)
				loadBitmap(url,filePath,imageView,defaultBmp,0,0,dpi);
			else					
				loadBitmapFromNet(url,filePath,imageView,defaultBmp,0,0,dpi);
		}
		
	}
	public static void loadBitmap(String url, String filePath, ImageView imageView,
			Bitmap defaultBmp, int width, int height,DownLoadPercentInterface dpi) {
		if(url!=null){
			// Registering the URL first makes it the view's current request, so a job still
			// running for an earlier URL on this view is ignored when it finishes.
			imageViews.put(imageView, url);
			Bitmap bitmap = getBitmapFromCache(url);// 从缓存中获取
			if (bitmap != null) {// 若缓存中命中
				imageView.setImageBitmap(bitmap);
			} else {
				// 文件命中
				String filepath = ImageCache.getCacheAbsolutePath(url,filePath,imageView.getContext());
				File file = new File(filepath);
				if(file.exists()){
					// A disk hit is decoded but not put into the memory cache; only a file that
					// fails to decode falls through to a fresh download.
					Bitmap bmp = ImageUtils.getBitmapByPath( filepath);
					if(bmp!=null){
						imageView.setImageBitmap(bmp);
					}else{ // 若缓存中和文件实际都没有命中
						if (defaultBmp != null) {
							imageView.setImageBitmap(defaultBmp);
						}
						queueJob(url, filePath,imageView, width, height,dpi);
					}
				}else{
					if (defaultBmp != null) {
						imageView.setImageBitmap(defaultBmp);
					}
					queueJob(url, filePath,imageView, width, height, dpi);
				}
			}
		}
	}
	/**
	 * 从网络加载图片
	 */
	public static void loadBitmapFromNet(String url, String filePath, ImageView imageView,
			Bitmap defaultBmp, int width, int height,DownLoadPercentInterface dpi) {
		// Unlike loadBitmap, this queues a download even after a memory or disk hit, so the view
		// shows the old image first and the new one when the job posts it.
		imageViews.put(imageView, url);
		if (url != null) {
			Bitmap bitmap = getBitmapFromCache(url);// 从缓存中获取
			if (bitmap != null) {// 若缓存中命中
				imageView.setImageBitmap(bitmap);
			} else {
				// 文件命中
				String filepath = ImageCache.getCacheAbsolutePath(url,filePath,imageView.getContext());
				File file = new File(filepath);
				if (file.exists()) {
					 
						Bitmap bmp = ImageUtils.getBitmapByPath(filepath);
						if (bmp != null) {
							imageView.setImageBitmap(bmp);
						}
				} else { // 若缓存中和文件实际都没有命中
					if (defaultBmp != null) {
						imageView.setImageBitmap(defaultBmp);
					}
				}
			}
			queueJob(url, filePath, imageView, width, height,dpi);
		}
	}
	/**
	 * Returns null both when the key is absent and when the soft reference has been cleared;
	 * callers treat both as a miss.
	 */
	public static Bitmap getBitmapFromCache(String url) {
		Bitmap bitmap = null;
		if (cache.containsKey(url)) {
			bitmap = cache.get(url).get();
		}
		return bitmap;
	}
	public static void queueJob(final String url,final String filePath,final ImageView imageView, final int width,final int height,
			final DownLoadPercentInterface dpi) {
		
		// Must run on a thread with a Looper, such as the UI thread, since a Handler is created
		// here and the image is set on that thread.
		if(!StringUtils.isEmpty(url)){
			/* Handler bound to the calling thread; shows the result if the view still wants this url. */
			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
	
	
					String tag =  imageViews.get(imageView);
	
					if (tag != null && tag.equals(url)) {
						// A null result from a failed download leaves the default or earlier image
						// in place.
						if (msg.obj != null) {
							imageView.setImageBitmap((Bitmap) msg.obj);
						}
					}
				}
			};
	
			pool.execute(new Runnable() {
				public void run() {
	
					Message message = Message.obtain();
					// When this returns, a successful bitmap is already in the memory cache, even
					// if the view has since moved on to another URL.
					message.obj = downloadBitmap(url,filePath,imageView.getContext(), width, height,dpi);
	
					handler.sendMessage(message);
				}
			});
		}
	}

	private static Bitmap downloadBitmap(String url,String filePath, Context context, int width, int height,DownLoadPercentInterface dli) {
		Bitmap bitmap = null;
		try {
			bitmap = getNetBitmap(url,filePath,context,dli);
			if(bitmap==null){
				return null;
			}else{
				// Scaling happens only when both sizes are positive, and the scaled copy is what
				// gets cached under the URL, so later cache hits return that size; for example 120
				// and 80 yield a 120x80 bitmap.
				if (width > 0 && height > 0) {
					bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
				}
				if(bitmap!=null){
					cache.put(url, new SoftReference<Bitmap>(bitmap));
				}
				return bitmap;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return bitmap;
		}

	}
	public static int clearCache(Context context){
		return ImageCache.clearCache(context);
		
	}
	
	public static void updateCache(final String imgUrl,final String filePath,final Context context){
		if(!StringUtils.isEmpty(imgUrl)){
		pool.execute(new Runnable() {
			public void run() {
				// The marker is set before the fetch so that concurrent requests for the same URL
				// through the three-argument getNetBitmap wait for this download.
				map_downLoad_url.put(imgUrl, "");
				getNetBitmap(imgUrl, filePath, context);
				map_downLoad_url.remove(imgUrl);
			}
		});
		}
	}
	

	/**
	 * Only checks that the cache file exists; its age and whether it decodes are not considered.
	 */
	public static boolean findCashInSdcard(String imgUrl,String filePath,Context context){
		
		String path = ImageCache.getCacheAbsolutePath(imgUrl, filePath, context);

		File file = new File(path);
				if(file.exists() ){
			return true;
		}
		return false;
	}
	
	
public static void del_cache(String imgUrl,String filePath,Context context){
	
		try {
			// The memory entry goes first so a later load cannot be served from memory; the result
			// of the file deletion is not checked.
			cache.remove(imgUrl);
			File file = new File(ImageCache.getCacheAbsolutePath(imgUrl, filePath, context));
			file.delete();
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG,"del_cache exception");
		}
		
	}
	public static Bitmap getNetBitmap(String imgUrl,String filePath,Context context,DownLoadPercentInterface dli){
		boolean isError = false;
		// Progress is reported only once more than 100 ms have passed since the last report,
		// tracked through tmp_time.
		long min_update_time = 100;
		long tmp_time = System.currentTimeMillis();
		BufferedOutputStream out= null;
		int tmpLength = 0;
		

		// filePath is appended to the cache directory string as is, with no separator added here.
		File fileDir = new File( ImageCache.getCacheDir(context)+filePath);
		if (!fileDir.exists()){ // 目录不存在时则建立目录
			fileDir.mkdirs();
		}
		File file = new File(ImageCache.getCacheAbsolutePath(imgUrl,filePath,context));
		
		HttpClient httpclient = new DefaultHttpClient();
		try {
			HttpGet httpRequest =new HttpGet(imgUrl);  
	      	HttpResponse response = httpclient.execute(httpRequest);  
	    
	      	//判断下载是否成功
			final int statusCode = response.getStatusLine().getStatusCode();
			// On a non-OK status the error callback fires and the method returns null before
			// finish is reached; the finally block still shuts the client down.
			if(statusCode!=HttpStatus.SC_OK){
				if(dli!=null){
					isError=true;
				 dli.error();
				}
				 return null;
			}
			final HttpEntity entity = response.getEntity();
	        // BufferedHttpEntity reads the whole response into memory before the copy loop starts.
	        BufferedHttpEntity bufferedHttpEntity =new BufferedHttpEntity(entity);
	        InputStream   in  = bufferedHttpEntity.getContent();
			
			final int fileLength = (int) entity.getContentLength();
			
			out = new BufferedOutputStream(new FileOutputStream(file), 1024);
			int b;
			while ((b = in.read()) != -1) {
				out.write(b);
				// Bytes are counted only when a listener is present.
				if(dli!=null){
					tmpLength++;
					final long now_time =System.currentTimeMillis();
					if(now_time-tmp_time>min_update_time){
						tmp_time = now_time;
						// Example: after 2500 of 10000 bytes, 2500.0 / 10000 * 100 gives 25.
						int p = (int) (  (tmpLength+0.0)/fileLength*100  );
						dli.ondownload(p);	
					}
					
				}
			}

		} catch (MalformedURLException e) {
			if(dli!=null){
				isError=true;
			dli.error();
			}
			e.printStackTrace();
		} catch (IOException e) {
			if(dli!=null){
				isError=true;
				dli.error();
				}
			// Only a file that this download began to write is deleted; a failed request keeps the
			// earlier file.
			if (out != null) {
				try {
					out.close();
				}catch (Exception e1) {
					e1.printStackTrace();
				}finally{
					boolean flag  = file.delete();
					Log.e("BitmapManager","下载文件过程出错，试图删除文件，返回值为"+flag);
				}
			}
			e.printStackTrace();
			
		} catch (Exception e3) {
			
			e3.printStackTrace();
			if(dli!=null){
				isError=true;
				 dli.error();
				}
		
			Log.e("BitmapManager","下载文件过程出错");
		}finally {
			httpclient.getConnectionManager().shutdown();
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Log.e("BitmapManager", "Error in downloadBitmap - " + e);
				}
			}

		}
		
		// Whatever file is at the cache path is decoded whether or not this download succeeded, so
		// after a caught error this can be an earlier copy or null.
		Bitmap bmp = ImageUtils.getBitmapByPath( ImageCache.getCacheAbsolutePath(imgUrl,filePath,context));
		if(dli!=null){
			// isError is set only when a listener exists, so finish reports whether any error
			// callback fired.
			dli.finish(isError);
		}
		return  bmp;
	}

	
/**
 * Copies the URL into the cache file with HttpURLConnection and returns true only when the whole
 * stream was written; nothing is decoded or put into memory.
 */
public static boolean downLoadBitmap(String imgUrl,String filePath,Context context){
	boolean success = false;
	if(imgUrl==null )
		return success;
	
	HttpURLConnection urlConnection = null;
	BufferedOutputStream out = null;
	

	File fileDir = new File( ImageCache.getCacheDir(context)+filePath);
	if (!fileDir.exists()){ // 目录不存在时则建立目录
		fileDir.mkdirs();
	}
	final  File file = new File(ImageCache.getCacheAbsolutePath(imgUrl,filePath,context));

	
	try {
		final URL url = new URL(imgUrl);
		urlConnection = (HttpURLConnection) url.openConnection();

		// The status code is only logged; HttpURLConnection's getInputStream throws an IOException
		// for 4xx and 5xx statuses, which lands in the catch below.
		final int responseCode = urlConnection.getResponseCode();

		Log.d(TAG,responseCode+"");
		
		final InputStream  in = new BufferedInputStream(urlConnection.getInputStream(), 1024);

		out = new BufferedOutputStream(new FileOutputStream(file), 1024);
		int b;
		while ((b = in.read()) != -1) {
			out.write(b);
		}
		success = true;

	}catch (MalformedURLException e) {
		// A malformed URL deletes whatever file already sits at the cache path.
		final  boolean flag  = file.delete();
		Log.e("BitmapManager","下载文件过程出错，试图删除文件，返回值为"+flag);
		e.printStackTrace();
	} catch (IOException e) {
		e.printStackTrace();
		boolean flag;
		// The file is deleted only if the output stream was opened, that is when the failure came
		// during the copy.
		if (out != null) {
			try{
				Log.e("BitmapManager","下载文件过程出错，试图删除文件，返回值为"+(flag  = file.delete()));
				out.close();
			}catch(Exception e3){
				flag  = file.delete();
				Log.e("BitmapManager","下载文件过程出错，试图删除文件，返回值为"+flag);
			}
		}
	} finally {
		if (urlConnection != null) {
			urlConnection.disconnect();
		}
		if (out != null) {
			try {
				out.close();
			} catch (final IOException e) {
				Log.e("BitmapManager", "Error in downloadBitmap - " + e);
			}
		}

	}

	
	return success;
}

/**
 * Fetches a URL once for concurrent callers: if the URL is already marked, this waits 800 ms once
 * and, if that fetch has finished, decodes its file; if not, it downloads the URL again itself.
 */
private static Bitmap getNetBitmap(String imgUrl,String filePath,Context context){
	if(StringUtils.isEmpty(imgUrl)){
		return null;
	}
	if(map_downLoad_url.containsKey(imgUrl)){
		try {
			Thread.sleep(800);
			if(!map_downLoad_url.containsKey(imgUrl)){
				Log.e(TAG,"88888888map_downLoad_url"+imgUrl);
				return  BitmapFactory.decodeFile(ImageCache.getCacheAbsolutePath(imgUrl,filePath,context));
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}		
		Log.e(TAG,"6888map_downLoad_url"+imgUrl);
	}else{
		Log.e(TAG,"7000map_downLoad_url not containsKey"+imgUrl);
	}
	map_downLoad_url.put(imgUrl, "");
	HttpURLConnection urlConnection = null;
	BufferedOutputStream out = null;
	

	File fileDir = new File( ImageCache.getCacheDir(context)+filePath);
	if (!fileDir.exists()){ // 目录不存在时则建立目录
		fileDir.mkdirs();
	}
	final File file = new File(ImageCache.getCacheAbsolutePath(imgUrl,filePath,context));
	 
	FileLock fl=null;	
	HttpClient httpclient = new DefaultHttpClient();
	try {
		
		
		HttpGet httpRequest =new HttpGet(imgUrl);  
        HttpResponse response = httpclient.execute(httpRequest);  
        // An error status leaves the cached file as it is.
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
        	throw new IOException("status " + response.getStatusLine().getStatusCode());
        }
        HttpEntity entity = response.getEntity();
        BufferedHttpEntity bufferedHttpEntity =new BufferedHttpEntity(entity);
        InputStream   in  = bufferedHttpEntity.getContent();
        // Opening the stream truncates any earlier file at the path before the lock is tried.
        FileOutputStream fos =new FileOutputStream(file);
        FileChannel fc = fos.getChannel();
        // tryLock returns null when another process holds the lock and throws when another thread
        // of this one does; the write goes ahead either way.
        try {
        	fl = fc.tryLock();
        } catch (OverlappingFileLockException e) {
        }
        out = new BufferedOutputStream(fos, 1024);
		int b;
		while ((b = in.read()) != -1) {
			out.write(b);
		}
		if(fl!=null){
			fl.release();
			fl=null;
		}

	}catch (MalformedURLException e) {
		final  boolean flag  = file.delete();
		Log.e("BitmapManager","下载文件过程出错，试图删除文件，返回值为"+flag);
		e.printStackTrace();
	} catch (IOException e) {
		boolean flag;
		if (out != null) {
			try{
				out.close();
			}catch(final Exception e3){
				flag  = file.delete();
				Log.e("BitmapManager","下载文件过程出错，试图删除文件，返回值为"+flag);
			}
		}
		e.printStackTrace();
	} finally {
		httpclient.getConnectionManager().shutdown();
		if (urlConnection != null) {
			urlConnection.disconnect();
		}
		if (out != null) {
			try {
				out.close();
			} catch (final IOException e) {
				Log.e("BitmapManager", "Error in downloadBitmap - " + e);
			}
		}
		// Releases the lock when the copy ended early and the release inside the try was skipped.
		if(fl!=null){
			try {
				fl.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}
	// The marker is removed only after the stream is closed, so a waiting caller that finds it
	// gone decodes a complete file.
	map_downLoad_url.remove(imgUrl);
	Bitmap bmp = BitmapFactory.decodeFile(ImageCache.getCacheAbsolutePath(imgUrl,filePath,context));
	if(bmp!=null){
		cache.put(imgUrl, new SoftReference<Bitmap>(bmp));
	}else{
		// If the file does not decode, the memory entry is returned instead; when there is none,
		// cache.get returns null, the resulting exception is caught and logged, and null is
		// returned.
		try {
			bmp = cache.get(imgUrl).get();
		} catch (final Exception e) {
			e.printStackTrace();
			Log.e("BitmapManager","814");
		}
	}
	return bmp;
}
/**
 * Download listener: ondownload receives a percentage during the copy, error is called on each
 * failure, and finish is called once the file has been decoded, with whether an error was seen.
 */
public interface DownLoadPercentInterface{
	public void ondownload(final int percent);
	public void finish(boolean isError);
	public void error();
}

}
