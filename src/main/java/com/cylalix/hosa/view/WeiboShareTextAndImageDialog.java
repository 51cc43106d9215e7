/*
 * Builds a centered, wrap-content dialog that previews a cached image and an editable share text,
 * and hands both buttons to a caller-supplied ClickListener. The dialog never dismisses itself;
 * the listener receives it and decides what to do.
 */
package com.cylalix.hosa.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylalix.hosa.R;
import com.cylalix.hosa.util.FileUtil;

public class WeiboShareTextAndImageDialog extends Dialog {

	public WeiboShareTextAndImageDialog(Context context, int theme,
			final String imagePath, String weiboText, final ClickListener listener) {
		super(context, theme);

		// The context must be an Activity; any other Context makes this cast throw
		// ClassCastException.
		View mainView = ((Activity) context).getLayoutInflater().inflate(
				R.layout.weibo_share_image_and_text, null);

		setContentView(mainView);

		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		params.alpha = 1.0f;
		params.gravity = Gravity.CENTER;
		getWindow().setAttributes(params);

		getWindow().setWindowAnimations(R.style.registerstyle);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		// A BitmapDrawable with no bitmap draws nothing, so only the inflated layout is visible.
		getWindow().setBackgroundDrawable(new BitmapDrawable());

		final Button back = (Button) mainView
				.findViewById(R.id.btn_headleft_cancle);
		Button sendButton = (Button) mainView
				.findViewById(R.id.btn_headright_send);
		ImageView iv_shareImage = (ImageView) mainView.findViewById(R.id.iv_shareimage);
		
		// With a null path the image view keeps whatever the layout defines, and send later passes
		// null on.
		if(imagePath != null){
			iv_shareImage.setImageURI(FileUtil.getImageCacheUri(imagePath, context));
		}
		
		/**
		 * 添加微博文字信息
		 */
		final TextView editText = (TextView) mainView.findViewById(R.id.edt_weibo);
		editText.setText(weiboText);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.cancle(WeiboShareTextAndImageDialog.this);
			}
		});
		sendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sends the original path together with the text as edited at click time, not the
				// initial text.
				listener.send(WeiboShareTextAndImageDialog.this,imagePath,editText.getText().toString());
			}
		});
	}

	public interface ClickListener {
		void cancle(Dialog dialog);
		void send(Dialog dialog,String imagePath,String weibo);
	}
}
