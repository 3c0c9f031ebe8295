/*
 * launch is the shared entry point of the UI tests: device resets the storage paths, copies comics
 * and registers real service binders with the shadow application, then the activity is built and
 * the main looper is pumped by waitFor until the bookshelf fragment is resumed. The binders must
 * be registered before setup, when Main may bind. shelfNames and screenshot read back what the
 * window shows.
 */
package net.galdeza.c4m;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.galdeza.c4m.activity.Main;
import net.galdeza.c4m.config.ConfigHelper;
import net.galdeza.c4m.snsservice.SNSService;
import net.galdeza.c4m.statusservice.StatusService;

/**
 * 宿主：在Robolectric下代替Android启动Main，只做系统的那一份工作。
 * 把 -Dcomics=DIR 中的漫画复制到外部存储的漫画目录，把真正的StatusService与SNSService的binder交给bindService，
 * 启动Main，跑完扫描与消息循环直到书架出现，打印书架上每本漫画的名字，并把窗口截图写到 target/start.png。
 * Activity.getCurrentFocus()由ShadowFocusActivity如Android那样回答（在robolectric.properties中注册）。
 * 启动：mvn -B test -Dtest=Host -Dcomics=DIR
 */
@RunWith(RobolectricTestRunner.class)
public class Host {

	@Test
	public void start() throws Exception {
		String comics = System.getProperty("comics");
		if (comics == null) {
			// Without -Dcomics the test fails at once instead of launching with no comics.
			throw new IllegalArgumentException("用法: mvn -B test -Dtest=Host -Dcomics=DIR");
		}
		Main main = launch(new File(comics));
		for (String name : shelfNames(main)) {
			System.out.println(name);
		}
		screenshot(main, new File("target/start.png"));
	}

	/** 复制漫画，交出服务，启动Main，直到书架出现。 */
	public static Main launch(File comics) throws IOException {
		device(comics);
		// setup() runs create, start, post-create, resume and visible, but the shelf appears only
		// after later main-looper work, hence the waitFor.
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		waitFor(() -> main.bookshelf != null && main.bookshelf.isResumed());
		return main;
	}

	/** 复制漫画，交出服务。 */
	public static void device(File comics) throws IOException {
		// Paths are reset before copying because the copy target is the new dataPath.
		newDevice();
		copy(comics.toPath(), ConfigHelper.dataPath.toPath());
		Application app = RuntimeEnvironment.getApplication();
		// The services are created through Robolectric so their onBind binders are real objects
		// that Main receives when it binds.
		bind(app, StatusService.class, Robolectric.setupService(StatusService.class));
		bind(app, SNSService.class, Robolectric.setupService(SNSService.class));
	}

	/** 新的设备：配置文件随本次的外部存储而定（ConfigHelper只在类载入时定一次路径）。 */
	public static void newDevice() {
		ConfigHelper.dataPath = new File(Environment.getExternalStorageDirectory(),
				ConfigHelper.DEFAULT_COMIC_FOLDER);
		// file is derived from dataPath, so dataPath has to be set first.
		ConfigHelper.file = new File(ConfigHelper.dataPath, ConfigHelper.localCfgPath);
	}

	/** bindService此服务时交出它自己onBind的binder。 */
	private static void bind(Application app, Class<? extends Service> cls, Service service) {
		Intent intent = new Intent(app, cls);
		// Binding this intent yields the service's own binder together with a component name for
		// the connection callback.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, cls), service.onBind(intent));
	}

	/** 跑主线程的消息循环，直到条件成立（最多10秒）。 */
	public static void waitFor(java.util.function.BooleanSupplier condition) {
		// The limit is 10000 ms; each round drains the main looper, checks the condition, then
		// sleeps 20 ms so work on other threads can finish and post back.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				// A hang thus shows up as a test failure instead of blocking the run.
				throw new AssertionError("等待超时");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** 书架上每一格的漫画名。 */
	public static List<String> shelfNames(Main main) {
		GridView grid = (GridView) main.findViewById(R.id.gridview_bookshelf);
		List<String> names = new ArrayList<String>();
		// Only laid-out children are read, so a shelf longer than the visible grid yields just the
		// cells on screen.
		for (int i = 0; i < grid.getChildCount(); i++) {
			names.add(((TextView) grid.getChildAt(i).findViewById(R.id.txt_name)).getText().toString());
		}
		return names;
	}

	static void screenshot(Main main, File png) throws IOException {
		View root = main.getWindow().getDecorView();
		// The decor view must already be laid out, since createBitmap throws for a zero width or
		// height.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void copy(Path from, Path to) throws IOException {
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				// Resolving the relative path as a string lets it cross file systems, where
				// Path.resolve with a Path from another provider would throw.
				Path target = to.resolve(from.relativize(p).toString());
				// Files.walk yields a directory before its contents, so each parent exists before
				// its files are copied; an existing target file makes Files.copy throw.
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					Files.copy(p, target);
				}
			}
		}
	}
}
