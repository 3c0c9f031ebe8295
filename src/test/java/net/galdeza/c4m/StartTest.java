package net.galdeza.c4m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.galdeza.c4m.activity.Main;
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
		Collections.sort(names);
		assertEquals(Arrays.asList("死神", "海贼", "火影"), names);
		// 缓存目录建在漫画目录里，配置已保存，两个服务已连上，状态栏通知已显示。
		File comics = new File(main._config.PATH_COMIC);
		assertEquals(new File(comics, "缓存").getAbsolutePath(), main._config.PATH_CACHE);
		assertTrue(new File(main._config.PATH_CACHE).isDirectory());
		assertEquals(main._config.PATH_CACHE, ConfigHelper.load(0).PATH_CACHE);
		assertNotNull(main._sb);
		assertNotNull(main.statusBinder);
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).size());
		// 接收器已注册：存储介质的广播能到达Main。
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(
				new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(comics))));
	}
}
