package com.fennenex.interfaces;

/**
 * Told by the scrolling views (ScrollHorizontalPager, TDSEliminatoria) where they are, so a small
 * preview box can follow the scroll. maxScrollX and maxScrollY are the full scroll ranges.
 */
public interface IBoxPreview {
	public void titleSeccion(String seccion);
	public void moveLittleBox(int scrollX, int scrollY, int maxScrollX, int maxScrollY);
}
