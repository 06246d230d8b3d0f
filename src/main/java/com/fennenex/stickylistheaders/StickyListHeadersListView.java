package com.fennenex.stickylistheaders;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The list of se.emilsjolander:stickylistheaders under the package the code imports: a list that
 * puts each run of rows under its header and keeps the current header pinned at the top.
 */
public class StickyListHeadersListView extends se.emilsjolander.stickylistheaders.StickyListHeadersListView {
	public StickyListHeadersListView(Context context) {
		super(context);
	}
	
	public StickyListHeadersListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
