/*
 * Exercises the bookshelf: folder, zip and c4m books with their covers and read marks, and covers
 * cached after a delay. It also covers edit mode deleting a book's files after confirmation, and
 * asking to continue when a book already read is opened. The helpers find shelf cells by their
 * name label, click them and read which drawable resource an image view shows; ReaderTest reuses
 * current and open. History is written directly through HistoryHelperFactory, then the shelf is
 * left and re-entered so it is rebuilt from that saved state.
 */
package net.galdeza.c4m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import net.galdeza.c4m.activity.Main;
import net.galdeza.c4m.config.ConfigHelper;
import net.galdeza.c4m.fragment.Bookshelf;
import net.galdeza.c4m.fragment.ComicBrowser;
import net.galdeza.c4m.fragment.EpisodeList;
import net.galdeza.c4m.history.HistoryHelper;
import net.galdeza.c4m.history.HistoryHelperFactory;
import net.galdeza.c4m.view.widget.LastReadDialog;

@RunWith(RobolectricTestRunner.class)
public class ShelfTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The fragment in the main container is the screen on top; tests compare its class to tell
	 * shelf, episode list and reader apart.
	 */
	static Fragment current(Main main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.layout_main);
	}

	/** 书架上名为name的那一格。 */
	static View cell(Main main, String name) {
		GridView grid = (GridView) main.findViewById(R.id.gridview_bookshelf);
		// Only children laid out in the grid are searched, so a book must be on screen to be
		// found.
		for (int i = 0; i < grid.getChildCount(); i++) {
			View cell = grid.getChildAt(i);
			if (name.equals(((TextView) cell.findViewById(R.id.txt_name)).getText().toString())) {
				return cell;
			}
		}
		throw new AssertionError("书架上没有" + name);
	}

	/** 点书架上名为name的漫画。 */
	static void open(Main main, String name) {
		GridView grid = (GridView) main.findViewById(R.id.gridview_bookshelf);
		View cell = cell(main, name);
		// Maps the cell back to its adapter position, which also serves as the id.
		int position = grid.getPositionForView(cell);
		grid.performItemClick(cell, position, position);
		idle();
	}

	static void idle() {
		// Runs every task now queued on the main looper without moving its clock, enough for
		// clicks but not for delayed posts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static int res(Drawable drawable) {
		// Robolectric records the resource id a drawable was made from; 0 stands for no drawable,
		// which the assertions use for an empty image view.
		return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
	}

	static int image(View cell, int id) {
		return res(((ImageView) cell.findViewById(id)).getDrawable());
	}

	@Test
	public void shelfShowsEachFormatWithCachedCoverAndReadMarks() throws Exception {
		Comics.folder(tmp.getRoot(), "架火影", "第1话");
		Comics.zip(tmp.getRoot(), "架海贼", "第1话");
		Comics.c4m(tmp.getRoot(), "架死神", 71, "第1话");
		Main main = Host.launch(tmp.getRoot());
		List<String> names = Host.shelfNames(main);
		// The expected list is in sorted order, so sorting removes any dependence on shelf order.
		Collections.sort(names);
		assertEquals(Arrays.asList("架死神", "架海贼", "架火影"), names);
		assertEquals(R.drawable.bg_general, res(main.findViewById(R.id.gridview_bookshelf).getBackground()));
		for (String name : names) {
			View cell = cell(main, name);
			assertEquals(Comics.WIDTH, ((BitmapDrawable) ((ImageView) cell.findViewById(R.id.img_cover)).getDrawable())
					.getBitmap().getWidth());
			assertEquals(R.drawable.cover_bg_unread, image(cell, R.id.img_bg_cover));
			assertEquals(0, image(cell, R.id.img_last_read));
		}
		// 封面三秒后缓存为 缓存/<uid>.jpg。
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		for (int i = 0; i < 3; i++) {
			assertTrue(new File(main._config.PATH_CACHE, main.comicProvider.getComicUID(i) + ".jpg").isFile());
		}
		// 读过《架海贼》：书架重建后它是已读，并带上次阅读的标记。
		open(main, "架海贼");
		HistoryHelper hh = HistoryHelperFactory.create(main._config.PATH_CACHE, main.comicProvider.getComicUID());
		// Saves episode 0, page 1 as read, the same state the reader leaves behind; going back
		// then rebuilds the shelf from it.
		hh.setHistory(0, 1);
		hh.save();
		main.findViewById(R.id.btn_back).performClick();
		Host.waitFor(() -> main.bookshelf.isResumed());
		for (String name : names) {
			View cell = cell(main, name);
			boolean read = name.equals("架海贼");
			assertEquals(read ? R.drawable.cover_bg_read : R.drawable.cover_bg_unread, image(cell, R.id.img_bg_cover));
			assertEquals(read ? R.drawable.book_last_read : 0, image(cell, R.id.img_last_read));
		}
	}

	@Test
	public void emptyFolderShowsNoComicsBackground() throws Exception {
		Main main = Host.launch(tmp.getRoot());
		assertEquals(0, main.comicProvider.getComicSize());
		assertEquals(R.drawable.bg_nocomics, res(main.findViewById(R.id.gridview_bookshelf).getBackground()));
	}

	@Test
	public void editDeletesAfterConfirmAndBackLeavesEditMode() throws Exception {
		Comics.folder(tmp.getRoot(), "删火影", "第1话");
		Comics.zip(tmp.getRoot(), "删海贼", "第1话");
		Main main = Host.launch(tmp.getRoot());
		TextView edit = (TextView) main.findViewById(R.id.btn_edit);
		edit.performClick();
		idle();
		// Edit mode changes the button label and shows a delete button on each cell.
		assertEquals("完成", edit.getText().toString());
		View delete = cell(main, "删火影").findViewById(R.id.btn_delete);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The files must still exist while the dialog is open; only its button deletes them.
		assertTrue(new File(main._config.PATH_COMIC, "删火影").exists());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // 确定
		idle();
		assertFalse(new File(main._config.PATH_COMIC, "删火影").exists());
		assertEquals(Arrays.asList("删海贼"), Host.shelfNames(main));
		// 再删最后一本：文件没了，书架换成无漫画的背景。
		cell(main, "删海贼").findViewById(R.id.btn_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		// A zip book's file is its name plus .zip, and it must be gone too.
		assertFalse(new File(main._config.PATH_COMIC, "删海贼.zip").exists());
		assertEquals(Collections.emptyList(), Host.shelfNames(main));
		assertEquals(R.drawable.bg_nocomics, res(main.findViewById(R.id.gridview_bookshelf).getBackground()));
		// Back先退出编辑模式，不弹退出对话框。
		Dialog before = ShadowDialog.getLatestDialog();
		main.onBackPressed();
		idle();
		assertEquals("编辑", edit.getText().toString());
		assertFalse(main.bookshelf._editMode);
		// The latest dialog is still the one from before Back, so no exit dialog was shown.
		assertTrue(ShadowDialog.getLatestDialog() == before);
	}

	@Test
	public void openingAsksToContinueOnceRead() throws Exception {
		Comics.folder(tmp.getRoot(), "开火影", "第1话", "第2话");
		Main main = Host.launch(tmp.getRoot());
		// 没读过：章节列表。
		open(main, "开火影");
		assertTrue(current(main) instanceof EpisodeList);
		HistoryHelper hh = HistoryHelperFactory.create(main._config.PATH_CACHE, main.comicProvider.getComicUID());
		// History at episode index 1, page 1; after going back the shelf treats the book as read.
		hh.setHistory(1, 1);
		hh.save();
		main.findViewById(R.id.btn_back).performClick();
		Host.waitFor(() -> main.bookshelf.isResumed());
		// 读过：对话框，继续阅读到上次的章节与页。
		open(main, "开火影");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof LastReadDialog);
		assertEquals("上次看到第2话", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
		dialog.findViewById(R.id.positiveButton).performClick();
		Host.waitFor(() -> current(main) instanceof ComicBrowser && current(main).isResumed());
		assertEquals(1, main.comicProvider.getEpisodeIndex());
		// The pager must open at item 1, the saved page.
		assertEquals(1, ((android.support.v4.view.ViewPager) main.findViewById(R.id.viewpager_comicbrowser)).getCurrentItem());
		// 返回书架，再打开选章节列表。
		main.findViewById(R.id.btn_back).performClick();
		Host.waitFor(() -> current(main) instanceof EpisodeList);
		main.findViewById(R.id.btn_back).performClick();
		Host.waitFor(() -> main.bookshelf.isResumed());
		open(main, "开火影");
		// The neutral button leads to the episode list instead of the reader.
		ShadowDialog.getLatestDialog().findViewById(R.id.neutralButton).performClick();
		idle();
		assertTrue(current(main) instanceof EpisodeList);
		// 取消：留在书架。
		main.findViewById(R.id.btn_back).performClick();
		Host.waitFor(() -> main.bookshelf.isResumed());
		open(main, "开火影");
		dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.negativeButton).performClick();
		idle();
		// The negative button only closes the dialog, so the shelf stays on top.
		assertFalse(dialog.isShowing());
		assertTrue(current(main) instanceof Bookshelf);
	}
}
