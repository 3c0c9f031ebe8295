/*
 * Told of each page selection, with a PAGESTATUS value.
 */
package net.galdeza.c4m.view.c4mviewpager;

public interface IOnPageChangedListener {
	void onPageChanged(int position, int pageStatus);
}
