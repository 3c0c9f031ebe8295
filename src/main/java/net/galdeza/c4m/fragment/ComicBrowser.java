/*
 * Shows one comic episode as a swipeable pager of pages and keeps the reading position in a
 * per-comic history. onCreateView reads the saved page for the current episode, maps it to a pager
 * index for the split mode, builds the popups and calls initUI, which wires up the pager, seek
 * bar, bottom-bar drag and toolbar buttons. Every listener shares two indices: realIndex counts
 * source images, and virtualIndex counts pager items, two per image when split. onPageChanged
 * keeps them in step and writes realIndex to the history, which onPause saves. Reaching either end
 * of an episode goes through onPageBorder, which loads the next or previous episode and reruns
 * initUI.
 */
package net.galdeza.c4m.fragment;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import java.util.ArrayList;

import net.galdeza.c4m.R;
import net.galdeza.c4m.activity.Main;
import net.galdeza.c4m.activity.OnConfigurationChangedRunnable;
import net.galdeza.c4m.adapter.ComicBrowserAdapterNormal;
import net.galdeza.c4m.adapter.ComicBrowserAdapterSplit;
import net.galdeza.c4m.adapter.IComicBrowserAdapter;
import net.galdeza.c4m.comicprovider.ComicProvider;
import net.galdeza.c4m.config.Config;
import net.galdeza.c4m.history.HistoryHelper;
import net.galdeza.c4m.history.HistoryHelperFactory;
import net.galdeza.c4m.utils.AppSettingUtils;
import net.galdeza.c4m.utils.SystemUtils;
import net.galdeza.c4m.view.c4mviewpager.C4MViewPager;
import net.galdeza.c4m.view.c4mviewpager.IOnGestureListener;
import net.galdeza.c4m.view.c4mviewpager.IOnPageBorderListener;
import net.galdeza.c4m.view.c4mviewpager.IOnPageChangedListener;
import net.galdeza.c4m.view.widget.BrightnessCtrlDialog;
import net.galdeza.c4m.view.widget.C4mToast;
import net.galdeza.c4m.view.widget.ImageTipPopupWindow;
import net.galdeza.c4m.view.widget.TipPopupWindow;
import net.galdeza.c4m.view.widget.WeiboSharePopupWindow;

/**
 * <pre>
 * 类名：ComicBrowser
 *
 * 类描述：
 *         漫画浏览
 *
 * 修改备注：
 *         无
 * </pre>
 *
 */
public class ComicBrowser extends Fragment{
    //自定义消息编号
    public static final int MSG_SPLIT_ENABLE = 10;
    //自定义消息编号
    public static final int MSG_SPLIT_DISABLE = 11;
    //自定义消息编号
    public static final int MSG_SHOW_BRIGHT_PANEL = 12;
    //自定义消息编号
    public static final int MSG_HIDE_BRIGHT_PANEL = 13;
    //自定义消息编号
    public static final int MSG_SET_CURPAGE = 14;
    //自定义消息编号
    public static final int MSG_LOCK_ROATE = 15;
    //自定义消息编号
    public static final int MSG_UNLOCK_ROTE = 16;
    //自定义消息编号
    public static final int MSG_SHOW_EPISODE_NAME = 17;
    //自定义消息编号
    public static final int MSG_IS_LAST_EPISODE = 18;
    //自定义消息编号
    public static final int MSG_IS_FIRST_EPISODE = 19;

    //TAG
    public static final String TAG = "ComicBrowser";

    //分割页面模式：不分割
    public static final int SPLIT_DISABLE = 0;
    //分割页面模式：分割
    public static final int SPLIT_ENABLE = 1;
    //分割页面模式：自动分割
    public static final int SPLIT_AUTO = 2;

    /**
     * Runnables registered through addOnConfigurationChangedListener; onConfigurationChanged runs
     * each of them in the order they were added.
     */
    ArrayList<OnConfigurationChangedRunnable> onConfigurationChangedListenerList = new ArrayList<OnConfigurationChangedRunnable>();

    /**
     * The pager is re-initialised and given a new adapter whenever the split mode changes or
     * another episode is loaded.
     */
    C4MViewPager viewpagerComicBrowser = null;
    /**
     * Replaced together with splitMode: the normal adapter goes with SPLIT_DISABLE and the split
     * adapter with SPLIT_ENABLE, so getCount() is in virtual pages for the current mode.
     */
    IComicBrowserAdapter adapter = null;
    FragmentManager fragmentManager = null;

    //程序配置处理器
    Config _config = null;

    //漫画数据提供者
    ComicProvider comicProvider = null;

    //UI线程消息处理器
    Handler uiHandler = new Handler();

    //分割模式切换按钮
    ImageButton btnSplit = null;
    //页码滑动条
    SeekBar skbPage = null;

