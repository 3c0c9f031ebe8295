/*
 * Plain serializable holder for the app's settings: comic and cache folder paths plus Weibo
 * tokens, ids and expiry values, all kept as public strings.
 */
package net.galdeza.c4m.config;

import java.io.Serializable;

public class Config implements Serializable {

	private static final long serialVersionUID = 201304091703L;

	public String PATH_COMIC;
	
	public String PATH_CACHE;
	
	public String WEIBO_TENCENT_OPEN_ID;
	
	public String WEIBO_TENCENT_TOKEN;
	
	public String WEIBO_TENCENT_EXPIRES_IN;
	
	public String WEIBO_SINA_ACCESS_TOKEN;
	
	public String WEIBO_SINA_EXPIRES_IN;
		
	public Config() {
	}

}
