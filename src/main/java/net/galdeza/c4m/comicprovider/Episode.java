/*
 * Plain holder for one episode's name, path and ordered list of image entry names, filled through
 * setters.
 */
package net.galdeza.c4m.comicprovider;

import java.util.ArrayList;
import java.util.List;

/**
 * Episode是漫画中的一话内容，记录了Episode的路径，章节名称，每一个图片的压缩包内路径
 * 单纯做为数据结构使用
 */
public class Episode
{
	String name;
	String path;
	ArrayList<String> imageEntryList;

	public void setName(String name)
	{
		this.name = name;
	}
	
	public void setPath(String path)
	{
		this.path = path;
	}

	public void setImageEntryList(ArrayList<String> imageEntryList)
	{
		this.imageEntryList = imageEntryList;
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getPath()
	{
		return path;
	}
	
	public int getSize()
	{
		// Throws NullPointerException if setImageEntryList was never called.
		return imageEntryList.size();
	}
	
	public List<String> getImageEntryList()
	{
		return imageEntryList;
	}
	
	public String getImageEntry(int i)
	{
		String strImageEntry = null;
		// An index past the end gives null, while a negative index still throws from
		// ArrayList.get.
		if (i >= imageEntryList.size())
			return strImageEntry;
		strImageEntry = imageEntryList.get(i);
		return strImageEntry;
	}
}