    //分割模式
    //0-不分割
    //1-分割
    int splitMode = SPLIT_DISABLE;
    //数据真实索引
    int realIndex = 0;
    //数据虚拟索引
    int virtualIndex = 0;
    //当前页数
    private TextView curPageView;
    //漫画名称View
    private TextView comicName;
    //章节名称View
    private TextView episodeName;
    //漫画总页数
    private TextView totalPageView;
    //上下工具栏
    private RelativeLayout topToolBar, middleToolBar, bottomToolBar;
    //视图切割模式标记
    int splitTag = SPLIT_DISABLE;
    //历史记录策略
    HistoryHelper historyHelper;
    //软键盘控制器
    InputMethodManager keyboard = null;
    /**
     * Unused by the code in this class.
     */
    private RelativeLayout transMaskBar;
    View view = null;
    /**
     * Starts true, so the first toolbar toggle makes the toolbars visible; changeToolBarVisible
     * keeps this flag and the bars' visibility in step.
     */
    private boolean isHiddenToolBar = true;
    private LayoutInflater inflater;
    private Button backBtn;
    private ImageButton lockBtn;
    private ImageButton brightBtn;
    private ImageButton shareBtn;
    /**
     * The system brightness read in onCreateView, kept so that onDestroy can put it back after the
     * app's own brightness was applied.
     */
    private int systemBrightness;
    //是否自动旋转
    private boolean isUserOpenRotate = false;
    //是否锁定自动旋转
    private boolean isLockScreen = false;
    //微博分享窗口
    private WeiboSharePopupWindow weiboShareDialog;
    //提示窗口
    private TipPopupWindow tipDialog;
    //图形提升窗口
    private ImageTipPopupWindow imageTipDialog;
    /**
     * Set in onCreateView and again by several click handlers; supplies the comic provider,
     * config, status binder and navigation calls.
     */
    private Main mainActivity = null;

    /**
     * Together with aliableAreaX, this splits a single tap into three zones. For a width of 720,
     * aliableAreaX is 216: taps at x <= 216 go back a page, taps at x >= 504 go forward, and taps
     * in between toggle the toolbars.
     */
    private int screenWidth = 0;
    private int aliableAreaX = 0;
    /**
     * Fraction of the screen width used for each side tap zone; onConfigurationChanged reapplies
     * it when the width changes.
     */
    private float singleTapScale = 0.3f;

