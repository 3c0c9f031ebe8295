/*
 * Common contract for comic sources: metadata, a cover, episode and page counts, and page bitmaps
 * addressed by episode and image index, where splitType chooses whole pages or halves.
 */
package net.galdeza.c4m.comicprovider;

import android.graphics.Bitmap;

import java.util.ArrayList;

public interface IComicReader {
	boolean isAvailable();
	int getID();
	String getUID();
	String getName();
	String getType();
	boolean delete();
	Bitmap getCover();
	int getEpisodeCount();
	ArrayList<String> getEpisodeNameList();
	Bitmap getImage(int episodeIndex,int imageIndex,int splitType);
	Bitmap getImagePreview(int episodeIndex,int imageIndex,int splitType);
	int getImageCount(int episodeIndex);
	Bitmap getNextImage(int splitType);
	boolean setEpisodeIndex(int episodeIndex);
	boolean setImageIndex(int imageIndex);
	int getEpisodeIndex();
	int getImageIndex();
}
