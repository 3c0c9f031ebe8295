/*
 * Pager adapter for the reader that reports two pages per image from Main's ComicProvider. Every
 * page is a new ComicBrowserPage.
 */
package net.galdeza.c4m.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import net.galdeza.c4m.activity.Main;
import net.galdeza.c4m.comicprovider.ComicProvider;
import net.galdeza.c4m.fragment.ComicBrowserPage;
import net.galdeza.c4m.view.c4mviewpager.C4MViewPager;

public class ComicBrowserAdapterSplit extends FragmentPagerAdapter implements IComicBrowserAdapter {

	public static final String TAG = "ComicBrowserAdapterNormal";
	
	/**
	 * 上下文
	 */
	FragmentManager fm = null;
	Context context = null;
	
	/**
	 * 阅读漫画VIEW。
	 */
	C4MViewPager comicViewPager = null;
	
	/**
	 * 漫画提供者。
	 */
	ComicProvider comicProvider = null;
	
	/**
	 * 主Activity
	 */
	Main mainActivity = null;
	
	/**
	 * 大于1表示漫画页被分割，小于1表示漫画页需要被合成。
	 */
	int split = 1;

	public ComicBrowserAdapterSplit(FragmentManager fm, C4MViewPager comicViewPager, Activity activity) {
		super(fm);
		this.fm = fm;
		this.mainActivity = (Main)activity;
		this.comicProvider = ((Main)activity).comicProvider;
		this.context = ((Main)activity).getApplicationContext();
		this.comicViewPager = comicViewPager;
	}

	@Override
	public Fragment getItem(int position) {
		// The page is created by class name with no arguments and without the position.
		return ComicBrowserPage.instantiate(context, ComicBrowserPage.class.getName());
	}

	/**
	 * Twice the image count, e.g. 10 images give 20 pager pages.
	 */
	@Override
	public int getCount() {
		// 取得图像页的数量。
		return 2 * this.comicProvider.getImageSize();
	}

}
