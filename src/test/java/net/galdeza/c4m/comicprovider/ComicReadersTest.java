/*
 * Checks the three IComicReader kinds that ComicReaderFactory picks: a plain folder, a zip with
 * one folder per episode, and a zip with metadata.json. Each test writes one layout into a
 * temporary folder, asks the factory for a reader, checks getType, and then runs checkReader,
 * which holds the rules all three share. Zip files are written with Commons Compress through put,
 * so entry names, their order and the name encoding are set by the test. Page sizes and colours
 * are checked against Comics.WIDTH, LEFT and RIGHT.
 */
package net.galdeza.c4m.comicprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.galdeza.c4m.Comics;

@RunWith(RobolectricTestRunner.class)
public class ComicReadersTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void folderReaderSortsEpisodesAndCountsOnlyVisibleFoldersWithImages() throws Exception {
		// 建立顺序既非升序也非降序，排序只能来自读者本身。
		File book = Comics.folder(tmp.getRoot(), "文件夹书", "第3话", "第1话", "第4话", "第2话");
		new File(book, "第5话").mkdir(); // 没有图片的文件夹不算一话
		// For a dot-named book and for a book whose one episode has no images, the factory still
		// returns a reader, but that reader reports unavailable.
		File hidden = Comics.folder(tmp.getRoot(), ".隐藏", "第1话");
		File noImages = new File(tmp.getRoot(), "空书/第1话");
		noImages.mkdirs();

