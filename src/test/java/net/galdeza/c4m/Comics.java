/*
 * Generates test comics on disk in three layouts: a folder tree, a plain zip with GBK-encoded
 * entry names, and a zip carrying a metadata.json index. Every episode has two PNG pages made by
 * page, so tests can check decoded sizes and pixels against WIDTH, LEFT and RIGHT.
 */
package net.galdeza.c4m;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

/**
 * 测试用漫画，测试时做出：每话两页PNG，每页左半红、右半蓝，页与页高度不同（第i页高 80+i）。
 */
public class Comics {
	public static final int WIDTH = 60;
	public static final int LEFT = Color.RED;
	public static final int RIGHT = Color.BLUE;

	/** 一页：左半LEFT，右半RIGHT。 */
	public static byte[] page(int index) {
		// Height grows with the index so pages differ: page 0 is 60x80 and page 1 is 60x81.
		Bitmap bitmap = Bitmap.createBitmap(WIDTH, 80 + index, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setColor(LEFT);
		// The split is at WIDTH / 2 = 30, so x 0..29 is LEFT and x 30..59 is RIGHT.
		canvas.drawRect(0, 0, WIDTH / 2, bitmap.getHeight(), paint);
		paint.setColor(RIGHT);
		canvas.drawRect(WIDTH / 2, 0, WIDTH, bitmap.getHeight(), paint);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG ignores the quality argument and is lossless, so the colours decode back exactly.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** 文件夹漫画：dir/book/episode/00i.png。 */
	public static File folder(File dir, String book, String... episodes) throws IOException {
		File root = new File(dir, book);
		for (String episode : episodes) {
			File folder = new File(root, episode);
			// mkdirs also creates the book folder on the first episode; with no episodes the book
			// folder is never created but is still returned.
			folder.mkdirs();
			for (int i = 0; i < 2; i++) {
				// Names are zero-padded to three digits (000.png, 001.png) so they sort in page
				// order.
				Files.write(new File(folder, String.format("%03d.png", i)).toPath(), page(i));
			}
		}
		return root;
	}

	/** 普通zip漫画，GBK名字：book/、book/episode/、book/episode/00i.png。 */
	public static File zip(File dir, String book, String... episodes) throws IOException {
		File file = new File(dir, book + ".zip");
		try (ZipArchiveOutputStream zip = new ZipArchiveOutputStream(file)) {
			// Entry names are stored as GBK, so whatever reads these files needs that charset to
			// recover the Chinese names.
			zip.setEncoding("GBK");
			// Directory entries end with a slash and carry no data.
			put(zip, book + "/", null);
			for (String episode : episodes) {
				put(zip, book + "/" + episode + "/", null);
				for (int i = 0; i < 2; i++) {
					put(zip, String.format("%s/%s/%03d.png", book, episode, i), page(i));
				}
			}
		}
		return file;
	}

	/** 带metadata.json的zip漫画；封面是第一话第一页。 */
	public static File c4m(File dir, String name, int id, String... episodes) throws IOException {
		// Names go into the JSON without escaping, so they must not contain quotes or backslashes.
		StringBuilder json = new StringBuilder(String.format(
				"{\"name\":\"%s\",\"id\":%d,\"author\":\"作者\",\"cover\":\"0/000.png\",\"episode\":[", name, id));
		File file = new File(dir, name + ".zip");
		try (ZipArchiveOutputStream zip = new ZipArchiveOutputStream(file)) {
			for (int e = 0; e < episodes.length; e++) {
				// Episode e's pages are stored as e/000.png and e/001.png, matching its picture
				// list; the cover 0/000.png therefore exists only when there is at least one
				// episode.
				json.append(e > 0 ? "," : "").append(String.format(
						"{\"name\":\"%s\",\"picture\":[\"%d/000.png\",\"%d/001.png\"]}", episodes[e], e, e));
				for (int i = 0; i < 2; i++) {
					put(zip, String.format("%d/%03d.png", e, i), page(i));
				}
			}
			// metadata.json is written after all pages and is always UTF-8, whatever encoding the
			// entry names use.
			put(zip, "metadata.json", json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
		}
		return file;
	}

	/** 三种格式各一本：文件夹《火影》、zip《海贼》、metadata.json《死神》，各两话。 */
	public static void oneOfEach(File dir) throws IOException {
		folder(dir, "火影", "第1话", "第2话");
		zip(dir, "海贼", "第1话", "第2话");
		c4m(dir, "死神", 1, "第1话", "第2话");
	}

	/**
	 * Null data writes an empty entry, which is how the directory entries are made.
	 */
	private static void put(ZipArchiveOutputStream zip, String name, byte[] data) throws IOException {
		zip.putArchiveEntry(new ZipArchiveEntry(name));
		if (data != null) {
			zip.write(data);
		}
		zip.closeArchiveEntry();
	}
}
