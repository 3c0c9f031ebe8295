/*
 * Exercises ComicProvider against real files in a temporary folder: scanning a directory into the
 * comic list, choosing a comic and an episode by index, deleting, and the cover file cache. Each
 * test builds comics with Comics, points the provider at a folder with setComicDirectory, and then
 * reads back through the index getters. JUnit makes a new instance for every test, so the provider
 * field carries no selection or list from one test to the next. The cover test moves the main
 * looper's clock forward to run the delayed cache write.
 */
package net.galdeza.c4m.comicprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.galdeza.c4m.Comics;

@RunWith(RobolectricTestRunner.class)
public class ComicProviderTest {
	/**
	 * Each test gets a fresh root that JUnit deletes afterwards, so no test's scan sees another
	 * test's files.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final ComicProvider provider = new ComicProvider();

	@Test
	public void scanningReplacesTheListAndDropsWhatTheFactoryRefuses() throws Exception {
		File first = tmp.newFolder();
		Comics.oneOfEach(first);
		// The first folder also holds entries the scan must drop: a dot-named folder, a folder
		// whose only episode has no images, a .zip that is not an archive, and a text file. Only
		// the three comics may remain.
		Comics.folder(first, ".隐藏", "第1话");
		new File(first, "无图/第1话").mkdirs();
		Files.write(new File(first, "坏.zip").toPath(), "不是zip".getBytes());
		Files.write(new File(first, "说明.txt").toPath(), "文本".getBytes());
		assertTrue(provider.setComicDirectory(first));
		// names() sorts, so these checks don't depend on the order the scan lists comics in.
		assertEquals(Arrays.asList("死神", "海贼", "火影"), names());

		File second = tmp.newFolder();
		Comics.zip(second, "另一本", "第1话");
		// The second scan replaces the list rather than adding to it.
		assertTrue(provider.setComicDirectory(second));
		assertEquals(Arrays.asList("另一本"), names());
		// 不存在的目录：返回false，列表不变。
		assertFalse(provider.setComicDirectory(new File(tmp.getRoot(), "没有")));
		assertEquals(Arrays.asList("另一本"), names());
	}

	@Test
	public void selectionKeepsTheEpisodeOnlyForTheSameComicAndRefusesOutOfRangeIndexes() throws Exception {
		Comics.folder(tmp.getRoot(), "甲", "第1话", "第2话");
		Comics.c4m(tmp.getRoot(), "乙", 9, "第1话");
		provider.setComicDirectory(tmp.getRoot());
		// The scan order isn't fixed, so the two indexes are found by name.
		int a = provider.getBookNameByIndex(0).equals("甲") ? 0 : 1;
		int b = 1 - a;

		assertEquals(-1, provider.setComicIndex(a)); // 文件夹漫画的ID是-1
		// A valid episode index returns 2 here, while 2 and -1 fall outside the two episodes: both
		// return -1 and leave the selection at 1.
		assertEquals(2, provider.setEpisodeIndex(1));
		assertEquals(-1, provider.setEpisodeIndex(2));
		assertEquals(-1, provider.setEpisodeIndex(-1));
		assertEquals(1, provider.getEpisodeIndex());
		// Choosing the same comic again keeps its episode. Choosing the other comic returns its
		// c4m ID, 9, and resets the episode to -1.
		assertEquals(-1, provider.setComicIndex(a));
		assertEquals(1, provider.getEpisodeIndex());
		assertEquals(9, provider.setComicIndex(b));
		assertEquals(-1, provider.getEpisodeIndex());
		// Comic indexes outside the list return -1 and keep the current selection, which is still
		// 乙.
		assertEquals(-1, provider.setComicIndex(2));
		assertEquals(-1, provider.setComicIndex(-1));
		assertEquals("乙", provider.getBookName());
		// Index getters give null outside the list rather than throwing.
		assertNull(provider.getComic(2));
		assertNull(provider.getBookNameByIndex(-1));
		assertNull(provider.getCoverByIndex(2));
	}

	@Test
	public void deleteComicRemovesItsFileAndShiftsTheList() throws Exception {
		Comics.oneOfEach(tmp.getRoot());
		provider.setComicDirectory(tmp.getRoot());
		// The names are taken in the provider's own order, so after index 0 is deleted, entries 1
		// and 2 must have moved to 0 and 1.
		List<String> before = new ArrayList<>();
		for (IComicReader comic : provider.getComicList()) {
			before.add(comic.getName());
		}
		assertTrue(provider.deleteComic(0));
		assertEquals(before.subList(1, 3), Arrays.asList(provider.getBookNameByIndex(0), provider.getBookNameByIndex(1)));
		assertEquals(2, provider.getComicSize());
		// The comic's file on disk goes too: three entries in the root become two.
		assertEquals(2, tmp.getRoot().list().length);
	}

	@Test
	public void coverIsWrittenToTheFileCacheAfterTheDelayAndThenReadFromIt() throws Exception {
		Comics.folder(tmp.getRoot(), "封面书", "第1话");
		File cache = tmp.newFolder("缓存");
		provider.setComicDirectory(tmp.getRoot());
		provider.setCoverCacheDir(cache);
		// The cache file is named from the comic's UID with .jpg.
		File cached = new File(cache, provider.getComicUID(0) + ".jpg");

		// The first request decodes the cover from the comic itself. The cache write is posted to
		// the main looper, so the file doesn't exist yet.
		Bitmap cover = provider.getCoverByIndex(0);
		assertEquals(Comics.WIDTH, cover.getWidth());
		assertFalse(cached.exists());
		// Advances the main looper three seconds so the posted write runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(cached.length() > 0);
		// 换掉缓存文件的内容：命中时读到的是缓存，不是漫画。
		try (FileOutputStream out = new FileOutputStream(cached)) {
			// A 7-pixel-wide image now sits in the cache, so a width of 7 below proves a cache hit
			// skips the comic.
			Bitmap.createBitmap(7, 9, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		assertEquals(7, provider.getCoverByIndex(0).getWidth());
		// 写入缓存前漫画被删：延后的写入不写别的，也不出错。
		assertTrue(cached.delete());
		// This request posts a new write, and the comic is deleted before the looper runs it. The
		// cache must still be empty afterwards.
		provider.getCoverByIndex(0);
		assertTrue(provider.deleteComic(0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(0, cache.list().length);
	}

	/**
	 * Collects the names in index order, then sorts them, so comparisons ignore the scan order.
	 */
	private List<String> names() {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < provider.getComicSize(); i++) {
			names.add(provider.getBookNameByIndex(i));
		}
		Collections.sort(names);
		return names;
	}
}
