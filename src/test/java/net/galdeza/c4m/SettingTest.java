/*
 * Covers the settings screen: signing both accounts in and out with the result saved through
 * ConfigHelper, and choosing a new comic folder from the media list so the shelf rescans. It also
 * covers moving between settings, about and shelf. Screens are awaited with
 * ReaderControlsTest.waitScreen and labels read with ReaderTest.text. The last test checks that
 * the settings screen's timer thread ends once the screen is left.
 */
package net.galdeza.c4m;

import static net.galdeza.c4m.ReaderControlsTest.waitScreen;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import net.galdeza.c4m.activity.Main;
import net.galdeza.c4m.config.Config;
import net.galdeza.c4m.config.ConfigHelper;
import net.galdeza.c4m.fragment.About;
import net.galdeza.c4m.fragment.Bookshelf;
import net.galdeza.c4m.fragment.Setting;
import net.galdeza.c4m.utils.SystemUtils;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** 书架 → 设置。 */
	static void openSetting(Main main) {
		main.findViewById(R.id.btn_setting).performClick();
		waitScreen(main, Setting.class);
	}

	/** 两个账号的名字与按钮等于name、button（定时器每3秒刷新）。 */
	static void waitAccounts(Main main, String name, String button) {
		// Both rows must match before the buttons are checked, since the labels follow the timer
		// rather than the click.
		Host.waitFor(() -> ReaderTest.text(main, R.id.txt_sina_weibo_name).equals(name)
				&& ReaderTest.text(main, R.id.txt_tencent_weibo_name).equals(name));
		assertEquals(button, ReaderTest.text(main, R.id.btn_sina));
		assertEquals(button, ReaderTest.text(main, R.id.btn_tencent));
	}

	@Test
	public void loginShowsTheAccountAndLogoutTurnsItBack() throws Exception {
		Main main = Host.launch(tmp.getRoot());
		openSetting(main);
		waitAccounts(main, "未登录", "登录");
		// Each button toggles: a click while logged out logs in, and the token is then stored in
		// the local config.
		main.findViewById(R.id.btn_sina).performClick();
		main.findViewById(R.id.btn_tencent).performClick();
		waitAccounts(main, "示例账号", "注销");
		// Loads the saved local config afresh instead of reading main._config, so the assertion
		// shows the token was saved.
		Config saved = ConfigHelper.load(ConfigHelper.SRC_LOCAL);
		assertNotNull(saved.WEIBO_SINA_ACCESS_TOKEN);
		assertNotNull(saved.WEIBO_TENCENT_TOKEN);
		main.findViewById(R.id.btn_sina).performClick();
		main.findViewById(R.id.btn_tencent).performClick();
		waitAccounts(main, "未登录", "登录");
		saved = ConfigHelper.load(ConfigHelper.SRC_LOCAL);
		assertNull(saved.WEIBO_SINA_ACCESS_TOKEN);
		assertNull(saved.WEIBO_TENCENT_TOKEN);
	}

	@Test
	public void changingTheComicFolderSavesAndRescans() throws Exception {
		Comics.folder(tmp.newFolder("comics"), "换目录", "第1话");
		// 上次选的漫画目录是空的另一处。
		Host.newDevice();
		Config config = ConfigHelper.load(ConfigHelper.SRC_LOCAL);
		config.PATH_COMIC = tmp.newFolder("other").getAbsolutePath();
		ConfigHelper.save(ConfigHelper.SRC_LOCAL, config);
		Main main = Host.launch(new File(tmp.getRoot(), "comics"));
		assertEquals(0, Host.shelfNames(main).size());
		openSetting(main);
		assertEquals(config.PATH_COMIC, ReaderTest.text(main, R.id.txt_comic_dir));
		main.findViewById(R.id.btn_change_comic_path).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog must list exactly SystemUtils.getMediaList() in order; item 0 is then picked.
		assertArrayEquals(SystemUtils.getMediaList(), shadowOf(dialog).getItems());
		shadowOf(dialog).clickOnItem(0);
		// 存储介质下的“千寻漫画”，保存后重新扫描，回到书架。
		String comics = new File(Environment.getExternalStorageDirectory(), "千寻漫画").getAbsolutePath();
		assertEquals(comics, ConfigHelper.load(ConfigHelper.SRC_LOCAL).PATH_COMIC);
		waitScreen(main, Bookshelf.class);
		assertEquals(Arrays.asList("换目录"), Host.shelfNames(main));
	}

	@Test
	public void aboutAndBackButtons() throws Exception {
		Main main = Host.launch(tmp.getRoot());
		// java.util.Timer names its threads "Timer-N"; opening settings must add exactly one such
		// thread.
		Set<Thread> before = timers();
		openSetting(main);
		assertEquals(before.size() + 1, timers().size());
		main.findViewById(R.id.btn_about).performClick();
		waitScreen(main, About.class);
		main.findViewById(R.id.btn_back).performClick();
		waitScreen(main, Setting.class);
		main.findViewById(R.id.btn_back).performClick();
		waitScreen(main, Bookshelf.class);
		// 离开设置时它的定时器线程随之结束。
		for (Thread timer : timers()) {
			if (!before.contains(timer)) {
				// Waits at most 5 s for each new timer thread; one still alive after that fails
				// the test.
				timer.join(5000);
				assertFalse(timer.isAlive());
			}
		}
	}

	static Set<Thread> timers() {
		return Thread.getAllStackTraces().keySet().stream()
				.filter(thread -> thread.getName().startsWith("Timer-")).collect(Collectors.toSet());
	}
}
