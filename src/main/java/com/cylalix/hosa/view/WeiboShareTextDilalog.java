/*
 * Text-only variant of the share dialog: it sizes itself from the screen width, shows editable
 * text and reports cancel or send to a ClickListener without dismissing itself.
 */
package com.cylalix.hosa.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.cylalix.hosa.R;

public class WeiboShareTextDilalog extends Dialog {

	public WeiboShareTextDilalog(Context context, int theme,
			String weiboText, final ClickListener listener) {
		super(context, theme);

		// Requires an Activity context, since the cast throws for any other Context.
		View mainView = ((Activity) context).getLayoutInflater().inflate(
				R.layout.weibo_share, null);

		setContentView(mainView);

		WindowManager.LayoutParams params = getWindow().getAttributes();
		int width;
		int height;
		DisplayMetrics dm = context.getResources()
				.getDisplayMetrics();
		// Width is 90% of the screen and height is 1.3 times that width, both truncated: a
		// 1080-pixel screen gives 972 by 1263.
		width = (int) (dm.widthPixels * 0.9);
		height = (int)(width * 1.3);
		params.width = width;
		params.height = height;
		params.alpha = 1.0f;
		params.gravity = Gravity.CENTER;
		getWindow().setAttributes(params);

		getWindow().setWindowAnimations(R.style.registerstyle);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		// An empty BitmapDrawable leaves the window background blank around the layout.
		getWindow().setBackgroundDrawable(new BitmapDrawable());

		final Button back = (Button) mainView
				.findViewById(R.id.btn_headLeft);
		Button sendButton = (Button) mainView
				.findViewById(R.id.btn_headRight);
		/**
		 * 添加微博文字信息
		 */
		final TextView editText = (TextView) mainView.findViewById(R.id.edt_weibo);
		editText.setText(weiboText);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.cancle(WeiboShareTextDilalog.this);
			}
		});
		sendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Passes the current text view content, so edits made in the dialog reach the
				// listener.
				listener.send(WeiboShareTextDilalog.this,editText.getText().toString());
			}
		});
	}

	public interface ClickListener {
		void cancle(Dialog dialog);
		void send(Dialog dialog,String weibo);
	}
}
