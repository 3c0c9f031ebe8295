/*
 * Exercises the reader's toolbar under Robolectric: rotation lock, the brightness dialog and its
 * swipe control, and the share flow through sign-in, posting and its refusals. The static helpers
 * waitScreen, tap, reader and shareScreen are also used by other test classes to reach a screen
 * and wait until its fragment is resumed.
 */
package net.galdeza.c4m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import net.galdeza.c4m.activity.Main;
import net.galdeza.c4m.fragment.ComicBrowser;
import net.galdeza.c4m.fragment.ComicShare;
import net.galdeza.c4m.fragment.EpisodeList;
import net.galdeza.c4m.view.widget.BrightnessCtrlDialog;

@RunWith(RobolectricTestRunner.class)
public class ReaderControlsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** 等到cls的界面已恢复。 */
	static void waitScreen(Main main, Class<?> cls) {
		// A fragment can be current before it is resumed, so both conditions are checked.
		Host.waitFor(() -> cls.isInstance(ShelfTest.current(main)) && ShelfTest.current(main).isResumed());
	}

	/** 点第cell格（书架或章节列表）。 */
	static void tap(Main main, int id, int cell) {
		AbsListView list = (AbsListView) main.findViewById(id);
		// The cell's child view must already be laid out, so cell counts from the first visible
		// item and also serves as the item id.
		list.performItemClick(list.getChildAt(cell), cell, cell);
	}

	/** 启动并打开book的阅读界面。 */
	static Main reader(File dir, String book) throws Exception {
		Comics.folder(dir, book, "第1话", "第2话");
		// Creates a two-episode folder comic and opens it through ReaderTest.read with index 0.
		return ReaderTest.read(dir, book, 0);
	}

	@Test
	public void lockButtonLocksAndFreesTheOrientationWithItsTip() throws Exception {
		Main main = reader(tmp.getRoot(), "锁定");
		// 系统允许自动旋转：进入阅读时不锁定。
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, main.getRequestedOrientation());
		main.findViewById(R.id.lockbtn).performClick();
		// Locking pins SENSOR_PORTRAIT and shows its tip; the second click returns to FULL_SENSOR
		// with the other tip.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, main.getRequestedOrientation());
		assertEquals("锁定旋转", ReaderTest.tip(R.id.image_tip_message));
		main.findViewById(R.id.lockbtn).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, main.getRequestedOrientation());
		assertEquals("开启旋转", ReaderTest.tip(R.id.image_tip_message));
	}

	@Test
	public void brightnessIsSetKeptAndRestoredOnLeaving() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// System brightness is set to 100 before the reader opens, so the dialog's starting value
		// derives from it.
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
		Main main = reader(tmp.getRoot(), "亮度");
		main.findViewById(R.id.btn_bright).performClick();
		BrightnessCtrlDialog dialog = (BrightnessCtrlDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		SeekBar bar = (SeekBar) dialog.findViewById(R.id.brightnessLimit);
		// Progress is brightness minus 10: system 100 shows as 90, and setProgress(40) below gives
		// brightness 50.
		assertEquals(90, bar.getProgress()); // 未保存过：系统亮度100
		// 在对话框上横划调亮；再次按下从按下处算起，亮度不跳。
		View panel = dialog.findViewById(R.id.bightness_ctrl_layout);
		long t = SystemClock.uptimeMillis();
		// Touches are in panel coordinates; the 50-pixel move from x 100 to x 150 must raise the
		// progress.
		panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 5, 0));
		panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 150, 5, 0));
		panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 150, 5, 0));
		int swiped = bar.getProgress();
		assertTrue(swiped > 90);
		// A new press at x 20, far left of the last release, must leave progress unchanged, so
		// each swipe is measured from its own press point.
		panel.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 100, MotionEvent.ACTION_DOWN, 20, 5, 0));
		assertEquals(swiped, bar.getProgress());
		bar.setProgress(40);
		// Window brightness is (progress + 10) / 255, checked within 1e-4.
		assertEquals(50 / 255f, main.getWindow().getAttributes().screenBrightness, 1e-4);
		dialog.dismiss();
		// 离开阅读恢复系统亮度；再次阅读用保存的亮度。
		main.onBackPressed();
		waitScreen(main, EpisodeList.class);
		// Leaving the reader restores the system value 100/255, and reopening applies the saved
		// 50/255, so the chosen value outlives the dialog.
		assertEquals(100 / 255f, main.getWindow().getAttributes().screenBrightness, 1e-4);
		tap(main, R.id.listview_episode, 0);
		waitScreen(main, ComicBrowser.class);
		assertEquals(50 / 255f, main.getWindow().getAttributes().screenBrightness, 1e-4);
	}

	/** 阅读 → 分享 → 腾讯微博 → 分享界面。 */
	static ComicShare shareScreen(Main main) {
		main.findViewById(R.id.btn_share).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// share2tencent selects agent 1, the one the assertions below check through main._sb.
		popup.getContentView().findViewById(R.id.share2tencent).performClick();
		waitScreen(main, ComicShare.class);
		return (ComicShare) ShelfTest.current(main);
	}

	@Test
	public void sendSignsInPostsTheTextAndThePageAndReturnsToTheReader() throws Exception {
		Main main = reader(tmp.getRoot(), "分享");
		shareScreen(main);
		assertNotNull(((BitmapDrawable) ((ImageView) main.findViewById(R.id.shared_comic))
				.getDrawable()).getBitmap()); // 页的预览
		// The account label is empty before any sign-in; after the send it shows the signed-in
		// name.
		assertEquals("", ((TextView) main.findViewById(R.id.weibo_account)).getText().toString());
		String text = ((TextView) main.findViewById(R.id.share_content_text)).getText().toString();
		assertEquals("我正在看《分享》 @示例账号", text);
		// Idling for 1000 ms lets the delayed keyboard request fire while the share screen is
		// still up, before the send leaves it.
		ReaderTest.idle(1000); // 过了300毫秒的键盘请求，离开时要收起键盘
		main.findViewById(R.id.share_sendbtn).performClick();
		waitScreen(main, ComicBrowser.class);
		// After the send agent 1 is signed in, and the outbox holds exactly two files: the text
		// and the page image.
		assertTrue(main._sb.isAvailable(1));
		File[] out = new File(main.getCacheDir(), "weibo-outbox").listFiles();
		assertEquals(2, out.length);
		for (File f : out) {
			if (f.getName().endsWith(".txt")) {
				assertEquals(text, new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
			} else {
				// 整页：60x80，左红右蓝。
				byte[] jpg = Files.readAllBytes(f.toPath());
				Bitmap page = BitmapFactory.decodeByteArray(jpg, 0, jpg.length);
				assertEquals(60, page.getWidth());
				assertEquals(80, page.getHeight());
				assertTrue(Color.red(page.getPixel(5, 40)) > 200 && Color.blue(page.getPixel(55, 40)) > 200);
			}
		}
		// 再次分享时显示已登录的账号。
		shareScreen(main);
		assertEquals("示例账号", ((TextView) main.findViewById(R.id.weibo_account)).getText().toString());
		// 发件箱不在漫画目录中：重新扫描后书架上仍只有原来的漫画。
		main.initComicProviderAndUI();
		Host.waitFor(() -> main.bookshelf.isResumed() && ShelfTest.current(main) == main.bookshelf);
		assertEquals(Arrays.asList("分享"), Host.shelfNames(main));
		// 新的Main有它自己的分享窗。
		Main again = reader(tmp.newFolder(), "再分享");
		again.findViewById(R.id.btn_share).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertSame(again, popup.getContentView().getContext());
	}

	@Test
	public void noShareWithoutNetworkOrSignIn() throws Exception {
		Main main = reader(tmp.getRoot(), "拒绝");
		shareScreen(main);
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		assertTrue(cm.getActiveNetworkInfo().isConnected());
		// The active network starts connected; clearing it makes the send stop at the network tip
		// and stay on the share screen.
		shadowOf(cm).setActiveNetworkInfo(null);
		main.findViewById(R.id.share_sendbtn).performClick();
		assertEquals("您的网络好像还不能用噢！", ReaderTest.tip(R.id.image_tip_message));
		assertTrue(ShelfTest.current(main) instanceof ComicShare);
		assertFalse(main._sb.isAvailable(1));
		// 未登录时服务拒绝发送：提示失败，什么也不写。
		main._sb.share(1, "x", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
		assertEquals(main.getString(R.string.tencent_weibo_msg_failed), ShadowToast.getTextOfLatestToast());
		assertFalse(new File(main.getCacheDir(), "weibo-outbox").exists());
	}
}
