/*
 * Serializable reading record for one comic: the last episode and page, the save time, and the
 * last page for each episode, where -1 means none.
 */
package net.galdeza.c4m.history;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class History implements Serializable {
	private static final long serialVersionUID = 201304121115L;
	public String UID;
	public int LastEpisode = -1;
	public int LastPage = -1;
	public long Timestamp = -1;
	public Map<Integer, Integer> EpisodeList = new HashMap<Integer, Integer>();
	public boolean FirstRead = false;
}
