/*
 * Reads a comic stored as a zip archive laid out as book folder, chapter folders and image files,
 * and decodes its pages to bitmaps. The constructor parses the archive once through
 * createMetadata, which fills the name, the episode list and the available flag and keeps the
 * ZipFile open for later reads. getCover, getImage and getImagePreview then look up entry names
 * from that list and decode them straight from the open archive, either as whole pages or split
 * into two half pages. delete closes the archive before removing the file.
 */
package net.galdeza.c4m.comicprovider;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipException;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

/** 通用Zip包读写方式。*/
public class ZipComicReader implements IComicReader {
	public static final String TAG = "ZipComicReader";
	public static final int COVER_BOND = 200; //读取封面的长边尺寸限制
	/**
	 * Charset for entry names, applied only when the archive is opened in createMetadata, so
	 * changing it affects readers constructed afterwards.
	 */
	public static String ENCODING = "GBK";
	File file = null;
	ZipFile zipfile = null;
	int episodePosition = -1; //章节游标
	int imagePosition = -1; //图片游标
	/**
	 * Becomes true only when createMetadata finishes without an exception; it stays false for
	 * files rejected by the constructor check.
	 */
	boolean available = false;
	String name = null;
	ArrayList<Episode> episodeList = new ArrayList<Episode>();
	
	
	public ZipComicReader(File file) {
		this.file = file;
		// The check is case-sensitive and matches ".zip" anywhere in the name, so "a.zip.bak" is
		// parsed while "A.ZIP" is not and leaves zipfile null.
		if(file.isFile() && file.getName().contains(".zip"))
			createMetadata();
	}
	
	@Override
	public boolean isAvailable() {
		return available;
	}

