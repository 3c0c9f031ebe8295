/*
 * Reads a comic package from a zip archive. The constructor opens the archive and takes the name,
 * id, author and cover entry from its metadata JSON. The episode list is parsed from that same
 * JSON only when episode names are first asked for, so getEpisodeNameList must run before image
 * counts or images are requested; until then every episode index is out of range. Cover, image and
 * preview calls look entries up by name in the open archive and decode them with BitmapFactory,
 * either whole or as one half of a picture.
 */
package net.galdeza.c4m.comicprovider;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a zip package whose metadata.json gives name, id, author, cover entry and episodes, each a
 * list of picture entry names. The ZipFile opened in parseMetadata stays open for an available
 * reader's lifetime.
 */
public class C4MComicReader implements IComicReader {
	public static final String TAG = "C4MComicReader";
	public static final String METADATA_ENTRY_NAME = "metadata.json";
	/**
	 * The read buffer for the metadata entry is 81920 bytes.
	 */
	public static final int BUFSIZE = 8192*10;
	/**
	 * Longest cover side, in pixels, at or above which getCover subsamples.
	 */
	public static final int COVER_BOND = 200;
	
	File file = null;
	ZipFile zipfile = null;
	
	JSONObject metadataObj = null;
	String name = null;
	int id = -1;
	String author = null;
	String coverEntryName = null;
	
	ArrayList<Episode> episodeList = new ArrayList<Episode>();
	
	/**
	 * Set by getImage and getImagePreview before their bounds check, so they hold the last
	 * requested indices even when a request is rejected; the deprecated index getters return 0
	 * rather than these.
	 */
	int episodePosition = 0;
	int imagePosition = 0;
	
	/**
	 * Result of parseMetadata; the archive is closed when this is false, and the cover and image
	 * calls read from it.
	 */
	boolean available = false;
	
