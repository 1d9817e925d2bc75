/*
 * TabHost whose onTouchModeChanged is empty, so the superclass's handling of touch-mode changes is
 * skipped entirely.
 */
package br.com.jalbetro.onmobile.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TabHost;

public class CustomTabHost extends TabHost {

	public CustomTabHost(Context context) {
		super(context);
	}
	
	public CustomTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void onTouchModeChanged(boolean isInTouchMode) {
		// Ignora evento
	}
	
}
