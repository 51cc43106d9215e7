/*
 * Drives WeiboShareTextAndImageDialog against a real PNG file. The test checks the image preview,
 * the prefilled text and what each button passes to the listener.
 */
package com.cylalix.hosa.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.ImageView;

import com.cylalix.hosa.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Decoding the shared image needs native graphics, so this runs in its own sandbox, beside ShareTest's text dialog. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeiboShareTextAndImageDialogTest {
	@Test
	public void showsTheImageAndHandsOnPathAndEditedText() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		File image = new File(activity.getCacheDir(), "share.png");
		FileOutputStream out = new FileOutputStream(image);
		// An odd 12 by 8 size means the width of 12 asserted later can only come from decoding
		// this file.
		Bitmap.createBitmap(12, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// The array lets the anonymous listener record its calls. Slot 0 gets the image path, or
		// "cancelled" on cancel, and slot 1 gets the text.
		final String[] sent = new String[2];
		WeiboShareTextAndImageDialog dialog = new WeiboShareTextAndImageDialog(activity, R.style.loadingDialogStyle, image.getPath(), "原文",
				new WeiboShareTextAndImageDialog.ClickListener() {
					@Override
					public void cancle(Dialog dialog) {
						sent[0] = "cancelled";
					}

					@Override
					public void send(Dialog dialog, String imagePath, String weibo) {
						sent[0] = imagePath;
						sent[1] = weibo;
					}
				});
		dialog.show();
		assertEquals(12, ((ImageView) dialog.findViewById(R.id.iv_shareimage)).getDrawable().getIntrinsicWidth());
		EditText text = (EditText) dialog.findViewById(R.id.edt_weibo);
		assertEquals("原文", text.getText().toString());
		// The text is edited before the click, so the send must read the field at click time
		// rather than echo the constructor's text.
		text.setText("改过的");
		dialog.findViewById(R.id.btn_headright_send).performClick();
		assertArrayEquals(new String[] { image.getPath(), "改过的" }, sent);
		// Cancel is pressed after send on purpose: it overwrites slot 0, proving cancle reached
		// the listener.
		dialog.findViewById(R.id.btn_headleft_cancle).performClick();
		assertEquals("cancelled", sent[0]);
	}
}
