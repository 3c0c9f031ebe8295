/*
 * Keeps one shared list of comic readers built by scanning a chosen directory, plus a selected
 * comic index and episode index that most reading calls use to reach the right reader. The
 * expected order is setComicDirectory, then setComicIndex, then setEpisodeIndex, before asking for
 * images, image counts or episode names. Covers are looked up first as JPEG files in a cache
 * directory named by comic UID; on a miss they are decoded from the reader and the file is written
 * later through a Handler. All state is static, so every instance shares the same list, selection
 * and caches.
 */
package net.galdeza.c4m.comicprovider;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * ComicProvider负责读取或解析漫画。
 * 对外提供阅读相关的接口
 */
public class ComicProvider
{
	public static final  int BUFSIZE = 1024 * 80;
	public static final  String TAG = "ComicProvider";
	public static final String METADATA_ENTRY_NAME = "metadata.json";

	/** 漫画文件夹 **/
	private static File fileComicDirectory = null;
	/** 漫画对象列表 **/
	private static ArrayList<IComicReader> comicList = new ArrayList<IComicReader>();
	/** 封面缓存目录 **/
	private static File coverCacheDir = null;
	
	/** 漫画图片缓存 **/
	private static LinkedList<HashMap<String, Object>> imageCache = new LinkedList<HashMap<String, Object>>();
	/** 正在看的漫画对象 **/
	private static int comicIndex = -1;
	/** 正在看的章节 **/
	private static int episodeIndex = -1;
	/**
	 * Created when the class is initialised, so it posts to the looper of the thread that first
	 * loads ComicProvider.
	 */
	private static Handler handler = new Handler();
		
	/** 清空漫画列表 **/
	public void disable()
	{
		// Only the list is emptied; comicIndex and episodeIndex keep their values.
		comicList.clear();
	}
	
	/** 设置漫画目录并扫描其中的漫画 **/
	public boolean setComicDirectory(File fileDirectory)
	{
		boolean blnResult = true;
		// On a missing path or a plain file it returns false and leaves the previous directory and
		// list untouched.
		if (fileDirectory.exists() && fileDirectory.isDirectory())
		{ //如果设置的路径存在且是目录
			fileComicDirectory = fileDirectory;
			this.scanComicDirectory(fileComicDirectory);
		}
		else
		{
			String strMessage = String.format("漫画目录不存在或者这不是一个目录: %s", fileDirectory.getAbsolutePath()); 
			Log.d(TAG, strMessage);
			blnResult = false;
		}
		return blnResult;
	}

	/** 扫描指定目录 **/
	private void scanComicDirectory(File dir)
	{
		// A rescan replaces the whole list and clears the selection. Order follows listFiles, and
		// entries the factory rejects or that report unavailable are dropped.
		comicList.clear();
		comicIndex = -1;
		episodeIndex = -1;
		// Only direct children are examined, and each one yields at most one comic.
		for (File fileComicRoot : dir.listFiles())
		{
			IComicReader iComicReader = ComicReaderFactory.newComicReader(fileComicRoot);
			if (null != iComicReader && iComicReader.isAvailable())
			{
				String strMessage = String.format("载入漫画 %s", iComicReader.getName());
				Log.d(TAG, strMessage);
				comicList.add(iComicReader);
			}
		}
	}

	/** 删除第i本漫画 **/
	public boolean deleteComic(int i)
	{
		boolean isSuccessful = false;
		// The list entry is removed only after the reader's own delete succeeds; indices above i
		// then shift down by one, the selection with them. Deleting the selected comic clears it.
		boolean b = comicList.get(i).delete();
		if (b)
		{
			comicList.remove(i);
			if (i < comicIndex)
			{
				comicIndex--;
			}
			else if (i == comicIndex)
			{
				comicIndex = -1;
				episodeIndex = -1;
			}
			isSuccessful = true;
		}
		return isSuccessful;
	}
	
	/** 获取漫画文件列表 **/
	public ArrayList<IComicReader> getComicList()
	{
		return comicList;
	}
	
	/** 设置漫画对象索引 **/
	public int setComicIndex(int index)
	{
		int iReturn = -1;
		// Out of range returns -1 with no change; with 3 comics, index 3 gives -1.
		if (index < 0 || index >= comicList.size())
		{
			return iReturn;
		}
		else
		{
		// Re-selecting the same comic keeps its episode, while switching comics drops the episode
		// back to -1.
		if (comicIndex != index)
			{
				comicIndex = index;
				episodeIndex = -1;
			}
			iReturn = comicList.get(comicIndex).getID();
		}
		return iReturn;
	}
	
