/*
 * Shows a centered, wrap-content loading dialog whose refresh icon spins and whose refresh and
 * close icons both cancel it. The static helpers keep at most one instance in mLoadingDialog.
 * showLoadingDialog cancels any showing dialog before it builds and shows a new one. The field is
 * cleared when that dialog stops or fails to appear. Showing is skipped while the owning activity
 * is finishing, so callers should check isDialogShowing rather than assume the dialog opened.
 */
package com.cylalix.hosa.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.cylalix.hosa.R;

/**
 * 自定义的载入框
 */
public class LoadingDialog extends Dialog implements View.OnClickListener{
	/**
	 * Kept so show can refuse to open the dialog over an activity that is finishing.
	 */
	private Activity mActivity;

	private LayoutInflater mLayoutInflater = null; // 动态加载布局对象
	private View mContentView = null;
	// 载入框实例
	public static LoadingDialog mLoadingDialog;

	public LoadingDialog(Activity context) {
		// The dialog can be cancelled with the back key and uses loadingDialogStyle; touches
		// outside it never dismiss it.
		this(context, true, R.style.loadingDialogStyle);
		// 设置点击其他地方是否消失
		setCanceledOnTouchOutside(false);
		this.mActivity = context;
	}

	public LoadingDialog(Activity context, boolean cancelable,
			int theme) {
		super(context, theme);
		// 设置是否可取消
		setCancelable(cancelable);
		// 设置点击其他地方是否消失
		setCanceledOnTouchOutside(false);
		
		this.mActivity = context;
		mLayoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContentView = mLayoutInflater.inflate(R.layout.dialog_loading, null);

		// 设置布局
		setContentView(mContentView);
		
		ImageView refreshImageView = (ImageView) mContentView.findViewById(R.id.loadingRefreshImageView);
		refreshImageView.setOnClickListener(this);
		
		// Spins the icon about its own center from -1 to 360 degrees, one turn per 750 ms at
		// linear speed.
		RotateAnimation animation = new RotateAnimation(
				-1.0f,
				360.0f,
				Animation.RELATIVE_TO_SELF,
				0.5f,
				Animation.RELATIVE_TO_SELF,
				0.5f);
		animation.setDuration(750);
		animation.setInterpolator(context, android.R.anim.linear_interpolator);
		//设置动画持续重复
		animation.setRepeatCount(Integer.MAX_VALUE);
		animation.setRepeatMode(-1);
		
		refreshImageView.startAnimation(animation);
		
		ImageView closeImageView = (ImageView) mContentView.findViewById(R.id.loadingCloseImageView);
		closeImageView.setOnClickListener(this);

		// 设置窗口大小和位置
		Window dialogWindow = getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.gravity = Gravity.CENTER;
		dialogWindow.setAttributes(lp);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.loadingRefreshImageView:
			cancel();
			break;

		case R.id.loadingCloseImageView:
			cancel();
			break;

		default:
			break;
		}
	}

	/** 显示Dialog */
	@Override
	public void show() {
		if (mActivity == null) {
			return;
		}
		if (mActivity != null && mActivity.isFinishing()) {
			return;
		}
		super.show();
	}

	/**
	 * Clears the shared reference only while it still points to this dialog, so an older dialog
	 * that stops late does not drop a newer one.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (mLoadingDialog == this) {
			mLoadingDialog = null;
		}
	}
	
	public static boolean isDialogShowing() {
		return mLoadingDialog != null && mLoadingDialog.isShowing();
	}

	/**
	 * 显示载入框
	 * @param context 传入的Activity Context
	 */
	public static void showLoadingDialog(Context context) {
		cancelLoadingDialog();
		// The context must be an Activity, since it is cast before the dialog is built.
		mLoadingDialog = new LoadingDialog((Activity) context);
		mLoadingDialog.show();
		// show returns without opening when the activity is finishing, so the reference is dropped
		// rather than left on a dialog that never appeared.
		if (!mLoadingDialog.isShowing()) {
			mLoadingDialog = null;
		}
	}
	
	public static void cancelLoadingDialog() {
		// A dialog clears its own reference when it stops, however it is closed.
		if(mLoadingDialog != null && mLoadingDialog.isShowing()) {
			try {
				mLoadingDialog.cancel();
				mLoadingDialog = null;
			} catch (Exception e) {
			}
		}
	}
}
