/*
 * Keeps the reading history of one comic as a serialized History in <dataFolder>/<comicUID>.c4hi.
 * The constructor loads that file, and any read failure leaves a fresh History marked FirstRead.
 * setHistory changes only memory until save writes it back and clears FirstRead. getLastComicUID
 * needs no instance: it reads the UID from whichever history file was modified most recently.
 */
package net.galdeza.c4m.history;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

public class HistoryHelper {
	public static final String TAG = "HistoryHelper";
	
	private static String suffix = ".c4hi";

	// 按修改时间从新到旧排序
	static Comparator<File> fileTimeComparator = new Comparator<File>() {
		@Override
		public int compare(File lhs, File rhs) {
			// Sorts newest first: with lhs at 100 and rhs at 200, res is 100, so 1 is returned and
			// lhs sorts after rhs.
			long res = rhs.lastModified() - lhs.lastModified();
			return res > 0 ? 1 : (res < 0 ? -1 : 0);
		}
	};

	private File historyFolder = null;
	private History history = null;
	File historyFile = null;

	public HistoryHelper(String dataFolder, String comicUID) {
		historyFolder = new File(dataFolder);

		historyFile = new File(historyFolder, comicUID + suffix);

		ObjectInputStream ois = null;
		try (FileInputStream fis = new FileInputStream(historyFile)) {
			ois = new ObjectInputStream(fis);
			history = (History) ois.readObject();
			ois.close();
			// Reset after a successful load, so only a missing or unreadable file counts as a
			// first read.
			history.FirstRead = false;
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
			history = new History();
			history.UID = comicUID;
			history.FirstRead = true;
		} catch (FileNotFoundException e) {
			Log.d(TAG,
					String.format("FileNotFoundException: 没有找到历史记录文件 %s。稍后新建一个。", historyFile.getAbsolutePath()));
			e.printStackTrace();
			history = new History();
			history.UID = comicUID;
			history.FirstRead = true;
		} catch (IOException e) {
			Log.d(TAG, String.format("IOException: 历史记录文件异常 %s。稍后新建一个。", historyFile.getAbsolutePath()));
			e.printStackTrace();
			history = new History();
			history.UID = comicUID;
			history.FirstRead = true;
		} catch (ClassNotFoundException e) {
			Log.d(TAG, String.format("ClassNotFoundException: 历史记录文件异常 %s。稍后新建一个。", historyFile.getAbsolutePath()));
			e.printStackTrace();
			history = new History();
			history.UID = comicUID;
			history.FirstRead = true;
		}
	}

	public static String getLastComicUID(String path) {
		File folder = new File(path);

		File[] files = folder.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.endsWith(suffix);
			}
		});

		// listFiles returns null when the path is not a readable directory; an empty array means
		// no history exists yet.
		if (files == null) {
			return null;
		}

		Arrays.sort(files, fileTimeComparator);

		if (files.length < 1) {
			return null;
		}

		File lastFile = files[0];
		ObjectInputStream ois;
		History lh;
		try (FileInputStream fis = new FileInputStream(lastFile)) {
			ois = new ObjectInputStream(fis);

			lh = (History) ois.readObject();
			String s = lh.UID;
			ois.close();

			return s;
		} catch (StreamCorruptedException e) {
			Log.d(TAG, "getLastComicUID(): StreamCorruptedException");
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			Log.d(TAG, "getLastComicUID(): FileNotFoundException");
			e.printStackTrace();
		} catch (IOException e) {
			Log.d(TAG, "getLastComicUID(): IOException: 序列化文件损坏，稍后删除这个文件。");
			e.printStackTrace();
			lastFile.delete();
		} catch (ClassNotFoundException e) {
			Log.d(TAG, "getLastComicUID(): ClassNotFoundException: 没有发现序列化内容。稍后删除这个文件。");
			e.printStackTrace();
			lastFile.delete();
		}
		return null;
	}

	public int getLastEpisode() {
		return this.history.LastEpisode;
	}

	public int getLastPage(int episodeIndex) {
		return this.history.LastPage;
	}

	public int getEpisodeLastPage(int episodeIndex) {
		// An episode never passed to setHistory has no entry and reports -1, the same sentinel
		// History uses.
		Integer lastPage = this.history.EpisodeList.get(episodeIndex);

		if (lastPage == null) {
			return -1;
		} else {
			return lastPage;
		}
	}

	public void setHistory(int episodeIndex, int pageIndex) {
		// Records the page for this episode and also marks it as the most recent position, stamped
		// with the current time in milliseconds.
		this.history.EpisodeList.put(episodeIndex, pageIndex);
		this.history.LastEpisode = episodeIndex;
		this.history.LastPage = pageIndex;
		Date d = new Date();
		this.history.Timestamp = d.getTime();
	}

	public void save() {
		// Cleared before writing so the stored copy and this instance agree. Write errors are only
		// printed, and the in-memory history stays as it was.
		this.history.FirstRead = false;
		try (FileOutputStream fos = new FileOutputStream(this.historyFile)) {
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(this.history);
			oos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	public boolean isFirstRead() {
		return history.FirstRead;
	}
}
