/*
 * Chooses a reader for one directory entry: folders get a folder reader, .zip files get the C4M
 * reader if it reports available and otherwise a plain zip reader; anything else yields null.
 */
package net.galdeza.c4m.comicprovider;

import java.io.File;

public class ComicReaderFactory
{
	public static String SUFFIX_ZIP = ".zip";
	public static String SUFFIX_RAR = ".rar";

	public static IComicReader newComicReader(File fileComicRoot)
	{
		IComicReader iComicReader = null;
		if (fileComicRoot.isDirectory())
		{ //如果是文件夹，尝试读文件夹方式的漫画
			iComicReader = new FolderComicReader(fileComicRoot);
		}
		else if (fileComicRoot.getName().toLowerCase().endsWith(SUFFIX_ZIP))
		{ //zip文件，先尝试按C4M格式打开
			iComicReader = new C4MComicReader(fileComicRoot);
			if (!iComicReader.isAvailable())
			{ //不是C4M格式，按普通zip漫画打开
				iComicReader = new ZipComicReader(fileComicRoot);
			}
		}
		return iComicReader;
	}

}
