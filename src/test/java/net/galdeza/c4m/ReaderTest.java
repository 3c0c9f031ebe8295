/*
 * Drives the reader screen of Main under Robolectric. Each test builds a comic in a temporary
 * folder and opens it through the shelf with read(). It then turns pages with synthetic touch
 * events and checks the pager position, the bitmaps shown, the page labels, the notification, the
 * tips and the saved history. The helpers share one timing model: idle() only advances the paused
 * main looper clock, while page images load on executor threads. So every gesture follows the same
 * order: look() before the touch events, idle() after them, then loaded() for the new current
 * page.
 */
package net.galdeza.c4m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import it.sephiroth.android.library.imagezoom.graphics.IBitmapDrawable;
import net.galdeza.c4m.activity.Main;
import net.galdeza.c4m.fragment.Bookshelf;
import net.galdeza.c4m.fragment.ComicBrowser;
import net.galdeza.c4m.fragment.ComicBrowserPage;
import net.galdeza.c4m.fragment.EpisodeList;
import net.galdeza.c4m.history.HistoryHelper;
import net.galdeza.c4m.view.c4mimageviewtouch.C4MImageViewTouch;
import net.galdeza.c4m.view.c4mviewpager.C4MViewPager;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
	/**
	 * A fresh temporary folder per test holds the comic files, so no test sees another test's
	 * books.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Horizontal positions as fractions of the view width; 0.02 and 0.98 keep the touch just
	 * inside the left and right edges instead of on them.
	 */
	static final float LEFT = 0.02f, MIDDLE = 0.5f, RIGHT = 0.98f;

	static C4MViewPager pager(Main main) {
		return (C4MViewPager) main.findViewById(R.id.viewpager_comicbrowser);
	}

	/**
	 * Finds the pager's child fragment by the tag FragmentPagerAdapter registers for a position;
	 * the result is null until that page has been created.
	 */
	static ComicBrowserPage page(Main main, int position) {
		return (ComicBrowserPage) main.comicBrowser.getChildFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.viewpager_comicbrowser + ":" + position);
	}

	static C4MImageViewTouch image(Main main, int position) {
		return (C4MImageViewTouch) page(main, position).getView().findViewById(R.id.img_comic);
	}

	/**
	 * Throws if the page has no drawable yet, so callers first wait for one, as the load test does
	 * for page 1.
	 */
	static Bitmap shown(Main main, int position) {
		return ((IBitmapDrawable) image(main, position).getDrawable()).getBitmap();
	}

	static String text(Main main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/**
	 * Moves the main looper's clock forward and runs tasks that come due, such as gesture timeouts
	 * and delayed posts; it does not wait for background loader threads.
	 */
	static void idle(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** 等当前页载入精细图。 */
	static void loaded(Main main) {
		// The null test must come first, since page() gives null until the current page's fragment
		// exists, and getImageQuality would then throw.
		Host.waitFor(() -> page(main, pager(main).getCurrentItem()) != null
				&& page(main, pager(main).getCurrentItem()).getImageQuality());
	}

	/** 在当前页的图上按下抬起；t0为按下时刻。 */
	static void press(Main main, long t0, float x) {
		// x is in view pixels and y is fixed at 200; the up follows the down by 10 ms, a short
		// press that gesture detection reads as a tap.
		View view = image(main, pager(main).getCurrentItem());
		view.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, x, 200, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 10, MotionEvent.ACTION_UP, x, 200, 0));
	}

	/**
	 * 翻页前让真实时间过去，如读者看了这页再翻：每次载入在自己的线程池（Executors的pool-线程）里，
	 * idle只走Looper的时钟。等上次翻页开始的载入都结束（其线程随之结束，余下的线程都停在getTask里），
	 * 迟到的缩略图才不会盖住新的当前页的精细图。
	 */
	static void look() {
		// allMatch is true on an empty stream, so with no pool threads alive the wait ends at
		// once.
		Host.waitFor(() -> pools().allMatch(thread -> thread.getState() != Thread.State.RUNNABLE
				&& Arrays.stream(thread.getStackTrace()).anyMatch(frame -> frame.getMethodName().equals("getTask"))));
	}

	/** Executors线程池的线程。 */
	static Stream<Thread> pools() {
		// Executors' default thread factory names its threads "pool-N-thread-M", so this catches
		// every such pool in the process, not only the reader's.
		return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("pool-"));
	}

	/** 单击当前页横向at（0左边..1右边）处，等单击确认与新页的载入。 */
	static void tap(Main main, float at) {
		look();
		// at is scaled by the pager width; for example, RIGHT on a 480-pixel pager presses at x =
		// 470.4.
		press(main, SystemClock.uptimeMillis(), at * pager(main).getWidth());
		// 800 ms of looper time passes the delay before a single tap is confirmed, so the tap is
		// acted on before loaded() checks the new current page.
		idle(800);
		loaded(main);
	}

	/** 启动，打开book，点第episode话，进入阅读。 */
	static Main read(File dir, String book, int episode) throws Exception {
		Main main = Host.launch(dir);
		ShelfTest.open(main, book);
		ListView list = (ListView) main.findViewById(R.id.listview_episode);
		// getChildAt(episode) only finds rows that are laid out, which holds for the short episode
		// lists used here; the id argument reuses the position.
		list.performItemClick(list.getChildAt(episode), episode, episode);
		// Waits until the reader fragment is both on top and resumed, then lets 300 ms of delayed
		// posts run before loaded() inspects the page.
		Host.waitFor(() -> ShelfTest.current(main) instanceof ComicBrowser && main.comicBrowser.isResumed());
		idle(300);
		loaded(main);
		return main;
	}

	static CharSequence notice(Main main, String key) {
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// Reads the notification posted under id 1; if none was posted, n is null and the next
		// line throws.
		Notification n = shadowOf(nm).getNotification(1);
		return n.extras.getCharSequence(key);
	}

	/** 最近弹出的提示窗里id的文字。 */
	static String tip(int id) {
		// Only the most recent popup is read, so a tip must be checked before another popup
		// appears.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return ((TextView) popup.getContentView().findViewById(id)).getText().toString();
	}

	/** 在当前页的图上两指张开：两指距中心从from到to。 */
	static void pinch(Main main, float from, float to) {
		View view = image(main, pager(main).getCurrentItem());
		long t = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] pp = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] pc = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		// Seven events: i = 0 puts the first finger down, i = 1 adds the second, and i = 2..6 move
		// both apart. For pinch(main, 100, 150), d goes 100, 100, 110, 120, 130, 140, 150, with
		// the events 20 ms apart.
		for (int i = 0; i <= 6; i++) {
			float d = i == 0 ? from : from + (to - from) * (i - 1) / 5;
			for (int p = 0; p < 2; p++) {
				pp[p].id = p;
				pp[p].toolType = MotionEvent.TOOL_TYPE_FINGER;
				// Pointer 0 sits d left of the centre and pointer 1 sits d right of it at
				// mid-height, so the finger span is 2d.
				pc[p].x = view.getWidth() / 2 + (p == 0 ? -d : d);
				pc[p].y = view.getHeight() / 2;
			}
			// ACTION_POINTER_DOWN with index 1 in the pointer-index bits says the pointer at index
			// 1 has just gone down, as a real second finger would.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 1 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
			// The first event reports a pointer count of 1, so only pp[0] and pc[0] are read;
			// later events carry both pointers.
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, action, i == 0 ? 1 : 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
		}
		// Lifts pointer index 1 at t + 200 and the last finger at t + 220, both at the final
		// spread, so the two-finger gesture ends as a real one would.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, 1, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
		// Lets callbacks posted during the gesture run before the caller reads the scale.
		idle(500);
	}

	static void doubleTap(Main main) {
		long t = SystemClock.uptimeMillis();
		// Taps the centre, the zone the tests use for the toolbar rather than for turning pages.
		float x = pager(main).getWidth() / 2;
		press(main, t, x);
		// The second press starts 100 ms after the first, 90 ms after its up, which is inside
		// Android's default 300 ms double-tap window.
		press(main, t + 100, x);
		idle(500);
	}

	/** 在阅读器上横向拖过（0左边..1右边）。 */
	static void swipe(Main main, float from, float to) {
		look();
		View view = pager(main);
		float w = view.getWidth();
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from * w, 200, 0));
		// Five moves 10 ms apart step x evenly; swipe(RIGHT, LEFT) on width w goes 0.98w, 0.788w,
		// 0.596w, 0.404w, 0.212w, 0.02w.
		for (int i = 1; i <= 5; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, (from + (to - from) * i / 5) * w, 200, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, to * w, 200, 0));
		// 800 ms of looper time lets the pager settle before getCurrentItem is read.
		idle(800);
	}

	@Test
	public void episodeListShowsHistoryAndLeadsToReaderAndShelf() throws Exception {
		// The episodes are created out of order; the list below expects them sorted, and read(...,
		// 1) opens the second in that order.
		Comics.folder(tmp.getRoot(), "列火影", "第3话", "第1话", "第2话");
		Main main = read(tmp.getRoot(), "列火影", 1);
		assertEquals(1, main.comicProvider.getEpisodeIndex());
		tap(main, RIGHT); // 翻到第2页
		main.findViewById(R.id.btn_back).performClick();
		Host.waitFor(() -> ShelfTest.current(main) instanceof EpisodeList && ShelfTest.current(main).isResumed());
		assertEquals("列火影", text(main, R.id.txt_book_name));
		// In the episode list the notification text is the book name, while in the reader (next
		// test) it names the episode.
		assertEquals("列火影", notice(main, Notification.EXTRA_TEXT).toString());
		ListView list = (ListView) main.findViewById(R.id.listview_episode);
		String[] names = { "第1话", "第2话", "第3话" };
		for (int i = 0; i < 3; i++) {
			View row = list.getChildAt(i);
			assertEquals(names[i], ((TextView) row.findViewById(R.id.txt_name)).getText().toString());
			// Only the episode that was read shows a last-page line; page 2 is the one reached by
			// the single right tap.
			assertEquals(i == 1 ? "上次看到第2页" : "未读", ((TextView) row.findViewById(R.id.txt_history)).getText().toString());
			assertEquals(i == 1 ? R.drawable.episode_last_read : R.drawable.episode_no_last_read,
					ShelfTest.image(row, R.id.img_last_read));
		}
		main.findViewById(R.id.btn_back).performClick();
		Host.waitFor(() -> ShelfTest.current(main) instanceof Bookshelf);
	}

	@Test
	public void readerLoadsPagesTurnsByTapAndSeekAndSavesHistory() throws Exception {
		Comics.folder(tmp.getRoot(), "读火影", "第1话", "第2话");
		Main main = read(tmp.getRoot(), "读火影", 0);
		// 当前页精细图，旁边一页是缩略图。
		Host.waitFor(() -> page(main, 1).getView() != null && image(main, 1).getDrawable() != null);
		assertTrue(page(main, 0).getImageQuality());
		assertEquals(Comics.WIDTH, shown(main, 0).getWidth());
		assertFalse(page(main, 1).getImageQuality());
		assertTrue(shown(main, 1).getWidth() < Comics.WIDTH);
		assertEquals("第1/2页", text(main, R.id.curPage) + text(main, R.id.totalPage));
		assertEquals("读火影", notice(main, Notification.EXTRA_TITLE).toString());
		assertEquals("第《1》章", notice(main, Notification.EXTRA_TEXT).toString());
		look();
		// Baseline count of idle executor threads, compared again after two page turns.
		long pools = pools().count();
		// 右边翻下一页，工具栏隐藏时提示页码。
		tap(main, RIGHT);
		assertEquals(1, pager(main).getCurrentItem());
		assertEquals("第2/2页", text(main, R.id.curPage) + text(main, R.id.totalPage));
		assertEquals("第2/2页", ShadowToast.getTextOfLatestToast());
		assertEquals(81, shown(main, 1).getHeight());
		// 左边翻回。
		tap(main, LEFT);
		assertEquals(0, pager(main).getCurrentItem());
		// 每次载入的线程用完即结束，不越积越多。
		look();
		assertEquals(pools, pools().count());
		// 中间显示工具栏，拖动条跳到末页，再点中间隐藏工具栏。
		tap(main, MIDDLE);
		View bar = main.findViewById(R.id.bottomToolBar);
		assertEquals(View.VISIBLE, bar.getVisibility());
		View seek = main.findViewById(R.id.seekbar_page);
		long t = SystemClock.uptimeMillis();
		// A touch 2 px from the right end of the seek bar selects the last page.
		seek.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, seek.getWidth() - 2, 5, 0));
		seek.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, seek.getWidth() - 2, 5, 0));
		idle(800);
		// The jump loads a new page, so wait for its full image as tap() does.
		loaded(main);
		assertEquals(1, pager(main).getCurrentItem());
		tap(main, MIDDLE);
		assertEquals(View.GONE, bar.getVisibility());
		// 离开阅读时保存历史。
		main.findViewById(R.id.btn_back).performClick();
		Host.waitFor(() -> ShelfTest.current(main) instanceof EpisodeList);
		// Reads back the saved history under the comic's uid; the stored page is zero-based, so 1
		// is the page shown as 第2/2页.
		HistoryHelper saved = new HistoryHelper(main._config.PATH_CACHE, main.comicProvider.getComicUID());
		assertFalse(saved.isFirstRead());
		assertEquals(0, saved.getLastEpisode());
		assertEquals(1, saved.getEpisodeLastPage(0));
	}

	@Test
	public void pastTheEdgesGoToTheNextOrPreviousEpisode() throws Exception {
		// Two episodes of two pages each, as the turns below show.
		Comics.c4m(tmp.getRoot(), "边死神", 72, "第1话", "第2话");
		Main main = read(tmp.getRoot(), "边死神", 0);
		tap(main, RIGHT);
		// The first right tap reaches page 2; the second crosses into episode 2 at its first page.
		tap(main, RIGHT);
		assertEquals(1, main.comicProvider.getEpisodeIndex());
		assertEquals(0, pager(main).getCurrentItem());
		assertEquals("第2话", text(main, R.id.episodeName));
		tap(main, RIGHT);
		// Reaching the last page and then pushing past it keeps episode index 1 and shows the
		// finished tip instead.
		tap(main, RIGHT);
		assertEquals(1, main.comicProvider.getEpisodeIndex());
		assertEquals("您已经看完了", tip(R.id.tip_message));
		tap(main, LEFT);
		// Going back from the first page of episode 2 lands on the last page of episode 1, item 1.
		tap(main, LEFT);
		assertEquals(0, main.comicProvider.getEpisodeIndex());
		assertEquals(1, pager(main).getCurrentItem());
		assertEquals("第1话", text(main, R.id.episodeName));
	}

	@Test
	public void splitShowsRightHalfThenLeftAndBack() throws Exception {
		Comics.zip(tmp.getRoot(), "分海贼", "第1话");
		Main main = read(tmp.getRoot(), "分海贼", 0);
		tap(main, RIGHT); // 第2张图
		// Split turns the two images into four pages; the first image's halves take items 0 and 1,
		// so the current image's right half becomes item 2.
		main.findViewById(R.id.btn_split).performClick();
		idle(800);
		loaded(main);
		assertEquals(2, pager(main).getCurrentItem());
		assertEquals("第3/4页", text(main, R.id.curPage) + text(main, R.id.totalPage));
		assertEquals("开启强制分页", tip(R.id.image_tip_message));
		Bitmap half = shown(main, 2);
		assertEquals(Comics.WIDTH / 2, half.getWidth());
		assertEquals(81, half.getHeight());
		// Samples the middle column of the half at row 40 to tell which half of the source image
		// is shown.
		assertEquals(Comics.RIGHT, half.getPixel(half.getWidth() / 2, 40));
		tap(main, RIGHT);
		half = shown(main, 3);
		assertEquals(81, half.getHeight());
		assertEquals(Comics.LEFT, half.getPixel(half.getWidth() / 2, 40));
		// Turning split off maps the left half of image 2 back to the whole image, item 1.
		main.findViewById(R.id.btn_split).performClick();
		idle(800);
		loaded(main);
		assertEquals(1, pager(main).getCurrentItem());
		assertEquals("第2/2页", text(main, R.id.curPage) + text(main, R.id.totalPage));
		assertEquals("关闭强制分页", tip(R.id.image_tip_message));
		assertEquals(Comics.WIDTH, shown(main, 1).getWidth());
	}

	@Test
	public void doubleTapAndPinchZoomAndPagingWaits() throws Exception {
		// 图比视图大才放得大。
		File episode = new File(tmp.getRoot(), "放火影/第1话");
		episode.mkdirs();
		for (int i = 0; i < 2; i++) {
			try (OutputStream out = new FileOutputStream(new File(episode, i + ".png"))) {
				// Blank 640 x 940 PNGs are written here instead of through Comics, so that the
				// image is larger than the view.
				Bitmap.createBitmap(640, 940, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
		Main main = read(tmp.getRoot(), "放火影", 0);
		// 没放大时拖动翻页。
		swipe(main, RIGHT, LEFT);
		assertEquals(1, pager(main).getCurrentItem());
		swipe(main, LEFT, RIGHT);
		assertEquals(0, pager(main).getCurrentItem());
		// The swipe back may reload page 0, so wait for its full image before reading the scale.
		loaded(main);
		float before = image(main, 0).getScale();
		assertEquals(1f, before, 1e-3f); // 整页放在屏幕里
		doubleTap(main);
		assertTrue(image(main, 0).getScale() > before);
		// The pager reports the zoom, which is what holds the page turns checked next.
		assertTrue(pager(main).hasZoom());
		// 放大时拖动与点右边都不翻页。
		swipe(main, RIGHT, LEFT);
		tap(main, RIGHT);
		assertEquals(0, pager(main).getCurrentItem());
		// 再双击复原；两指张开（ScaleGestureDetector收到真的两指事件）又放大，翻页同样等着。
		doubleTap(main);
		assertFalse(pager(main).hasZoom());
		before = image(main, 0).getScale();
		pinch(main, 100, 150);
		assertTrue(image(main, 0).getScale() > before);
		assertTrue(pager(main).hasZoom());
		// After the pinch, a drag leaves the pager at item 0, as it did after the double tap.
		swipe(main, RIGHT, LEFT);
		assertEquals(0, pager(main).getCurrentItem());
	}
}
