/*
 * Pager adapter for the reader that gives one page per image, counting images through Main's
 * ComicProvider. Each page is a new ComicBrowserPage.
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

public class ComicBrowserAdapterNormal extends FragmentPagerAdapter  implements IComicBrowserAdapter {

	/**
	 * 日志标记
	 */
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
	 * Main。
	 */
	Main mainActivity = null;
	
	/**
	 * 漫画提供者。
	 */
	ComicProvider comicProvider = null;
	/**
	 * 大于1表示漫画页被分割，小于1表示漫画页需要被合成。
	 */
	int split = 0;

	public ComicBrowserAdapterNormal(FragmentManager fm, C4MViewPager comicViewPager, Activity activity) {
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

	@Override
	public int getCount() {

		// 获取图像数量。
		return this.comicProvider.getImageSize();
	}

}
