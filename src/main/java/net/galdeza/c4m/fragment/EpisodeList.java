/*
 * Shows the chapter names of the book held by the host activity's comic provider and sends taps
 * back to the activity. onCreateView takes the provider from Main, puts the book name in the
 * service notification and the header, and fills the list from getEpisodeNameList. Tapping row n
 * stores n as the provider's episode index and then opens the comic browser. The back button
 * returns to the bookshelf.
 */
package net.galdeza.c4m.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import net.galdeza.c4m.R;
import net.galdeza.c4m.activity.Main;
import net.galdeza.c4m.adapter.EpisodeListAdapter;
import net.galdeza.c4m.comicprovider.ComicProvider;

/**
 * 章节列表界面
 * 
 */
public class EpisodeList extends Fragment {
	public static final String TAG = "EpisodeList";
	
	/**
	 * Both stay null until onCreateView copies them from the activity, and the click listeners
	 * read them.
	 */
	Main mainActivity = null;
	ComicProvider comicProvider = null;
	
	ListView listviewEpisode = null;
	Button btnBack = null;
	TextView txtBookName = null;
	EpisodeListAdapter adapter = null;

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The row position is passed straight through as the episode index, matching the order
			// of getEpisodeNameList, which feeds the adapter. The index is set before the activity
			// switches to the browser.
			comicProvider.setEpisodeIndex(position);
			
			Main mainActivity = (Main)getActivity();
			mainActivity.loadComicBrowser();
			
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Posted rather than called, so the collection request runs on the main looper after this
		// view creation has finished.
		Handler handler = new Handler();  
        handler.post(new Runnable(){  
            @Override
            public void run() {  
            	System.gc();
            }  
        });
		
        Log.d(TAG, "onCreateView");
        
        mainActivity = (Main)getActivity();
        comicProvider = mainActivity.comicProvider;
        mainActivity.statusBinder.getService().updateNotify(getString(R.string.app_name), comicProvider.getBookName());
        
		View view = inflater.inflate(R.layout.fragment_episodelist,
				container, false);
		
		listviewEpisode = (ListView) view.findViewById(R.id.listview_episode); 
		adapter = new EpisodeListAdapter(getActivity(),
				comicProvider.getEpisodeNameList(), R.layout.view_item_episodelist);
		listviewEpisode.setAdapter(adapter);
		listviewEpisode.setOnItemClickListener(onItemClickListener);
		
		btnBack = (Button)view.findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mainActivity.loadBookshelf();
			}
		});
		
		txtBookName = (TextView)view.findViewById(R.id.txt_book_name);
		txtBookName.setText(comicProvider.getBookName());

		return view;
	}
	
}
