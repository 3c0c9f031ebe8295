/*
 * Checks how ConfigHelper saves and loads the local Config file, and the brightness stored by
 * AppSettingUtils. Every test starts with no config file, so load falls back to defaults built
 * from the external storage directory.
 */
package net.galdeza.c4m.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.galdeza.c4m.utils.AppSettingUtils;

@RunWith(RobolectricTestRunner.class)
public class ConfigHelperTest {
	// ConfigHelper.file在类载入时定下，之后的测试里它的目录可能已不在。
	@Before
	public void freshConfigFile() {
		// The parent folder is made again so that save, and the stream in the second test, can
		// write. Deleting the file makes every test start from the defaults.
		ConfigHelper.file.getParentFile().mkdirs();
		ConfigHelper.file.delete();
	}

	@Test
	public void defaultsThenSavedConfigReloadsWithTheCacheDerivedFromTheComicPath() {
		Config cfg = ConfigHelper.load(ConfigHelper.SRC_LOCAL);
		File comics = new File(Environment.getExternalStorageDirectory(), "千寻漫画");
		assertEquals(comics.getAbsolutePath(), cfg.PATH_COMIC);
		// The default cache folder is 缓存 inside the comic folder.
		assertEquals(new File(comics, "缓存").getAbsolutePath(), cfg.PATH_CACHE);

		cfg.PATH_COMIC = "/mnt/别处/漫画";
		// The cache path is saved empty, and load derives it from the comic path: "/mnt/别处/漫画"
		// gives "/mnt/别处/漫画/缓存".
		cfg.PATH_CACHE = "";
		cfg.WEIBO_SINA_ACCESS_TOKEN = "令牌";
		ConfigHelper.save(ConfigHelper.SRC_LOCAL, cfg);
		Config loaded = ConfigHelper.load(ConfigHelper.SRC_LOCAL);
		assertEquals("/mnt/别处/漫画", loaded.PATH_COMIC);
		assertEquals("/mnt/别处/漫画/缓存", loaded.PATH_CACHE);
		assertEquals("令牌", loaded.WEIBO_SINA_ACCESS_TOKEN);
	}

	@Test
	public void aFileOfAnotherClassOrNoSerializationStreamIsDeletedAndGivesDefaults() throws Exception {
		String comics = new File(Environment.getExternalStorageDirectory(), "千寻漫画").getAbsolutePath();
		// A valid serialization stream, but it holds an ArrayList instead of a Config.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(ConfigHelper.file))) {
			out.writeObject(new ArrayList<String>());
		}
		Config cfg = ConfigHelper.load(ConfigHelper.SRC_LOCAL);
		// Load deletes the unusable file and returns the defaults instead of throwing.
		assertFalse(ConfigHelper.file.exists());
		assertEquals(comics, cfg.PATH_COMIC);

		// Plain text with no serialization header gets the same treatment.
		Files.write(ConfigHelper.file.toPath(), "PATH_COMIC=/sdcard".getBytes());
		cfg = ConfigHelper.load(ConfigHelper.SRC_LOCAL);
		assertFalse(ConfigHelper.file.exists());
		assertEquals(comics, cfg.PATH_COMIC);
	}

	@Test
	public void brightnessIsMinusOneUntilSetThenComesBack() {
		Context context = RuntimeEnvironment.getApplication();
		// -1 means no brightness has been stored yet. The 120 that is set is read back through the
		// same application context.
		assertEquals(-1, AppSettingUtils.getAppBright(context));
		AppSettingUtils.setAppBright(context, 120);
		assertEquals(120, AppSettingUtils.getAppBright(context));
	}
}
