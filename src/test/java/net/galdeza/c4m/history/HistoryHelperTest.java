/*
 * Checks HistoryHelper's reading history, kept as one .c4hi file per comic UID in a folder, and
 * the static lookup of the UID whose file was written last. A history is saved with save and read
 * back by building a new HistoryHelper on the same folder and UID.
 */
package net.galdeza.c4m.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HistoryHelperTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void firstReadThenSavedHistoryComesBackFromTheFile() {
		String folder = tmp.getRoot().getAbsolutePath();
		HistoryHelper helper = HistoryHelperFactory.create(folder, "书A");
		// The factory returns the same instance for the same folder and UID, so all callers share
		// one history.
		assertSame(helper, HistoryHelperFactory.create(folder, "书A"));
		assertTrue(helper.isFirstRead());
		// A comic never read has -1 for the last episode and for every page.
		assertEquals(-1, helper.getLastEpisode());
		assertEquals(-1, helper.getEpisodeLastPage(0));

		// The last call decides the last episode (1), while each episode keeps its own page: 2
		// keeps 5 and 1 keeps 3.
		helper.setHistory(2, 5);
		helper.setHistory(1, 3);
		helper.save();
		// Built with the constructor rather than the factory, which would hand back the instance
		// in memory. This proves the values come from the file.
		HistoryHelper reloaded = new HistoryHelper(folder, "书A");
		assertFalse(reloaded.isFirstRead());
		assertEquals(1, reloaded.getLastEpisode());
		assertEquals(3, reloaded.getLastPage(1));
		assertEquals(5, reloaded.getEpisodeLastPage(2));
		assertEquals(3, reloaded.getEpisodeLastPage(1));
		// Episode 0 was never set, so it stays -1.
		assertEquals(-1, reloaded.getEpisodeLastPage(0));
	}

	@Test
	public void lastComicUidIsTheNewestFileAndACorruptNewestFileIsDeleted() throws Exception {
		String folder = tmp.getRoot().getAbsolutePath();
		// A folder with no history files gives null.
		assertNull(HistoryHelper.getLastComicUID(folder));
		// The files are saved in the order 旧, 新, 中, which differs from the times set below, so
		// only the modification time can decide which is newest.
		long t = 1_600_000_000_000L;
		for (String uid : Arrays.asList("旧", "新", "中")) {
			new HistoryHelper(folder, uid).save();
		}
		new File(folder, "旧.c4hi").setLastModified(t);
		new File(folder, "新.c4hi").setLastModified(t + 20000);
		new File(folder, "中.c4hi").setLastModified(t + 10000);
		assertEquals("新", HistoryHelper.getLastComicUID(folder));

		// 最新的文件被截断：返回null并删掉它，下次取到次新的。
		File corrupt = new File(folder, "坏.c4hi");
		// The first 20 bytes of a valid file make a truncated history.
		byte[] whole = Files.readAllBytes(new File(folder, "新.c4hi").toPath());
		Files.write(corrupt.toPath(), Arrays.copyOf(whole, 20));
		corrupt.setLastModified(t + 30000);
		// The corrupt file is now the newest (t + 30000). The lookup returns null and deletes it,
		// so the next call falls back to 新.
		assertNull(HistoryHelper.getLastComicUID(folder));
		assertFalse(corrupt.exists());
		assertEquals("新", HistoryHelper.getLastComicUID(folder));
	}
}
