/*
 * Grid that sizes every visible child alike and spreads them with equal gaps. onMeasure records
 * the largest child width and height and remeasures each child at exactly that size; onLayout uses
 * those maxima to try each column count, keep the one whose horizontal and vertical gaps are
 * closest, and place the children. GONE children are skipped throughout.
 */
package br.com.jalbetro.onmobile.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class DashboardLayout extends ViewGroup {

	/**
	 * Written by onMeasure and read by onLayout, so layout relies on a measure pass having run
	 * first.
	 */
	private int maxChildWidth = 0;
	private int maxChildHeight = 0;
	
    public DashboardLayout(Context context) {
        super(context, null);
    }
    
	public DashboardLayout(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
	}

	public DashboardLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		
		int w = r - l;
		int h = b - t;
		int cellWidth = 0;
		int cellHeight = 0;
		
		// Get number of visible children to layout
		int childCount = this.getChildCount();
		int nVisibleChildren = 0;
		for(int i = 0; i < childCount; ++i) {
			if(this.getChildAt(i).getVisibility() != View.GONE) {
				++nVisibleChildren;
			}
		}
		
		// Without this return nNumCols would stay 0 and the divisions below would divide by zero.
		if(nVisibleChildren == 0) {
			return;
		}
		
		// Find optimum number of columns
		int nMinScore = Integer.MAX_VALUE;
		int nNumCols = 0;
		int nNumRows = 0;
		int[] scores = new int[nVisibleChildren];
		// E.g. w=600, h=400, 100x100 children, 4 visible: 1 col gives gaps 250/0 (score 250), 2
		// cols 133/66 (67), 3 cols 75/66 with empty cells (90), 4 cols 40/150 (110), so 2 columns
		// win.
		for(int nCols = 1; nCols <= nVisibleChildren; ++nCols) {

			// Rows is the ceiling of children over columns, and each gap splits the leftover space
			// into count+1 parts.
			final int nRows = ((nVisibleChildren - 1) / nCols) + 1;
			cellWidth = (w - maxChildWidth * nCols) / (nCols + 1);
			cellHeight = (h - maxChildHeight * nRows) / (nRows + 1);
			
			int nScore = Math.abs(cellWidth - cellHeight);
			// Grids with empty cells in the last row score ten times worse; on ties the smallest
			// column count is kept.
			if(nRows * nCols != nVisibleChildren) {
				nScore *= 10;
			}
			
			scores[nCols - 1] = nScore;
		}
		
		for(int i = 0; i < nVisibleChildren; ++i) {
			if(scores[i] < nMinScore) {
				nMinScore = scores[i];
				nNumCols = i + 1;
			}
		}
		
		nNumRows = ((nVisibleChildren - 1) / nNumCols) + 1;
		cellWidth = (w - maxChildWidth * nNumCols) / (nNumCols + 1);
		cellHeight = (h - maxChildHeight * nNumRows) / (nNumRows + 1);
		
		cellWidth = Math.max(0, cellWidth);
		cellHeight = Math.max(0, cellHeight);
		// The room left per column after the gaps becomes each child's width; in the example
		// (600-133*3)/2 = 100.
		int additionalSpaceX = (w - (cellWidth * (nNumCols + 1))) / nNumCols;
		int additionalSpaceY = (h - (cellHeight * (nNumRows + 1))) / nNumRows;
		
		int childIndex = 0;
		for(int i = 0; i < childCount; ++i) {
			View child = this.getChildAt(i);
			
			if(child.getVisibility() != View.GONE) {
				int row = childIndex / nNumCols;
				int col = childIndex % nNumCols;
				
				// Column col starts after col+1 gaps and col cells, e.g. col 1 at 133*2+100 = 366.
				int cl = (cellWidth * (col + 1)) + (additionalSpaceX * col);
				int ct = (cellHeight * (row + 1)) + (additionalSpaceY * row);
				int cr = cl + additionalSpaceX;
				int cb = ct + additionalSpaceY;
				
				// Use all available width and/or height in the last row/col
				cr = cellWidth == 0 && col == nNumCols - 1 ? w : cr;
				cb = cellHeight == 0 && row == nNumRows - 1 ? h : cb;
				
				child.layout(cl, ct, cr, cb);
				++childIndex;
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		maxChildWidth = 0;
		maxChildHeight = 0;
		
		// Calculate max dimensions
		int modeWidth = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.AT_MOST);
		int modeHeight = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.AT_MOST);
		int childCount = this.getChildCount();
		for(int i = 0; i < childCount; ++i) {
			View child = this.getChildAt(i);
			
			if(child.getVisibility() != View.GONE) {
				child.measure(modeWidth, modeHeight);
				maxChildWidth = Math.max(maxChildWidth, child.getMeasuredWidth());
				maxChildHeight = Math.max(maxChildHeight, child.getMeasuredHeight());
			}
		}
		
		// Force children dimensions
		modeWidth = MeasureSpec.makeMeasureSpec(maxChildWidth, MeasureSpec.EXACTLY);
		modeHeight = MeasureSpec.makeMeasureSpec(maxChildHeight, MeasureSpec.EXACTLY);
		for(int i = 0; i < childCount; ++i) {
			View child = this.getChildAt(i);
			
			if(child.getVisibility() != View.GONE) {
				child.measure(modeWidth, modeHeight);
			}
		}
		
		// With an AT_MOST spec this is the smaller of the limit and one child's size; with EXACTLY
		// the parent's size is used.
		setMeasuredDimension(ViewGroup.resolveSize(maxChildWidth, widthMeasureSpec), ViewGroup.resolveSize(maxChildHeight, heightMeasureSpec));
	}
}
