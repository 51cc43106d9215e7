/*
 * Keeps one page stack per tab tag and shows only the current tab's stack as the flipper's
 * children, with the top page displayed. changeTab rebuilds the children from a stack, so each
 * child's index matches its stack position. Push and pop on the current tab add or remove the top
 * view and redisplay; on other tabs they only edit the stack, which takes effect at the next
 * changeTab. Each displayed top page gets viewDidLoad and each removed page gets viewDidUnload. A
 * tag must be registered with addTab before any other call uses it.
 */
package com.cylalix.hosa.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 每个标签一个页面栈，只显示当前标签的栈
 */
public class AnimationViewFlipper extends ViewFlipper {
	private Map<Object, List<IPage>> stacks = new HashMap<Object, List<IPage>>();
	private Object currentTag;
	private OnPopToRootListner onPopToRootListner;
	private OnPushViewListner onPushViewListner;

	public interface OnPopToRootListner {
		void onPopToRoot();
	}

	public interface OnPushViewListner {
		void onPushView();
	}

	public AnimationViewFlipper(Context context) {
		super(context);
	}

	public AnimationViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnPopToRootListner(OnPopToRootListner listener) {
		this.onPopToRootListner = listener;
	}

	public void setOnPushViewListner(OnPushViewListner listener) {
		this.onPushViewListner = listener;
	}

	/**
	 * Registering a tag again replaces its stack with a new one holding only this root page.
	 */
	public void addTab(Object tag, IPage page) {
		List<IPage> stack = new ArrayList<IPage>();
		stack.add(page);
		stacks.put(tag, stack);
	}

	public void changeTab(Object tag) {
		currentTag = tag;
		setAnimated(false);
		removeAllViews();
		List<IPage> stack = stacks.get(tag);
		for (IPage page : stack) {
			addView(page.getView());
		}
		showTop(stack);
	}

	public void pushView(Object tag, IPage page, boolean animated) {
		List<IPage> stack = stacks.get(tag);
		stack.add(page);
		if (tag.equals(currentTag)) {
			setAnimated(animated);
			addView(page.getView());
			showTop(stack);
		}
		if (onPushViewListner != null) {
			onPushViewListner.onPushView();
		}
	}

	public void popView(Object tag, boolean animated) {
		List<IPage> stack = stacks.get(tag);
		// The root page is never popped; the listener fires only when this pop leaves just the
		// root.
		if (stack.size() > 1) {
			removeTop(tag, stack, animated);
			if (stack.size() == 1 && onPopToRootListner != null) {
				onPopToRootListner.onPopToRoot();
			}
		}
	}

	public void popToRootView(Object tag, boolean animated) {
		List<IPage> stack = stacks.get(tag);
		while (stack.size() > 1) {
			removeTop(tag, stack, animated);
		}
		// Fires even when the stack was already at its root.
		if (onPopToRootListner != null) {
			onPopToRootListner.onPopToRoot();
		}
	}

	public Object getCurrentTag() {
		return currentTag;
	}

	public IPage getCurrentWebPage(Object tag) {
		List<IPage> stack = stacks.get(tag);
		return stack.get(stack.size() - 1);
	}

	private void removeTop(Object tag, List<IPage> stack, boolean animated) {
		IPage page = stack.remove(stack.size() - 1);
		if (tag.equals(currentTag)) {
			setAnimated(animated);
			// Switches to the page below before removing the top view, so the outgoing view is
			// still a child while the flipper animates away from it.
			showTop(stack);
			removeView(page.getView());
		}
		page.viewDidUnload();
	}

	private void showTop(List<IPage> stack) {
		setDisplayedChild(stack.size() - 1);
		stack.get(stack.size() - 1).viewDidLoad();
	}

	private void setAnimated(boolean animated) {
		// The same slide-in-left and slide-out-right pair is used for pushes and pops alike.
		if (animated) {
			setInAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.slide_in_left));
			setOutAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.slide_out_right));
		} else {
			setInAnimation(null);
			setOutAnimation(null);
		}
	}
}