		assertFalse(ComicReaderFactory.newComicReader(hidden).isAvailable());
		assertFalse(ComicReaderFactory.newComicReader(noImages.getParentFile()).isAvailable());
		IComicReader reader = ComicReaderFactory.newComicReader(book);
		assertEquals("FolderComicReader", reader.getType());
		// The episodes come back in ascending order, and 第5话 is missing because it has no images.
		checkReader(reader, book, "文件夹书", "第1话", "第2话", "第3话", "第4话");
	}

	@Test
	public void zipReaderReadsGbkNamesAndDropsEpisodesWithoutPages() throws Exception {
		File file = new File(tmp.getRoot(), "压缩书.zip");
		try (ZipArchiveOutputStream zip = new ZipArchiveOutputStream(file)) {
			// Entry names are stored in GBK instead of UTF-8, so the reader must decode GBK to
			// recover the Chinese names.
			zip.setEncoding("GBK");
			// Directory entries are written explicitly with no data; put skips the write when data
			// is null.
			put(zip, "压缩书/", null);
			put(zip, "压缩书/第1话/", null);
			put(zip, "压缩书/第1话/000.png", Comics.page(0));
			put(zip, "压缩书/第1话/001.png", Comics.page(1));
			// 无图话 exists only as a directory entry with no pages, so it must be missing from the
			// episode list.
			put(zip, "压缩书/无图话/", null);
			put(zip, "压缩书/第2话/", null);
			put(zip, "压缩书/第2话/000.png", Comics.page(0));
			put(zip, "压缩书/第2话/001.png", Comics.page(1));
		}
		IComicReader reader = ComicReaderFactory.newComicReader(file);
		assertEquals("ZipComicReader", reader.getType());
		checkReader(reader, file, "压缩书", "第1话", "第2话");
	}

	@Test
	public void c4mReaderParsesMetadataAndAMissingKeyMakesItUnavailable() throws Exception {
		File file = Comics.c4m(tmp.getRoot(), "元数据书", 7, "序章", "终章");
		IComicReader reader = ComicReaderFactory.newComicReader(file);
		assertEquals("C4MComicReader", reader.getType());
		// The ID comes from the metadata, here the 7 given to Comics.c4m. Folder comics report -1,
		// as the provider test shows.
		assertEquals(7, reader.getID());
		checkReader(reader, file, "元数据书", "序章", "终章");

		// 缺了author键：整本不可用。
		File broken = new File(tmp.getRoot(), "缺键.zip");
		try (ZipArchiveOutputStream zip = new ZipArchiveOutputStream(broken)) {
			put(zip, "0/000.png", Comics.page(0));
			put(zip, "metadata.json", ("{\"name\":\"缺键\",\"id\":2,\"cover\":\"0/000.png\",\"episode\":"
					+ "[{\"name\":\"1\",\"picture\":[\"0/000.png\"]}]}").getBytes(StandardCharsets.UTF_8));
		}
		assertFalse(new C4MComicReader(broken).isAvailable());
	}

	@Test
	public void anUndecodablePageGivesNoHalvesInEveryReader() throws Exception {
		// These bytes are not an image and cannot be decoded.
		byte[] bad = "不是图片".getBytes(StandardCharsets.UTF_8);
		File folder = Comics.folder(tmp.getRoot(), "坏页夹", "第1话");
		// Writes the bad bytes as 001.png, the second page after 000.png, as in the two zip
		// layouts below.
		Files.write(new File(folder, "第1话/001.png").toPath(), bad);
		File zip = new File(tmp.getRoot(), "坏页包.zip");
		try (ZipArchiveOutputStream out = new ZipArchiveOutputStream(zip)) {
			put(out, "坏页包/", null);
			put(out, "坏页包/第1话/", null);
			put(out, "坏页包/第1话/000.png", Comics.page(0));
			put(out, "坏页包/第1话/001.png", bad);
		}
		File c4m = new File(tmp.getRoot(), "坏页元.zip");
		try (ZipArchiveOutputStream out = new ZipArchiveOutputStream(c4m)) {
			put(out, "0/000.png", Comics.page(0));
			put(out, "0/001.png", bad);
			put(out, "metadata.json", ("{\"name\":\"坏页元\",\"id\":3,\"author\":\"作者\",\"cover\":\"0/000.png\","
					+ "\"episode\":[{\"name\":\"1\",\"picture\":[\"0/000.png\",\"0/001.png\"]}]}").getBytes(StandardCharsets.UTF_8));
		}
		// Every reader runs the same checks on its one episode.
		for (File file : new File[] { folder, zip, c4m }) {
			IComicReader r = ComicReaderFactory.newComicReader(file);
			assertEquals(1, r.getEpisodeNameList().size());
			// With halves on, index 0 is a half of page 0, which still decodes.
			assertNotNull(r.getImage(0, 0, 1));
			// Indexes 2 and 3 are both halves of the bad page 1. They must give null rather than
			// throwing, in both the full-size and preview calls.
			for (int half = 2; half < 4; half++) {
				assertNull(r.getImage(0, half, 1));
				assertNull(r.getImagePreview(0, half, 1));
			}
		}
	}

	/** 三种读者共同的规则：名字、章节、封面、整页与半页、预览、越界、UID、删除。 */
	private static void checkReader(IComicReader r, File file, String name, String... episodes) {
		// Every reader handed in must be usable; unavailable cases are tested separately.
		assertTrue(r.isAvailable());
		assertEquals(name, r.getName());
		assertEquals(Arrays.asList(episodes), r.getEpisodeNameList());
		// The page checks use the last episode, which must have exactly two pages.
		int last = episodes.length - 1;
		assertEquals(episodes.length, r.getEpisodeCount());
		assertNotNull(r.getCover());
		assertEquals(2, r.getImageCount(last));
		// An episode index one past the end, or negative, gives -1 instead of a count.
		assertEquals(-1, r.getImageCount(episodes.length));
		assertEquals(-1, r.getImageCount(-1));

		// A third argument of 0 means whole pages, so index 1 is the second page: WIDTH wide and
		// 81 high. The first page is 80 high, which keeps the two pages apart.
		Bitmap whole = r.getImage(last, 1, 0);
		assertEquals(Comics.WIDTH, whole.getWidth());
		assertEquals(81, whole.getHeight());
		// 半页：偶数取右半，奇数取左半；2、3都来自第1页（高81）。
		assertHalf(r.getImage(last, 0, 1), Comics.WIDTH / 2, 80, Comics.RIGHT);
		assertHalf(r.getImage(last, 2, 1), Comics.WIDTH / 2, 81, Comics.RIGHT);
		// Index h is a half of page h / 2. For example, 3 gives page 1, odd, so its left half:
		// WIDTH / 2 wide and 81 high.
		assertHalf(r.getImage(last, 3, 1), Comics.WIDTH / 2, 81, Comics.LEFT);
		Bitmap preview = r.getImagePreview(last, 1, 0);
		// A preview only has to be smaller than the page in both directions; its exact size isn't
		// fixed here.
		assertTrue(preview.getWidth() < Comics.WIDTH && preview.getHeight() < 81);
		Bitmap halfPreview = r.getImagePreview(last, 1, 1);
		// Preview index 1 in half mode is the left half of page 0, scaled below half the page
		// width.
		assertTrue(halfPreview.getWidth() < Comics.WIDTH / 2);
		assertEquals(Comics.LEFT, halfPreview.getPixel(0, 0));

		// Each of these falls outside the comic, so each gives null: whole page 2 of two pages,
		// half 4 of four halves, a negative page, and an episode past the end.
		assertNull(r.getImage(last, 2, 0));
		assertNull(r.getImage(last, 4, 1));
		assertNull(r.getImage(last, -1, 0));
		assertNull(r.getImage(episodes.length, 0, 0));
		assertNull(r.getImagePreview(last, 4, 1));

		String uid = r.getUID();
		// Moving the file's modification time back one minute must change the UID, so a UID taken
		// before the file changes no longer matches.
		assertTrue(file.setLastModified(file.lastModified() - 60000));
		assertNotEquals(uid, r.getUID());
		// Deleting removes the file or folder itself.
		assertTrue(r.delete());
		assertFalse(file.exists());
	}

	/**
	 * Checks the size and two opposite corners, so the whole half has one colour and the cut falls
	 * at WIDTH / 2.
	 */
	private static void assertHalf(Bitmap half, int width, int height, int color) {
		assertEquals(width, half.getWidth());
		assertEquals(height, half.getHeight());
		assertEquals(color, half.getPixel(0, 0));
		assertEquals(color, half.getPixel(width - 1, height - 1));
	}

	/**
	 * Writes exactly one entry; a null data adds an empty entry, used here for names ending in a
	 * slash.
	 */
	private static void put(ZipArchiveOutputStream zip, String name, byte[] data) throws IOException {
		zip.putArchiveEntry(new ZipArchiveEntry(name));
		if (data != null) {
			zip.write(data);
		}
		zip.closeArchiveEntry();
	}
}
