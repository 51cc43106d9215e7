/*
 * Abstract base for a screen that holds a Context, a Handler and a root View, with load and unload
 * hooks.
 */
package com.cylalix.hosa.view;

import android.content.Context;
import android.os.Handler;
import android.view.View;

public  abstract class IPage {
		protected  Context context;
		protected  Handler handler;
		
		protected View view;
		
		public IPage(Context context,Handler handler){
			this.context = context;
			this.handler = handler;
			
			// Runs before subclass constructor bodies and field initializers, so initView can rely
			// only on context and handler.
			initView();
		}
		
		public void setHandler(Handler handler){
			this.handler = handler;
		}
		
		public abstract void viewDidLoad();
		public abstract void viewDidUnload();
		
		protected abstract void initView();
		
		public View getView(){
			return view;
		}
	}
