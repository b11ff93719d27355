/*
 * Shows one level of a file listing in a RecyclerView and runs everything around it: folder
 * navigation, selection and filter modes, per-item actions, and a buffer of collected paths that
 * can be copied, moved or deleted in bulk. The prefix of the path in the fragment arguments picks
 * one of three roles (explorer, target-folder picker or buffer view), and that role decides the
 * options menu, the title and which buffer controls appear. Entering a folder saves the current
 * adapter and scroll state on mAdapterStack and pushes a back-key interrupter. Child screens for
 * actions, renaming, new folders, filtering, picking a target and viewing the buffer are added as
 * fragments; each reports its result by writing into its own argument bundle, and an interrupter
 * pushed here reads that bundle later. File operations report progress through FileOperator
 * listeners, and every view update they cause is posted to the main-thread mUIHandler, which also
 * queues the info banner shown after a pull-to-refresh.
 */
package com.braratec.apps.finder.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braratec.apps.finder.R;
import com.braratec.apps.finder.data.BufferDataManager;
import com.braratec.apps.finder.data.FileOperator;
import com.braratec.apps.finder.utils.UiUtils;
import com.braratec.apps.lib.storage.StorageDeviceManager;
import com.braratec.apps.lib.ui.BackStackHandler;
import com.braratec.apps.lib.ui.BaseActivity;
import com.braratec.apps.lib.util.ColorUtils;
import com.braratec.apps.lib.util.CostCounter;
import com.obtevo.MyProDialog;
import com.dk.animation.effect.BaseItemAnimator;
import com.dk.animation.effect.PackageAnimator;
import com.dk.animation.effect.in.AlphaIn;
import com.dk.animation.effect.out.AlphaOut;
import com.getbase.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class FileFragment extends BaseFragment{

    public final static  boolean DEBUG = false;
    public final static String TAG = "ff";

    /**
     * Set in onCreate only when the host activity implements BackStackHandler, yet onCreate,
     * onDestroy and every interrupter push or pop use it directly, so the host activity has to
     * implement that interface.
     */
    private BackStackHandler mBackStackHandler = null;
    private ExplorerAdapter mAdapter;
    private RecyclerView mRecyclerView;
    /**
     * Selection mode for the whole fragment. It is handed to every adapter created or restored
     * here, so entering a subfolder or going back keeps the same mode; isSelMode compares it with
     * MODE_NORMAL.
     */
    private int mMode = ExplorerAdapter.MODE_NORMAL;
    private String mPath = null;
    /**
     * In a target picker, the id of the action that opened it: a single-item copyto or moveto id,
     * or one of the buffer menu ids. Only updateActionBarTitle reads it, to choose the title.
     */
    private int mAction = 0;

    /**
     * Built in onCreate with three spans and used when the adapter style is 0; the list manager
     * below is used for style 1.
     */
    private GridLayoutManager mGridLayoutManager;

    private LinearLayoutManager mListLayoutManager;

    private BaseActivity mActivity;

    /**
     * Mask of the options-menu items the adapter's UI settings allow, checked at the end of
     * onPrepareOptionsMenu: bit 0 style, bit 1 edit, bit 2 filter, bit 3 create, bit 4 select-all,
     * bit 5 done. The default 1|2|4|8 = 15 leaves bits 4 and 5 clear, so select-all and done stay
     * hidden until a "ui.me" setting supplies a mask that has them set.
     */
    private int mMenuMask = 1|(1<<1)|(1<<2)|(1<<3);
    
    /**
     * Labels for the long-press action list. Entry i pairs with mIds[i]; ActionFragment reports
     * the chosen index under "r", and startActions maps it back through mIds, so both arrays must
     * keep the same order and length.
     */
    private final static int[] mNamesResId = {
    	R.string.menu_delete,
    	R.string.menu_rename,
    	R.string.menu_copyto,
    	R.string.menu_moveto,
    };
    
    private final static int[] mIds = {
    	R.id.delete,
    	R.id.rename,
    	R.id.copyto,
    	R.id.moveto,
    };
    
    private TextView mInfoTv;

    private View mTop;

    /**
     * Info banner whose height showInfo animates between 0 and the height of mTop; mInfoTv holds
     * its text.
     */
    private View mInfo;
    
    private View mRoot;

    /**
     * Slide-in for the buffer menu, built in onCreate before any view exists and started in
     * onViewCreated on the buffer screen.
     */
    private TranslateAnimation bufferMenuAnim;

    private LinearLayout bufferMenu;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    private ValueAnimator mColorAnimator;

    private int mOldColor;

    private int mCurColor;

    /**
     * Paths held in the buffer, files first and then folders, filled only on the buffer screen by
     * mBufferListener.onRegistered. Bulk copy, move and delete read it when mBufferAr is
     * BUFF_AR_DAF.
     */
    private List<String> bufferSrcs;

    private FloatingActionButton mBufferActionButton;

    /**
     * True only for the fragment opened by startBuffer. It shows the buffer menu, lifts the list
     * above it, and lets finished bulk operations reveal finishLayout.
     */
    private boolean isOpenBuffer;

    private FrameLayout finishLayout;

    private View mExplorer;

    /**
     * Role of this fragment, chosen from the path prefix in onCreate. The field's default of 0
     * matches none of the three constants, and then the options menu stays empty and the title is
     * the adapter's current name.
     */
    private static final int FRAGMENT_TYPE_BUFFER = 3;
	private static final int FRAGMENT_TYPE_EXPLORER = 1;
	private static final int FRAGMENT_TYPE_TARGET = 2;
	private int mFragmentType;
    /**
     * Adapter position of the item whose context menu was opened last; -1 until one is opened.
     */
    private int mPositionContextMenu = -1;

    public FileFragment(){
    	
    }

    /**
     * The start offset is the display height, so the menu begins fully below the screen on any
     * device; with a 1920 px tall display it travels from 1920 px below its place to its place
     * over 500 ms.
     */
    private void initAnim() {
		DisplayMetrics metrics = new DisplayMetrics();
		int scrHeight = getResources().getDisplayMetrics().heightPixels;
		bufferMenuAnim = new TranslateAnimation(0,0, scrHeight, 0);
		bufferMenuAnim.setDuration(500);
    }

    /**
     * Builds a grow animator (200 ms, 0 up to tarHeight) and a shrink animator (500 ms, back down
     * to 0) for the info banner and hands both to mUIHandler instead of starting them, so banners
     * requested in quick succession run one after another rather than writing the same layout
     * params at once.
     */
    private void showInfo(final String info){
    	final ViewGroup.LayoutParams pTop = mTop.getLayoutParams();
    	final ViewGroup.LayoutParams pInfo = mInfo.getLayoutParams();

    	ValueAnimator showAnimator = ValueAnimator.ofFloat(0, 1);
    	// Read once, when the banner is requested; the banner height is the animated fraction
    	// times this, so halfway through a 120 px target the banner is 60 px tall.
    	final int tarHeight = pTop.height;
    	showAnimator.setDuration(200);

    	showAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator animation) {
				Float v = (Float) animation.getAnimatedValue();
				pInfo.height = (int) (v*tarHeight);
				mInfo.setLayoutParams(pInfo);
			}
		});

    	showAnimator.addListener(new Animator.AnimatorListener() {
			public void onAnimationStart(Animator animation) {
				// The text is set when this banner's grow animation actually starts, so a banner
				// waiting behind another one does not replace the visible text early.
				mInfoTv.setText(info);
			}
			public void onAnimationRepeat(Animator animation) {
			}
			public void onAnimationEnd(Animator animation) {
				// Ending and cancelling both stop the refresh spinner, which the pull gesture that
				// led to showInfo left running.
				mSwipeRefreshLayout.setRefreshing(false);
			}
			public void onAnimationCancel(Animator animation) {
				mSwipeRefreshLayout.setRefreshing(false);
			}
		});
    	showAnimator.setInterpolator(new AccelerateInterpolator(0.2f));

    	ValueAnimator hideAnimator = ValueAnimator.ofFloat(1, 0);
    	hideAnimator.setDuration(500);
    	hideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator animation) {
				Float v = (Float) animation.getAnimatedValue();
				pInfo.height = (int) (v*tarHeight);
				mInfo.setLayoutParams(pInfo);
			}
		});

    	hideAnimator.addListener(new Animator.AnimatorListener() {
			public void onAnimationStart(Animator animation) {
			}
			public void onAnimationRepeat(Animator animation) {
			}
			public void onAnimationEnd(Animator animation) {
				mSwipeRefreshLayout.setRefreshing(false);
			}
			public void onAnimationCancel(Animator animation) {
				mSwipeRefreshLayout.setRefreshing(false);
			}
		});
    	hideAnimator.setInterpolator(new AccelerateInterpolator(0.2f));

    	InfoData dat = new InfoData("test", showAnimator, hideAnimator);
    	// Sent as a message rather than started here so UIHandler's state machine can hold this
    	// banner back while another is still on screen.
    	Message message = mUIHandler.obtainMessage(UIHandler.MSG_SHOW);
    	message.obj = dat;
    	mUIHandler.sendMessage(message);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // mBundle is the very object the opener passed to setArguments. A picker writes its chosen
        // folder into it under "r", and that is how the opening fragment receives the result.
        mBundle = getArguments();

        initAnim();

        if (mBundle != null) {
            mPath = mBundle.getString("action.open.explorer.open.path");
            mAction = mBundle.getInt("action.open.target.action.type",0);
            isOpenBuffer = mBundle.getBoolean("action.open.type.buffer",false);
        }

        if (mPath != null) {
        	if (mPath.startsWith("buff://")) {
        		mShowState = false;
        		mFragmentType = FRAGMENT_TYPE_BUFFER;
        	} else if(mPath.startsWith("file://")) {
        		mFragmentType = FRAGMENT_TYPE_EXPLORER;
        	} else if(mPath.startsWith("scan://")){
        		if (mPath.equals("scan://SEL")) {
            		mFragmentType = FRAGMENT_TYPE_TARGET;
        		} else {
            		mFragmentType = FRAGMENT_TYPE_EXPLORER;
        		}
        	} else if(mPath.startsWith("fdir://")) {
        		mFragmentType = FRAGMENT_TYPE_TARGET;
        	}
        } else {
    		mFragmentType = FRAGMENT_TYPE_EXPLORER;
    	}

        mActivity = (BaseActivity)getActivity();

        // Registered here and unregistered in onDestroy, so buffer changes update the badge for as
        // long as the fragment exists, including while a child fragment covers it.
        BufferDataManager.getInstance(mActivity).register(mBufferListener);

        // mOldColor and mCurColor start equal, so the first onColorChanged animates only when the
        // current mode needs a different color.
        mCurColor = mActivity.getResources().getColor(R.color.actionbar_bg);

        mOldColor = mCurColor;

        // One animator reused for every color change: each frame blends from mOldColor to
        // mCurColor by the animated fraction and paints both the action bar and the status bar.
        // onColorChanged sets the two ends before smoothColor restarts it.
        mColorAnimator = ValueAnimator.ofFloat(0, 1);
        mColorAnimator.setDuration(500);
        mColorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator animation) {
				Float v = (Float) animation.getAnimatedValue();
				int color = ColorUtils.caculateColor(mOldColor, mCurColor, v);
		    	mActivity.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(color));
				mActivity.onStatusBarColor(color);
			}
		});

        if (mActivity instanceof BackStackHandler) {
            mBackStackHandler = (BackStackHandler)mActivity;
        }


        mUIHandler = new UIHandler();

        // Both managers live as long as the fragment and are swapped onto mRecyclerView according
        // to the adapter's style.
        mGridLayoutManager = new InternalGridLayoutManager(mActivity, 3, mOnAdapterChangedListener);
        mListLayoutManager = new InternalLinearLayoutManager(mActivity, mOnAdapterChangedListener);

        // Without this the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are never
        // called.
        setHasOptionsMenu(true);

        // The title is refreshed on every push and pop of the handler's back stack; the entry
        // count taken next is the baseline mFragmentStackListener compares against.
        mBackStackHandler.addBackStackStateListener(mBackStackStateListener);
        mFragmentStackCount = mActivity.getSupportFragmentManager().getBackStackEntryCount();
    }

    private int mFragmentStackCount;

	/**
	 * Acts only when the fragment back stack shrinks: the FileFragment now in R.id.ff_fragment
	 * refreshes its title. Going from 3 entries to 2 refreshes it; going from 2 to 3 only records
	 * the new count.
	 */
	private FragmentManager.OnBackStackChangedListener mFragmentStackListener = new FragmentManager.OnBackStackChangedListener() {
		
		public void onBackStackChanged() {
			int count = mActivity.getSupportFragmentManager().getBackStackEntryCount();
			if (mFragmentStackCount > count) {
				FileFragment f = (FileFragment) mActivity.getSupportFragmentManager().findFragmentById(R.id.ff_fragment);
				if (f != null) {
					f.updateActionBarTitle();
				}
			}
			mFragmentStackCount = count;
		}
	};

	private BufferDataManager.BufferListener mBufferListener = new BufferDataManager.BufferListener() {
		
		// Snapshots the buffer contents for the buffer screen only; fragments in other roles
		// ignore this call.
		public void onRegistered(Set<String> files, Set<String> dirs) {
			if (isOpenBuffer) {
				bufferSrcs = new ArrayList<String>();
				bufferSrcs.addAll(files);
				bufferSrcs.addAll(dirs);
			}
		}
		
		// Runs on the main thread because it touches the badge button. A non-empty buffer shows
		// the button with the total count drawn as its icon and plays the shake animation with one
		// repeat, e.g. 2 files and 3 folders give the label "5"; an empty buffer hides the button.
		public void onBufferChanged(final Set<String> files, final Set<String> dirs) {
			mUIHandler.post(new Runnable() {
				
				public void run() {
					int totalSize = files.size()+dirs.size();
					if (totalSize > 0) {
						if (mBufferActionButton.getVisibility() != View.VISIBLE) {
							mBufferActionButton.setVisibility(View.VISIBLE);
							mBufferActionButton.invalidate();
						}
						mBufferActionButton.clearAnimation();
						mBufferActionButton.setIconDrawable(getTextDrawable(mActivity,String.valueOf(totalSize)));
						ObjectAnimator animator = AnimationUtil.shake(mBufferActionButton);
						animator.setRepeatCount(1);
						animator.start();
					} else {
						mBufferActionButton.setVisibility(View.GONE);
					}
				}
			});
		}
	};
    
    /**
     * Keeps the action bar title in step with every push and pop of the activity's back stack,
     * whichever screen caused it.
     */
    private BackStackHandler.BackStackStateListener mBackStackStateListener = new BackStackHandler.BackStackStateListener() {
        
        @Override
        public void onBackStackPushed(BackStackHandler.BackKeyInterrupter interrupter, int backStackSize) {
            updateActionBarTitle();
        }
        
        @Override
        public void onBackStackPoped(BackStackHandler.BackKeyInterrupter interrupter, int backStackSize) {
            updateActionBarTitle();
        }
    };

    private interface OnAdapterChangedListener {
        void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter);
    }
    
    private OnAdapterChangedListener mOnAdapterChangedListener = new OnAdapterChangedListener() {
        
        @Override
        public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
            
        }
    };
    private Bundle mBundle = null;
    
    private class InternalLinearLayoutManager extends LinearLayoutManager {
        private OnAdapterChangedListener mListener = null;

        public InternalLinearLayoutManager(Context context, OnAdapterChangedListener listener) {
            super(context);
            mListener = listener;
        }
        
        @Override
        public void onAdapterChanged(RecyclerView.Adapter oldAdapter,
                RecyclerView.Adapter newAdapter) {
            super.onAdapterChanged(oldAdapter, newAdapter);
        }
    }
    
    private class InternalGridLayoutManager extends GridLayoutManager {

        private OnAdapterChangedListener mListener = null;

        public InternalGridLayoutManager(Context context, int spanCount, OnAdapterChangedListener listener) {
            super(context, spanCount);
            mListener = listener;
        }

        @Override
        public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
            super.onAdapterChanged(oldAdapter, newAdapter);
        }
    }

    /**
     * Bound to the main looper, so runnables posted from file-operation callbacks and from the
     * refresh listener touch views on the UI thread; it also runs the info banner state machine.
     */
    private Handler mUIHandler;

	/**
	 * Passed to every adapter this fragment creates; onCreate clears it only for the buffer view.
	 */
	private boolean mShowState = true;

    /**
     * Settings and title are reapplied each time the fragment returns to the front, because child
     * fragments set their own action bar title while they are shown.
     */
    @Override
    public void onResume(){
        super.onResume();
        applyUISettingsChanged();
        updateActionBarTitle();
    }
    
    @Override
    public void onPause(){
    	super.onPause();
    }

    @Override
    public void onDestroyView(){
    	super.onDestroyView();
    }

    /**
     * Undoes both registrations made in onCreate, so neither the back stack handler nor the buffer
     * manager keeps calling into a destroyed fragment.
     */
    @Override
    public void onDestroy() {
        mBackStackHandler.removeBackStackStateListener(mBackStackStateListener);
        BufferDataManager.getInstance(mActivity).unregister(mBufferListener);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfiguration){
        super.onConfigurationChanged(newConfiguration);
    }

    @Override
    public void onDetach(){
        super.onDetach();
    }
    
    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.file_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fades list items in and out, with 300 ms for adds, moves and removals.
        mAnimator = new PackageAnimator(new AlphaIn(),new AlphaOut());
        mAnimator.setAddDuration(300);
        mAnimator.setMoveDuration(300);
        mAnimator.setRemoveDuration(300);
        mInfo = view.findViewById(R.id.ff_info);
        mExplorer = view.findViewById(R.id.explorer);
        mTop = view.findViewById(R.id.ff_top);
        mInfoTv = (TextView) view.findViewById(R.id.info);

        finishLayout = (FrameLayout) view.findViewById(R.id.finish_layout);
        bufferMenu = (LinearLayout) view.findViewById(R.id.buffer_view_menu);

        // Each buffer action has a button and a surrounding layout; both get the same listener,
        // and bufferMenuOnclickListener treats the two ids as one case.
        bufferMenu.findViewById(R.id.buffer_menu_copy).setOnClickListener(bufferMenuOnclickListener);
        bufferMenu.findViewById(R.id.buffer_menu_move).setOnClickListener(bufferMenuOnclickListener);
        bufferMenu.findViewById(R.id.buffer_menu_delete).setOnClickListener(bufferMenuOnclickListener);
        bufferMenu.findViewById(R.id.buffer_menu_clear).setOnClickListener(bufferMenuOnclickListener);
        bufferMenu.findViewById(R.id.buffer_menu_copy_layout).setOnClickListener(bufferMenuOnclickListener);
        bufferMenu.findViewById(R.id.buffer_menu_move_layout).setOnClickListener(bufferMenuOnclickListener);
        bufferMenu.findViewById(R.id.buffer_menu_delete_layout).setOnClickListener(bufferMenuOnclickListener);
        bufferMenu.findViewById(R.id.buffer_menu_clear_layout).setOnClickListener(bufferMenuOnclickListener);

		mBufferActionButton = (FloatingActionButton) view.findViewById(R.id.floating_action_buffer);

		// Only explorers show the buffer button. This listener removes itself on its first
		// onRegistered call and only seeds the badge with the current count; later changes arrive
		// through mBufferListener.
		if (FRAGMENT_TYPE_EXPLORER == mFragmentType) {
			BufferDataManager.getInstance(mActivity).register(new BufferDataManager.BufferListener() {
						
						public void onRegistered(Set<String> files, Set<String> dirs) {
							BufferDataManager.getInstance(mActivity).unregister(this);
							int size = files.size()+dirs.size();
							if (size > 0) {
								mBufferActionButton.setVisibility(View.VISIBLE);
								mBufferActionButton.setIconDrawable(getTextDrawable(mActivity,String.valueOf(size)));
							} else {
								mBufferActionButton.setVisibility(View.GONE);
							}
						}
						
						public void onBufferChanged(Set<String> files, Set<String> dirs) {
							
						}
					});
		} else {
			mBufferActionButton.setVisibility(View.GONE);
		}

        mBufferActionButton.setOnClickListener(new View.OnClickListener() {
            
			@Override
			public void onClick(View v) {
				startBuffer();
			}
        });

        mRoot = view.findViewById(R.id.ff_root);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.ff_cardlist);
        mRecyclerView.setItemAnimator(mAnimator);
        RecyclerView.ItemAnimator animator = mRecyclerView.getItemAnimator();
        
        mAdapter = new ExplorerAdapter(mActivity, mFileItemClickListener, mFileItemSelectClickListener,mFileItemLongClickListener, mShowState, (mPath != null)?mPath:"scan://RP");

        mRecyclerView.setAdapter(mAdapter);

        // The adapter's settings are kept for inheritance only when they set "ui.ih" to true;
        // otherwise mUISettings stays empty and inheritUISettings copies nothing into child
        // folders.
        Bundle bundle = mAdapter.getUISettings();
        if (bundle != null && bundle.containsKey("ui.ih") && bundle.getBoolean("ui.ih")) {
            mUISettings = new Bundle(bundle);
        } else {
            mUISettings = new Bundle();
        }

        // Chooses the layout manager from the adapter's style before the first layout, and applies
        // padding and the menu mask.
        applyUISettingsChanged();

        onColorChanged();
        
        // Filter mode and normal listing have different backgrounds; the same choice is repeated
        // wherever mAdapter is replaced.
        if (mAdapter.isFilterMode()) {
            mExplorer.setBackgroundResource(R.color.main_filtered_bg);
        } else {
        	mExplorer.setBackgroundResource(R.color.main_bg);
        }

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_widget);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.color1, R.color.color2, R.color.color3,
				R.color.color4);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            
			public void onRefresh() {
				mUIHandler.post(new Runnable() {
					
					@Override
					public void run() {
						// pulling to refresh switches the sort order
						int order = mAdapter.orderNext();
	        			
	        			// Maps the new order to its label and shows it in the banner, e.g.
	        			// ORDER_SIZE shows the size-order label. An order without a label stops
	        			// the spinner at once, since no banner animation will do it.
	        			String sortInfo = null;
	        			switch (order) {
	        			case Data.ORDER_NAME:
	        				sortInfo = getString(R.string.sort_order_name);
	        				break;
	        			case Data.ORDER_PATH:
	        				sortInfo = getString(R.string.sort_order_path);
	        				break;
	        			case Data.ORDER_SIZE:
	        				sortInfo = getString(R.string.sort_order_size);
	        				break;
	        			case Data.ORDER_TYPE:
	        				sortInfo = getString(R.string.sort_order_type);
	        				break;
						default:
							break;
						}
	
	        			if (sortInfo != null) {
	        				showInfo(sortInfo);
	    				} else {
	    					mSwipeRefreshLayout.setRefreshing(false);
	    				}
					}
				});
			}
		});

        // On the buffer screen the bulk-action menu slides up from below the screen.
        if (isOpenBuffer) {
        	bufferMenu.startAnimation(bufferMenuAnim);
        	bufferMenu.setVisibility(View.VISIBLE);
        	FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        	// The 66 dp bottom margin keeps the last rows clear of the buffer menu; the
        	// interrupter pushed by startBuffer sets it back to 0.
        	lp.setMargins(0, 0, 0, UiUtils.dip2px(getContext(), 66));
        	mExplorer.setLayoutParams(lp);
		}

        // Places the refresh spinner's resting spot 24 dp below the top, converted to pixels for
        // the current density.
        mSwipeRefreshLayout.setProgressViewOffset(false, 0, (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()));

        updateRefreshStatus();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }
    
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Each role inflates its own menu resource. The done and arch items get text action views
        // from getMenuItemView, so taps on them go to that view's click listener.
        switch (mFragmentType){
        	case FRAGMENT_TYPE_EXPLORER:inflater.inflate(R.menu.menu_explorer, menu);
        		break;
        	case FRAGMENT_TYPE_TARGET:inflater.inflate(R.menu.menu_explorer_dir, menu);
        		menu.findItem(R.id.done_dir).setActionView(getMenuItemView(getString(R.string.menu_ok),R.id.done_dir));
        		break;
        	case FRAGMENT_TYPE_BUFFER:inflater.inflate(R.menu.menu_buffer, menu);
        		menu.findItem(R.id.buffer_arch).setActionView(getMenuItemView(getString(R.string.buffer_show_file),R.id.buffer_arch));
        		break;
        	default:
        		break;
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // Every item starts hidden and the code below turns on only those that fit the role, the
        // adapter type and the mode, so no item stays visible from an earlier state.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            menuItem.setVisible(false);
        }

        switch (mFragmentType){
	    	case FRAGMENT_TYPE_EXPLORER:
	        	// Explorer items appear only for sc or fs adapters; any other adapter type leaves
	        	// the whole menu hidden.
	        	if (mAdapter.isScType() || mAdapter.isFsType()) {
            	// In selection mode only select-all and edit remain, and the list background
            	// switches to the selection color.
            	if (isSelMode()) {
	                menu.findItem(R.id.create).setVisible(false);
	                menu.findItem(R.id.style).setVisible(false);
	                menu.findItem(R.id.filter).setVisible(false);
	                menu.findItem(R.id.done).setVisible(false);
	                menu.findItem(R.id.selectall).setVisible(true);
	                menu.findItem(R.id.edit).setVisible(true);
	                mExplorer.setBackgroundResource(R.color.main_select_mode_bg);
	            } else {
	                menu.findItem(R.id.selectall).setVisible(false);

	                menu.findItem(R.id.edit).setVisible(true);
	                menu.findItem(R.id.create).setVisible(true);
	                menu.findItem(R.id.style).setVisible(true);
	                menu.findItem(R.id.filter).setVisible(true);
	                menu.findItem(R.id.done).setVisible(true);

	                // The style button's icon shows the style it switches to: the grid layout gets
	                // the list icon and the list layout the grid icon. The layout manager is set
	                // again here so it matches the adapter after navigation.
	                int style = mAdapter.getStyle();
	                switch (style) {
	                case 0:
	                    mRecyclerView.setLayoutManager(mGridLayoutManager);
	                    menu.findItem(R.id.style).setIcon(R.drawable.ic_listview_toolbar);
	                    break;
	                case 1:
	                    mRecyclerView.setLayoutManager(mListLayoutManager);
	                    menu.findItem(R.id.style).setIcon(R.drawable.ic_gridview_toolbar);
	                    break;
	                default:
	                    break;
	                }

	                // Folder creation is offered only for fs adapters, and filter mode hides both
	                // filter and create.
	                if (!mAdapter.isFsType()) {
	                    menu.findItem(R.id.create).setVisible(false);
	                }

	                if (mAdapter.isFilterMode()) {
	                    menu.findItem(R.id.filter).setVisible(false);
	                    menu.findItem(R.id.create).setVisible(false);
	                }
	            }
        	}
        		break;
	    	case FRAGMENT_TYPE_TARGET:
	    		if (mAdapter.isFdType()) {
	    			menu.findItem(R.id.filter_dir).setVisible(true);
	    			menu.findItem(R.id.done_dir).setVisible(true);
	    			menu.findItem(R.id.create_dir).setVisible(true);
	    		}
	    		break;
        	case FRAGMENT_TYPE_BUFFER:{
                int style = mAdapter.getStyle();
	                switch (style) {
	                case 0:
	                    mRecyclerView.setLayoutManager(mGridLayoutManager);
	                    menu.findItem(R.id.buffer_style).setIcon(R.drawable.ic_listview_toolbar);
	                    break;
	                case 1:
	                    mRecyclerView.setLayoutManager(mListLayoutManager);
	                    menu.findItem(R.id.buffer_style).setIcon(R.drawable.ic_gridview_toolbar);
	                    break;
	                default:
	                    break;
	                }
        		// A bf adapter offers the arrangement toggle instead of the style button; an fs
        		// adapter offers the style button instead.
        		if (mAdapter.isBfType()) {
        			menu.findItem(R.id.buffer_style).setVisible(false);
        			menu.findItem(R.id.buffer_arch).setVisible(true);
				} else if (mAdapter.isFsType()) {
					menu.findItem(R.id.buffer_style).setVisible(true);
        			menu.findItem(R.id.buffer_arch).setVisible(false);
				}
        		break;
        	}
        	default:break;
        }
        
        // Last pass applies mMenuMask on top of the role rules. hideIfExist is used because the
        // menu inflated for some roles lacks these ids.
        if (((mMenuMask&1)==0)) {
            hideIfExist(menu, R.id.style);
        }
        
        if (((mMenuMask&(1<<3))==0)) {
            hideIfExist(menu, R.id.create);
        }
        
        if (((mMenuMask&(1<<2))==0)) {
            hideIfExist(menu, R.id.filter);
        }
        
        if (((mMenuMask&(1<<1))==0)) {
            hideIfExist(menu, R.id.edit);
        }
        
        if (((mMenuMask&(1<<4))==0)) {
            hideIfExist(menu, R.id.selectall);
        }
        
        if (((mMenuMask&(1<<5))==0)) {
            hideIfExist(menu, R.id.done);
        }
        
        super.onPrepareOptionsMenu(menu);
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (mFragmentType){
	    	case FRAGMENT_TYPE_EXPLORER:
	        	// Explorer actions run only when the adapter is not an fd type.
	        	if (mAdapter.isFdType() == false) {
		            switch (item.getItemId()) {
		            case R.id.filter:
		                startFilter();
		                break;
		            case R.id.create:
		                startNewFolder();
		                break;
		            case R.id.selectall:
		            	mAdapter.selectAll();
		            	break;
		            case R.id.edit:
		            	// Entering selection switches mode and pushes mBackModeInterrupter;
		            	// leaving it pops that same interrupter instead of calling switchMode
		            	// here.
		            	if (mAdapter.isSelMode()) {
			            	mBackStackHandler.popInterrupter(mBackModeInterrupter);
						} else {
							switchMode();
							mBackStackHandler.pushInterrupter(mBackModeInterrupter);
						}
		            	break;
		            case R.id.style:
		                // Toggles the style, then swaps the layout manager and flips the icon to
		                // show the other style.
		                mAdapter.toggleStyle();
		                switch (mAdapter.getStyle()) {
		                case 0:
		                    mRecyclerView.setLayoutManager(mGridLayoutManager);
		                    item.setIcon(R.drawable.ic_listview_toolbar);
		                    break;
		                case 1:
		                    mRecyclerView.setLayoutManager(mListLayoutManager);
		                    item.setIcon(R.drawable.ic_gridview_toolbar);
		                    break;
		                default:
		                    break;
		                }
		                break;
		            default:
		                break;
		            }
	        	}
	    		break;
	    	case FRAGMENT_TYPE_TARGET:
	    		if (mAdapter.isFdType()) {
		            switch (item.getItemId()) {
		            case R.id.filter_dir:
		                startFilter();
		                break;
		            case R.id.create_dir:
		                startNewFolder();
		                break;
		            case R.id.done_dir:
		            	// The picker hands its result back by writing the current folder into its
		            	// own arguments under "r", which the interrupter pushed by the opener
		            	// reads.
		            	String curPath = mAdapter.getCurPath();
		            	if(mBundle != null){
		                    mBundle.putString("r", curPath);
		            	}
	            		// This fragment's folder and filter interrupters are cleared first, so the
	            		// back press closes the picker instead of stepping back out of folders
	            		// opened inside it.
	            		clearCurFragmentStack();
		            	mActivity.onBackPressed();
		                break;
		            default:
		                break;
		            }
	    		}
	    		break;
        	case FRAGMENT_TYPE_BUFFER:
	        	if (mAdapter.isFsType() || mAdapter.isBfType()) {
		            switch (item.getItemId()) {
		            case R.id.buffer_style:
		                mAdapter.toggleStyle();
		                switch (mAdapter.getStyle()) {
		                case 0:
		                    mRecyclerView.setLayoutManager(mGridLayoutManager);
		                    item.setIcon(R.drawable.ic_listview_toolbar);
		                    break;
		                case 1:
		                    mRecyclerView.setLayoutManager(mListLayoutManager);
		                    item.setIcon(R.drawable.ic_gridview_toolbar);
		                    break;
		                default:
		                    break;
		                }
		                break;
		            default:
		                break;
		            }
	        	}
        		break;
        	default:break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation anim;

        if (enter) {
            anim = AnimationUtils.loadAnimation(mActivity, R.anim.abc_fade_in);
        } else {
            anim = AnimationUtils.loadAnimation(mActivity, R.anim.abc_fade_out);
        }
        anim.setAnimationListener(new Animation.AnimationListener() {
            
            @Override
            public void onAnimationStart(Animation animation) {
                
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            
            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });
        
        return anim;
    }

    /**
     * Adds an ActionFragment listing the labels and pushes an interrupter whose after step reads
     * the chosen index "r" from that fragment's arguments. Index 0 deletes, 1 renames, 2 and 3
     * open a target picker for copy or move; e.g. r = 2 maps to mIds[2] = R.id.copyto. A missing
     * or out-of-range index does nothing.
     */
    public void startActions(final Data.UIData dat, final String[] actionNames, final int[] actionNameIds, final int[] actionIds) {
        final FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        final ActionFragment fragment = new ActionFragment();
        Bundle bundle = new Bundle();
        bundle.putStringArray("names",actionNames);
        bundle.putIntArray("nameids",actionNameIds);
        bundle.putIntArray("ids",actionIds);
        fragment.setArguments(bundle);
        transaction.add(R.id.ff_fragment, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
        mBackStackHandler.pushInterrupter(new BackStackHandler.BackKeyInterrupter() {
			
			public String toString(){
				return "startActions:Anonymous";
			}

			public boolean interrupt() {
				return false;
			}
			
			public void after() {
				Bundle bundle = fragment.getArguments();
		    	if (bundle != null && bundle.containsKey("r")) {
		    		int r = bundle.getInt("r");
		    		if (r >=0 && r < mIds.length) {
			    		switch (mIds[r]) {
						case R.id.delete:
							final List<File> srcs = new ArrayList<File>();
				    		// The type is read before deleting because File.isDirectory returns
				    		// false once the path no longer exists, and the buffer manager needs
				    		// to know it.
				    		File file = new File(dat.path);
				    		srcs.add(file);
				    		final boolean isdir = file.isDirectory();
				    		// The delete is built now but starts only when OK is pressed in
				    		// STAGE_READY; pressing OK in STAGE_PAUSE cancels it.
				    		final FileOperator.Operation op = FileOperator.getFileOperatorInstance(mActivity).getOperation(FileOperator.OPERATION_DEL,srcs, null,null);
				    		final MyProDialog dialog = new MyProDialog(mActivity);
				    		dialog.setTitle(getString(R.string.menu_delete));
				    		dialog.setStage(MyProDialog.STAGE_READY);
				    		dialog.setOnDialogButtonClickClickListener(new MyProDialog.OnDialogButtonClickClickListener(){
								
								public void onOkClick(int stage) {
									if (stage == MyProDialog.STAGE_READY) {
										op.setProgressListener(new FileOperator.OperationProgressListener(){
											public void onProgress(long cur, final long total) {
												// A report at or past total closes the dialog.
												// Otherwise the percentage is cur*100/total
												// truncated, e.g. 250 of 1000 gives 25. With a total
												// of 0 and cur of 0 the first branch is taken, so
												// the division is never reached.
												if (cur >= total) {
													mUIHandler.post(new Runnable() {
														
														@Override
														public void run() {
															dialog.dismiss();
														}
													});
												} else {
													final int pro = (int)( (float)(cur)/total *100);
													final long progress = cur;
													mUIHandler.post(new Runnable() {
														
														@Override
														public void run() {
															dialog.setProgress(pro);
															dialog.setPercentText(pro);
															dialog.setValueText(StorageDeviceManager.getSizeReadable(progress,0)+"/"+StorageDeviceManager.getSizeReadable(total,0));
														}
													});
												}
											}
	
											public void onFinished(
													List<String> suc,
													List<String> fai, String singleRoot) {
												mUIHandler.post(new Runnable() {
													
													@Override
													public void run() {
														dialog.dismiss();
													}
												});
												// Drops the deleted path from the buffer so the
												// badge count stays correct, then reloads the
												// listing.
												BufferDataManager.getInstance(mActivity).onItemRemoved(dat.path, isdir);
												mAdapter.reload();
											}
	
											public void onCanceled(
													List<String> suc,
													List<String> fai) {
											}
										});
										op.operate();
									} else if( stage == MyProDialog.STAGE_PAUSE){
										if (op != null) {
											op.cancel();
										}
									}
								}
	
								public void onCancelClick(int stage) {
								}
				    		});
				    		dialog.show();
							break;
						case R.id.rename:
							startNewName(dat);
							break;
						case R.id.copyto:
							startTargetSelect(dat,R.id.copyto);
							break;
						case R.id.moveto:
							startTargetSelect(dat,R.id.moveto);
							break;
						default:break;
						}
		    		}
		    	}
			}
		});
	}

    private void startTargetSelect(final Data.UIData dat,final int id){
        final FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        final FileFragment fragment = new FileFragment();
        Bundle bundle = new Bundle();
        String devicePath = StorageDeviceManager.getInstance(mActivity).getDevicePaths().get(0);
        bundle.putString("action.open.explorer.open.path","scan://SEL");
        bundle.putInt("action.open.target.action.type",id);
        fragment.setArguments(bundle);
        transaction.add(R.id.ff_fragment, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
        mBackStackHandler.pushInterrupter(new BackStackHandler.BackKeyInterrupter(){
			
			public String toString(){
				return "startTargetSelect:Anonymous";
			}

			public boolean interrupt() {
				// The picker leaves the chosen folder under "r" in its arguments. The operation
				// runs only if that path exists and is a directory; closing the picker without
				// choosing leaves "r" unset, and nothing happens.
				Bundle bundle = fragment.getArguments();
		    	if (bundle != null && bundle.containsKey("r")) {
		    		String r = bundle.getString("r");
		    		if (r != null) {
			    		final File tar = new File(r);
			    		if (tar.exists() && tar.isDirectory()) {
			    			switch (id) {
							case R.id.copyto:
								copyAction(dat,tar);
								break;
							case R.id.moveto:
								moveAction(dat,tar);
								break;
							default:break;
							}
			    		}
			    	}
		    	}
				return false;
			}

			@Override
			public void after() {
				updateActionBarTitle();
			}
        });
    }
    
    /**
     * Bulk form of the picker: the action is the id of the tapped buffer menu view, and bufferPath
     * supplies the sources when the buffer shows its flat list.
     */
    private void startTargetSelect(final List<String> bufferPath,final int action){
        final FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        final FileFragment fragment = new FileFragment();
        Bundle bundle = new Bundle();
        String devicePath = StorageDeviceManager.getInstance(mActivity).getDevicePaths().get(0);
        bundle.putString("action.open.explorer.open.path","scan://SEL");
        bundle.putInt("action.open.target.action.type",action);
        fragment.setArguments(bundle);
        transaction.add(R.id.ff_fragment, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
        mBackStackHandler.pushInterrupter(new BackStackHandler.BackKeyInterrupter(){
			
			public String toString(){
				return "startTargetSelect:Anonymous";
			}

			public boolean interrupt() {
				Bundle bundle = fragment.getArguments();
		    	if (bundle != null && bundle.containsKey("r")) {
		    		String r = bundle.getString("r");
		    		if (r != null) {
			    		final File tar = new File(r);
			    		if (tar.exists() && tar.isDirectory()) {
			    			// Each operation accepts both the button id and its layout id, since
			    			// either view can be the one that was tapped.
			    			switch (action) {
							case R.id.buffer_menu_move_layout:
							case R.id.buffer_menu_move:
								moveAction(bufferPath,tar);
								break;
							case R.id.buffer_menu_copy_layout:
							case R.id.buffer_menu_copy:
								copyAction(bufferPath,tar);
								break;
							default:break;
							}
			    		}
			    	}
		    	}
				return false;
			}

			@Override
			public void after() {
				updateActionBarTitle();
			}
        });
    }
    
    /**
     * Opens a FileFragment in buffer role and marks it isOpenBuffer, which shows the bulk menu
     * there.
     */
    private void startBuffer(){
        final FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        final FileFragment fragment = new FileFragment();
        Bundle bundle = new Bundle();
        bundle.putString("action.open.explorer.open.path","buff://");
        bundle.putBoolean("action.open.type.buffer", true);
        fragment.setArguments(bundle);
        transaction.add(R.id.ff_fragment, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
        mBackStackHandler.pushInterrupter(new BackStackHandler.BackKeyInterrupter(){
			
			public String toString(){
				return "startBuffer:Anonymous";
			}

			// Resets this fragment's layout on leaving the buffer screen: buffer menu and finish
			// panel hidden, list margin back to 0. after then reloads the listing so files copied,
			// moved or deleted from the buffer screen show up.
			public boolean interrupt() {
				bufferMenu.setVisibility(View.GONE);
        		finishLayout.setVisibility(View.GONE);
        		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            	lp.setMargins(0, 0, 0, 0);
            	mExplorer.setLayoutParams(lp);
				return false;
			}

			@Override
			public void after() {
				mAdapter.reload();
				updateActionBarTitle();
			}
        });
    }

    /**
     * The new-folder screen gets the current folder path. Its boolean "r" tells the interrupter
     * whether to reload; a missing "r" reads as false, so nothing reloads.
     */
    private void startNewFolder(){
        final FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        final NewFolderFragment fragment = new NewFolderFragment();
        Bundle bundle = new Bundle();
        bundle.putString("path",mAdapter.getCurPath());
        fragment.setArguments(bundle);
        transaction.add(R.id.ff_fragment, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
        mBackStackHandler.pushInterrupter(new BackStackHandler.BackKeyInterrupter() {
			
			public String toString(){
				return "startNewFolder:Anonymous";
			}

			public boolean interrupt() {
				Bundle bundle = fragment.getArguments();
		    	if (bundle != null) {
		    		boolean r = bundle.getBoolean("r");
		    		if (r) {
		    			mAdapter.reload();
		    		}
		    	}
				return false;
			}

			@Override
			public void after() {
				updateActionBarTitle();
			}
        });
    }

    private void startNewName(final Data.UIData dat){
        final FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        final NewNameFragment fragment = new NewNameFragment();
        Bundle bundle = new Bundle();
        bundle.putString("path",new File(dat.path).getParent());
        bundle.putString("old",dat.name);
        bundle.putString("dst",dat.name);
        fragment.setArguments(bundle);
        transaction.add(R.id.ff_fragment, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
        // Parent and type are captured before the rename, while the old path still exists. The new
        // file is that parent plus the "dst" name the rename screen left, e.g. parent /a and dst
        // "b.txt" give /a/b.txt, and the buffer manager is told of the change only when "r" is
        // true.
        final File oldf = new File(dat.path);
        final boolean isdir = oldf.isDirectory();
        final File oldfp = oldf.getParentFile();
        mBackStackHandler.pushInterrupter(new BackStackHandler.BackKeyInterrupter() {
			
			public String toString(){
				return "startNewName:Anonymous";
			}

			public boolean interrupt() {
				Bundle bundle = fragment.getArguments();
		    	if (bundle != null) {
		    		boolean r = bundle.getBoolean("r");
		    		String dst = bundle.getString("dst");
		    		File newf = new File(oldfp, dst);
		    		if (r) {
		    			BufferDataManager.getInstance(mActivity).onItemRenamed(dat.path, newf.getAbsolutePath(), isdir);
		    			mAdapter.reload();
		    		}
		    	}
				return false;
			}

			@Override
			public void after() {
				updateActionBarTitle();
			}
        });
    }

    /**
     * Passes the first characters and extensions present in the current listing, and keeps the
     * fragment so mFragmentKeyInterrupter can read the filter it leaves in its arguments.
     */
    private void startFilter(){
        final FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        final FilterFragment fragment = new FilterFragment();
        ArrayList<String> characters = mAdapter.getCharList();
        ArrayList<String> exts = mAdapter.getExtList();
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("characters", characters);
        bundle.putStringArrayList("exts", exts);
        fragment.setArguments(bundle);
        transaction.add(R.id.ff_fragment, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
        mFilterFragment = fragment;
        mBackStackHandler.pushInterrupter(mFragmentKeyInterrupter);
    }

    /**
     * Steps back out of a subfolder: takes the last SavedState, restores its adapter with the
     * current mode, and reapplies refresh rules, settings, color, background and menu. Returns
     * true when a level was removed and false when already at the first level.
     */
    private BackStackHandler.BackKeyInterrupter mBackKeyInterrupter = new BackStackHandler.BackKeyInterrupter() {

		public String toString(){
			return "mBackKeyInterrupter";
		}

        @Override
        public boolean interrupt() {
            boolean result = false;
            if (mAdapterStack.size() > 0) {
                SavedState pop = mAdapterStack.remove(mAdapterStack.size()-1);
                mAdapter = pop.adapter;
                mAdapter.setMode(mMode);
                mRecyclerView.setAdapter(mAdapter);
                mAdapter.onRebind();
                updateRefreshStatus();
                applyUISettingsChanged();
                onColorChanged();
                if (mAdapter.isFilterMode()) {
                    mExplorer.setBackgroundResource(R.color.main_filtered_bg);
                } else {
                	mExplorer.setBackgroundResource(R.color.main_bg);
                }
                mActivity.invalidateOptionsMenu();
                // Scroll state is restored last, after applyUISettingsChanged has installed the
                // layout manager for this adapter's style, so the saved state goes to the manager
                // that actually lays out the list.
                mRecyclerView.getLayoutManager().onRestoreInstanceState(pop.state);
                result = true;
            }
            return result;
        }

        @Override
        public void after() {
            updateActionBarTitle();
        }
    };

    /**
     * Leaves selection mode on back by switching mode again and repainting the background for
     * filter or normal state; it returns true in every case.
     */
    private BackStackHandler.BackKeyInterrupter mBackModeInterrupter = new BackStackHandler.BackKeyInterrupter() {
		public String toString(){
			return "mBackModeInterrupter";
		}
        @Override
        public boolean interrupt() {
            switchMode();
            if (mAdapter.isFilterMode()) {
                mExplorer.setBackgroundResource(R.color.main_filtered_bg);
            } else {
            	mExplorer.setBackgroundResource(R.color.main_bg);
            }
            return true;
        }

        @Override
        public void after() {
            updateActionBarTitle();
        }
    };

    /**
     * Leaves filter mode on back if the adapter is still in it, restoring the normal background,
     * menu and color; returns false when filter mode is already off.
     */
    private BackStackHandler.BackKeyInterrupter mBackFilterStateInterrupter = new BackStackHandler.BackKeyInterrupter() {
    	public String toString(){
    		return "mBackFilterStateInterrupter";
    	}

        @Override
        public boolean interrupt() {
            boolean result = false;
            if (mAdapter.isFilterMode()) {
            	mExplorer.setBackgroundResource(R.color.main_bg);
                mAdapter.cancelFilterMode();
                mActivity.invalidateOptionsMenu();

            	onColorChanged();
                result = true;
            }
            return result;
        }
        
        @Override
        public void after() {
            updateActionBarTitle();
        }
    };

    /**
     * Runs when the filter screen is dismissed and applies the filter bundle it left. When that
     * puts the adapter in filter mode, the color and background change and
     * mBackFilterStateInterrupter is pushed, so a later back press leaves filter mode.
     */
    private BackStackHandler.BackKeyInterrupter mFragmentKeyInterrupter = new BackStackHandler.BackKeyInterrupter() {
        @Override
        public boolean interrupt() {
            boolean result = false;
            if (mFilterFragment != null) {
                Bundle bundle = mFilterFragment.getArguments();
                if (bundle != null) {
                    mAdapter.applyFilter(bundle);
                    if (mAdapter.isFilterMode()) {
                    	onColorChanged();
	                    mExplorer.setBackgroundResource(R.color.main_filtered_bg);
                        mBackStackHandler.pushInterrupter(mBackFilterStateInterrupter);
                    }
                }
            }
            return result;
        }
        
        @Override
        public void after() {
        }
        
        @Override
        public String toString() {
        	return "mFragmentKeyInterrupter";
        }
    };

    /**
     * Removes every folder-navigation and filter interrupter this fragment pushed, so the next
     * back press skips straight past them.
     */
    private void clearCurFragmentStack(){
        mBackStackHandler.popAllInterrupter(mBackKeyInterrupter);
        mBackStackHandler.popAllInterrupter(mBackFilterStateInterrupter);
    }

    /**
     * Style 0 installs the grid manager and style 1 the list manager; "ui.rv.pd" pads all four
     * sides of the list by the same amount, and "ui.me" replaces mMenuMask and rebuilds the
     * options menu.
     */
    private void applyUISettingsChanged() {
        Bundle bundle = mAdapter.getUISettings();

        int style = mAdapter.getStyle();
        switch (style) {
        case 0:
            mRecyclerView.setLayoutManager(mGridLayoutManager);
            break;
        case 1:
            mRecyclerView.setLayoutManager(mListLayoutManager);
            break;
        default:
            break;
        }   

        if (bundle != null) {
            if (bundle.containsKey("ui.rv.pd")) {
                int padding = bundle.getInt("ui.rv.pd");
                mRecyclerView.setPadding(padding, padding, padding, padding);
            }
            
            if (bundle.containsKey("ui.me")) {
                mMenuMask = bundle.getInt("ui.me");
                mActivity.invalidateOptionsMenu();
            }
        }
    }

    private Bundle mUISettings;
    /**
     * Copies each integer key listed in Data.UI_INHERIT_SETTINGS_INT that mUISettings holds into
     * the new adapter's settings, so a subfolder keeps the parent's values for those keys. When
     * the adapter returns no settings bundle nothing is copied.
     */
    private void inheritUISettings() {
        Bundle bundle = mAdapter.getUISettings();
        if (bundle != null) {
            for (String uk : Data.UI_INHERIT_SETTINGS_INT) {
                if (mUISettings.containsKey(uk)) {
                    bundle.putInt(uk, mUISettings.getInt(uk));
                }
            }
        }
    }

    private BaseItemAnimator mAnimator;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (!isSelMode()) {
	        mActivity.getMenuInflater().inflate(R.menu.menu_item, menu);
	        mPositionContextMenu = ((RecyclerView.LayoutParams)v.getLayoutParams()).getViewPosition();
		}
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return super.onContextItemSelected(item);
    }

    /**
     * Starts from the adapter's current folder name. Explorers say filtered or choice when in
     * those modes (filter wins), pickers show copy or move wording for single or bulk actions, and
     * the buffer view always shows its own title.
     */
    private void updateActionBarTitle() {
    	String title = mAdapter.getCurName();
    	switch (mFragmentType){
	    	case FRAGMENT_TYPE_EXPLORER:
	        	if (mAdapter.isFilterMode()) {
	            	title = mActivity.getString(R.string.explorer_filtered);
	        	} else if(mAdapter.isSelMode()){
	            	title = mActivity.getString(R.string.explorer_choice);
	            }
	    		break;
	    	case FRAGMENT_TYPE_TARGET:
	    		switch (mAction) {
				case R.id.copyto:
					title = mActivity.getString(R.string.target_copy_to);
					break;
				case R.id.moveto:
					title = mActivity.getString(R.string.target_move_to);
					break;
				case R.id.buffer_menu_copy_layout:
				case R.id.buffer_menu_copy:
					title = mActivity.getString(R.string.target_all_copy_to);
					break;
				case R.id.buffer_menu_move_layout:
				case R.id.buffer_menu_move:
					title = mActivity.getString(R.string.target_all_move_to);
					break;
				default:
					break;
				}
	    		break;
        	case FRAGMENT_TYPE_BUFFER:
	            title = mActivity.getString(R.string.buffer_selected);
        		break;
        	default:break;
    	}
    	mActivity.getSupportActionBar().setTitle(title);
    }

    private boolean isSelMode(){
    	return mMode != ExplorerAdapter.MODE_NORMAL;
    }

    /**
     * Advances mMode and wraps from MODE_COUNT - 1 back to 0, then passes the mode to the adapter
     * and updates color and menu.
     */
    private void switchMode(){
        mMode = (mMode+1)% ExplorerAdapter.MODE_COUNT;
        mAdapter.setMode(mMode);
        onColorChanged();
        mActivity.invalidateOptionsMenu();
    }

    /**
     * Builds the badge icon: a ShapeDrawable whose shape draws msg in black at the dimen text
     * size, centered on a square of the icon size.
     */
    private static Drawable getTextDrawable(final Context context,final String msg) {
		final float iconSize = context.getResources().getDimension(R.dimen.drawable_icon_size);
		final float textSize = context.getResources().getDimension(R.dimen.drawable_text_size);
	    final float iconHalfSize = iconSize / 2;
	    final float plusSize = context.getResources().getDimension(R.dimen.fab_plus_icon_size);

	    final float strokeHalfSize = (context.getResources().getDimension(R.dimen.fab_plus_icon_stroke)) / 2;
	    final float iconExtM = (iconSize - plusSize) / 2;

	    Shape shape = new Shape() {
	        @Override
	        public void draw(Canvas canvas, Paint paint) {
	            paint.setTextSize(textSize);
	            paint.setColor(android.graphics.Color.BLACK);
	            // center the text in the icon
	            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
	            // Centering math: ascent is negative, so descent + ascent is negative and half of
	            // it, subtracted, pushes the baseline down. With a 48 px icon, a 20 px wide text,
	            // ascent -30 and descent 8, the text starts at x = 24 - 10 = 14 and its baseline
	            // sits at y = 24 + 11 = 35.
	            float h = fontMetrics.descent+fontMetrics.ascent;
	            float length = paint.measureText(msg, 0, msg.length());
	            canvas.drawText(msg, 0, msg.length(), iconHalfSize - length / 2, iconHalfSize - h/2, paint);
	        }
	    };
	    ShapeDrawable shapeDrawable = new ShapeDrawable(shape);
	    Paint paint = shapeDrawable.getPaint();
	    paint.setColor(context.getResources().getColor(R.color.pink));
	    paint.setStyle(Paint.Style.FILL);
	    paint.setAntiAlias(true);
	    return shapeDrawable;
	}

    /**
     * Cancelling first restarts the blend from fraction 0 even when a previous change is still
     * animating.
     */
    private void smoothColor(){
    	mColorAnimator.cancel();
		mColorAnimator.start();
    }

    /**
     * Selection color wins over filter color, and both over the normal action bar color. The
     * animation runs only when the target actually changes, after moving the current color into
     * mOldColor.
     */
    private void onColorChanged(){
    	int color = mActivity.getResources().getColor(R.color.actionbar_bg);
    	if (mAdapter.isFilterMode()) {
        	color = 0xFF567856;
    	}
    	if(isSelMode()){
    		color = 0xFF123412;
    	}
    	if (mCurColor != color) {
    		mOldColor = mCurColor;
    		mCurColor = color;
    		smoothColor();
    	}
    }

    /**
     * Resolves each string id in order, so the result lines up index for index with ids.
     */
    private static String[] getStringArray(Context context,int[] ids){
    	List<String> strl = new ArrayList<String>();
    	for (int id : ids) {
    		strl.add(context.getResources().getString(id));
		}
    	return strl.toArray(new String[]{});
    }

    /**
     * findItem returns null when the menu inflated for the current role lacks the id, and then
     * nothing is changed.
     */
    private void hideIfExist(Menu menu,int id){
        MenuItem item = menu.findItem(id);
        if (item != null) {
            item.setVisible(false);
        }
    }
    
    /**
     * Current buffer arrangement. With BUFF_AR_DAF the bulk operations use bufferSrcs; with any
     * other value they use every item the adapter currently lists.
     */
    private int mBufferAr = Data.BUFF_AR_DAF;

	/**
	 * Item actions open only in normal mode, outside the "RP" root, for fs or sc adapters, and
	 * only for items the adapter reports as file-system data. The long press is reported as
	 * handled in every case.
	 */
	private FileItemLongClickListener mFileItemLongClickListener = new FileItemLongClickListener() {
		
	    public boolean onLongClick(RecyclerView.ViewHolder vh) {
			ExplorerAdapter.ViewHolder dvh = (ExplorerAdapter.ViewHolder) vh;
        	final int position = dvh.getPosition();

	        if(mMode == ExplorerAdapter.MODE_NORMAL){
        		if (!mAdapter.getCurPath().equals("RP")) {
		        	if (mAdapter.isFsType() || mAdapter.isScType()) {
		        		if (mAdapter.isFsData(position)) {
		        			Data.UIData dat = mAdapter.getData(position);
				            startActions(dat, getStringArray(mActivity,mNamesResId), mNamesResId, mIds);
		        		}
		        	}
        		}
	        }
			return true;
		}
	};

    /**
     * One level of folder history: the adapter that showed it and its layout manager's saved
     * scroll state.
     */
    private class SavedState {
        ExplorerAdapter adapter;
        Parcelable state;
    }
    
    private final List<SavedState> mAdapterStack = new ArrayList<SavedState>();
	private Fragment mFilterFragment;

	/**
	 * On the buffer screen every action first clears the folder and filter interrupters and puts
	 * back the adapter saved as the first level, so the action works on the listing the screen
	 * opened with. Copy and move then open a target picker, clear empties the buffer, and delete
	 * asks for confirmation.
	 */
	View.OnClickListener bufferMenuOnclickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(final View v) {
			switch (v.getId()) {
			case R.id.buffer_menu_copy_layout:
			case R.id.buffer_menu_copy:
			case R.id.buffer_menu_move_layout:
			case R.id.buffer_menu_move:
				if (mFragmentType == FRAGMENT_TYPE_BUFFER) {
					clearCurFragmentStack();
					if (mAdapterStack.size() > 0) {
	                    SavedState pop = mAdapterStack.get(0);
	                    mAdapter = pop.adapter;
	                    mRecyclerView.setAdapter(mAdapter);
	        		}
				}
				startTargetSelect(bufferSrcs,v.getId());
				break;
			case R.id.buffer_menu_clear_layout:
			case R.id.buffer_menu_clear:
				if (mFragmentType == FRAGMENT_TYPE_BUFFER) {
					clearCurFragmentStack();
					if (mAdapterStack.size() > 0) {
	                    SavedState pop = mAdapterStack.get(0);
	                    mAdapter = pop.adapter;
	                    mRecyclerView.setAdapter(mAdapter);
	        		}
				}
				BufferDataManager.getInstance(mActivity).clear();
				mAdapter.reload();
				break;
			case R.id.buffer_menu_delete_layout:
			case R.id.buffer_menu_delete:
				if (mFragmentType == FRAGMENT_TYPE_BUFFER) {
					clearCurFragmentStack();
					if (mAdapterStack.size() > 0) {
	                    SavedState pop = mAdapterStack.get(0);
	                    mAdapter = pop.adapter;
	                    mRecyclerView.setAdapter(mAdapter);
	        		}
				}
				final List<File> srcs = new ArrayList<File>();
				// Sources come from the flat buffer snapshot with BUFF_AR_DAF, otherwise from
				// every item the adapter lists.
				if (mBufferAr == Data.BUFF_AR_DAF) {
					for (int i = 0; i < bufferSrcs.size(); i++) {
						srcs.add(new File(bufferSrcs.get(i)));
					}
				} else {
					for (int i = 0; i < mAdapter.getItemCount(); i++) {
						srcs.add(new File(mAdapter.getData(i).path));
					}
				}
				

	    		final FileOperator.Operation op = FileOperator.getFileOperatorInstance(mActivity).getOperation(FileOperator.OPERATION_DEL,srcs, null,null);
	    		final MyProDialog dialog = new MyProDialog(mActivity);
	    		dialog.setTitle(getString(R.string.menu_delete));
	    		dialog.setStage(MyProDialog.STAGE_READY);
	    		dialog.setOnDialogButtonClickClickListener(new MyProDialog.OnDialogButtonClickClickListener(){
					
					public void onOkClick(int stage) {
						if (stage == MyProDialog.STAGE_READY) {
							op.setProgressListener(new FileOperator.OperationProgressListener(){
								public void onProgress(long cur, final long total) {
									// Completion closes the dialog and, on the buffer screen,
									// shows the finish panel.
									if (cur >= total) {
										mUIHandler.post(new Runnable() {
											
											@Override
											public void run() {
												dialog.dismiss();
												if (isOpenBuffer) {
			            					        finishLayout.setVisibility(View.VISIBLE);
												}
											}
										});
									} else {
										// Truncated percentage, e.g. 3 of 8 gives 37.
										final int pro = (int)( (float)(cur)/total *100);
										final long progress = cur;
										mUIHandler.post(new Runnable() {
											
											@Override
											public void run() {
												dialog.setProgress(pro);
												dialog.setPercentText(pro);
												dialog.setValueText(StorageDeviceManager.getSizeReadable(progress,0)+"/"+StorageDeviceManager.getSizeReadable(total,0));
											}
										});
									}
								}

								public void onFinished(
										List<String> suc,
										List<String> fai, String singleRoot) {
									mUIHandler.post(new Runnable() {
										
										@Override
										public void run() {
											dialog.dismiss();
										}
									});
									// The buffer is emptied after a bulk delete and the listing
									// reloaded.
									BufferDataManager.getInstance(mActivity).clear();
									mAdapter.reload();
								}

								public void onCanceled(
										List<String> suc,
										List<String> fai) {
								}
							});
							op.operate();
						} else if( stage == MyProDialog.STAGE_PAUSE){
							if (op != null) {
								op.cancel();
							}
						}
					}

					public void onCancelClick(int stage) {
						// Cancelling the confirmation also empties the buffer and reloads the
						// listing.
						BufferDataManager.getInstance(mActivity).clear();
						mAdapter.reload();
					}
	    		});
	    		dialog.show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Starts the copy at once in STAGE_GO, before the dialog is shown, so the dialog only reports
	 * progress; OK in STAGE_PAUSE cancels, and Cancel empties the buffer. When it finishes the
	 * buffer is emptied and the listing reloaded.
	 */
	private void copyAction(final List<String> bufferPath, File tar) {
		final MyProDialog dialog = new MyProDialog(mActivity);
		dialog.setTitle(getString(R.string.menu_copyto));
		dialog.setStage(MyProDialog.STAGE_GO);
		List<File> srcs = new ArrayList<File>();
		if (mBufferAr == Data.BUFF_AR_DAF) {
			for (int i = 0; i < bufferPath.size(); i++) {
				srcs.add(new File(bufferPath.get(i)));
			}
		} else {
			for (int i = 0; i < mAdapter.getItemCount(); i++) {
				srcs.add(new File(mAdapter.getData(i).path));
			}
		}
		// Times the setup and operate call under the tag "ffonClick".
		CostCounter cc = new CostCounter();
		cc.begin(TAG + "onClick");
		final FileOperator.Operation op = FileOperator.getFileOperatorInstance(mActivity).getOperation(FileOperator.OPERATION_COPY, srcs, tar, null);
		op.setProgressListener(new FileOperator.OperationProgressListener() {
			public void onProgress(final long progress, final long total) {
				if (progress >= total) {
					mUIHandler.post(new Runnable() {

						@Override
						public void run() {
							dialog.dismiss();
							if (isOpenBuffer) {
								finishLayout.setVisibility(View.VISIBLE);
							}
						}
					});
				} else {
					final int pro = (int)( (float)(progress)/total *100);
					mUIHandler.post(new Runnable() {

						@Override
						public void run() {
							dialog.setProgress(pro);
							dialog.setPercentText(pro);
							dialog.setValueText(StorageDeviceManager.getSizeReadable(progress,0)+"/"+StorageDeviceManager.getSizeReadable(total,0));
						}
					});
				}
			}

			public void onFinished(List<String> suc, List<String> fai, String singleRoot) {
				mUIHandler.post(new Runnable() {

					@Override
					public void run() {
						dialog.dismiss();
					}
				});
				BufferDataManager.getInstance(mActivity).clear();
				mAdapter.reload();
			}

			public void onCanceled(List<String> suc, List<String> fai) {
			}
		});
		op.operate();
		cc.end(TAG + "onClick");
		dialog.setOnDialogButtonClickClickListener(new MyProDialog.OnDialogButtonClickClickListener() {

			public void onOkClick(int stage) {
				if (stage == MyProDialog.STAGE_PAUSE && op != null) {
					op.cancel();
				}
			}

			public void onCancelClick(int stage) {
				BufferDataManager.getInstance(mActivity).clear();
				mAdapter.reload();
			}
		});
		dialog.show();
	}

	/**
	 * Copies one item; the dialog only shows progress and lets OK in STAGE_PAUSE cancel. When the
	 * operation reports a singleRoot, that path is added to the buffer before the listing reloads.
	 */
	private void copyAction(final Data.UIData dat, File tar) {
		final MyProDialog dialog = new MyProDialog(mActivity);
		dialog.setTitle(getString(R.string.menu_copyto));
		dialog.setStage(MyProDialog.STAGE_GO);
		List<File> srcs = new ArrayList<File>();
		srcs.add(new File(dat.path));
		CostCounter cc = new CostCounter();
		cc.begin(TAG + "onClick");
		final FileOperator.Operation op = FileOperator.getFileOperatorInstance(mActivity).getOperation(FileOperator.OPERATION_COPY, srcs, tar, null);
		op.setProgressListener(new FileOperator.OperationProgressListener() {
			public void onProgress(final long progress, final long total) {
				if (progress >= total) {
					mUIHandler.post(new Runnable() {

						@Override
						public void run() {
							dialog.dismiss();
						}
					});
				} else {
					final int pro = (int)( (float)(progress)/total *100);
					mUIHandler.post(new Runnable() {

						@Override
						public void run() {
							dialog.setProgress(pro);
							dialog.setPercentText(pro);
							dialog.setValueText(StorageDeviceManager.getSizeReadable(progress,0)+"/"+StorageDeviceManager.getSizeReadable(total,0));
						}
					});
				}
			}

			public void onFinished(List<String> suc, List<String> fai, String singleRoot) {
				mUIHandler.post(new Runnable() {

					@Override
					public void run() {
						dialog.dismiss();
					}
				});
				if (singleRoot != null) {
					BufferDataManager.getInstance(mActivity).onItemAdded(singleRoot);
				}
				mAdapter.reload();
			}

			public void onCanceled(List<String> suc, List<String> fai) {
			}
		});
		op.operate();
		cc.end(TAG + "onClick");
		dialog.setOnDialogButtonClickClickListener(new MyProDialog.OnDialogButtonClickClickListener() {

			public void onOkClick(int stage) {
				if (stage == MyProDialog.STAGE_PAUSE && op != null) {
					op.cancel();
				}
			}

			public void onCancelClick(int stage) {
			}
		});
		dialog.show();
	}

	/**
	 * Moves one item. When the operation reports a singleRoot, the buffer entry for the old path
	 * is renamed to it so the buffer follows the moved item.
	 */
	private void moveAction(final Data.UIData dat, File tar) {
		final MyProDialog dialog = new MyProDialog(mActivity);
		dialog.setTitle(getString(R.string.menu_moveto));
		dialog.setStage(MyProDialog.STAGE_GO);
		List<File> srcs = new ArrayList<File>();
		srcs.add(new File(dat.path));
		CostCounter cc = new CostCounter();
		cc.begin(TAG + "onClick");
		final FileOperator.Operation op = FileOperator.getFileOperatorInstance(mActivity).getOperation(FileOperator.OPERATION_MOV, srcs, tar, null);
		op.setProgressListener(new FileOperator.OperationProgressListener() {
			public void onProgress(final long progress, final long total) {
				if (progress >= total) {
					mUIHandler.post(new Runnable() {

						@Override
						public void run() {
							dialog.dismiss();
						}
					});
				} else {
					final int pro = (int)( (float)(progress)/total *100);
					mUIHandler.post(new Runnable() {

						@Override
						public void run() {
							dialog.setProgress(pro);
							dialog.setPercentText(pro);
							dialog.setValueText(StorageDeviceManager.getSizeReadable(progress,0)+"/"+StorageDeviceManager.getSizeReadable(total,0));
						}
					});
				}
			}

			public void onFinished(List<String> suc, List<String> fai, String singleRoot) {
				mUIHandler.post(new Runnable() {

					@Override
					public void run() {
						dialog.dismiss();
					}
				});
				if (singleRoot != null) {
					BufferDataManager.getInstance(mActivity).onItemRenamed(dat.path, singleRoot, dat.isdir);
				}
				mAdapter.reload();
			}

			public void onCanceled(List<String> suc, List<String> fai) {
			}
		});
		op.operate();
		cc.end(TAG + "onClick");
		dialog.setOnDialogButtonClickClickListener(new MyProDialog.OnDialogButtonClickClickListener() {

			public void onOkClick(int stage) {
				if (stage == MyProDialog.STAGE_PAUSE && op != null) {
					op.cancel();
				}
			}

			public void onCancelClick(int stage) {
			}
		});
		dialog.show();
	}

	/**
	 * Bulk move using the same source rules as the bulk copy; when finished the buffer is emptied,
	 * the listing reloaded and, on the buffer screen, the finish panel shown.
	 */
	private void moveAction(final List<String> bufferPath, File tar) {
		final MyProDialog dialog = new MyProDialog(mActivity);
		dialog.setTitle(getString(R.string.menu_moveto));
		dialog.setStage(MyProDialog.STAGE_GO);
		List<File> srcs = new ArrayList<File>();
		if (mBufferAr == Data.BUFF_AR_DAF) {
			for (int i = 0; i < bufferPath.size(); i++) {
				srcs.add(new File(bufferPath.get(i)));
			}
		} else {
			for (int i = 0; i < mAdapter.getItemCount(); i++) {
				srcs.add(new File(mAdapter.getData(i).path));
			}
		}
		CostCounter cc = new CostCounter();
		cc.begin(TAG + "onClick");
		final FileOperator.Operation op = FileOperator.getFileOperatorInstance(mActivity).getOperation(FileOperator.OPERATION_MOV, srcs, tar, null);
		op.setProgressListener(new FileOperator.OperationProgressListener() {
			public void onProgress(final long progress, final long total) {
				if (progress >= total) {
					mUIHandler.post(new Runnable() {

						@Override
						public void run() {
							dialog.dismiss();
							if (isOpenBuffer) {
								finishLayout.setVisibility(View.VISIBLE);
							}
						}
					});
				} else {
					final int pro = (int)( (float)(progress)/total *100);
					mUIHandler.post(new Runnable() {

						@Override
						public void run() {
							dialog.setProgress(pro);
							dialog.setPercentText(pro);
							dialog.setValueText(StorageDeviceManager.getSizeReadable(progress,0)+"/"+StorageDeviceManager.getSizeReadable(total,0));
						}
					});
				}
			}

			public void onFinished(List<String> suc, List<String> fai, String singleRoot) {
				mUIHandler.post(new Runnable() {

					@Override
					public void run() {
						dialog.dismiss();
					}
				});
				BufferDataManager.getInstance(mActivity).clear();
				mAdapter.reload();
				// Showing the finish panel is posted separately because it changes a view.
				mUIHandler.post(new Runnable() {

					@Override
					public void run() {
						if (isOpenBuffer) {
							finishLayout.setVisibility(View.VISIBLE);
						}
					}
				});
			}

			public void onCanceled(List<String> suc, List<String> fai) {
			}
		});
		op.operate();
		cc.end(TAG + "onClick");
		dialog.setOnDialogButtonClickClickListener(new MyProDialog.OnDialogButtonClickClickListener() {

			public void onOkClick(int stage) {
				if (stage == MyProDialog.STAGE_PAUSE && op != null) {
					op.cancel();
				}
			}

			public void onCancelClick(int stage) {
			}
		});
		dialog.show();
	}

	/**
	 * Builds a text action view for a menu item and takes over its clicks, because an action view
	 * receives taps in place of onOptionsItemSelected; this is why done_dir repeats the steps of
	 * that handler here.
	 */
	private TextView getMenuItemView(String item,int id){
		final TextView tv = (TextView) ((LayoutInflater) mActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.menu_text_view, null);
		tv.setText(item);
		tv.setId(id);
		tv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
		    	switch (view.getId()) {
					case R.id.buffer_arch:
						if (mAdapter.isBfType()) {
							final TextView tv = (TextView)view;
							Data.IUICallback callback = new Data.IUICallback() {
								
								@Override
								public void onUpdated() {
				                    mRecyclerView.setLayoutFrozen(false);
								}
							};
			                // The list is frozen while the adapter changes arrangement; the
			                // callback unfreezes it once the adapter reports the update. The label
			                // then names the new arrangement, and mBufferAr records it for the
			                // bulk operations.
			                mRecyclerView.setLayoutFrozen(true);
			                switch (mAdapter.toggleBuffAr(callback)) {
								case Data.BUFF_AR_DAF:
									mBufferAr = Data.BUFF_AR_DAF;
									tv.setText(R.string.buffer_show_file);
									break;
								case Data.BUFF_AR_FOL:
									mBufferAr = Data.BUFF_AR_FOL;
									tv.setText(R.string.buffer_show_folder);
									break;
								default:
									break;
						    }
						}
						break;
					case R.id.done_dir:
		            	String curPath = mAdapter.getCurPath();
		            	if(mBundle != null){
		                    mBundle.putString("r", curPath);
		            	}
	            		clearCurFragmentStack();
		            	mActivity.onBackPressed();
		            	break;
					default:
						break;
				}
			}
		});
		return tv;
	}

	/**
	 * A deep reload rebuilds labels for the new locale, and settings and title are applied again.
	 */
	@Override
	public void onLocaleChanged() {
		mAdapter.deepReload();
		applyUISettingsChanged();
		updateActionBarTitle();
	}

	private FileItemSelectClickListener mFileItemSelectClickListener = new FileItemSelectClickListener(){
		
		@Override
		public void onSelected(RecyclerView.ViewHolder vh) {
        	// Selection taps go straight to the adapter along with the holder's position.
        	ExplorerAdapter.ViewHolder dvh = (ExplorerAdapter.ViewHolder) vh;
        	final int position = dvh.getPosition();
            mAdapter.onItemSelected(dvh, position);
		}
	};

    private FileItemClickListener mFileItemClickListener = new FileItemClickListener(){
    	
    	@Override
    	public void onClick(RecyclerView.ViewHolder vh) {
    		ExplorerAdapter.ViewHolder dvh = (ExplorerAdapter.ViewHolder) vh;
        	final int position = dvh.getPosition();
	    	int consumeState = mAdapter.onItemClicked(dvh, position);
	    	if (consumeState <= ExplorerAdapter.CONSUME_NULL) {
	    		Data.UIData dat = mAdapter.getData(position);
	    		if (dat != null) {
		    		if (dat.isdir && dat.protocol != null && dat.path != null) {
			    		final String tar = dat.protocol+dat.path;
		    			SavedState state = new SavedState();
		    			state.adapter = mAdapter;
		    			state.state = mRecyclerView.getLayoutManager().onSaveInstanceState();
		    			mAdapterStack.add(state);
		    			mAdapter = new ExplorerAdapter(mActivity, mFileItemClickListener, mFileItemSelectClickListener, mFileItemLongClickListener, mShowState, tar,mMode,FileFragment.this);
		                inheritUISettings();
		    			mRecyclerView.setAdapter(mAdapter);
	                    applyUISettingsChanged();
	    		        updateRefreshStatus();
		                onColorChanged();
		    		    if (mAdapter.isFilterMode()) {
		    	            mExplorer.setBackgroundResource(R.color.main_filtered_bg);
		    			} else {
		    				mExplorer.setBackgroundResource(R.color.main_bg);
		    			}
		    			mBackStackHandler.pushInterrupter(mBackKeyInterrupter);
		    		}
	    		}
	    	}
		}
	};
    
    /**
     * Pull-to-refresh stays open for fs, fd and bf adapters and for sc adapters except at "RP" and
     * "SEL", where a listener that returns true takes every touch sent to the refresh layout so
     * the pull never starts.
     */
    private void updateRefreshStatus() {
        if (mAdapter.isFsType()) {
            mSwipeRefreshLayout.setOnTouchListener(null);
        } else if(mAdapter.isScType()) {
            if(mAdapter.getCurPath().equals("RP") || mAdapter.getCurPath().equals("SEL")) {
                // swallow touches so pull-to-refresh is disabled here
                mSwipeRefreshLayout.setOnTouchListener(new View.OnTouchListener() {
                    
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                });
            } else {
                mSwipeRefreshLayout.setOnTouchListener(null);
            }
        } else if(mAdapter.isFdType()) {
            mSwipeRefreshLayout.setOnTouchListener(null);
        } else if(mAdapter.isBfType()) {
            mSwipeRefreshLayout.setOnTouchListener(null);
        }
    }

    /**
     * Pairs the two animators for one banner so UIHandler can start the grow and later the shrink
     * of the same banner.
     */
    private static class InfoData {
    	String mInfo;
    	ValueAnimator mShowAnimator;
    	ValueAnimator mHideAnimator;

    	InfoData(String info,ValueAnimator show,ValueAnimator hide){
    		mInfo = info;
    		mShowAnimator = show;
    		mHideAnimator = hide;
    	}
    }

    /**
     * Main-thread state machine for the info banner. shiftState moves IDLE to SHOW to HIDE and
     * back to IDLE, one step per call. A banner is shown for TIME_MSG_HOLD (1000 ms) then hidden;
     * a request arriving during SHOW cuts the current banner short with a 200 ms hide, and one
     * arriving during HIDE waits in mNext. Only the latest waiting request is kept.
     */
    private static class UIHandler extends Handler{
    	static final int MSG_SHOW = 0;
    	static final int MSG_HIDE = 1;
    	private static final int STATE_TOTAL = 3;
    	private static final long TIME_MSG_HOLD = 1000;
    	private static final int STATE_HIDE = 2;
    	private static final int STATE_SHOW = 1;
    	private static final int STATE_IDLE = 0;
    	private List<InfoData> mMessages = new ArrayList<InfoData>();

    	private InfoData mCurrent = null;
    	private InfoData mNext = null;

    	private int mState = STATE_IDLE;

    	public UIHandler(){
    		super(Looper.getMainLooper());
    	}

    	@Override
    	public void handleMessage(Message msg){
    		switch (msg.what) {
            // From IDLE: start growing, schedule the hide 1000 ms later, and move to SHOW.
            case MSG_SHOW:
            	switch (getState()) {
				case STATE_IDLE:
					final InfoData d = (InfoData) msg.obj;
					mCurrent = d;
			    	mCurrent.mShowAnimator.start();
					Message m = obtainMessage(MSG_HIDE);
					m.obj = d;
					sendMessageDelayed(m,TIME_MSG_HOLD);
					shiftState();
					break;
				// The pending timed hide is removed so the current banner is hidden exactly once,
				// now and with the shorter duration.
				case STATE_SHOW:
					// a new message arrives while showing: hide the current one quickly
					mNext = (InfoData) msg.obj;
					removeMessages(MSG_HIDE, mCurrent);

					mCurrent.mHideAnimator.setDuration(200);

					Message message = obtainMessage(MSG_HIDE);
					message.obj = mCurrent;
					sendMessageDelayed(message, 0);
					break;
				// Already hiding: the new banner replaces any earlier waiting one and starts when
				// the hide ends.
				case STATE_HIDE:
					mNext = (InfoData) msg.obj;
					break;
				default:
					break;
				}
    			break;
			case MSG_HIDE:
				// SHOW becomes HIDE as the shrink starts.
				shiftState();
				InfoData old = (InfoData) msg.obj;
				old.mHideAnimator.addListener(new Animator.AnimatorListener() {
					public void onAnimationStart(Animator animation) {
					}

					public void onAnimationRepeat(Animator animation) {
					}

					public void onAnimationEnd(Animator animation) {
						// The next banner's MSG_SHOW is only queued here, and shiftState below
						// returns the state to IDLE before the looper handles that message, so it
						// takes the IDLE branch.
						if (mNext != null) {
							Message message = obtainMessage(MSG_SHOW);
							message.obj = mNext;
							sendMessage(message);
							mNext = null;
						}
						shiftState();
					}

					public void onAnimationCancel(Animator animation) {
						if (mNext != null) {
							Message message = obtainMessage(MSG_SHOW);
							message.obj = mNext;
							sendMessage(message);
							mNext = null;
						}
						shiftState();
					}
				});
				old.mHideAnimator.start();
	            break;
	        default:
	        	break;
            }
    	}

    	/**
    	 * Wraps with modulo 3, so after HIDE (2) comes IDLE (0).
    	 */
    	private void shiftState(){
    		mState = (mState+1)%STATE_TOTAL;
    	}

    	private int getState(){
    		return mState;
    	}
    }
}
