/*
 * Starts Main under Robolectric and checks what launching sets up: one shelf cell per book layout,
 * a cache folder inside the comic folder saved to the local config, two bound services, one status
 * notification and a receiver for media broadcasts. The other tests start from unusual states. A
 * stored comic path that cannot be created must still reach an empty shelf with a toast. A scan
 * that finishes while the activity is stopped must still fill the shelf on return.
 */
package net.galdeza.c4m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import net.galdeza.c4m.activity.Main;
import net.galdeza.c4m.comicprovider.ComicProvider;
import net.galdeza.c4m.config.Config;
import net.galdeza.c4m.config.ConfigHelper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainStartsAndShowsTheShelfWithOneComicOfEachLayout() throws Exception {
		Comics.oneOfEach(tmp.getRoot());
		Main main = Host.launch(tmp.getRoot());

		List<String> names = Host.shelfNames(main);
		// Sorting removes any dependence on shelf order.
		Collections.sort(names);
		assertEquals(Arrays.asList("死神", "海贼", "火影"), names);
		// 缓存目录建在漫画目录里，配置已保存，两个服务已连上，状态栏通知已显示。
		File comics = new File(main._config.PATH_COMIC);
		assertEquals(new File(comics, "缓存").getAbsolutePath(), main._config.PATH_CACHE);
		assertTrue(new File(main._config.PATH_CACHE).isDirectory());
		assertEquals(main._config.PATH_CACHE, ConfigHelper.load(ConfigHelper.SRC_LOCAL).PATH_CACHE);
		assertNotNull(main._sb);
		assertNotNull(main.statusBinder);
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// Exactly one notification has been posted.
		assertEquals(1, shadowOf(nm).size());
		// 接收器已注册：存储介质的广播能到达Main。
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(
				new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(comics))));
	}

	@Test
	public void aComicFolderThatCannotBeMadeStillLeadsToTheEmptyShelfWithItsTip() throws Exception {
		// 存储不可写：漫画目录与缓存目录都建不成（上级是个文件）。
		new ComicProvider().disable();
		Host.newDevice();
		Config config = ConfigHelper.load(ConfigHelper.SRC_LOCAL);
		config.PATH_COMIC = new File(tmp.newFile("只读"), "千寻漫画").getAbsolutePath();
		// Saved before launch so Main starts from this path; the folder passed to launch is a new
		// empty one.
		ConfigHelper.save(ConfigHelper.SRC_LOCAL, config);
		Main main = Host.launch(tmp.newFolder());
		assertEquals(0, Host.shelfNames(main).size());
		assertEquals(main.getString(R.string.cannot_make_cache_dir), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theShelfStillLoadsWhenTheAppWentToTheBackgroundDuringTheScan() throws Exception {
		Comics.folder(tmp.getRoot(), "后台", "第1话");
		Host.device(tmp.getRoot());
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).create().start().resume();
		Main main = controller.get();
		// The activity is paused, saves its state and is stopped right after resuming; the shelf
		// fragment is then awaited in that stopped state.
		controller.pause().saveInstanceState(new Bundle()).stop();
		Host.waitFor(() -> main.bookshelf != null);
		// Coming back to the foreground must resume the shelf and show the scanned book.
		controller.restart().resume().visible();
		Host.waitFor(() -> main.bookshelf.isResumed());
		assertEquals(Arrays.asList("后台"), Host.shelfNames(main));
	}
}
