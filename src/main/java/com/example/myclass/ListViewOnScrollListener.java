/*
 * Notices when a list has been scrolled to its end and asks a listener for the next page. A
 * loading flag and an all-loaded flag stop repeated requests. The caller reports progress through
 * the setters: setIsLoading(false) after each page arrives, and setTotalCount or setIsAllLoaded
 * once nothing remains.
 */
package com.example.myclass;

import android.widget.AbsListView;

import com.main.utils.InfoPrinter;

public class ListViewOnScrollListener implements AbsListView.OnScrollListener {

	public static final int LIMIT = 20;
	private int lastItem = 0;
	private int totalCount = 0;
	private boolean isLoading = false;
	private boolean isAllLoaded = false;
	private ListOnScrollBottomListener listener;

	public ListViewOnScrollListener(ListOnScrollBottomListener _listener) {
		isAllLoaded = false;
		isLoading = false;
		totalCount = 0;
		lastItem = 0;
		listener = _listener;
	}

	public void setIsAllLoaded(boolean isallload) {
		this.isAllLoaded = isallload;
	}

	public void setIsLoading(boolean isloading) {
		this.isLoading = isloading;
	}

	public void setTotalCount(int count) {
		this.totalCount = count;
		// A total that is not a multiple of the page size means the last page came back short. For
		// example, 45 items with LIMIT 20 stops further loading, while 40 keeps it enabled.
		if (this.totalCount % LIMIT != 0)
			this.isAllLoaded = true;
	}

	/**
	 * Unlike setTotalCount, this leaves the all-loaded flag unchanged.
	 */
	public void setTotal(int count) {
		this.totalCount = count;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Example: first visible item 30 with 12 visible gives 40, which matches a totalCount of
		// 40 in onScrollStateChanged.
		this.lastItem = firstVisibleItem + visibleItemCount - 2;
		InfoPrinter.printLog("lastItem:" + this.lastItem);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (!this.isAllLoaded && !this.isLoading && this.totalCount == lastItem
				&& scrollState == SCROLL_STATE_IDLE) {
			// Set before the listener call so that another idle event during the load cannot fire
			// a second request.
			this.isLoading = true;
			listener.scrollToBottom();
		}
	}

	public interface ListOnScrollBottomListener {
		void scrollToBottom();
	}

}
