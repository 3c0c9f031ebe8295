/*
 * Supplies the rows of the episode list shown from the Main activity, one per name in the given
 * list. Each row shows the name, a marker if it is the episode recorded as last read, and the last
 * page read in it or an unread label. Both history values come from a helper built in the
 * constructor from the activity's config cache path and its comic provider's UID, so the activity
 * must have its provider and config set before the adapter is made.
 */
package net.galdeza.c4m.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.galdeza.c4m.R;
import net.galdeza.c4m.activity.Main;
import net.galdeza.c4m.comicprovider.ComicProvider;
import net.galdeza.c4m.config.Config;
import net.galdeza.c4m.history.HistoryHelper;
import net.galdeza.c4m.history.HistoryHelperFactory;

public class EpisodeListAdapter extends BaseAdapter {
	public static final String TAG = "EpisodeListAdapter";
	
	private Config config = null;
	private Main mainActivity = null;
	private Context _context = null;
	ComicProvider comicProvider = null;
	private LayoutInflater _layoutInflater = null;
	private int _itemLayoutResource = 0;
	private ArrayList<String> _data = null;
	HistoryHelper historyHelper = null;
	/**
	 * Episode index of the last-read record, loaded on the first getView call; while it stays
	 * negative, each row asks the helper again.
	 */
	int lastRecord = -1;
	
	/**
	 * 从Main启动时候用到
	 * @param activity
	 * @param data
	 * @param itemLayoutResource
	 */
	public EpisodeListAdapter(Activity activity,ArrayList<String> data, int itemLayoutResource)
    {
        mainActivity = (Main)activity;
        comicProvider = mainActivity.comicProvider;
    	_context = activity.getBaseContext();
    	_data = data;
        _itemLayoutResource = itemLayoutResource;
        _layoutInflater = (LayoutInflater) _context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        mainActivity = (Main)activity;
        config = mainActivity._config;
        historyHelper = HistoryHelperFactory.create(config.PATH_CACHE, comicProvider.getComicUID());
        Log.d(TAG, String.format("PATH_CACHE=%s UID=%s",config.PATH_CACHE,comicProvider.getComicUID()));
    }
	
	@Override
	public int getCount() {
		return _data.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) 
        {
            // Inflated only when no recycled view is given; the fields below are set on every
            // call, so a reused row keeps nothing from its earlier position.
            convertView = _layoutInflater.inflate(_itemLayoutResource, null);
        }
        
        if(lastRecord<0)
        {
        	lastRecord = historyHelper.getLastEpisode();
        }
        
        ImageView imgLastRead = (ImageView)convertView.findViewById(R.id.img_last_read);
        // Only the row whose position equals the recorded episode index gets the last-read marker,
        // and every other row gets the plain image.
        if(lastRecord==position)
        {
        	imgLastRead.setImageResource(R.drawable.episode_last_read);
        }
        else
        {
        	imgLastRead.setImageResource(R.drawable.episode_no_last_read);
        }
        
        TextView txtName = (TextView)convertView.findViewById(R.id.txt_name);
        txtName.setText(_data.get(position));
        
        TextView txtHistory = (TextView)convertView.findViewById(R.id.txt_history);
        // -1 means no page is recorded for this episode; otherwise the zero-based page is shown
        // one-based, so a stored 4 reads as page 5.
        int index = historyHelper.getEpisodeLastPage(position);
        if(index==-1)
        {
        	txtHistory.setText(_context.getString(R.string.unread));
        }
        else
        {
        	txtHistory.setText(String.format(_context.getString(R.string.last_index_record_index_is),index+1));
        }
        
        RelativeLayout layout = (RelativeLayout)convertView.findViewById(R.id.layout_episode_item);
        // Backgrounds alternate by parity: rows 0, 2 and 4 use bg_item_0, and odd rows use
        // bg_item_1.
        if(position%2==0)
        {
        	layout.setBackgroundResource(R.drawable.bg_item_0);
        }
        else
        {
        	layout.setBackgroundResource(R.drawable.bg_item_1);
        }

        return convertView;
	}

}
