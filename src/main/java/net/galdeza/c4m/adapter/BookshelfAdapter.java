/*
 * Feeds the bookshelf grid from Main's ComicProvider: the count and items come from the provider,
 * and each cell shows a comic's name and cover. Each cell also shows a read or unread background
 * from its history under the cache path and a marker if it is the comic read last. In edit mode
 * every cell shows a delete button, which opens a shared confirmation dialog. Confirming deletes
 * the comic at that cell's position, refreshes the grid and switches the bookshelf background
 * between normal and empty.
 */
package net.galdeza.c4m.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import net.galdeza.c4m.R;
import net.galdeza.c4m.activity.Main;
import net.galdeza.c4m.comicprovider.ComicProvider;
import net.galdeza.c4m.config.Config;
import net.galdeza.c4m.history.HistoryHelper;
import net.galdeza.c4m.history.HistoryHelperFactory;
import net.galdeza.c4m.utils.TimeCost;
import net.galdeza.c4m.view.c4mgridview.C4MGridView;

public class BookshelfAdapter extends BaseAdapter {

	/**
	 * COMIC更新消息。
	 */
	public final static int MSG_UPDATE_COMIC = 0;
	
	/**
	 * 日志标记。
	 */
	public final static String TAG = "BookshelfAdapter";
	
	/**
	 * Main。
	 */
	private Main mainActivity = null;
	
	/**
	 * 配置。
	 */
	private Config config = null;

	/**
	 * 设定当前是否处于编辑模式。
	 */
	private static boolean _editMode = false;
	
	/**
	 * 删除漫画的警告对话框。
	 */
	private static AlertDialog.Builder _alertDialog = null;
	
	/**
	 * 上下文。
	 */
	private Context _context = null;
	
	/**
	 * 布局填充器。
	 */
	private LayoutInflater _layoutInflater = null;
	
	/**
	 * GirdView的item布局资源。
	 */
	private int _itemLayoutResource = 0;

	/**
	 * Bookshelf的GridView组件。
	 */
	private C4MGridView _c4mGridView = null;

	/**
	 * 上次阅读漫画的UID
	 */
	private String lastUID = null;
	
	/**
	 * 线程池。
	 */
	private ScheduledExecutorService threadPool = null;
	
	/**
	 * UI句柄。
	 */
	private Handler uiHandler = new Handler();
	
	/**
	 * 漫画提供者。
	 */
	ComicProvider comicProvider = null;
	
	/**
	 * The activity must be Main, whose comicProvider and _config are taken as they are at
	 * construction.
	 */
	public BookshelfAdapter(Activity activity, C4MGridView c4mGridView, int itemLayoutResource) {
		
		threadPool = Executors.newScheduledThreadPool(4);
		
		mainActivity = (Main)activity;
		comicProvider = mainActivity.comicProvider;
		config = mainActivity._config;
		
		_c4mGridView = c4mGridView;
		_context = _c4mGridView.getContext();
		_itemLayoutResource = itemLayoutResource;
		_layoutInflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Static builder shared by all adapters and rebuilt by each constructor; the confirm
		// button is attached at click time in OnDeleteButtonClickListener.
		_alertDialog = new AlertDialog.Builder(_context);
		_alertDialog.setTitle(R.string.delete_comic);
		_alertDialog.setMessage(R.string.are_you_sure_delete_this_comic);
		// A null listener just closes the dialog.
		_alertDialog.setPositiveButton(R.string.no, null);
		// Read once here, so the last-read marker reflects the history at construction, not later
		// reads.
		lastUID = HistoryHelper.getLastComicUID(config.PATH_CACHE);
		Log.d(TAG, String.format("lastUID = %s", lastUID));
	}
	
	@Override
	public int getCount() {
		return comicProvider.getComicSize();
	}

