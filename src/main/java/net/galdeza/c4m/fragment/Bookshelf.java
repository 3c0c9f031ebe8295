/*
 * Shows the comic library as a grid and sends a tapped book either to its episode list or to a
 * resume dialog. It copies the ComicProvider and Config from the host Main activity in
 * onCreateView. A tap selects the comic in the provider, reads its history from the cache folder,
 * and asks Main to open the list or the browser. An Edit button toggles an edit mode that is
 * passed to the adapter and reset on pause.
 */
package net.galdeza.c4m.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;

import net.galdeza.c4m.R;
import net.galdeza.c4m.activity.Main;
import net.galdeza.c4m.adapter.BookshelfAdapter;
import net.galdeza.c4m.comicprovider.ComicProvider;
import net.galdeza.c4m.config.Config;
import net.galdeza.c4m.history.HistoryHelper;
import net.galdeza.c4m.view.c4mgridview.C4MGridView;
import net.galdeza.c4m.view.widget.LastReadDialog;

public class Bookshelf extends Fragment {

	public static final String TAG = "Bookshelf";

	private final static int MSG_BTN_EDIT_CLICKED = 10;

	/**
	 * Static so the dialog's continue callback can read the episode saved by the latest tap. It
	 * holds a zero-based index.
	 */
	static private int _episodeIndex = -1;
	/**
	 * Rebuilt in each onCreateView and reused across taps, with the title, message and all three
	 * buttons set again on each tap.
	 */
	private static LastReadDialog.Builder _alertDialogBuilder = null;
	Main _mainActivity = null;
	public boolean _editMode = false;
	private HistoryHelper history = null;
	Config config = null;

	ComicProvider comicProvider = null;
	
	private C4MGridView gridviewBookshelf = null;
	public BookshelfAdapter _adapter = null;
	private Button btnEdit = null;
	private ImageButton btnSetting = null;
	
	/**
	 * The label is set from the old flag before it flips, so it names the next action: leaving
	 * edit mode shows edit, entering it shows done.
	 */
	private Handler _uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_BTN_EDIT_CLICKED:
				if (_editMode) {
					btnEdit.setText(getString(R.string.edit));
				} else {
					btnEdit.setText(getString(R.string.done));
				}
				_editMode = !_editMode;
				_adapter.setEditMode(_editMode);
				_adapter.notifyDataSetChanged();
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * The Handler binds to the constructing thread's looper, so the garbage collection request
	 * runs later on that thread, not inside the constructor.
	 */
	public Bookshelf(){
		Handler handler = new Handler();
		handler.post(new Runnable() {

			@Override
			public void run() {
				System.gc();				
			}
			
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_bookshelf, container,
				false);
		// The host must be Main, and its comicProvider and _config must already be set, since both
		// are copied here once.
		_mainActivity = (Main) getActivity();
		comicProvider = this._mainActivity.comicProvider;
		config = this._mainActivity._config;
		this.gridviewBookshelf = (C4MGridView) view
				.findViewById(R.id.gridview_bookshelf);
		_alertDialogBuilder = new LastReadDialog.Builder(getActivity());
		gridviewBookshelf.setOnItemClickListener(this.onBookItemClickListener);
		
		btnEdit = (Button) view.findViewById(R.id.btn_edit);
		btnEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateUI(MSG_BTN_EDIT_CLICKED);
			}
		});
		btnSetting = (ImageButton) view.findViewById(R.id.btn_setting);
		btnSetting.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				_mainActivity.loadSetting();
			}
			
		});
		// The background is chosen once from the comic count. A later change keeps the old
		// background unless a load method is called.
		if(comicProvider.getComicSize() > 0){
			this.loadNormalBG();
		}
		else{
			this.loadNoComicBG();
		}
		
		_adapter = new BookshelfAdapter(getActivity(), gridviewBookshelf, R.layout.view_item_bookshelf);

		gridviewBookshelf.setAdapter(_adapter);
		
		return view;
	}

	private void updateUI(int msgCode) {
		Message msg = new Message();
		msg.what = msgCode;
		_uiHandler.sendMessage(msg);
	}
	
	public void loadNormalBG(){
		gridviewBookshelf.setBackgroundResource(R.drawable.bg_general);
	}
	
	public void loadNoComicBG(){
		gridviewBookshelf.setBackgroundResource(R.drawable.bg_nocomics);
	}
	
	
	/**
	 * Forces edit mode off whatever its state, unlike the toggle. It needs onCreateView to have
	 * run, because btnEdit and _adapter are set there.
	 */
	public void disableEditMode() {
		_editMode = false;
		btnEdit.setText(getString(R.string.edit));
		_adapter.setEditMode(_editMode);
		_adapter.notifyDataSetChanged();
	}

	AdapterView.OnItemClickListener onBookItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The provider's selection is updated before its UID is read for the history lookup.
			comicProvider.setComicIndex(position);
			HistoryHelper hh = new HistoryHelper(config.PATH_CACHE, comicProvider.getComicUID());
			if (!hh.isFirstRead()) {
				_alertDialogBuilder.setTitle(String.format(
						("《%s》"), comicProvider.getBookNameByIndex(position)));
				// Shown one-based, so a stored episode 0 appears as 1.
				_episodeIndex = hh.getLastEpisode();
				_alertDialogBuilder.setMessage(String.format(
						getString(R.string.last_episode_record_index_is),
						_episodeIndex + 1));
				_alertDialogBuilder.setNeutralButton(
						R.string.show_episode_list,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								Bookshelf.this._mainActivity
										.loadEpisodeList();
							}
						});
				_alertDialogBuilder.setPositiveButton(R.string.continue_to_read,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// 加载上次记录的章节
								comicProvider.getEpisodeNameList();
								// The saved index is applied to the provider before Main opens the
								// browser.
								comicProvider.setEpisodeIndex(_episodeIndex);
								Bookshelf.this._mainActivity
										.loadComicBrowser();
							}
						});
				_alertDialogBuilder.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				_alertDialogBuilder.create().show();
			} else {
				// 加载章节列表
				_mainActivity.loadEpisodeList();
			}
		}
	};

	@Override
	public void onPause() {
		// Resetting here makes the shelf reopen in normal mode with the Edit label.
		disableEditMode();
		super.onPause();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}
}
