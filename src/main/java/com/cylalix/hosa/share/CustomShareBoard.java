/*
 * A full-width popup with three share buttons. A tap hands the ShareEntity to the share singleton,
 * with the platform constant for that button, and then closes the popup. Because the popup is
 * focusable, outside-touchable and has a background drawable, it can also be closed by touching
 * outside it.
 */
package com.cylalix.hosa.share;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.cylalix.hosa.R;
import com.cylalix.hosa.entity.ShareEntity;

/**
 * 自定义分享面板
 */
public class CustomShareBoard extends PopupWindow implements View.OnClickListener {
	private Activity activity;
	private ShareEntity shareEntity;

	public CustomShareBoard(Activity activity, ShareEntity shareEntity) {
		super(activity);
		this.activity = activity;
		this.shareEntity = shareEntity;
		View rootView = LayoutInflater.from(activity).inflate(R.layout.custom_board, null);
		rootView.findViewById(R.id.share_board_wechat).setOnClickListener(this);
		rootView.findViewById(R.id.share_board_wechat_circle).setOnClickListener(this);
		rootView.findViewById(R.id.share_board_sina).setOnClickListener(this);
		setContentView(rootView);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setOutsideTouchable(true);
		// An empty BitmapDrawable is set as the background, because PopupWindow on older platforms
		// does not dismiss on outside touches or the back key without one.
		setBackgroundDrawable(new BitmapDrawable());
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.share_board_wechat) {
			UmengShare.getInstance(activity).directShare(UmengShare.WEIXIN, shareEntity);
		} else if (id == R.id.share_board_wechat_circle) {
			UmengShare.getInstance(activity).directShare(UmengShare.WEIXIN_CIRCLE, shareEntity);
		} else if (id == R.id.share_board_sina) {
			UmengShare.getInstance(activity).directShare(UmengShare.SINA, shareEntity);
		}
		// Dismissal follows every share, so the board closes whichever button was used.
		dismiss();
	}
}
