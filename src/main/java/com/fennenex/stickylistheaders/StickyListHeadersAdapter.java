package com.fennenex.stickylistheaders;

/**
 * The sticky-headers adapter of se.emilsjolander:stickylistheaders, under the package the code
 * imports: getHeaderView(position, convertView, parent) and getHeaderId(position); consecutive
 * rows with the same header id share one header.
 */
public interface StickyListHeadersAdapter extends se.emilsjolander.stickylistheaders.StickyListHeadersAdapter {
}
