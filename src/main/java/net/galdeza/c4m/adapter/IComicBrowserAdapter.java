/*
 * Lets comic browsers report their page count and supply a fragment for each position.
 */
package net.galdeza.c4m.adapter;

import android.support.v4.app.Fragment;

/**
 * 所有Comic类浏览器都实现此接口，以方便Activity处理其业务逻辑
 */
public interface IComicBrowserAdapter {
    public int getCount();
    public Fragment getItem(int iPosition);
}