    /**
     * <pre>
     * 类名：ComicBrowser, 函数名：onCreateView
     * 所在类：ComicBrowser
     *
     * 函数描述： 创建漫画浏览视图
     *
     * 参数：@param inflater
     * 参数：@param container
     * 参数：@param savedInstanceState
     * 参数：@return
     *
     * 修改备注：无
     *
     * </pre>
     *
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The tap zones must be computed before any gesture arrives, because OnSingleTap reads
        // both values.
        screenWidth = SystemUtils.getScreenWidth(getActivity());
        aliableAreaX = (int)(screenWidth * singleTapScale);
        view = inflater.inflate(R.layout.fragment_comicbrowser, container, false);
        mainActivity = (Main) getActivity();
        comicProvider = mainActivity.comicProvider;
        _config = mainActivity._config;

        //初始化屏幕亮度
        systemBrightness = SystemUtils.getScreenBrightness(getActivity());
        // A stored value of -1 means no app-specific brightness is saved, so the current system
        // brightness is kept.
        int curBrightness =  AppSettingUtils.getAppBright(getActivity());
        if(curBrightness == -1){
            curBrightness = systemBrightness;
        }
        SystemUtils.setScreenBrightness(getActivity(),curBrightness);

        //初始化历史记录策略
        historyHelper = HistoryHelperFactory.create(_config.PATH_CACHE, comicProvider.getComicUID());
        this.inflater = inflater;
        fragmentManager = getChildFragmentManager();
        // A negative result means this episode has no saved page. Page 0 is then recorded, but
        // realIndex itself stays negative, so the mapping below is skipped and virtualIndex keeps
        // its current value.
        realIndex = historyHelper.getEpisodeLastPage(comicProvider.getEpisodeIndex());
        if (realIndex < 0) {
            historyHelper.setHistory(comicProvider.getEpisodeIndex(), 0);
        }

        // splitTag is fixed here, so a fresh view always starts in SPLIT_DISABLE; the switches
        // below still map every tag value.
        splitTag = SPLIT_DISABLE;
        Log.d(TAG, String.format("realIndex=%d splitTag=%d", realIndex, splitTag));

        // Reduces the three tag values to the two modes the adapters support: both SPLIT_AUTO and
        // SPLIT_ENABLE open in split mode.
        switch (splitTag) {
        case SPLIT_DISABLE:
            splitMode = SPLIT_DISABLE;
            break;
        case SPLIT_AUTO:
        case SPLIT_ENABLE:
            splitMode = SPLIT_ENABLE;
            break;
        default:
            splitMode = SPLIT_DISABLE;
            break;
        }

        // Converts the saved image index into a pager index. For realIndex 4, the result is 4 when
        // not split, 8 for SPLIT_ENABLE (first half of the image) and 9 for SPLIT_AUTO (second
        // half).
        if (realIndex >= 0) {
            switch (splitTag) {
            case SPLIT_DISABLE:
                virtualIndex = realIndex;
                break;
            case SPLIT_ENABLE:
                virtualIndex = realIndex * 2;
                break;
            case SPLIT_AUTO:
                virtualIndex = realIndex * 2 + 1;
                break;
            default:
                virtualIndex = realIndex;
                break;
            }
        }

        // Both tip popups are built once per view creation and reused by the seek bar, bottom-bar
        // drag, lock button and _uiHandler messages.
        View tipDialogView =  inflater.inflate(R.layout.dialog_tip, null);
        tipDialog = new TipPopupWindow(getActivity(),tipDialogView);

        View imageTipDialogView =  inflater.inflate(R.layout.dialog_image_tip, null);
        // The image tip is a square whose side is 35% of the screen width.
        int imageTipWidth = SystemUtils.getScaleScreenWidth(getActivity(), 0.35f);
        imageTipDialog = new ImageTipPopupWindow(getActivity(),imageTipDialogView,imageTipWidth,imageTipWidth);

        // initUI needs view, comicProvider, historyHelper, the popups and virtualIndex, all of
        // which are set above.
        initUI();

        // The notification is only updated when the activity holds a service binder. It shows the
        // book name and the episode number counted from 1.
        if(mainActivity.statusBinder != null){
            mainActivity.statusBinder.getService().updateNotify(comicProvider.getBookName(), String.format("第《%d》章", comicProvider.getEpisodeIndex()+1));
        }

        return view;
    }

    /**
     * <pre>
     * 类名：ComicBrowser, 函数名：initUI
     * 所在类：ComicBrowser
     *
     * 函数描述： 初始化UI
     *
     *
     * 修改备注：无
     *
     * </pre>
     *
     */
    private void initUI() {
        // initUI runs from onCreateView and again from loadNextEpisode and loadPreEpisode. On each
        // run it rebuilds the adapter for the current splitMode and rebinds the views to the
        // current episode and virtualIndex.
        viewpagerComicBrowser = (C4MViewPager) view.findViewById(R.id.viewpager_comicbrowser);
        viewpagerComicBrowser.init(mainActivity,getChildFragmentManager(), splitMode);
        switch (splitMode) {
        case SPLIT_DISABLE:
            adapter = new ComicBrowserAdapterNormal(fragmentManager, viewpagerComicBrowser, getActivity());
            break;
        case SPLIT_ENABLE:
            adapter = new ComicBrowserAdapterSplit(fragmentManager, viewpagerComicBrowser, getActivity());
            break;
        default:
            break;
        }

        // The adapter field is typed by interface but must be a FragmentPagerAdapter subclass for
        // this cast to succeed.
        viewpagerComicBrowser.setAdapter((FragmentPagerAdapter) adapter);

        viewpagerComicBrowser.setOnGestureListener(new IOnGestureListener() {
            @Override
            public boolean OnSingleTap(MotionEvent e) {
                float touchX = e.getX();
                // The seek bar progress is the current page, because bottom-bar dragging and seek
                // tracking move it without necessarily turning the pager.
                virtualIndex = skbPage.getProgress();

                // While the page is zoomed, taps never turn pages and only toggle the toolbars.
                if (!viewpagerComicBrowser.hasZoom()) {
                    int direction = 0;
                    if (touchX <= aliableAreaX) {
                        direction = 1;
                        virtualIndex -= 1;
                        // Turning a page by tap forces the toolbars hidden before the pager moves.
                        changeToolBarVisible(true);
                        viewpagerComicBrowser.setCurrentItem(virtualIndex, true);
                        // A tap before the first page leaves virtualIndex at -1. It is clamped
                        // back to 0 and reported as a border with direction 1, which onPageBorder
                        // treats as moving backwards.
                        if (virtualIndex < 0) {
                            virtualIndex = 0;
                            onPageBorderListener.onPageBorder(virtualIndex, direction);
                        }
                    } else if (touchX >= screenWidth - aliableAreaX) {
                        direction = -1;
                        virtualIndex += 1;
                        changeToolBarVisible(true);
                        viewpagerComicBrowser.setCurrentItem(virtualIndex, true);
                        // A tap past the last page is clamped to count - 1 and reported with
                        // direction -1, which onPageBorder treats as moving forwards. For 20 pages
                        // on page 19, the index becomes 20 and is clamped back to 19.
                        if (virtualIndex >= adapter.getCount()) {
                            virtualIndex = adapter.getCount() - 1;
                            onPageBorderListener.onPageBorder(virtualIndex, direction);
                        }
                    } else {
                        changeToolBarVisible();
                    }
                } else {
                    changeToolBarVisible();
                }
                return true;
            }

            @Override
            public boolean OnDoubleTap(MotionEvent e) {
                // A double tap only forces the toolbars hidden.
                changeToolBarVisible(true);
                return false;
            }

            @Override
            public boolean OnScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Any scroll on the pager also forces the toolbars hidden.
                changeToolBarVisible(true);
                return false;
            }
        });

        skbPage = (SeekBar) view.findViewById(R.id.seekbar_page);
        btnSplit = (ImageButton) view.findViewById(R.id.btn_split);
        btnSplit.setOnClickListener(listenerBtnSplit);

        // Progress runs over zero-based virtual indices, so 20 pager items give a range of 0 to
        // 19.
        skbPage.setMax(adapter.getCount() - 1);
        skbPage.setProgress(virtualIndex);

