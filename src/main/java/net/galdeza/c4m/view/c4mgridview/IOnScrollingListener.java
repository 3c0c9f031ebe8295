/*
 * Callback that C4MGridView runs when the grid starts a fling after release.
 */
package net.galdeza.c4m.view.c4mgridview;

public interface IOnScrollingListener {
	public abstract void run();
}
