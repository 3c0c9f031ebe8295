/*
 * Saves and restores one Config object with Java serialization, in a fixed file inside the default
 * comic folder on external storage. load accepts only the Config class and passes the result, or a
 * fresh Config on failure, through init so both folder paths get filled. save overwrites the same
 * file. Read errors fall back to defaults rather than propagating.
 */
package net.galdeza.c4m.config;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;

public class ConfigHelper {
	
	public static final String TAG = "ConfigHelper";
	
	public static String localCfgPath = "config.txt";
	
	public static String DEFAULT_COMIC_FOLDER = "千寻漫画";
	
	public static String DEFAULT_CACHE_FOLDER = "缓存";
	
	
	/**
	 * Both paths are fixed when the class loads, so the file location ignores any PATH_COMIC value
	 * read later.
	 */
	public static File dataPath = new File(Environment.getExternalStorageDirectory(), DEFAULT_COMIC_FOLDER);
	public static File file = new File(dataPath, localCfgPath);
	public static final int SRC_LOCAL = 0;
	
	/**
	 * Returns a Config with both paths filled in. A missing or unreadable file yields defaults; an
	 * unreadable one is deleted.
	 */
	public static Config load(int src) {
		// The folder is created here because save writes into it without creating it.
		if (!dataPath.exists()) {
			dataPath.mkdirs();
		}
		ObjectInputStream ois;
		Config cfg = null;
		Log.d(TAG, String.format("载入配置从: %s", file.getAbsolutePath()));
		try (FileInputStream fis = new FileInputStream(file)) {
			// resolveClass rejects every descriptor except Config before anything is built. A
			// rejected file raises InvalidClassException, an IOException, so the IOException
			// branch below handles it and deletes the file.
			ois = new ObjectInputStream(fis) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc)
						throws IOException, ClassNotFoundException {
					if (!Config.class.getName().equals(desc.getName())) {
						throw new InvalidClassException(desc.getName(),
								"Unexpected class in configuration file");
					}
					return super.resolveClass(desc);
				}
			};
			Config config = (Config) ois.readObject();
			ois.close();
			cfg = init(config);

		} catch (StreamCorruptedException e) {
			// This branch must come before the IOException one, since StreamCorruptedException is
			// a subclass of it.
			Log.d(TAG, "StreamCorruptedException");
			file.delete();
			e.printStackTrace();
			cfg = init(new Config());
		} catch (FileNotFoundException e) {
			// A missing file, as on first run, just yields defaults and nothing is deleted.
			e.printStackTrace();
			cfg = init(new Config());
		} catch (IOException e) {
			Log.d(TAG, "IOException");
			file.delete();
			e.printStackTrace();
			cfg = init(new Config());
		} catch (ClassNotFoundException e) {
			Log.d(TAG, "ClassNotFoundException");
			e.printStackTrace();
			cfg = init(new Config());
		}
		return cfg;
	}
	
	/**
	 * Write errors are only logged, so the caller cannot tell whether the file changed.
	 */
	public static void save(int src, Config config) {
		ObjectOutputStream out;
		Log.d(TAG, String.format("正在保存配置到: %s", file.getAbsolutePath()));
		try (FileOutputStream fos = new FileOutputStream(file)) {
			out = new ObjectOutputStream(fos);
			out.writeObject(config);
			out.close();
		} catch (FileNotFoundException e) {
			Log.d(TAG, "FileNotFoundException");
			e.printStackTrace();
		} catch (IOException e) {
			Log.d(TAG, "IOException");
			e.printStackTrace();
		}
	}
	
	/**
	 * Fills only blank paths. With both empty, PATH_COMIC becomes the external storage root (or
	 * the data directory if that is null) plus DEFAULT_COMIC_FOLDER, and PATH_CACHE becomes that
	 * path plus DEFAULT_CACHE_FOLDER.
	 */
	private static Config init(Config config){
		if (config.PATH_COMIC == null || config.PATH_COMIC.isEmpty()) {
			File sdcard = Environment.getExternalStorageDirectory();
			if (sdcard == null) {
				sdcard = Environment.getDataDirectory();
			}
			File comic = new File(sdcard.getAbsoluteFile(), DEFAULT_COMIC_FOLDER);
			config.PATH_COMIC = comic.getAbsolutePath();
		}
		if (config.PATH_CACHE == null || config.PATH_CACHE.isEmpty()) {
			config.PATH_CACHE = new File(config.PATH_COMIC, DEFAULT_CACHE_FOLDER).getAbsolutePath();
		}
		return config;
	}
	
}