	/** 设置章节索引 **/
	public int setEpisodeIndex(int index)
	{
		int iReturn = -1;
		// Needs a selected comic, since comicList.get(-1) throws before the range check can run.
		if (index < 0 || index >= comicList.get(comicIndex).getEpisodeCount())
		{
			return iReturn;
		}
		else
		{
			if (episodeIndex != index)
			{
				episodeIndex = index;
			}
			// The returned value is the image count of the chosen episode, not its index.
			iReturn = comicList.get(comicIndex).getImageCount(episodeIndex);
		}
		return iReturn;
	}
	
	/** 获取章节数，如果comicIndex小于0则返回0 **/
	public int getEpisodeSize()
	{
		int iReturn = 0;
		// The guard makes this the one episode query that is usable with no comic selected; it
		// returns 0 then.
		if (comicIndex >= 0)
		{
			iReturn = comicList.get(comicIndex).getEpisodeCount();
		}
		return iReturn;
	}

	/** 返回当前阅读对象的图片数量 **/
	public int getImageSize()
	{
		// Needs both a comic and an episode to be selected.
		return comicList.get(comicIndex).getImageCount(episodeIndex);
	}

	/** 返回一张图片 **/
	public Bitmap getImage(int imageIndex, int width)
	{
		Bitmap bitmap = null;
		bitmap = comicList.get(comicIndex).getImage(episodeIndex, imageIndex, width);
		return bitmap;
	}
	
	/** 返回当前正在阅读的漫画的ID **/
	public int getComicID()
	{
		return comicList.get(comicIndex).getID();
	}
	
	/**
	 * Unlike getComic, this overload does no range check, so a bad index throws.
	 */
	public int getComicID(int index)
	{
		return comicList.get(index).getID();
	}
	
	public String getComicUID()
	{
		return comicList.get(comicIndex).getUID();
	}
	
	public String getComicUID(int index)
	{
		return comicList.get(index).getUID();
	}
	
	/** 返回图片预览 **/
	public Bitmap getImagePreview(int imageIndex, int width)
	{
		Bitmap bitmap = null;
		bitmap = comicList.get(comicIndex).getImagePreview(episodeIndex, imageIndex, width);
		return bitmap;
	}
	
	/** 返回当前目录下的漫画数目 **/
	public int getComicSize()
	{
		return comicList.size();
	}
	
	/** 返回指定的漫画对象 **/
	public IComicReader getComic(int index)
	{
		IComicReader comic = null;
		// Out-of-range indices give null instead of an exception, and getBookNameByIndex and
		// getCoverByIndex use the same check.
		if (index < 0 || index >= this.getComicSize())
		{
			comic = null;
		}
		else
		{
			comic = comicList.get(index);
		}
		return comic;
	}
	
	/** 根据顺序返回漫画的名字 **/
	public String getBookNameByIndex(int index)
	{
		String strComicName = null;
		if (index < 0 || index >= this.getComicSize())
		{
			strComicName = null;
		}
		else
		{
			strComicName = comicList.get(index).getName();
		}
		return strComicName;
	}
	
	/** 返回当前正在阅读的漫画的名字 **/
	public String getBookName()
	{
		return comicList.get(comicIndex).getName();
	}

	/** 根据顺序返回漫画封面 **/
	public Bitmap getCoverByIndex(int index)
	{
		Bitmap bitmapCover = null;
		if (index < 0 || index >= this.getComicSize())
		{ //不合适的参数
			return bitmapCover;
		}
		
		// The cache file is found by the comic's UID, so a hit costs one file decode instead of
		// parsing the comic.
		bitmapCover = this.getCoverFromFileCache(this.getComic(index).getUID());
		if (null != bitmapCover)
		{
			Log.d(TAG, String.format("缓存命中 %s", this.getComic(index).getName()));
		}
		else
		{// 如果封面缓存没有命中就解析漫画
			bitmapCover = comicList.get(index).getCover();
			if (null != bitmapCover)
			{ //当解析到有效的封面
				// The file write is delayed 3000 ms so returning the cover is not held up; it
				// decodes the cover again rather than reusing this bitmap. The comic is found
				// again then, as the list may have changed; a comic gone from it is not written.
				final IComicReader comic = comicList.get(index);
				handler.postDelayed(new Runnable(){
					public void run()
					{
						int now = comicList.indexOf(comic);
						if (now >= 0)
						{
							ComicProvider.this.putCoverToFileCache(now);
						}
					}
				}, 3000);
			}
		}
		return bitmapCover;
	}
	