	@Override
	public Object getItem(int position) {
		return comicProvider.getComic(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so it shifts when a comic before it is deleted.
		return position;
	}
	
	View view = null;
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 若无convertView则创建一个convertView。
		// convertView是重用的，只需给里面的控件填充内容即可。
		if (convertView == null) convertView = _layoutInflater.inflate(_itemLayoutResource, null);
		
		ImageView imgCover = (ImageView)convertView.findViewById(R.id.img_cover);
		ImageView imgLastComic = (ImageView)convertView.findViewById(R.id.img_last_read);
		ImageView imgCoverBg = (ImageView)convertView.findViewById(R.id.img_bg_cover);
		ImageButton btnDelete = (ImageButton)convertView.findViewById(R.id.btn_delete);
		
		TextView txtName = (TextView)convertView.findViewById(R.id.txt_name);
		// A new listener per bind carries this position, so a recycled cell's button deletes the
		// comic it currently shows.
		OnDeleteButtonClickListener listenerDeleteComic = new OnDeleteButtonClickListener();
		listenerDeleteComic.setIndex(position);
		
		// 设置编辑模式。
		btnDelete.setVisibility(_editMode == true ? View.VISIBLE : View.INVISIBLE);
		btnDelete.setOnClickListener(listenerDeleteComic);
		
		// Each TimeCost pair measures one lookup for this cell.
		TimeCost tc0 = new TimeCost("耗时0");
		txtName.setText(comicProvider.getComic(position).getName());
		tc0.stop();
		
		// 设置漫画封面
			TimeCost tc1 = new TimeCost("耗时1");
			Bitmap cover = comicProvider.getCoverByIndex(position);
			tc1.stop();
			
			TimeCost tc2 = new TimeCost("耗时2");
			String uid = comicProvider.getComicUID(position);
			tc2.stop();
			
			TimeCost tc3 = new TimeCost("耗时3");
			HistoryHelper hh = HistoryHelperFactory.create(config.PATH_CACHE, uid);
			tc3.stop();

			TimeCost tc4 = new TimeCost("耗时4");
			// A comic counts as read when its history says it is not a first read.
			boolean hasRead = hh.isFirstRead() == true ? false : true;
			tc4.stop();
			
			// 判断是否为上次阅读的漫画。
			
			TimeCost tc5 = new TimeCost("耗时5");
			// Compared from uid's side, so a null lastUID (no history) simply gives false.
			boolean lastRead = (uid.equals(lastUID));
			tc5.stop();
			
			imgCover.setImageBitmap(cover);
			
			if (lastRead == true) {
				imgLastComic.setImageResource(R.drawable.book_last_read);
			} else {
				// Resource 0 clears the marker a recycled view may still carry.
				imgLastComic.setImageResource(0);
			}
			
			if (hasRead == true) {
				imgCoverBg.setImageResource(R.drawable.cover_bg_read);
			} else {
				imgCoverBg.setImageResource(R.drawable.cover_bg_unread);
			}

		return convertView;
	}
	
	/**
	 * The flag is static, so it applies to every adapter instance.
	 */
	public void setEditMode(boolean editMode) {
		_editMode = editMode;
	}

	/**
	 * 删除COMIC按钮监听器。
	 *
	 */
	class OnDeleteButtonClickListener implements View.OnClickListener {
		int _index = -1;
		
		public void setIndex(int index) {
			this._index = index;
		}

		@Override
		public void onClick(View v) {
			// The confirm button is re-attached on each click so the shared dialog deletes the
			// index of the cell just tapped.
			_alertDialog.setNegativeButton(R.string.sure, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Only a successful delete refreshes the grid; e.g. deleting the only comic
					// leaves a size of 0, so the empty-shelf background is loaded.
					if (comicProvider.deleteComic(_index) == true) {
						notifyDataSetChanged();
						
						if (comicProvider.getComicSize() > 0) {
							mainActivity.bookshelf.loadNormalBG();
						} else {
							mainActivity.bookshelf.loadNoComicBG();
						}
					}
				}
			});
			_alertDialog.show();
		}
	}
}