        listenerSkbPageOnSeekBarChange = new OnSeekBarChangeListener() {
            private boolean isBeginTrack = false;
            // Looked up once, when the listener is created, and reused for every progress update
            // while tracking.
            private TextView messageTextView = (TextView) tipDialog.getContentView().findViewById(R.id.tip_message);
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d(TAG, "onStopTrackingTouch()");
                // The pager only moves when the user lets go; during the drag only the labels and
                // the tip change.
                viewpagerComicBrowser.setCurrentItem(seekBar.getProgress());
                isBeginTrack = false;
                tipDialog.notifyDismiss();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.d(TAG, "onStartTrackingTouch()");
                isBeginTrack = true;
                // The tip shows the current-page label followed by the total label.
                String pageNum = curPageView.getText() + "" + totalPageView.getText();
                tipDialog.setAutoDissmiss(false);
                tipDialog.setTipMessage(pageNum);
                tipDialog.showAtLocation(viewpagerComicBrowser, Gravity.CENTER, 0, 0);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.d(TAG, "onProgressChanged()");
                // Progress set from code, as in onPageChanged or the bottom-bar drag, arrives with
                // fromUser false and is ignored here. Those callers update virtualIndex and the
                // labels themselves.
                if(fromUser){
                    virtualIndex = progress;
                    setCurPageNum(virtualIndex);
                    if(isBeginTrack){
                        String pageNum = curPageView.getText() + "" + totalPageView.getText();
                        if(messageTextView != null){
                            messageTextView.setText(pageNum);
                        }
                    }
                }
            }
        };
        // The seek listener is installed before curPageView is looked up on the first run, and
        // setCurPageNum guards against that null view.
        skbPage.setOnSeekBarChangeListener(listenerSkbPageOnSeekBarChange);

        curPageView = (TextView) view.findViewById(R.id.curPage);
        setCurPageNum(virtualIndex);
        // initUI runs again on every episode change, so the listener lists are cleared before this
        // fragment's listeners are added.
        viewpagerComicBrowser.clearOnPageChangeListener();
        viewpagerComicBrowser.addOnPageChangedListener(onPageChangedListener);
        viewpagerComicBrowser.setCurrentItem(virtualIndex);
        viewpagerComicBrowser.clearOnPageBorderListener();
        viewpagerComicBrowser.addOnPageBorderListener(onPageBorderListener);
        topToolBar = (RelativeLayout) view.findViewById(R.id.topToolBar);
        topToolBar.setOnTouchListener(toolBarTouchListener);
        middleToolBar = (RelativeLayout) view.findViewById(R.id.middleToolBar);
        middleToolBar.setOnTouchListener(toolBarTouchListener);
        bottomToolBar = (RelativeLayout) view.findViewById(R.id.bottomToolBar);
        // Dragging along the bottom toolbar scrubs pages: each flippingUnit pixels of horizontal
        // movement moves the seek bar by one page.
        bottomToolBar.setOnTouchListener(new OnTouchListener() {
            // -1 marks that no drag start has been recorded; ACTION_UP resets it.
            private float firstDownX = -1;
            // This copy of the width is taken when initUI runs and is not updated by
            // onConfigurationChanged.
            private int screenWidth = SystemUtils.getScreenWidth(getActivity());
            {
                // Runs when the listener is created. It builds the text from the adapter count
                // because totalPageView is not yet looked up on the first initUI run.
                String pageNum = generatePageNum(virtualIndex) + generateTotalPageNum(adapter.getCount());
                tipDialog.setTipMessage(pageNum);
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //只有一页时滑动条最大值为0
                int flippingUnit = skbPage.getMax() > 0 ? screenWidth / skbPage.getMax() : 1;
                // Integer division gives 0 when there are more pages than pixels, for example 720
                // / 999; the unit is raised to 1 so the division below stays valid.
                if(flippingUnit == 0){
                    flippingUnit = 1;
                }
                float newX = event.getX();
                // The first event of a drag only records the start position.
                if(firstDownX == -1){
                    firstDownX = newX;
                }
                int curProgress = skbPage.getProgress();
                // For a width of 720 and a max of 19, the unit is 37 px: a move of +80 px gives
                // offset 2, and a move of -80 px truncates to -2.
                int offset = (int) ((newX - firstDownX) / flippingUnit);
                if(Math.abs(offset) >= 1){
                    // SeekBar clamps the new progress to 0..max. The start point moves to newX, so
                    // any leftover pixels below one unit are dropped.
                    skbPage.setProgress(curProgress+offset);
                    firstDownX = newX;

                    tipDialog.setAutoDissmiss(false);
                    if(!tipDialog.isShowing()){
                        tipDialog.showAtLocation(viewpagerComicBrowser, Gravity.CENTER, 0, 0);
                    }

                    // The clamped progress is read back, because setProgress from code does not
                    // reach the seek listener that would otherwise update virtualIndex.
                    virtualIndex = skbPage.getProgress();
                    setCurPageNum(virtualIndex);
                    String pageNum = generatePageNum(virtualIndex) + totalPageView.getText();
                    TextView messageTextView = (TextView) tipDialog.getContentView().findViewById(R.id.tip_message);
                    if(messageTextView != null){
                        messageTextView.setText(pageNum);
                    }
                }
                // Only ACTION_UP ends a drag. The pager then animates to the chosen page and the
                // tip is set to close after a 1000 ms delay.
                switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    firstDownX = -1;
                    virtualIndex = skbPage.getProgress();
                    viewpagerComicBrowser.setCurrentItem(virtualIndex, true);
                    tipDialog.setDelayMillis(1000);
                    tipDialog.notifyDismiss();
                }
                return true;
            }
        });

        //设置漫画名称
        comicName = (TextView) view.findViewById(R.id.comicName);
        comicName.setText(comicProvider.getBookName());
        //设置章节名称
        episodeName = (TextView) view.findViewById(R.id.episodeName);
        episodeName.setText(comicProvider.getEpisodeName());
        //设置漫画总页数
        totalPageView = (TextView) view.findViewById(R.id.totalPage);
        // Must come after totalPageView is found, since setTotalPageNum does nothing while the
        // view is null.
        setTotalPageNum();

        //旋转屏幕按钮
        lockBtn = (ImageButton) view.findViewById(R.id.lockbtn);
        lockBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Locking requests the sensor variant of the current orientation, so the screen
                // can still flip 180 degrees but not switch between portrait and landscape.
                // Unlocking returns to the full sensor. If the orientation is neither landscape
                // nor portrait, no request is made when locking.
                isLockScreen = !isLockScreen;
                if (isLockScreen) {
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    }
                    updateUI(MSG_LOCK_ROATE);
                    imageTipDialog.setImageResId(R.drawable.comicbrowse_lock_btn_bigger);
                    imageTipDialog.setTipMessage("锁定旋转");
                    imageTipDialog.showAtLocation(viewpagerComicBrowser, Gravity.CENTER, 0, 0);
                } else {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                    updateUI(MSG_UNLOCK_ROTE);
                    imageTipDialog.setImageResId(R.drawable.comicbrowse_unlock_btn_bigger);
                    imageTipDialog.setTipMessage("开启旋转");
                    imageTipDialog.showAtLocation(viewpagerComicBrowser, Gravity.CENTER, 0, 0);
                }
            }
        });
        brightBtn = (ImageButton) view.findViewById(R.id.btn_bright);
        brightBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // A new brightness dialog is created on every click.
                BrightnessCtrlDialog brightCtrlDialog = new BrightnessCtrlDialog(getActivity(), R.style.brightdialog);
                brightCtrlDialog.show();
            }
        });
        backBtn = (Button) view.findViewById(R.id.btn_back);
        backBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The share popup is closed before the activity switches to the episode list.
                dissmisWeiboWindow();
                mainActivity = (Main) getActivity();
                mainActivity.loadEpisodeList();
            }
        });
        shareBtn = (ImageButton) view.findViewById(R.id.btn_share);
        shareBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The popup built on the first click is reused by later clicks in this fragment.
                if (weiboShareDialog == null) {
                    View shareWindowView =  inflater.inflate(R.layout.dialog_weiboshare, null);
                    weiboShareDialog = new WeiboSharePopupWindow(getActivity(),shareWindowView,LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
                }
                if (!weiboShareDialog.isShowing()) {
                    weiboShareDialog.showAsDropDown(shareBtn);

                    weiboShareDialog.setShare2SinaListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Log.d("WEIBO", "新浪微博");
                            dissmisWeiboWindow();
                            mainActivity = (Main) getActivity();
                            mainActivity.loadComicShare();
                            // Target 0 here and 1 below select the share agent. The share page
                            // also receives virtualIndex with splitMode, so it can read the page
                            // index in the current mode.
                            mainActivity.getComicShare().setWeiboAgent(0);
                            mainActivity.getComicShare().setPageIndex(virtualIndex);
                            mainActivity.getComicShare().setSplitMode(splitMode);
                        }
                    });
                    weiboShareDialog.setShare2TencentListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Log.d("WEIBO", "腾讯微博");
                            dissmisWeiboWindow();
                            mainActivity = (Main) getActivity();
                            mainActivity.loadComicShare();
                            mainActivity.getComicShare().setWeiboAgent(1);
                            mainActivity.getComicShare().setPageIndex(virtualIndex);
                            mainActivity.getComicShare().setSplitMode(splitMode);
                        }
                    });
                    // Called after both target listeners are set, so that the popup views are
                    // bound to them.
                    weiboShareDialog.bindOnClickListener();
                } else {
                    // A second click while the popup is showing closes it.
                    weiboShareDialog.dismiss();
                }
            }
        });

    }

    /**
    * <pre>
    * 类名：ComicBrowser, 函数名：loadNextEpisode
    * 所在类：ComicBrowser
    *
    * 函数描述： 载入下一章
    *
    * 所需参数：
    *
    * 修改备注：无
    * @return void
    *
    * </pre>
    */
    private void loadNextEpisode(){
        Log.d(TAG, "载入下一章");
        // Callers check that a next episode exists; this method does not check the bounds itself.
        comicProvider.setEpisodeIndex(comicProvider.getEpisodeIndex()+1);
        realIndex = 0;
        virtualIndex = 0;
        // The new episode starts at page 0, and that position is written to history before the UI
        // is rebuilt.
        historyHelper.setHistory(comicProvider.getEpisodeIndex(), realIndex);
        initUI();
        // The episode-name tip is posted after initUI, so it appears over the rebuilt pager.
        updateUI(MSG_SHOW_EPISODE_NAME);
    }

    /**
    * <pre>
    * 类名：ComicBrowser, 函数名：loadPreEpisode
    * 所在类：ComicBrowser
    *
    * 函数描述： 载入上一章
    *
    * 所需参数：
    *
    * 修改备注：无
    * @return void
    *
    * </pre>
    */
    private void loadPreEpisode(){
        Log.d(TAG, "载入上一章");
        // Callers check that the episode index is at least 1.
        comicProvider.setEpisodeIndex(comicProvider.getEpisodeIndex()-1);
        // Opens the previous episode on its last image. With 12 images, realIndex becomes 11 and,
        // in split mode, virtualIndex becomes 22, the first half of that image.
        realIndex = comicProvider.getImageSize()-1;
        switch (splitMode) {
        case SPLIT_DISABLE:
            virtualIndex = realIndex;
            break;
        case SPLIT_ENABLE:
            virtualIndex = realIndex*2;
            break;
        default:
            break;
        }
        historyHelper.setHistory(comicProvider.getEpisodeIndex(), realIndex);
        initUI();
        updateUI(MSG_SHOW_EPISODE_NAME);
    }

    /**
     * Assigned in initUI; a new listener object is created on each run.
     */
    private OnSeekBarChangeListener listenerSkbPageOnSeekBarChange = null;

    IOnPageChangedListener onPageChangedListener = new IOnPageChangedListener() {

        // Called by the pager whenever the page changes. It derives both indices from the
        // position, writes the image index to history, and syncs the seek bar, label and toast.
        @Override
        public void onPageChanged(int position, int pageStatus) {
            if (splitMode == SPLIT_DISABLE) {
                realIndex = position;
                virtualIndex = realIndex;
                historyHelper.setHistory(comicProvider.getEpisodeIndex(), realIndex);
            } else if (splitMode == SPLIT_ENABLE) {
                // In split mode each image takes two positions, so position 7 gives realIndex 3
                // and virtualIndex 7. History always stores the image index, so the saved position
                // does not depend on the mode.
                realIndex = position/2;
                virtualIndex = position;
                if(virtualIndex % 2 == 0){
                    historyHelper.setHistory(comicProvider.getEpisodeIndex(), realIndex);
                }else{
                    historyHelper.setHistory(comicProvider.getEpisodeIndex(), realIndex);
                }
            }

            // Setting progress from code does not count as a user change, so the seek listener
            // does not feed this value back.
            skbPage.setProgress(virtualIndex);
            setCurPageNum(virtualIndex);
            // The toast is only shown while the toolbars are hidden.
            showToastPageNum();
        }
    };

    IOnPageBorderListener onPageBorderListener = new IOnPageBorderListener() {
        @Override
        public void onPageBorder(int position,float direction) {
            Log.d(TAG, String.format("onPageBorder(): direction=%f",direction));
            // With fewer than 2 pages, the first and last page are the same, so only the direction
            // can decide which way to go. At either end of the episode list nothing happens and no
            // tip is shown.
            if(adapter.getCount() < 2){
                if(direction < 0){
                    if(comicProvider.getEpisodeIndex() < comicProvider.getEpisodeSize() - 1){
                        loadNextEpisode();
                    }
                }else if(direction > 0){
                    if(comicProvider.getEpisodeIndex() >= 1){
                        loadPreEpisode();
                    }
                }
            }else{
                // The end of an episode is checked with the field virtualIndex, and the start with
                // the reported position. When no episode follows, the last-episode tip is shown,
                // and when none precedes, the first-episode tip.
                if (virtualIndex == adapter.getCount() - 1) {
                    if(comicProvider.getEpisodeIndex() < comicProvider.getEpisodeSize() - 1){
                        loadNextEpisode();
                    }else{
                        updateUI(MSG_IS_LAST_EPISODE);
                    }
                }else if(position == 0){
                    if(comicProvider.getEpisodeIndex() >= 1){
                        loadPreEpisode();
                    }else{
                        updateUI(MSG_IS_FIRST_EPISODE);
                    }
                }
            }
        }
    };

    /**
     * <pre>
     * 类名：ComicBrowser, 变量名：_uiHandler
     * 所在类：ComicBrowser
     *
     * 变量描述： UI线程更新消息处理器
     *
     * 修改备注：无
     *
     * </pre>
     */
    private Handler _uiHandler = new Handler() {
        // Runs each message posted by updateUI, on the looper of the thread that created this
        // handler. Handling is queued, so it runs after the current callback returns.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_SPLIT_ENABLE:
                btnSplit.setImageResource(R.drawable.btn_split_splited);
                imageTipDialog.setImageResId(R.drawable.comicbrowse_btn_splited_bigger);
                imageTipDialog.setTipMessage("开启强制分页");
                imageTipDialog.showAtLocation(viewpagerComicBrowser, Gravity.CENTER, 0, 0);
                // By the time this runs, listenerBtnSplit has already installed the new adapter,
                // so the total reflects the new page count.
                setTotalPageNum();
                break;
            case MSG_SPLIT_DISABLE:
                btnSplit.setImageResource(R.drawable.btn_split_unsplit);
                imageTipDialog.setImageResId(R.drawable.comicbrowse_btn_unsplit_bigger);
                imageTipDialog.setTipMessage("关闭强制分页");
                imageTipDialog.showAtLocation(viewpagerComicBrowser, Gravity.CENTER, 0, 0);
                setTotalPageNum();
                break;
            case MSG_SET_CURPAGE:
                setCurPageNum(virtualIndex);
                break;
            case MSG_UNLOCK_ROTE:
                lockBtn.setImageResource(R.drawable.comicbrowse_unlock_btn_normal);
                break;
            case MSG_LOCK_ROATE:
                lockBtn.setImageResource(R.drawable.comicbrowse_lock_btn_normal);
                break;
            case MSG_SHOW_EPISODE_NAME:
                // The episode-name tip closes itself after 2000 ms.
                tipDialog.setAutoDissmiss(true);
                tipDialog.setTipMessage(comicProvider.getEpisodeName());
                tipDialog.setDelayMillis(2000);
                tipDialog.showAtLocation(viewpagerComicBrowser, Gravity.CENTER, 0, 0);
                break;
            case MSG_IS_LAST_EPISODE:
                tipDialog.setAutoDissmiss(true);
                tipDialog.setTipMessage("您已经看完了");
                tipDialog.showAtLocation(viewpagerComicBrowser, Gravity.CENTER, 0, 0);
                break;
            case MSG_IS_FIRST_EPISODE:
                tipDialog.setAutoDissmiss(true);
                tipDialog.setTipMessage("没有上一章了");
                tipDialog.showAtLocation(viewpagerComicBrowser, Gravity.CENTER, 0, 0);
                break;
            default:
                break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * <pre>
     * 类名：ComicBrowser, 变量名：listenerBtnSplit
     * 所在类：ComicBrowser
     *
     * 变量描述： 切换分割模式时间监听者
     *
     * 修改备注：无
     *
     * </pre>
     */
    OnClickListener listenerBtnSplit = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (splitMode) {
            case SPLIT_DISABLE:
                adapter = new ComicBrowserAdapterSplit(fragmentManager, viewpagerComicBrowser, getActivity());
                splitMode = SPLIT_ENABLE;
                virtualIndex = realIndex * 2;
                // The icon and total-page update is posted rather than run here. By the time it
                // runs, the adapter and count below are already set.
                updateUI(MSG_SPLIT_ENABLE);
                break;
            case SPLIT_ENABLE:
                adapter = new ComicBrowserAdapterNormal(fragmentManager, viewpagerComicBrowser, getActivity());
                splitMode = SPLIT_DISABLE;
                virtualIndex = realIndex;
                updateUI(MSG_SPLIT_DISABLE);
                break;
            default:
                break;
            }
            viewpagerComicBrowser.setAdapter((FragmentPagerAdapter) adapter);

            // The pager is re-initialised with the new mode after the adapter is set, then moved
            // to the mapped page.
            viewpagerComicBrowser.init(mainActivity,getChildFragmentManager(),splitMode);
            viewpagerComicBrowser.setCurrentItem(virtualIndex);
            // The seek bar range is reset to the new adapter's count, for example from 0..19 to
            // 0..39 when 20 images are split.
            skbPage.setMax(adapter.getCount() - 1);
            skbPage.setProgress(virtualIndex);
        }
    };

    /**
     * <pre>
     * 类名：ComicBrowser, 函数名：updateUI
     * 所在类：ComicBrowser
     *
     * 函数描述： 发送UI线程更新消息
     *
     * 参数：@param msgCode
     *
     * 修改备注：无
     * @return void
     *
     * </pre>
     */
    private void updateUI(int msgCode) {
        // Posting lets callers in gesture and click handlers queue UI changes, which _uiHandler
        // then applies in the order posted.
        Message msg = new Message();
        msg.what = msgCode;
        _uiHandler.sendMessage(msg);
    }

    /**
     * <pre>
     * 类名：ComicBrowser, 函数名：generatePageNum
     * 所在类：ComicBrowser
     *
     * 函数描述： 生成页码
     *
     * 所需参数：
     * 所需参数：@param index 当前页码
     * 所需参数：@return 页码字串
     *
     * 修改备注：无
     * @return String
     *
     * </pre>
     */
    private String generatePageNum(int index) {
        // The index is zero-based and shown from 1, so index 4 displays as page 5.
        return "第" + (index + 1);
    }

    /**
     * <pre>
     * 类名：ComicBrowser, 函数名：generateTotalPageNum
     * 所在类：ComicBrowser
     *
     * 函数描述： 生成总页数字串
     *
     * 所需参数：
     * 所需参数：@param total 总页数
     * 所需参数：@return
     *
     * 修改备注：无
     * @return String
     *
     * </pre>
     */
    private String generateTotalPageNum(int total) {
        // The total is placed after a slash, so together with generatePageNum the label reads
        // current/total with a page suffix.
        return "/" + (total) + "页";
    }

    /**
     * <pre>
     * 类名：ComicBrowser, 函数名：setCurPageNum
     * 所在类：ComicBrowser
     *
     * 函数描述： 设置当前页码
     *
     * 所需参数：
     * 所需参数：@param pageIndex 当前页码
     *
     * 修改备注：无
     * @return void
     *
     * </pre>
     */
    private void setCurPageNum(int pageIndex) {
        // Listeners can call this before initUI has found the view; in that case nothing is shown.
        if (curPageView != null)
            curPageView.setText(generatePageNum(pageIndex));
    }

    /**
     * <pre>
     * 类名：ComicBrowser, 函数名：setTotalPageNum
     * 所在类：ComicBrowser
     *
     * 函数描述： 设置页面总数
     *
     *
     * 修改备注：无
     * @return void
     *
     * </pre>
     */
    private void setTotalPageNum() {
        // The count is in pager items, so in split mode the total is twice the number of images.
        if (totalPageView != null)
            totalPageView.setText(generateTotalPageNum(adapter.getCount()));
    }

    /**
     * <pre>
     * 类名：ComicBrowser, 函数名：changeToolBarVisible
     * 所在类：ComicBrowser
     *
     * 函数描述： 转换上下工具栏的隐藏、显示模式
     *
     *
     * 修改备注：无
     * @return void
     *
     * </pre>
     */
    private void changeToolBarVisible() {
        // Hiding also closes the share popup, and showing cancels any page toast, since the
        // visible toolbar already shows the page.
        isHiddenToolBar = !isHiddenToolBar;
        int visibility = View.VISIBLE;
        if (isHiddenToolBar){
            visibility = View.GONE;
            dissmisWeiboWindow();
        }else{
            C4mToast.cancel();
        }

        // Before initUI has found all three bars, only the flag changes.
        if (topToolBar != null && middleToolBar != null && bottomToolBar != null) {
            topToolBar.setVisibility(visibility);
            middleToolBar.setVisibility(visibility);
            bottomToolBar.setVisibility(visibility);
        }
    }

    /**
     * Toggles only when the current state differs from the requested one. With the bars visible,
     * passing true hides them; with the bars already hidden, passing true does nothing.
     */
    private void changeToolBarVisible(boolean changeToHidden){
        if (!isHiddenToolBar == changeToHidden) {
            changeToolBarVisible();
        }
    }

    /**
    * <pre>
    * 类名：ComicBrowser, 函数名：showToastPageNum
    * 所在类：ComicBrowser
    *
    * 函数描述： 工具栏隐藏时以Toast显示当前页码
    *
    * 所需参数：
    *
    * 修改备注：无
    * @return void
    *
    * </pre>
    */
    private void showToastPageNum(){
        // The page is only shown as a toast while the toolbars are hidden; otherwise the labels on
        // the toolbar already show it.
        if(isHiddenToolBar){
            C4mToast.setGravity(Gravity.BOTTOM, 0, 0);
            if(curPageView != null && totalPageView != null)
                C4mToast.showToast(getActivity(), curPageView.getText() + "" + totalPageView.getText(), 2000);
        }
    }

    /**
     * Consumes every touch on the top and middle toolbars, so touches there are not passed on to
     * views behind them.
     */
    private OnTouchListener toolBarTouchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    };

    /**
     * <pre>
     * 类名：ComicBrowser, 函数名：isUserOpenRotate
     * 所在类：ComicBrowser
     *
     * 函数描述： 判断系统是否允许自动旋转
     *
     * 所需参数：@return
     *
     * 修改备注：无
     * @return boolean
     *
     * </pre>
     */

    private boolean isUserOpenRotate() {
        // Starts true, so if the system rotation setting cannot be found, auto-rotation is treated
        // as enabled.
        boolean set = true;
        try {
            // The setting is 1 when the system allows rotation by accelerometer; any other value
            // counts as disabled.
            if (Settings.System.getInt(getActivity().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION) == 1) {
                set = true;
            } else {
                set = false;
            }
        } catch (SettingNotFoundException e) {
            e.printStackTrace();
        }
        return set;
    }

    /**
     * <pre>
     * 类名：ComicBrowser, 函数名：dissmisWeiboWindow
     * 所在类：ComicBrowser
     *
     * 函数描述： 撤销微博分享窗口
     *
     *
     * 修改备注：无
     * @return void
     *
     * </pre>
     */
    public void dissmisWeiboWindow() {
        // Does nothing if the popup was never created or is already closed.
        if (weiboShareDialog != null && weiboShareDialog.isShowing()) {
            weiboShareDialog.dismiss();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The history is saved each time the fragment pauses, so positions written by
        // onPageChanged and the episode loaders are stored.
        historyHelper.save();
    }

    @Override
    public void onResume() {
        // Each resume resets the lock state from the system rotation setting, replacing any state
        // the user chose with the lock button.
        isUserOpenRotate = isUserOpenRotate();
        isLockScreen = !isUserOpenRotate;
        if (isLockScreen) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
            updateUI(MSG_LOCK_ROATE);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            updateUI(MSG_UNLOCK_ROTE);
        }

        super.onResume();
        // Hides the soft keyboard if a focused view with a window token exists when the browser
        // resumes.
        keyboard = (InputMethodManager) mainActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (keyboard != null && mainActivity.getCurrentFocus() != null) {
            if (mainActivity.getCurrentFocus().getWindowToken() != null) {
                keyboard.hideSoftInputFromWindow(mainActivity.getCurrentFocus().getWindowToken(), 0);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Restores the system brightness saved in onCreateView, so the app brightness only applies
        // while the browser exists.
        SystemUtils.setScreenBrightness(getActivity(), systemBrightness);
        dissmisWeiboWindow();
        C4mToast.cancel();
        super.onDestroy();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reads the new display size, stores it through SystemUtils and recomputes the tap zones.
        // For a new width of 1280, aliableAreaX becomes 384.
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int h = dm.heightPixels;
        int w = dm.widthPixels;
        SystemUtils.setScreenSize(getActivity(), w, h);
        screenWidth = w;
        aliableAreaX = (int)(screenWidth * singleTapScale);
        // The share popup is closed because its position was based on the old layout.
        dissmisWeiboWindow();
        for(int i=0;i<onConfigurationChangedListenerList.size();i++){
            onConfigurationChangedListenerList.get(i).run(newConfig);
        }
    }

    public void addOnConfigurationChangedListener(OnConfigurationChangedRunnable runnable){
        // No duplicate check is made, so adding the same runnable twice makes it run twice on each
        // change.
        onConfigurationChangedListenerList.add(runnable);
    }
}
