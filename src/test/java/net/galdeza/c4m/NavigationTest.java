/*
 * Drives Main's screen navigation under Robolectric: the back key's path up from the share screen
 * and from the about screen, the exit confirmation and the cleanup it triggers, a back press
 * during a rescan, and the storage broadcasts handled by UsbStateReceiver. Helpers from
 * ReaderControlsTest, Host, SettingTest, ShelfTest and ReaderTest build the screens and pump the
 * main looper.
 */
package net.galdeza.c4m;

import static net.galdeza.c4m.ReaderControlsTest.waitScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import net.galdeza.c4m.activity.Main;
import net.galdeza.c4m.fragment.About;
import net.galdeza.c4m.fragment.Bookshelf;
import net.galdeza.c4m.fragment.ComicBrowser;
import net.galdeza.c4m.fragment.ComicShare;
import net.galdeza.c4m.fragment.EpisodeList;
import net.galdeza.c4m.fragment.Setting;
import net.galdeza.c4m.fragment.Startup;
import net.galdeza.c4m.snsservice.SNSService;
import net.galdeza.c4m.statusservice.StatusService;
import net.galdeza.c4m.view.widget.ExitConfirmDialog;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static void back(Main main, Class<?> to) {
		// The fragment switch after a back press completes only on the main looper, so back waits
		// until the target screen is current and resumed.
		main.onBackPressed();
		waitScreen(main, to);
	}

	@Test
	public void backGoesUpTheScreenMap() throws Exception {
		Main main = ReaderControlsTest.reader(tmp.getRoot(), "返回");
		main.findViewById(R.id.btn_share).performClick();
		// The share menu is a PopupWindow, not part of the activity's views, so it is reached
		// through the shadow application's latest popup.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(R.id.share2sina).performClick();
		waitScreen(main, ComicShare.class);
		back(main, ComicBrowser.class);
		// Each back press must go exactly one step up: share, reader, episode list, shelf; later
		// about, settings, shelf.
		back(main, EpisodeList.class);
		back(main, Bookshelf.class);
		SettingTest.openSetting(main);
		main.findViewById(R.id.btn_about).performClick();
		waitScreen(main, About.class);
		back(main, Setting.class);
		back(main, Bookshelf.class);
	}

	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void exitDialogCancelStaysConfirmStopsAndFinishes() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Main main = Host.launch(tmp.getRoot());
		main.onBackPressed();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ExitConfirmDialog && dialog.isShowing());
		// Cancel sits on the positive button and confirm on the negative one, as the asserted
		// texts show; both clicks below depend on that mapping.
		assertEquals("取消", text(dialog, R.id.positiveButton));
		dialog.findViewById(R.id.positiveButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// After cancel the dialog is closed but the activity keeps running.
		assertFalse(dialog.isShowing());
		assertFalse(main.isFinishing());
		// 再按返回，确定（接在negative按钮上）。
		main.onBackPressed();
		dialog = ShadowDialog.getLatestDialog();
		assertEquals("确定", text(dialog, R.id.negativeButton));
		dialog.findViewById(R.id.negativeButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
		// Confirming must unbind both service connections, stop both services in this order and
		// unregister the storage receiver, so no media broadcast still has a receiver.
		assertTrue(shadowOf(app).getUnboundServiceConnections().containsAll(
				Arrays.asList(main._sc, main.scStatus)));
		assertEquals(StatusService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(SNSService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertFalse(shadowOf(app).hasReceiverForIntent(media(Intent.ACTION_MEDIA_MOUNTED)));
	}

	@Test
	public void backOnTheStartupScreenFinishesAndAScanEndingLaterLoadsNothing() throws Exception {
		Host.device(tmp.getRoot());
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		Main main = controller.get();
		Host.waitFor(() -> main.bookshelf != null);
		// 如存储重新挂载：启动界面，扫描开始；扫描未完就按返回。
		main.loadStartup();
		main.initComicProviderAndUI();
		// On the startup screen a back press finishes the activity directly, with no dialog, even
		// while the scan is running.
		main.onBackPressed();
		assertTrue(main.isFinishing());
		controller.pause().stop().destroy();
		// The test passes only if the scan's late result neither loads a screen nor throws on the
		// destroyed activity.
		ReaderTest.look(); // 扫描结束，它的消息来时Activity已销毁
	}

	static Intent media(String action) {
		// The file: data URI is what lets the broadcast match the receiver's scheme filter.
		return new Intent(action, Uri.fromFile(Environment.getExternalStorageDirectory()));
	}

	@Test
	public void storageSharedOrUnmountedShowsStartupAndMountedBringsTheShelfBack() throws Exception {
		Comics.folder(tmp.getRoot(), "存储", "第1话");
		Main main = Host.launch(tmp.getRoot());
		Application app = RuntimeEnvironment.getApplication();
		// Both loss actions are tried in turn, each followed by a remount, so the second round
		// also shows that a remount restores a fully working state.
		for (String gone : new String[] { Intent.ACTION_MEDIA_SHARED, Intent.ACTION_MEDIA_UNMOUNTED }) {
			app.sendBroadcast(media(gone));
			waitScreen(main, Startup.class);
			// A count of 0 shows the provider was disabled, not merely hidden behind the startup
			// screen.
			assertEquals(0, main.comicProvider.getComicSize());
			app.sendBroadcast(media(Intent.ACTION_MEDIA_MOUNTED));
			// The rescan replaces the startup screen only later, so the wait requires the shelf to
			// be both current and resumed.
			Host.waitFor(() -> main.bookshelf.isResumed() && ShelfTest.current(main) == main.bookshelf);
			assertEquals(Arrays.asList("存储"), Host.shelfNames(main));
		}
	}
}