	/**
	 * 传入文件路径添加漫画包
	 * @param file
	 */
	public C4MComicReader(File file)
	{
		this.file = file;
		// False when metadata.json is absent or unreadable. Name then stays null and id stays -1,
		// so callers check isAvailable first, and the zip file is closed.
		available = parseMetadata();
		if (!available && zipfile != null)
		{
			try {
				zipfile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public int getID() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Bitmap getCover() {
		Bitmap bitmap = null;
		// The entry name and the open archive both come from a successful parseMetadata, so this
		// needs an available reader.
		ZipEntry zeCover = zipfile.getEntry(coverEntryName);
		if(zeCover == null) 
        {
            Log.d(TAG, "封面损坏了");
        }
        else
        {
        	InputStream is;
			try {
				is = zipfile.getInputStream(zeCover);
		        BitmapFactory.Options opt = new BitmapFactory.Options();
	        	opt.inJustDecodeBounds = true;
	    		BitmapFactory.decodeStream(is, null, opt);
	    		// 求出大分辨率
	    		int maxRate = opt.outWidth>opt.outHeight?opt.outWidth:opt.outHeight;
	    		
	    		// The sample factor is side/200+1, so a 1000 px cover gets 6, while a 199 px cover
	    		// skips this branch and decodes at full size.
	    		if(maxRate >= COVER_BOND)
	    		{
	    			// 如果大话，不要迫不及待的加载
		        	opt.inSampleSize = maxRate/COVER_BOND+1;
	    			Log.d(TAG,String.format("%s 封面太大，启用压缩。压缩倍数：%d",getName(),opt.inSampleSize));
			    	
				}
				
	        	// The bounds-only decode consumed the stream, so it is closed and the entry is opened
	        	// again for the real decode.
	        	opt.inJustDecodeBounds = false;
	    		is.close();
	    		is = zipfile.getInputStream(zeCover);
	        	// RGB_565 uses two bytes per pixel instead of four, which halves the bitmap's
	        	// memory.
	        	opt.inPreferredConfig = Bitmap.Config.RGB_565;
	        	opt.inPurgeable = true;
    	        opt.inInputShareable = true;
    			bitmap = BitmapFactory.decodeStream(is, null, opt);
    			is.close();
			} catch (IOException e) {
				e.printStackTrace();
				Log.d(TAG, "封面损坏了");
			}
        }
		return bitmap;
	}

	@Override
	public int getEpisodeCount() {
		// This stays zero until getEpisodeNameList has parsed the episode list.
		return episodeList.size();
	}

	@Override
	public int getImageCount(int episodeIndex) {
		// -1 marks an out-of-range episode index, which is logged.
		int imagecount = -1;
		if(episodeIndex<0 || episodeIndex>=getEpisodeCount())
		{
			Log.d(TAG,String.format("章节索引越界。%s 章节数量:%d",getName(),getEpisodeCount()));
		}
		else
		{
			imagecount = episodeList.get(episodeIndex).getSize();
		}
		return imagecount;
	}

	@Override
	public Bitmap getImage(int episodeIndex, int imageIndex,int split) {
		// 保存能取出来的章节和图片位置
        episodePosition = episodeIndex;
        imagePosition = imageIndex;
        
        // The episode test runs first, so getImageCount never sees a bad episode. With split 1
        // each stored picture gives two pages, so an episode of 10 pictures accepts imageIndex 0
        // to 19.
        if(episodeIndex<0 || episodeIndex>=episodeList.size() || imageIndex<0 || imageIndex>=getImageCount(episodeIndex)*(split+1))
        {
        	return null;
        }
        
        Bitmap bitmap = null;
        ZipEntry zeImage = null;
        
        // Split 0 returns the whole picture and split 1 returns half of one; any other value
        // returns null.
        switch(split)
        {
        case 0:
        	try {
	        	zeImage = zipfile.getEntry(episodeList.get(episodeIndex).getImageEntry(imageIndex));
	            if(zeImage == null) 
	            {
	                return null;
	            }
				InputStream is = zipfile.getInputStream(zeImage);
	            BitmapFactory.Options opt = new BitmapFactory.Options();
	        	opt.inPreferredConfig = Bitmap.Config.RGB_565;
	        	opt.inPurgeable = true;
    	        opt.inInputShareable = true;
	    		bitmap = BitmapFactory.decodeStream(is, null, opt);
	    		is.close();
	        	return bitmap;
			} catch (IOException e) {
				e.printStackTrace();
				Log.d(TAG,String.format("解码图片时候遇到问题。漫画ID: %d 章节索引 %d 图片索引%d",id,episodeIndex,imageIndex));
        		return null;
			}
        case 1:
        	try {
	        	// Pages 2k and 2k+1 both come from picture k, so imageIndex 5 reads picture 2.
	        	zeImage = zipfile.getEntry(episodeList.get(episodeIndex).getImageEntry(imageIndex/2));
	            if(zeImage == null) 
	            {
	                return null;
	            }
				InputStream is = zipfile.getInputStream(zeImage);
	            BitmapFactory.Options opt = new BitmapFactory.Options();
	        	opt.inPreferredConfig = Bitmap.Config.RGB_565;
	        	opt.inPurgeable = true;
    	        opt.inInputShareable = true;
    	        // This bounds-only pass learns the full width and height that the halves are cut
    	        // from.
    	        opt.inJustDecodeBounds = true;
    			BitmapFactory.decodeStream(is, null, opt);
    			int width = opt.outWidth;
    			int height = opt.outHeight;
    			
				opt.inJustDecodeBounds = false;
        		is.close();
        		is = zipfile.getInputStream(zeImage);
        		bitmap = BitmapFactory.decodeStream(is, null, opt);
        		is.close();
        		// An undecodable page gives no halves.
        		if(bitmap == null)
        		{
        			return null;
        		}
        		// Even indices take the right half and odd indices the left, so the first page of
        		// each picture is its right side.
        		if(imageIndex%2==0)
                {
        			return Bitmap.createBitmap(bitmap, width/2,0, width/2, height);
                }
                else
                {
                	return Bitmap.createBitmap(bitmap,0,0, width/2, height);
                }
			} catch (IOException e) {
				e.printStackTrace();
				Log.d(TAG,String.format("解码图片时候遇到问题。漫画ID: %d 章节索引 %d 图片索引%d",id,episodeIndex,imageIndex));
        		return null;
			}
        default:
        	return null;
        }
	}

	/**
	 * Always returns null; pages are requested by index through getImage.
	 */
	@Deprecated
	@Override
	public Bitmap getNextImage(int split) {
		return null;
	}
	
	@Override
	public Bitmap getImagePreview(int episodeIndex, int imageIndex, int split) {
		// 保存能取出来的章节和图片位置
        episodePosition = episodeIndex;
        imagePosition = imageIndex;
        
        if(episodeIndex<0 || episodeIndex>=episodeList.size() || imageIndex<0 || imageIndex>=getImageCount(episodeIndex)*(split+1))
        {
        	return null;
        }
        
        Bitmap bitmap = null;
        ZipEntry zeImage = null;
        
        switch(split)
        {
        case 0:
        	try {
	        	zeImage = zipfile.getEntry(episodeList.get(episodeIndex).getImageEntry(imageIndex));
	            if(zeImage == null) 
	            {
	                return null;
	            }
				InputStream is = zipfile.getInputStream(zeImage);
	            BitmapFactory.Options opt = new BitmapFactory.Options();
	        	opt.inPreferredConfig = Bitmap.Config.RGB_565;
	        	opt.inPurgeable = true;
    	        opt.inInputShareable = true;
    	        // Decodes at sample size 5 for a smaller preview; otherwise this is the same as
    	        // the split 0 path of getImage.
    	        opt.inSampleSize = 5;
	    		bitmap = BitmapFactory.decodeStream(is, null, opt);
	    		is.close();
	        	return bitmap;
			} catch (IOException e) {
				e.printStackTrace();
				Log.d(TAG,String.format("解码图片时候遇到问题。漫画ID: %d 章节索引 %d 图片索引%d",id,episodeIndex,imageIndex));
        		return null;
			}
        // Picks the picture and half the same way as getImage, on a picture decoded at sample size
        // 5.
        case 1:
        	try {
	        	zeImage = zipfile.getEntry(episodeList.get(episodeIndex).getImageEntry(imageIndex/2));
	            if(zeImage == null) 
	            {
	                return null;
	            }
				InputStream is = zipfile.getInputStream(zeImage);
	            BitmapFactory.Options opt = new BitmapFactory.Options();
	        	opt.inPreferredConfig = Bitmap.Config.RGB_565;
	        	opt.inPurgeable = true;
    	        opt.inInputShareable = true;
    	        opt.inSampleSize = 5;
    	        opt.inJustDecodeBounds = true;
    			BitmapFactory.decodeStream(is, null, opt);
    			int width = opt.outWidth;
    			int height = opt.outHeight;
    			
				opt.inJustDecodeBounds = false;
        		is.close();
        		is = zipfile.getInputStream(zeImage);
        		bitmap = BitmapFactory.decodeStream(is, null, opt);
        		is.close();
        		// An undecodable page gives no halves.
        		if(bitmap == null)
        		{
        			return null;
        		}
        		if(imageIndex%2==0)
                {
        			return Bitmap.createBitmap(bitmap, width/2,0, width/2, height);
                }
                else
                {
                	return Bitmap.createBitmap(bitmap,0,0, width/2, height);
                }
			} catch (IOException e) {
				e.printStackTrace();
				Log.d(TAG,String.format("解码图片时候遇到问题。漫画ID: %d 章节索引 %d 图片索引%d",id,episodeIndex,imageIndex));
        		return null;
			}
        default:
        	return null;
        }
	}

	/**
	 * These position setters and getters keep no state: the setters report false and the getters
	 * return 0.
	 */
	@Deprecated
	@Override
	public boolean setEpisodeIndex(int index) {
		return false;
	}
	
	@Deprecated
	@Override
	public boolean setImageIndex(int index) {
		return false;
	}

	@Deprecated
	@Override
	public int getEpisodeIndex() {
		return 0;
	}

	@Deprecated
	@Override
	public int getImageIndex() {
		return 0;
	}

	private boolean parseMetadata()
	{
		try {
			BufferedInputStream bis;
			String metadata = new String();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			
			zipfile = new ZipFile(file);
			ZipEntry zeMetadata = zipfile.getEntry(METADATA_ENTRY_NAME);
			if(zeMetadata != null)
			{
				bis = new BufferedInputStream(zipfile.getInputStream(zeMetadata));
				byte[] buffer = new byte[BUFSIZE];
		        int len = 0; 
		        // Appends each chunk until read returns -1, then decodes the whole, so no character
		        // is split between chunks.
		        while((len=bis.read(buffer))>0)
		        {
		        	bytes.write(buffer,0,len);
		        }
		        bis.close();
		        // Decoded with the platform default charset.
		        metadata = bytes.toString();
		     
		        // 拼好的字符串就是漫画元数据
		        metadataObj = new JSONObject(metadata);
				
				// 这里开始还原出漫画类信息
				name = StringEscapeUtils.unescapeJava(metadataObj.getString("name"));
				// A missing or non-integer key throws JSONException, which makes the whole package
				// unavailable.
				id = metadataObj.getInt("id");
				author = StringEscapeUtils.unescapeJava(metadataObj.getString("author"));
				coverEntryName = StringEscapeUtils.unescapeJava(metadataObj.getString("cover"));
				return true;
			} 
			else
			{
				Log.d(TAG,String.format("不是C4M格式漫画包: %s", file.getAbsolutePath()));
				return false;
			}
			
		} catch (JSONException e) {
			Log.d(TAG,String.format("C4M漫画包元素据异常: %s", file.getAbsolutePath()));
			e.printStackTrace();
			return false;
		} catch (ZipException e) {
			Log.d(TAG,String.format("C4M漫画包元素据异常: %s", file.getAbsolutePath()));
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			Log.d(TAG,String.format("C4M漫画包读写异常: %s", file.getAbsolutePath()));
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public ArrayList<String> getEpisodeNameList() {
		// Builds the episode list on the first call; later calls copy the names into a new list.
		if(this.episodeList.size() == 0)
		{
			getEpisodeList();
		}
		
		ArrayList<String> episodeNameList = new ArrayList<String>();
		for(Episode episode:this.episodeList)
		{
			episodeNameList.add(episode.getName());
		}
		return episodeNameList;
	}

	private ArrayList<Episode> getEpisodeList() {
			
		if(this.episodeList.size() == 0)
		{
			try {
				episodeList.clear();
				// Each episode element needs a name and a picture array of entry names. A
				// JSONException keeps the episodes added so far and leaves the metadata tree in
				// place.
				JSONArray episodeArrayObj = (JSONArray)metadataObj.get("episode");
				for(int i= 0;i<episodeArrayObj.length();i++)
				{
					Episode episode = new Episode();
					JSONObject episodeObj = (JSONObject)episodeArrayObj.get(i);
					episode.setName(StringEscapeUtils.unescapeJava(episodeObj.getString("name")));
					
					JSONArray imageArrayObj = (JSONArray)episodeObj.get("picture");
					ArrayList<String> imageEntryList = new ArrayList<String>();
					for(int j=0;j<imageArrayObj.length();j++)
					{
						String imageEntryName = StringEscapeUtils.unescapeJava(imageArrayObj.getString(j));
						imageEntryList.add(imageEntryName);
					}
					episode.setImageEntryList(imageEntryList);
					episodeList.add(episode);
				}
				
				// 清理掉不用的目录解析树
				metadataObj = null;
			} catch (JSONException e) {
				e.printStackTrace();
				Log.d(TAG,String.format("章节列表无法解析，元素据可能损坏。"));
			}
		}
				
		return this.episodeList;
	}
	@Override
	public boolean isAvailable() {
		return available;
	}
	
	@Override
	public String getUID()
	{
		// Combines name, id, type tag, file size and modification time, so replacing or touching
		// the file gives a new UID. URL-safe Base64 without padding or wrapping yields one line of
		// letters, digits, '-' and '_'.
		String uid = name+id+TAG+file.length()+Long.toString(file.lastModified());
		return Base64.encodeToString(uid.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
	}

	@Override
	public String getType() {
		// The type tag is the class TAG, the same text that is mixed into the UID.
		return TAG;
	}
	
	@Override
	public boolean delete() {
		// Deletes the package file through File.delete and returns its success flag.
		return file.delete();
	}
}
