package com.cylalix.hosa;

import static com.cylalix.hosa.TestSupport.open;
import static com.cylalix.hosa.TestSupport.webView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.WebView;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import backend.BackendServer;
import payment.provider.PaymentProvider;

@RunWith(RobolectricTestRunner.class)
public class LocationPaymentTest {
	private BackendServer backend;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		backend = TestSupport.startBackend(1);
		// Both permissions are granted before setup, so the activity starts with them.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void tearDown() {
		PaymentProvider.answerPaid(false);
		controller.destroy();
	}

	/**
	 * Polls until the WebView's last loaded URL equals url, which is how the JavaScript callbacks
	 * are observed.
	 */
	private void waitForUrl(final WebView webView, final String url) throws Exception {
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return url.equals(shadowOf(webView).getLastLoadedUrl());
			}
		});
	}

	@Test
	public void findTabSendsTheFixAndReloadsTheFindPage() throws Exception {
		// The token saved under token_file/token is the third value the backend records with the
		// coordinates.
		activity.getSharedPreferences("token_file", Context.MODE_PRIVATE).edit().putString("token", "tok").commit();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(31.230416);
		fix.setLongitude(121.473701);
		LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// A last known GPS fix is in place before the tab is clicked, so a location is available
		// at once.
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

		activity.findViewById(R.id.main_rb_find).performClick();
		final WebView find = webView(activity);
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Waits for exactly one reload of the find page before checking what the backend
				// received.
				return shadowOf(find).getReloadInvocations() == 1;
			}
		});
		// Coordinates arrive as strings with six decimals, matching the number pattern in the
		// location URL.
		assertArrayEquals(new String[] { "31.230416", "121.473701", "tok" }, backend.getLastLocation());

		// Locating again after stopLoc delivers the new fix, and getLocation returns it.
		activity.mMyLocation.stopLoc();
		fix.setLatitude(39.904211);
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		// Leaving and re-entering the find tab starts locating again, this time with the changed
		// latitude.
		activity.findViewById(R.id.main_rb_main).performClick();
		activity.findViewById(R.id.main_rb_find).performClick();
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return backend.getLastLocation()[0].equals("39.904211");
			}
		});
		// getLocation returns {latitude, longitude}, compared with zero tolerance.
		assertArrayEquals(new double[] { 39.904211, 121.473701 }, activity.mMyLocation.getLocation(), 0);
	}

	@Test
	public void findTabWithoutAFixSendsTheFirstThatArrives() throws Exception {
		activity.getSharedPreferences("token_file", Context.MODE_PRIVATE).edit().putString("token", "tok").commit();
		activity.findViewById(R.id.main_rb_find).performClick();
		TestSupport.idle();
		// No fix exists yet, so once queued work has run nothing has been sent.
		assertNull(backend.getLastLocation());

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.904211);
		fix.setLongitude(116.407394);
		// simulateLocation delivers the fix to registered listeners, unlike setLastKnownLocation
		// used in the first test.
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return backend.getLastLocation() != null;
			}
		});
		assertArrayEquals(new String[] { "39.904211", "116.407394", "tok" }, backend.getLastLocation());
	}

	@Test
	public void paymentLinkCallsThePageBackWithTheResult() throws Exception {
		WebView page = webView(activity);
		open(activity, "hs://payment?c=payDone&orderID=A42&total_fee=0.01");
		// The c parameter names the JavaScript function. With the provider answering unpaid, that
		// function receives 'false', the provider's text and the order ID.
		waitForUrl(page, "javascript:payDone('false','支付未完成','A42')");

		// Switching the provider to paid changes both the flag and the text for the next order.
		PaymentProvider.answerPaid(true);
		open(activity, "hs://payment?c=payDone&orderID=A43&total_fee=0.01");
		waitForUrl(page, "javascript:payDone('true','支付成功','A43')");
	}

	@Test
	public void paymentLinkWithoutCallbackStartsNothing() throws Exception {
		WebView page = webView(activity);
		String before = shadowOf(page).getLastLoadedUrl();
		open(activity, "hs://payment?orderID=A42&total_fee=0.01");
		// Waits so that any callback would have arrived before checking that the page loaded
		// nothing new.
		Thread.sleep(300);
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return true;
			}
		});
		assertEquals(before, shadowOf(page).getLastLoadedUrl());
	}
}
