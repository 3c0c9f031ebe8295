/*
 * Reads a comic stored as a plain directory. Each immediate subfolder holding at least one image
 * counts as an episode, and each image file in it counts as a page. The constructor scans the
 * subfolders once and sorts the episodes by name. An episode's page paths are listed and sorted
 * only on first request through getImageCount, which getImage and getImagePreview both call while
 * checking their indices. Pages are decoded with BitmapFactory, downsampled for previews and the
 * cover, and can be split into left and right halves.
 */
package net.galdeza.c4m.comicprovider;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import net.galdeza.c4m.utils.TimeCost;

/**
 * 访问文件夹形式的漫画
 */
public class FolderComicReader implements IComicReader{
	/**
	 * Plain files and hidden folders (names starting with a dot) are never scanned, so the reader
	 * keeps an empty episode list and available stays false.
	 */
	public FolderComicReader(File file) {
		_file = file;
		if(!file.isDirectory() ||file.getName().startsWith(".") ){
			return ;
		}
		createMetadata();
		// Sorting uses String.compareTo, so an episode named "10" sorts before "2"; every episode
		// index used by the other methods refers to this sorted order.
		Collections.sort(episodeList,cperEpisode);
	}

	public static final String TAG = "FolderComicReader";
	/**
	 * Pixel length of the longest side at or above which getCover downsamples the cover.
	 */
	public static final int COVER_BOND = 200;
	/**
	 * Requested downsampling factor for previews; 5 asks for about one fifth of the width and
	 * height.
	 */
	public static int PREVIEW_IN_SAMPLE_SIZE = 5;
	File _file =null;



	/**
	 * Both fields record the last indices passed to getImage or getImagePreview, and stay -1 until
	 * one of them runs.
	 */
	int episodePosition = -1;//章节位置。第一张图片从最上面那个文件夹开始。
	int imagePosition = -1; // 图片位置。也是从头开始。。


	boolean available = false;
	String name = null;



	ArrayList<Episode> episodeList = new ArrayList<>();
	/**
	 * Adds one Episode per subfolder with at least one file matching imgFilter, storing its name,
	 * its absolute path and an empty page list that fillImageEntry fills later. Returns true and
	 * marks the reader available only when at least one episode was found.
	 */
	private boolean  createMetadata(){
		TimeCost timeCost = new TimeCost(TAG);
		if(_file.listFiles()==null || _file.listFiles().length < 1){
			return false;
		}
		name = _file.getName();
		for(File episodeFile : _file.listFiles()){
			if(episodeFile.isDirectory() && episodeFile.listFiles(imgFilter).length!=0){
				Episode episode = new Episode();
				episode.setName(episodeFile.getName());
				ArrayList<String> imageEntryNameList = new ArrayList<>();
				episode.setImageEntryList(imageEntryNameList);
				episode.setPath(episodeFile.getAbsolutePath());
				episodeList.add(episode);
			}
		}
		Log.d(TAG, String.format("漫画 %s 章节数 %d",name,episodeList.size()));

		if(episodeList.size()>0){
			this.available = true;
			timeCost.stop();
			return true;
		}else{
			return false;
		}
	}

	/**
	 * The suffix check is case-sensitive, so a mixed-case name such as ".Jpg" is not accepted.
	 */
	FilenameFilter imgFilter = new FilenameFilter() {
		@Override
		public boolean accept(File dir, String filename) {
			return  filename.endsWith(".jpg")||
					filename.endsWith(".JPG")||
					filename.endsWith(".png")||
					filename.endsWith(".PNG")||
					filename.endsWith("jpeg")||
					filename.endsWith(".JPEG");
		}
	};


	// 按类中变量 String name 排列
	Comparator<Episode> cperEpisode = new Comparator<Episode>() {
		@Override
		public int compare(Episode lhs, Episode rhs) {
			return lhs.getName().compareTo(rhs.getName());
		}
	};


	// 按文件名排
	Comparator<File> cperFilename = new Comparator<File>() {
		@Override
		public int compare(File lhs, File rhs) {
			return lhs.getName().compareTo(rhs.getName());
		}
	};

	// 根据路径排
	Comparator<String> cperEetry = new Comparator<String>() {
		@Override
		public int compare(String lhs, String rhs) {
			return lhs.compareTo(rhs);
		}
	};

	@Override
	public boolean isAvailable() {
		return available;
	}

