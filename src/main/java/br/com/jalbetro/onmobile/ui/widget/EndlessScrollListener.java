/*
 * Asks for the next page of list items when scrolling nears the end, using the last known item
 * total to tell when a requested page has arrived. After each request, loading stays true until
 * totalItemCount grows, and that growth counts the page. Every scroll is also forwarded to an
 * optional ScrollListener.
 */
package br.com.jalbetro.onmobile.ui.widget;

import android.widget.AbsListView;

public class EndlessScrollListener implements AbsListView.OnScrollListener {

	public interface LoadMoreListener {
		void onLoadMore(int page);
	}
	
	public interface ScrollListener {
		void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
	}
	
	private int visibleThreshold = 5;
	private int currentPage = 0;
	private int previousTotal = 0;
	/**
	 * Starts true, so the first growth from zero items counts as page 1 before any request is
	 * made.
	 */
	private boolean loading = true;
	
	private LoadMoreListener loadMoreListener;
	private ScrollListener scrollListener;
	
	private void notifyLoadMore(int page) {
		if (loadMoreListener != null) {
			loadMoreListener.onLoadMore(page);
		}
	}
	
	public void setLoadMoreListener(LoadMoreListener loadMoreListener) {
		this.loadMoreListener = loadMoreListener;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (loading) {
	        // Example: 20 items arrive, so 20 > 0, previousTotal becomes 20 and currentPage
	        // becomes 1.
	        if (totalItemCount > previousTotal) {
	            loading = false;
	            previousTotal = totalItemCount;
	            currentPage++;
	        }
	    }
	    // With 20 items, 10 visible and a threshold of 5, this fires once firstVisibleItem >= 5
	    // and requests page 2. Lists of 5 or fewer items never trigger it.
	    if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold) && totalItemCount > visibleThreshold) {
	    	notifyLoadMore(currentPage + 1);
	        // Always sets loading to true here, because this branch runs only while it is false.
	        loading = !loading;
	    }
	    
	    dispatchScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	public void setScrollListener(ScrollListener scrollListener) {
		this.scrollListener = scrollListener;
	}
	
	private void dispatchScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (scrollListener != null) {
			scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	/**
	 * The loading flag is left as it is.
	 */
	public void reset() {
		currentPage = 0;
		previousTotal = 0;
	}
	
	/**
	 * setPage(3) stores 2, and values below 1 store 0; the next growth seen while loading raises
	 * it by one.
	 */
	public void setPage( int page ) {
		currentPage = 0;
		previousTotal = 0;
		
		//verifica se o valor é valido
		page = page - 1; 
		if( page < 0){
			page = 0;
		}
		currentPage = page;
		
	}
	
}
