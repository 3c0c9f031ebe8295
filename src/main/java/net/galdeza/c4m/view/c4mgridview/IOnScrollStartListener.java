/*
 * Callback that C4MGridView runs when a finger-drag scroll begins.
 */
package net.galdeza.c4m.view.c4mgridview;

public interface IOnScrollStartListener {
	public abstract void run();
}