	@Override
	public int getID() {
		// Folder comics have no numeric id, and every one reports -1.
		return -1;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Bitmap getCover() {
		try {
			Log.d(TAG, String.format("获取漫画 %s 的封面",name));
			File fileCover = null;
			// 找到封面
			ArrayList<File> files = new ArrayList<>(Arrays.asList(_file.listFiles()));
			Collections.sort(files, cperFilename);
			for(int i = 0 ; i<files.size() ; i++){
				File file = files.get(i);
				if(file.isDirectory()){
					ArrayList<File> subFiles = new ArrayList<>(Arrays.asList(file.listFiles()));
					Collections.sort(subFiles,cperFilename);
					for(int t = 0 ; t< subFiles.size() ; t++){
						File subFile = subFiles.get(t);
						if(subFile.isFile() && (
						   subFile.getAbsolutePath().endsWith(".jpg") ||
						   subFile.getAbsolutePath().endsWith(".JPG")||
						   subFile.getAbsolutePath().endsWith(".PNG")||
						   subFile.getAbsolutePath().endsWith(".png")||
						   subFile.getAbsolutePath().endsWith(".jpeg")||
						   subFile.getAbsolutePath().endsWith(".JPEG") )){
							fileCover = subFile;
							break;
						}
					}
					break; // 只在第一个章节文件夹中查找
				}
			}
			if(fileCover == null){
				return null;
			}

			TimeCost bitmapTimeCost = new TimeCost(String.format("你妹 %s 1",name));
			InputStream is = new FileInputStream(fileCover);
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// This first pass reads only the dimensions, so the sample size can be chosen before
			// any pixels are allocated.
			opt.inJustDecodeBounds=true;
			BitmapFactory.decodeStream(is,null,opt);
			is.close();
			int size =0;
			if(opt.outWidth > opt.outHeight){
				size = opt.outWidth;
			}else{
				size = opt.outHeight;
			}
			// For example, a 1200x800 image gives size 1200, so inSampleSize = 1200 / 200 + 1 = 7.
			if(size >= COVER_BOND){
				opt.inSampleSize = (size / COVER_BOND + 1);
				Log.d(TAG, String.format("%s 封面太大，启用压缩。压缩倍数：%d",getName(),opt.inSampleSize) );
			}
			opt.inJustDecodeBounds = false;
			bitmapTimeCost.stop();

			TimeCost bitmapBitmapTimeCost = new TimeCost(String.format("你妹 %s 2",name));
			InputStream is1 = new FileInputStream(fileCover);
			// RGB_565 stores two bytes per pixel instead of four and drops alpha.
			opt.inPreferredConfig = Bitmap.Config.RGB_565;
			opt.inPurgeable=true;
			opt.inInputShareable=true;
			bitmapBitmapTimeCost.stop();
			Bitmap cover = BitmapFactory.decodeStream(is1, null, opt);
			is1.close();
			return cover;
		} catch (IOException e) {
			Log.d(TAG, "封面不存在");
			e.printStackTrace();
		}
		return null;
	}


	@Override
	public int getEpisodeCount() {
		return episodeList.size();
	}

	@Override
	public ArrayList<String> getEpisodeNameList() {
		// When no episodes were found, getEpisodeList adds every subfolder, including ones without
		// images.
		if(this.episodeList.size()<1){// init
			getEpisodeList();
		}
		ArrayList<String> episodeNameList = new ArrayList<>();
		for(Episode episode : this.episodeList){
			episodeNameList.add(episode.getName());
		}
		return  episodeNameList;
	}

	/**
	 * 查找某一个章节文件夹里面所有的图片
	 * @param number 用来确定要填充第几个的 imageEntryList 。0,1,2……
	 */
	private  void fillImageEntry(int number){
		// Replaces the episode's page list with the absolute paths of its image files, sorted as
		// strings. An invalid index, a null path or a missing folder leaves the existing list
		// untouched.
		ArrayList<String> imageEntryNameList = new ArrayList<>();
		if(number>=0 &&// index 有效
		   number < getEpisodeCount() &&
		   episodeList.get(number).getPath() != null &&
		   new File(episodeList.get(number).getPath()).isDirectory()){ // 并且要是文件夹

			File episodeFile = new File(episodeList.get(number).getPath());
			for(File imageFile : episodeFile.listFiles(imgFilter)){
				if(!imageFile.isDirectory()&&//不是文件夹
				   imageEntryNameList.size()>=0 ){
					imageEntryNameList.add(imageFile.getAbsolutePath());
				}
			}
			Collections.sort(imageEntryNameList, cperEetry);
			getEpisodeList().get(number).setImageEntryList(imageEntryNameList);
		}
	}

	/**
	 * Returns the shared episodeList and fills it only when it is empty. These fallback entries
	 * get a name but no path, so fillImageEntry skips them.
	 */
	private ArrayList<Episode> getEpisodeList(){
		if(episodeList.size()<=0){ // 如果为空
			for(File episodeFile : _file.listFiles()){
				if(episodeFile.isDirectory()){// 只查找文件夹
					Episode episode = new Episode();
					episode.setName(episodeFile.getName());
					ArrayList<String> imageEntryNameList = new ArrayList<>();
					episodeList.add(episode);
				}
			}
		}
		return episodeList;
	}

	/**
	 * 获取第index章下有多少张图片
	 * @param episodeIndex 第几章
	 * @return 图片数量
	 */
	@Override
	public int getImageCount(int episodeIndex) {
		// Page lists load lazily: the first call for an episode scans its folder, and later calls
		// reuse the stored list. An out-of-range index returns -1.
		if(episodeIndex >= 0 && episodeIndex < getEpisodeCount() ){
			// 如果这一章的 EntryList 是空的，则填充这一章。
			if(episodeList.get(episodeIndex).getSize() == 0){
				fillImageEntry(episodeIndex);
			}
			return episodeList.get(episodeIndex).getSize();
		}else{
			Log.d(TAG,String.format("章节索引越界。%s 章节数量:%d", getName(),getEpisodeCount()));
			return -1;
		}
	}

	/**
	 * 获取第index章节的第number张图片
	 * @param episodeIndex 第几章
	 * @param imageIndex 第几张图片
	 * @param splitType 0 不分割，1 左右分割成两张
	 */
	@Override
	public Bitmap getImage(int episodeIndex, int imageIndex, int splitType) {
		this.episodePosition = episodeIndex;
		this.imagePosition = imageIndex;
		// 检查索引的合法性
		if( (episodeIndex >= 0 && episodeIndex < episodeList.size() ) &&
				(imageIndex  >= 0 && imageIndex  < getImageCount(episodeIndex) * (splitType+1))){
			// In split mode the valid range doubles; with 10 pages, imageIndex runs from 0 to 19.
			switch (splitType){
				case 0:{
					try {
						File fileImage = new File(episodeList.get(episodeIndex).getImageEntry(imageIndex));
						InputStream is =new FileInputStream(fileImage);
						BitmapFactory.Options opt = new BitmapFactory.Options();
						opt.inPreferredConfig = Bitmap.Config.RGB_565;
						opt.inPurgeable=true;
						opt.inInputShareable=true;
						Bitmap image = BitmapFactory.decodeStream(is,null, opt);
						is.close();
						return image;

					} catch (IOException e) {
						Log.d(TAG,"这张漫画不存在");
						e.printStackTrace();
					}
					break;
				}
				case 1:{
					try {
						// Two split indices map to one page; for example, imageIndex 5 reads page
						// 2.
						File fileImage = new File(episodeList.get(episodeIndex).getImageEntry(imageIndex/2));
						InputStream is =new FileInputStream(fileImage);
						BitmapFactory.Options opt = new BitmapFactory.Options();
						opt.inPreferredConfig = Bitmap.Config.RGB_565;
						opt.inPurgeable=true;
						opt.inInputShareable=true;
						opt.inJustDecodeBounds = true;
						BitmapFactory.decodeStream(is,null, opt);
						is.close();
						int width = opt.outWidth;
						int height = opt.outHeight;
						opt.inJustDecodeBounds =false;
						InputStream is2 = new FileInputStream(fileImage);
						Bitmap image = BitmapFactory.decodeStream(is2,null, opt);
						is2.close();
						// An undecodable page gives no halves.
						if(image == null){
							return null;
						}
						// An even index returns the right half and an odd one the left, so halves
						// come in right-to-left order. For a width of 1000, each half is 500
						// pixels wide.
						if(imageIndex % 2 == 0 ){
							return Bitmap.createBitmap(image,width/2,0,width/2,height);
						}else{
							return Bitmap.createBitmap(image,0,0,width/2,height);
						}
					} catch (IOException e) {
						Log.d(TAG,"这张漫画不存在");
						e.printStackTrace();
					}
					break;
				}
				// Split types other than 0 and 1 return null.
				default:{
					return null;
				}
			}
		}
		return null;
	}

	@Override
	public Bitmap getImagePreview(int episodeIndex, int imageIndex,int splitType) {
		this.episodePosition = episodeIndex;
		this.imagePosition = imageIndex;
		// 检查索引的合法性
		if( (episodeIndex >= 0 && episodeIndex < episodeList.size() ) &&
				(imageIndex  >= 0 && imageIndex  < getImageCount(episodeIndex) * (splitType+1))){

			switch (splitType){
				case 0:{
					try {
						File fileImage = new File(episodeList.get(episodeIndex).getImageEntry(imageIndex));
						InputStream is =new FileInputStream(fileImage);
						BitmapFactory.Options opt = new BitmapFactory.Options();
						opt.inPreferredConfig = Bitmap.Config.RGB_565;
						opt.inPurgeable=true;
						opt.inInputShareable=true;
						// The preview decodes at reduced resolution, using PREVIEW_IN_SAMPLE_SIZE
						// as the factor.
						opt.inSampleSize = PREVIEW_IN_SAMPLE_SIZE;
						Bitmap image = BitmapFactory.decodeStream(is,null, opt);
						is.close();
						return image;

					} catch (IOException e) {
						Log.d(TAG,"这张漫画不存在");
						e.printStackTrace();
					}
					break;
				}
				case 1:{
					try {
						File fileImage = new File(episodeList.get(episodeIndex).getImageEntry(imageIndex/2));
						InputStream is =new FileInputStream(fileImage);
						BitmapFactory.Options opt = new BitmapFactory.Options();
						opt.inPreferredConfig = Bitmap.Config.RGB_565;
						opt.inPurgeable=true;
						opt.inInputShareable=true;
						opt.inSampleSize = PREVIEW_IN_SAMPLE_SIZE;
						opt.inJustDecodeBounds = true;
						BitmapFactory.decodeStream(is,null, opt);
						is.close();
						int width = opt.outWidth;
						int height = opt.outHeight;
						opt.inJustDecodeBounds =false;
						InputStream is2 = new FileInputStream(fileImage);
						Bitmap image = BitmapFactory.decodeStream(is2,null, opt);
						is2.close();
						// An undecodable page gives no halves.
						if(image == null){
							return null;
						}
						if(imageIndex % 2 == 0 ){
							return Bitmap.createBitmap(image,width/2,0,width/2,height);
						}else{
							return Bitmap.createBitmap(image,0,0,width/2,height);
						}
					} catch (IOException e) {
						e.printStackTrace();
						Log.d(TAG,"这张漫画不存在");
					}
					break;
				}
				default:{
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * This and the index methods below return fixed values; callers address pages by explicit
	 * indices through getImage.
	 */
	@Override
	public Bitmap getNextImage(int type) {
		return null;
	}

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

	@Override
	public String getUID() {
		// The fingerprint combines the name, the type tag, the entry count, the first listed entry
		// and the last-modified time. It changes when the folder's top-level contents or timestamp
		// change. Base64 with URL_SAFE, NO_PADDING and NO_WRAP keeps it to a single line of
		// URL-safe characters.
		String src = new StringBuilder(String.valueOf(name))
				.append(TAG)
				.append(_file.list().length)
				.append(_file.list()[0])
				.append(Long.toString(_file.lastModified()))
				.toString();
		String uid = Base64.encodeToString(src.getBytes(),Base64.NO_WRAP|Base64.NO_PADDING|Base64.URL_SAFE);
		return uid;
	}

	@Override
	public String getType() {
		// The type string is the class tag.
		return TAG;
	}

	@Override
	public boolean delete() {
		return deleteAll(_file);
	}
	/**
	 * Works depth-first, removing children before their directory, because File.delete fails on a
	 * non-empty directory. Results for the children are ignored; the method returns true only when
	 * this path no longer exists.
	 */
	private boolean deleteAll(File file){
		boolean result = false;
		if(file.isDirectory()){
			for(File file1:file.listFiles()){
				deleteAll(file1);
			}
		}else{
			file.delete();
		}
		file.delete();
		if(!file.exists()){
			result = true;
		}
		return result;
	}
}
