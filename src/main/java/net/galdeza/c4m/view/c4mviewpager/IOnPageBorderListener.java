/*
 * Told when a pager drag ends without settling, with its x direction.
 */
package net.galdeza.c4m.view.c4mviewpager;

public interface IOnPageBorderListener {
    void onPageBorder(int state, float direction);
}
