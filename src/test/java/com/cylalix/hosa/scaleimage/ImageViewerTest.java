/*
 * Tests the image viewer and BitmapManager's cache. ImageZoomFragmentActivity pages through an
 * "al" list of URL pairs, starting at "index". Each page's fragment shows a progress bar until the
 * image arrives from memory, from the disk cache under ImageCache paths, or from the backend.
 * Helpers upload PNGs to the backend and build their media URLs, write cache files directly, open
 * the viewer, and reach a page's views through the ViewPager adapter. Background loads are awaited
 * with TestSupport.waitFor, and the Robolectric clock is moved forward so posted work runs.
 */
package com.cylalix.hosa.scaleimage;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylalix.hosa.R;
import com.cylalix.hosa.TestSupport;
import com.cylalix.hosa.config.Config;
import com.cylalix.hosa.network.HttpClientUtil;
import com.cylalix.hosa.parse.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class ImageViewerTest {
	/**
	 * The image view and the progress layout inside each page's fragment.
	 */
	private static final int IV = R.id.fragment_image_zoom_iv, PB = R.id.fragment_image_zoom_ll_progressbar;
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		TestSupport.startBackend(1);
	}

	@Test
	public void showImagesOpensOnIndexDownloadsAndPages() throws Exception {
		// The two images have different sizes, 2x3 and 3x2, so a shown bitmap's width tells which
		// one loaded.
		byte[] second = png(3, 2);
		String url0 = upload(png(2, 3)), url1 = upload(second);
		// Opening at index 1 shows the second page first, and the title reports it as page 2 of 2.
		ImageZoomFragmentActivity a = open(1, url0, url1);
		TextView title = a.findViewById(R.id.title_text);
		assertEquals("第2张，共2张", title.getText().toString());
		ImageView iv = view(a, 1, IV);
		awaitWidth(iv, 3);
		// The downloaded bytes are stored unchanged at the "chatmessage" cache path.
		assertArrayEquals(second, Files.readAllBytes(new File(ImageCache.getCacheAbsolutePath(url1, "chatmessage", ctx)).toPath()));
		assertEquals(View.INVISIBLE, view(a, 1, PB).getVisibility());
		View head = a.findViewById(R.id.head_title);
		// A tap on the image hides the head bar, and a second tap shows it again.
		iv.performClick();
		assertEquals(View.GONE, head.getVisibility());
		iv.performClick();
		assertEquals(View.VISIBLE, head.getVisibility());
		((ViewPager) a.findViewById(R.id.activity_imagezoom_viewpager)).setCurrentItem(0);
		assertEquals("第1张，共2张", title.getText().toString());
		// btn_headLeft finishes the viewer.
		a.findViewById(R.id.btn_headLeft).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void cachedPageShowsAtOnceFailedPageStaysStill() throws Exception {
		// Neither mid is on the backend (404): page 0 can only come from the cache.
		String cached = Config.getUrlHost() + "/media/7?source=1", missing = cached.replace('7', '8');
		// Only the first URL gets a cache file, holding a 2x3 PNG.
		cacheFile(cached, png(2, 3));
		ImageZoomFragmentActivity a = open(0, cached, missing);
		final ImageView shown = view(a, 0, IV), failed = view(a, 1, IV);
		// The cached page already has its drawable and a hidden progress bar, with no waiting.
		assertNotNull(shown.getDrawable());
		assertEquals(View.INVISIBLE, view(a, 0, PB).getVisibility());
		// DOWN_LOAD_ERROR's setOnClickListener(null) makes the view clickable.
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return failed.isClickable();
			}
		});
		// The failed page keeps no drawable and leaves its progress bar showing.
		assertNull(failed.getDrawable());
		assertEquals(View.VISIBLE, view(a, 1, PB).getVisibility());
		failed.performClick();
		// Because the click listener is null, a tap on the failed page does not toggle the head
		// bar.
		assertEquals(View.VISIBLE, a.findViewById(R.id.head_title).getVisibility());
	}

	@Test
	public void cacheHitsAfterDownloadUntilDeletedOrCleared() throws Exception {
		String kept = upload(png(2, 3)), deleted = upload(png(3, 2));
		// "other" is a second cache folder name, next to "chatmessage".
		assertNotNull(BitmapManager.getNetBitmap(kept, "other", ctx, null));
		ImageView iv = new ImageView(ctx);
		new BitmapManager().loadBitmap(deleted, "chatmessage", iv, null);
		awaitWidth(iv, 3);
		// A finished load also leaves the bitmap in the memory cache under its URL.
		assertNotNull(BitmapManager.getBitmapFromCache(deleted));
		assertTrue(BitmapManager.findCashInSdcard(kept, "other", ctx));
		// del_cache clears both the memory entry and the disk file for that URL.
		BitmapManager.del_cache(deleted, "chatmessage", ctx);
		assertNull(BitmapManager.getBitmapFromCache(deleted));
		assertFalse(BitmapManager.findCashInSdcard(deleted, "chatmessage", ctx));
		// At this point only the kept file is still on disk, and clearCache returns 1.
		assertEquals(1, BitmapManager.clearCache(ctx));
		assertFalse(BitmapManager.findCashInSdcard(kept, "other", ctx));
	}

	@Test
	public void loadBitmapRefetchesExpiredFileOnly() throws Exception {
		byte[] remote = png(3, 2), local = png(2, 3);
		// Changing source to 2 makes a second URL with its own cache file. Only its file's age
		// differs from the first.
		String expired = upload(remote), fresh = expired.replace("source=1", "source=2");
		File expiredFile = cacheFile(expired, local), freshFile = cacheFile(fresh, local);
		// BitmapManager sees the real clock: Robolectric leaves System.currentTimeMillis alone.
		expiredFile.setLastModified(System.currentTimeMillis() - ImageCache.CACHE_ENABLE_DATELINE - 60000);
		ImageView freshView = new ImageView(ctx), expiredView = new ImageView(ctx);
		new BitmapManager().loadBitmap(fresh, "chatmessage", freshView, null);
		new BitmapManager().loadBitmap(expired, "chatmessage", expiredView, null);
		// The fresh file is shown straight from the cache with width 2, without a download.
		assertEquals(2, width(freshView));
		awaitWidth(expiredView, 3);
		// The expired file is overwritten with the server's 3x2 PNG, while the fresh one keeps its
		// local bytes.
		assertArrayEquals(remote, Files.readAllBytes(expiredFile.toPath()));
		assertArrayEquals(local, Files.readAllBytes(freshFile.toPath()));
	}

	@Test
	public void offlineRequestKeepsCachedFile() throws Exception {
		// Nothing listens on port 1: the request fails before anything is written.
		String offline = "http://localhost:1/media/8?source=1";
		File file = cacheFile(offline, png(2, 3));
		// The failed request still returns the cached bitmap and leaves the file untouched.
		assertNotNull(BitmapManager.getNetBitmap(offline, "chatmessage", ctx, null));
		assertArrayEquals(png(2, 3), Files.readAllBytes(file.toPath()));
	}

	@Test
	public void offlinePageKeepsProgressAndTouchOff() throws Exception {
		ImageZoomFragmentActivity a = open(0, "http://localhost:1/media/9?source=1");
		final ImageView iv = view(a, 0, IV);
		// A failed load makes the view clickable, which marks the end of the attempt.
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return iv.isClickable();
			}
		});
		// A real sleep plus a 200 ms clock advance let any delayed work run. The progress bar
		// stays visible, and the touch is dispatched only to show it raises nothing.
		Thread.sleep(300);
		ShadowSystemClock.advanceBy(Duration.ofMillis(200));
		TestSupport.idle();
		assertEquals(View.VISIBLE, view(a, 0, PB).getVisibility());
		iv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
	}

	@Test
	public void updateCacheKeepsFileOnErrorStatus() throws Exception {
		String missing = Config.getUrlHost() + "/media/none?source=1";
		File file = cacheFile(missing, png(2, 3));
		// An error status from the backend must neither delete nor overwrite the file. awaitCached
		// waits for the memory entry that the finished update leaves.
		BitmapManager.updateCache(missing, "chatmessage", ctx);
		awaitCached(missing);
		assertArrayEquals(png(2, 3), Files.readAllBytes(file.toPath()));
	}

	@Test
	public void updateCacheWritesWhileFileLockedHere() throws Exception {
		byte[] remote = png(3, 2);
		String url = upload(remote);
		File file = cacheFile(url, png(2, 3));
		// As another pool thread writing the same url holds it.
		FileLock lock = new RandomAccessFile(file, "rw").getChannel().lock();
		BitmapManager.updateCache(url, "chatmessage", ctx);
		awaitCached(url);
		lock.channel().close();
		assertArrayEquals(remote, Files.readAllBytes(file.toPath()));
		// Cleanup, so the replaced file does not leak into other tests.
		BitmapManager.del_cache(url, "chatmessage", ctx);
	}

	@Test
	public void recreatedPageShowsItsImage() throws Exception {
		String url = Config.getUrlHost() + "/media/15?source=1";
		cacheFile(url, png(2, 3));
		ArrayList<String[]> al = new ArrayList<String[]>();
		al.add(new String[] { url, url });
		ActivityController<ImageZoomFragmentActivity> c = Robolectric.buildActivity(ImageZoomFragmentActivity.class,
				new Intent(ctx, ImageZoomFragmentActivity.class).putExtra("al", al)).setup().recreate();
		assertEquals(2, width(view(c.get(), 0, IV)));
	}

	@Test
	public void pinchStartsFromFittedScale() throws Exception {
		String url = Config.getUrlHost() + "/media/19?source=1";
		// A 640x320 image; the asserted matrix scale of 0.5 is 640 fitted into a width of 320.
		cacheFile(url, png(640, 320));
		ImageView iv = view(open(0, url), 0, IV);
		MotionEvent.PointerCoords p0 = new MotionEvent.PointerCoords(), p1 = new MotionEvent.PointerCoords();
		p1.x = p1.y = 100;
		iv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// A second pointer at (100, 100) goes down; its index, 1, is shifted into the action bits.
		iv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
				2, new int[] { 0, 1 }, new MotionEvent.PointerCoords[] { p0, p1 }, 0, 1, 1, 0, 0, 0, 0));
		float[] v = new float[9];
		iv.getImageMatrix().getValues(v);
		// v[0] is the matrix's x scale at the moment the pinch starts.
		assertEquals(0.5f, v[0], 0.01f);
	}

	private static byte[] png(int w, int h) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/**
	 * Posts the file with field "thumbnail" and reads the mid from the JSON reply. It returns
	 * host/media/<mid>?source=1.
	 */
	private static String upload(byte[] data) throws Exception {
		File file = Files.write(File.createTempFile("img", ".png").toPath(), data).toFile();
		String json = HttpClientUtil.upLoadFile(Config.getUrlHost() + "/media/upload?token=t", file, "image/png", "thumbnail");
		return Config.getUrlHost() + "/media/" + JsonParser.parseUpLoadImage(json).getMid() + "?source=1";
	}

	private File cacheFile(String url, byte[] data) throws Exception {
		// The parent folders are created first, since the cache folder may not exist yet.
		File file = new File(ImageCache.getCacheAbsolutePath(url, "chatmessage", ctx));
		file.getParentFile().mkdirs();
		return Files.write(file.toPath(), data).toFile();
	}

	private ImageZoomFragmentActivity open(int index, String... urls) {
		ArrayList<String[]> al = new ArrayList<String[]>();
		for (String url : urls) {
			// Each pair uses the URL twice, once for each slot the viewer reads.
			al.add(new String[] { url, url });
		}
		Intent intent = new Intent(ctx, ImageZoomFragmentActivity.class).putExtra("al", al).putExtra("index", index);
		return Robolectric.buildActivity(ImageZoomFragmentActivity.class, intent).setup().get();
	}

	private static <T extends View> T view(ImageZoomFragmentActivity a, int position, int id) {
		ViewPager vp = a.findViewById(R.id.activity_imagezoom_viewpager);
		// instantiateItem hands back the fragment the adapter already made for that position, so
		// its views are the ones on screen.
		return ((Fragment) vp.getAdapter().instantiateItem(vp, position)).getView().findViewById(id);
	}

	private static int width(ImageView iv) {
		// A missing drawable counts as width 0, so a wait keeps polling.
		return iv.getDrawable() == null ? 0 : ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth();
	}

	private static void awaitCached(final String url) throws Exception {
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Waits for the memory cache, which holds the URL's bitmap once a load or update
				// has finished.
				return BitmapManager.getBitmapFromCache(url) != null;
			}
		});
	}

	// Moves the clock on for the viewer's 100 ms postDelayed.
	private static void awaitWidth(final ImageView iv, final int w) throws Exception {
		// Each poll moves the clock on by 20 ms, so the delayed post falls due after a few polls.
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				ShadowSystemClock.advanceBy(Duration.ofMillis(20));
				return width(iv) == w;
			}
		});
	}
}