	@Override
	public int getID() {
		// No numeric ID is assigned; every instance reports -1.
		return -1;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Bitmap getCover() {
		Bitmap coverBitmap = null;
		// 封面就用第一话的第一张图
		ZipArchiveEntry zeCover = zipfile.getEntry(episodeList.get(0).getImageEntry(0));
		if (zeCover == null) {
			Log.d(TAG, "封面损坏了");
			coverBitmap = null;
		}else {
			try{
				InputStream is = zipfile.getInputStream(zeCover);
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(is, null, opt);
				int width;
				if (opt.outWidth > opt.outHeight)
					width = opt.outWidth;
				else
					width = opt.outHeight;
				
				// Example: a 1200x1800 page has long side 1800, giving inSampleSize 1800 / 200 + 1
				// = 10; pages whose long side is under 200 keep the default of 1.
				if (width >= COVER_BOND) {
					opt.inSampleSize = width / COVER_BOND + 1;
					Log.d(TAG, String.format("%s 封面太大，启用压缩。压缩倍数：%d", getName(), opt.inSampleSize));
				}
				
				// The bounds pass has consumed the stream, so it is closed and a fresh stream is
				// opened before the real decode.
				opt.inJustDecodeBounds = false;
				is.close();
				is = zipfile.getInputStream(zeCover);
				// RGB_565 stores two bytes per pixel instead of four and has no alpha channel.
				opt.inPreferredConfig = Bitmap.Config.RGB_565;
				opt.inPurgeable = true;
				opt.inInputShareable = true;
				coverBitmap = BitmapFactory.decodeStream(is, null, opt);				
				is.close();
			}catch(IOException e){
				e.printStackTrace();
				Log.d(TAG, "封面损坏了");
				coverBitmap = null;
			}
		}
		return coverBitmap;
	}

	@Override
	public int getEpisodeCount() {
		return episodeList.size();
	}

	@Override
	public ArrayList<String> getEpisodeNameList() {
		if (episodeList.size() == 0)
			getEpisodeList();
		ArrayList<String> reslist = new ArrayList<String>();
		for (Episode ep : episodeList) {
			reslist.add(ep.getName());
		}
		return reslist;
	}
	
	private ArrayList<Episode> getEpisodeList() {
		return episodeList;
	}

	@Override
	public int getImageCount(int episode) {
		// Valid indices run from 0 to count-1; an out-of-range episode yields -1 rather than an
		// exception.
		if (episode >= 0 && episode < getEpisodeCount()) {
			return episodeList.get(episode).getSize();			
		}else {
			Log.d(TAG, String.format("章节索引越界。%s 章节数量:%d", getName(), getEpisodeCount()));
			return -1;
		}
	}

	@Override
	public Bitmap getImage(int episode, int image, int split) {
		Bitmap result;
		episodePosition = episode;
		imagePosition = image;
		// In split mode 1 each stored page yields two indices, so the limit doubles: an episode of
		// 10 pages accepts images 0 to 19. The cursor fields are written even when the request is
		// rejected.
		if(episode < 0 || episode >= episodeList.size() || image < 0 || image >= (getImageCount(episode) * (split + 1)))
			return null;
		else {
			switch (split) {
			case 0: // 整页模式
				try {
					ZipArchiveEntry zeImage = zipfile.getEntry(episodeList.get(episode).getImageEntry(image)); //影射得到图片的压缩包属性
					if (zeImage == null) {
						return null;
					}
					InputStream is = zipfile.getInputStream(zeImage);
					BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inPreferredConfig = Bitmap.Config.RGB_565;
					opt.inPurgeable = true;
					opt.inInputShareable = true;
					result = BitmapFactory.decodeStream(is, null, opt);
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
					Log.d(TAG, String.format("解码图片时候遇到问题。 章节索引 %d 图片索引%d" , episode, image));
					result = null;
				}
				break;
			case 1:	// 半页模式
				try {
					// Index 5 maps to page 5 / 2 = 2 and, being odd, takes its left half; index 4
					// takes the right half of the same page.
					ZipArchiveEntry zeImage = zipfile.getEntry(episodeList.get(episode).getImageEntry(image / 2));
					if (zeImage == null) {
						return null;
					}
					InputStream is = zipfile.getInputStream(zeImage); 
					BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inPreferredConfig = Bitmap.Config.RGB_565;
					opt.inPurgeable = true;
					opt.inInputShareable = true;
					// The bounds pass supplies the width and height used for the crop below; the
					// stream is then reopened because that pass has consumed it.
					opt.inJustDecodeBounds =  true;
					BitmapFactory.decodeStream(is, null, opt);
					// Halving is integer division: a 1001-pixel-wide page gives 500-pixel halves,
					// the right one starting at x=500, so the last column is left out.
					int imageWidth = opt.outWidth;
					int imageHeight = opt.outHeight;
					opt.inJustDecodeBounds = false;
					is.close();
					is = zipfile.getInputStream(zeImage); 
					Bitmap page = BitmapFactory.decodeStream(is, null, opt);
					is.close();
					// An undecodable page gives no halves.
					if (page == null)
						result = null;
					else if (image % 2 == 0)//取右边
						result = Bitmap.createBitmap(page, imageWidth / 2, 0, imageWidth / 2, imageHeight);
					else	//取左边
						result = Bitmap.createBitmap(page, 0, 0, imageWidth / 2, imageHeight);
					
				} catch (IOException e) {
					e.printStackTrace();
					Log.d(TAG, String.format("解码图片时候遇到问题。 章节索引 %d 图片索引%d" , episode, image));
					result = null;
				}
				break;
			default:
				result = null;
				break;
			}
		}
		return result;
	}

	/**
	 * Sequential reading is not implemented here and always returns null; callers navigate with
	 * explicit indices through getImage.
	 */
	@Override
	public Bitmap getNextImage(int split) {
		return null;
	}

	/* 本类不使用绝对定位方法。
	 */
	@Override
	public boolean setEpisodeIndex(int index) {
		return false;
	}
	
	@Override
	public boolean setImageIndex(int index) {
		return false;
	}
	@Override
	public int getEpisodeIndex() {
		return 0;
	}
	@Override
	public int getImageIndex() {
		return 0;
	}
	
	/**
	 * Entry depth decides each entry's role: the first top-level directory names the book, a
	 * second-level directory starts a new episode named after it, and third-level files ending in
	 * .jpg, .jpeg or .png (all lower or all upper case) join the current episode. Example: Book/,
	 * Book/Ch1/, Book/Ch1/01.jpg, Book/Ch2/ gives the name Book and episodes Ch1 with one image
	 * and Ch2 with none.
	 */
	private boolean createMetadata(){
		try {
			//建立ZipFile对象时就开始读文件了
			zipfile = new ZipFile(file, ENCODING);
			Enumeration<ZipArchiveEntry> zipEntries= zipfile.getEntries();

			ArrayList<String> imageList = new ArrayList<String>();
			Episode ep = new Episode();//代表电子书的章节
			// Grouping follows the archive's entry order, so images listed before their chapter's
			// directory entry land in the previous episode, or in the unnamed initial one.
			while(zipEntries.hasMoreElements()){
				ZipArchiveEntry ze = zipEntries.nextElement();
				File f = new File(ze.getName());
				if(f.getParent() != null && f.getParentFile().getParent() != null && f.getParentFile().getParentFile().getParent() == null){//第三层：章节中的图片
					if(ze.getName().endsWith(".jpg") || ze.getName().endsWith(".JPG") || ze.getName().endsWith(".jpeg") || ze.getName().endsWith(".JPEG") || ze.getName().endsWith(".png") || ze.getName().endsWith(".PNG")){
						
						imageList.add(ze.getName());
					}
				}else if(f.getParent() != null && f.getParentFile().getParent() == null && ze.isDirectory()) {
					//章节变了
					if(imageList.size() != 0){
						ep.setImageEntryList(imageList);
						episodeList.add(ep);
					}
					
					imageList = new ArrayList<String>();
					ep = new Episode();
					ep.setName(f.getName());
				}else if(name == null && f.getParent()==null &&ze.isDirectory()) {
					//取第一个顶层目录作为书名
					name = f.getName();
					Log.d(TAG, String.format("书名是 《%s》", name));
				}
			}
			
			// The last episode is added unconditionally, so a parsed archive always has at least
			// one episode, possibly without a name or images.
			ep.setImageEntryList(imageList);
			episodeList.add(ep);
			available = true;
		} catch (ZipException e) {
			Log.d(TAG, String.format("C4M漫画包元素据异常: %s", file.getAbsolutePath()));
			e.printStackTrace();
			available = false;
		} catch (IOException e) {
			Log.d(TAG, String.format("C4M漫画包读写据异常: %s", file.getAbsolutePath()));
			e.printStackTrace();
			available = false;
		}
		return available;
	}

	@Override
	public String getUID() {
		// The ID changes whenever the file's size or modification time changes; getBytes uses the
		// platform default charset, and the URL-safe, unpadded, unwrapped Base64 gives one line
		// without '+', '/' or '='.
		String uid = getName() + TAG + Long.toString(file.length()) + Long.toString(file.lastModified());
		return Base64.encodeToString(uid.getBytes(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
	}

	@Override
	public String getType() {
		return TAG;
	}

	@Override
	public boolean delete() {
		// The archive is closed first so its file handle is released before deletion; errors while
		// closing are swallowed.
		ZipFile.closeQuietly(zipfile);
		return file.delete();
	}

	/**
	 * Follows the same index checks, page lookup and half-page rules as getImage, but every decode
	 * uses inSampleSize 5 to produce a reduced-size preview.
	 */
	@Override
	public Bitmap getImagePreview(int episode, int image, int split) {
		Bitmap result;
		episodePosition = episode;
		imagePosition = image;
		if(episode < 0 || episode >= episodeList.size() || image < 0 || image >= (getImageCount(episode) * (split + 1)))
			return null;
		else {
			switch (split) {
			case 0: // 整页模式
				try {
					ZipArchiveEntry zeImage = zipfile.getEntry(episodeList.get(episode).getImageEntry(image)); //影射得到图片的压缩包属性
					if (zeImage == null) {
						return null;
					}
					InputStream is = zipfile.getInputStream(zeImage);
					BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inPreferredConfig = Bitmap.Config.RGB_565;
					opt.inPurgeable = true;
					opt.inInputShareable = true;
					opt.inSampleSize = 5;
					result = BitmapFactory.decodeStream(is, null, opt);
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
					Log.d(TAG, String.format("解码图片时候遇到问题。章节索引 %d 图片索引%d" , episode, image));
					result = null;
				}
				break;
			case 1:	// 半页模式
				try {
					ZipArchiveEntry zeImage = zipfile.getEntry(episodeList.get(episode).getImageEntry(image / 2)); //影射得到图片的压缩包属性
					if (zeImage == null) {
						return null;
					}
					InputStream is = zipfile.getInputStream(zeImage);
					BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inPreferredConfig = Bitmap.Config.RGB_565;
					opt.inPurgeable = true;
					opt.inInputShareable = true;
					opt.inSampleSize = 5;
					opt.inJustDecodeBounds =  true;
					BitmapFactory.decodeStream(is, null, opt);
					int imageWidth = opt.outWidth;
					int imageHeight= opt.outHeight;
					opt.inJustDecodeBounds = false;
					is.close();
					is = zipfile.getInputStream(zeImage);
					Bitmap page = BitmapFactory.decodeStream(is, null, opt);
					is.close();
					// An undecodable page gives no halves.
					if (page == null) {
						result = null;
					}else if (image % 2 == 0) {//取右边
						result = Bitmap.createBitmap(page, imageWidth / 2, 0, imageWidth / 2, imageHeight);
					}else {	//取左边
						result = Bitmap.createBitmap(page, 0, 0, imageWidth / 2, imageHeight);
					}
				} catch (IOException e) {
					e.printStackTrace();
					Log.d(TAG, String.format("解码图片时候遇到问题。章节索引 %d 图片索引%d" , episode, image));
					result = null;
				}
				break;
			default:
				result = null;
				break;
			}
		}
		return result;
	}
}
