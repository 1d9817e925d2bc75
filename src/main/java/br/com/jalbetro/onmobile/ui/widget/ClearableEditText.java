/*
 * Text field showing a clear icon at its right edge while enabled and non-empty; a touch near that
 * edge empties it. onTextChanged and setEnabled both refresh the icon through updateClearIcon.
 */
package br.com.jalbetro.onmobile.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import br.com.jalbetro.onmobile.R;

public class ClearableEditText extends EditText
{
	private Drawable clearIcon;

	public ClearableEditText(Context context) {
		super(context);
		setup(context);
	}
	
	public ClearableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context);
	}
	
	public ClearableEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup(context);
	}
	
	private void setup(Context context) {
		// In the layout editor no icon is loaded, so clearIcon stays null.
		if(isInEditMode()) {
			return;
		}
		
		clearIcon = getResources().getDrawable(R.drawable.ic_cross_g);
		// setCompoundDrawables requires bounds, so the icon's intrinsic size is set once here.
		clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
	}

	@Override
	protected void onTextChanged(CharSequence text, int start,
			int lengthBefore, int lengthAfter) {
		updateClearIcon();
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touch over the clear icon at the right edge clears the text
		if(this.isEnabled() && event.getX() > this.getWidth() - clearIcon.getIntrinsicWidth() - 10) {
			// The hit strip is the icon width plus 10 pixels; e.g. a 48-pixel icon on a 400-pixel
			// field clears for x above 342.
			this.setText("");
		}
		
		return super.onTouchEvent(event);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		updateClearIcon();
	}
	
	private void updateClearIcon() {
		setCompoundDrawables(null,
				null,
				length() > 0 && isEnabled() ? clearIcon : null,
				null);
	}
}