	/** 根据路径返回封面缓存文件 **/
	public Bitmap getCoverFromFileCache(String uid)
	{
		Bitmap bitmap = null;
		// With no cache directory set, or with one that is not a directory, every lookup is a miss
		// and callers fall back to the reader.
		if (null == coverCacheDir || !coverCacheDir.exists() || !coverCacheDir.isDirectory())
		{ //不合适的参数，中断
			return bitmap;
		}
		
		// UID "abc" maps to the file abc.jpg inside the cache directory; putCoverToFileCache
		// writes to the same name.
		File fileCacheFile = new File(coverCacheDir, String.format("%s.jpg", uid));
		if (fileCacheFile.exists())
		{
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = false;
			// RGB_565 stores 2 bytes per pixel instead of the 4 used by ARGB_8888, halving the
			// memory a cover takes.
			opt.inPreferredConfig = Bitmap.Config.RGB_565;
			opt.inPurgeable = true;
			opt.inInputShareable = true;
			bitmap = BitmapFactory.decodeFile(fileCacheFile.getAbsolutePath(), opt);
		}
		return bitmap;
	}
	
	/** 把封面缓存到文件系统 **/
	public void putCoverToFileCache(int index)
	{
		Log.d(TAG, "尝试把封面缓存");
		
		// With no cache directory set, caching does nothing, matching the lookup side.
		if (null == coverCacheDir)
		{
			return;
		}
		
		//如果封面目录没有创建尝试创建一下
		if (!coverCacheDir.exists())
		{
			Log.d(TAG, "缓存目录不存在，尝试创建");
			if (!coverCacheDir.mkdirs())
			{
				Log.d(TAG, String.format("无法创建封面缓存目录 %s", coverCacheDir.getAbsolutePath()));
				return;
			}
		}
		if (!coverCacheDir.isDirectory())
		{
			Log.d(TAG, String.format("缓存目录被占用: %s", coverCacheDir.getAbsolutePath()));
		}
		
		File fileTarget = null;
		try
		{
			// The cover is decoded again here from the reader rather than taken from the caller.
			fileTarget = new File(coverCacheDir, String.format("%s.jpg", getComic(index).getUID()));
			FileOutputStream fos = new FileOutputStream(fileTarget);
			Bitmap bitmapCover = getComic(index).getCover();
			if (null != bitmapCover)
			{
				// JPEG at quality 100 keeps the cached cover as close as possible to the decoded
				// one.
				bitmapCover.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			}
			fos.flush();
			fos.close();
			if (null != bitmapCover)
			{
				// This bitmap is only used for the write, so it is recycled once the stream is
				// closed.
				bitmapCover.recycle();
			}
			System.gc();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			Log.d(TAG, String.format("%s 无法把封面缓存到本地", getComic(index).getName()));
		}
		catch (IOException e)
		{
			e.printStackTrace();
			Log.d(TAG, String.format("%s 无法把封面缓存到本地", getComic(index).getName()));
		}
	}
	
	/** 设置封面缓存文件夹 **/
	public void setCoverCacheDir(File fileCoverCache)
	{
		coverCacheDir = fileCoverCache;
	}
	
	/** 返回章节名称列表 **/
	public ArrayList<String> getEpisodeNameList()
	{
		return comicList.get(comicIndex).getEpisodeNameList();
	}
	
	/** 返回当前章节的名称 **/
	public String getEpisodeName()
	{
		// Returns an empty string when the reader has no episode name list or an empty one;
		// otherwise it needs episodeIndex to be set.
		String strEpisodeName = "";
		ArrayList<String> arrayEpisodeList = comicList.get(comicIndex).getEpisodeNameList();
		if (null == arrayEpisodeList || arrayEpisodeList.size() == 0)
		{
			return strEpisodeName;
		}
		strEpisodeName = arrayEpisodeList.get(episodeIndex);
		return strEpisodeName;
	}
	
	/** 把图片缓存到内存 **/
	private void putImageCache(String key, Bitmap value)
	{
		Log.d(TAG, String.format("缓存漫画 %s", key));
		//模拟FIFO释放缓存
		while (imageCache.size() > 2)
		{
			// Index 0 is the oldest entry, since new entries are appended at the end.
			HashMap<String,Object> hashMap = imageCache.remove(0);
			((Bitmap)hashMap.get("value")).recycle();
			hashMap.put("key", null);
			hashMap.put("value", null);
			Log.d(TAG, String.format("释放缓存到 %d", imageCache.size()));
		}
		// Each entry is a map holding the name under "key" and the bitmap under "value".
		HashMap<String,Object> mapCache = new HashMap<String,Object>();
		mapCache.put("key", key);
		mapCache.put("value", value);
		imageCache.add(mapCache);
		System.gc();
	}
	
	private Bitmap getImageCache(String key)
	{
		Bitmap bitmap = null;
		for (int i = 0; i < imageCache.size(); i++)
		{
			// A linear scan over at most 3 entries; the first match wins, and a miss returns null.
			if (imageCache.get(i).get("key").equals(key))
			{
				Log.d(TAG, "漫画缓存命中");
				bitmap = (Bitmap)imageCache.get(i).get("value");
				break;
			}
		}
		return bitmap;
	}

	public int getEpisodeIndex()
	{
		return episodeIndex;
	}
}
