/*
 * Callback that C4MGridView runs when scrolling comes to rest.
 */
package net.galdeza.c4m.view.c4mgridview;

public interface IOnScrollStopListener {
	public abstract void run();
}
