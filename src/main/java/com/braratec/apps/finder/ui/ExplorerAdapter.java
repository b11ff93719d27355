package com.braratec.apps.finder.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.braratec.apps.finder.AppPrefs;
import com.braratec.apps.finder.R;
import com.braratec.apps.finder.data.BufferDataManager;
import com.braratec.apps.lib.icon.IconAccesser;
import com.braratec.apps.lib.icon.IconCache;
import com.braratec.apps.lib.manager.ResourceManager;
import com.braratec.apps.lib.storage.StorageDevice;
import com.braratec.apps.lib.storage.StorageDeviceManager;
import com.braratec.apps.lib.util.PlatformUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExplorerAdapter extends RecyclerView.Adapter<ExplorerAdapter.ViewHolder> {
	private final static boolean DEBUG = false;
	private final static String TAG = "ea";

	private Context mContext;
	private Data mData;
	private Handler mHandler;
	/**
	 * Layout style, compared against UI_EXPLORER_STYLE_GRID during binding; it comes from the
	 * "ui.st" UI setting or the shared preference, and the toggles flip it with (mStyle + 1) % 2.
	 */
	private int mStyle;
	
	/**
	 * MODE_NORMAL opens files on click and MODE_SEL toggles their selection; the constructor and
	 * setMode accept only these two values, so isSelMode reduces to mMode != MODE_NORMAL.
	 */
	static final int MODE_NORMAL = 0;
	static final int MODE_SEL = 1;
	static final int MODE_COUNT = 2;
	
	/**
	 * Results of onItemClicked, telling the caller whether the click opened a file, toggled a
	 * selection or did nothing.
	 */
	static final int CONSUME_NULL = 0;
	static final int CONSUME_OPEN = 1;
	static final int CONSUME_SELECT = 2;
	private int mMode = MODE_NORMAL;
	
	// Keeps the thumbnails of the most recently shown paths only, so memory stays bounded.
	private Map<String, Bitmap> mBitmapCache = new LinkedHashMap<String, Bitmap>(16, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
			return size() > 100;
		}
	};
	/**
	 * APK icons keyed by path, with no size bound, unlike the bitmap cache; background loader
	 * threads write to it, so every access synchronizes on the map itself.
	 */
	private Map<String, Drawable> mDrawableCache = new HashMap<String, Drawable>();
	/**
	 * Maps each storage device's absolute root path to a display label; it is filled once in the
	 * constructor and read when naming the current folder.
	 */
	private final Map<String, String> mDevicePathMap = new HashMap<String, String>();

	private View.OnCreateContextMenuListener mContextMenuListener = null;
	/**
	 * Location URI; its prefix decides how loadData derives mCurPath.
	 */
	private String mUri;
	
	private String mCurPath;
	private String mCurName;
	
	/**
	 * When false, selection indicators stay hidden in every mode.
	 */
	private boolean mShowState = true;

	/**
	 * The constructor overwrites this no-op default with the passed listener, which may be null;
	 * ViewHolder checks for null before calling it.
	 */
	private FileItemClickListener mFileItemClickListener = new FileItemClickListener() {
		@Override
		public void onClick(RecyclerView.ViewHolder vh) {
		}
	};
	
	private FileItemSelectClickListener mFileItemSelectClickListener = null;

	private FileItemLongClickListener mFileItemLongClickListener = null;

	/**
	 * Any mode other than MODE_SEL falls back to MODE_NORMAL. The application context is kept
	 * rather than the passed one, and the Handler is bound to the main looper so thumbnail threads
	 * can post view updates to the UI thread. Device labels are built before loadData, because
	 * loadData reads them to name the current path.
	 */
	public ExplorerAdapter(Context context, 
					FileItemClickListener listener, 
					FileItemSelectClickListener sclistener,
					FileItemLongClickListener lclistener,
					
					boolean showState,
					String uri,
					int mode,
					View.OnCreateContextMenuListener contextMenuListener) {
		if (MODE_SEL == mode)
			mMode = MODE_SEL;
		else
			mMode = MODE_NORMAL;
		
		mContextMenuListener = contextMenuListener;
		mShowState = showState;
		
		mContext = context.getApplicationContext();
		mFileItemClickListener = listener;
		mFileItemSelectClickListener = sclistener;
		mFileItemLongClickListener = lclistener;
		mHandler = new Handler(mContext.getMainLooper());
		mUri = uri;
		
		List<StorageDevice> dl = StorageDeviceManager.getInstance(mContext).getDevices();
		int i = 0;
		// Labels are the sd_card string plus a zero-based index in getDevices order, so the second
		// device gets the sd_card text followed by " 1".
		for (StorageDevice sd : dl) {
			mDevicePathMap.put(sd.getPath().getAbsolutePath(), 
					mContext.getResources().getString(R.string.sd_card) + " " + i);
			i++;
		}
		
		//load data
		loadData();
	}

	public ExplorerAdapter(Context context, 
						FileItemClickListener listener, 
						FileItemSelectClickListener sclistener,
						FileItemLongClickListener lclistener,
						
						boolean showState,
						String uri) {
		// Short form with normal mode and no context menu listener.
		this(context, listener, sclistener, lclistener, showState, uri, MODE_NORMAL, null);
	}

	/**
	 * Data is created with this adapter and the URI and loaded first, because applyStyle and
	 * applyName read its UI settings. Style falls back to the persisted global preference (grid by
	 * default), and the name falls back to the qs_explorer string; a matching device label
	 * overrides either name. If the URI has none of the four prefixes, mCurPath keeps its previous
	 * value, which is null on the first call.
	 */
	private void loadData() {
		mData = Data.from(mContext, ExplorerAdapter.this, mUri);
		mData.load();

		//init style
		if (!applyStyle()) {
			mStyle = mContext.getSharedPreferences("app.ui.global.pref", Context.MODE_PRIVATE)
							 .getInt("explorer.style", AppPrefs.UIGlobal.UI_EXPLORER_STYLE_GRID);
		}
		
		//apply current path
		if (isFsType()) {
			mCurPath = new File(mUri.substring("file://".length())).getAbsolutePath();
		}
		else if (isFdType()) {
			mCurPath = new File(mUri.substring("fdir://".length())).getAbsolutePath();
		}
		else if (isScType()) {
			mCurPath = mUri.substring("scan://".length());
		}
		else if (isBfType()) {
			mCurPath = mUri.substring("buff://".length());
		}
		
		if (!applyName())
			mCurName = mContext.getResources().getString(R.string.qs_explorer);

		//check if is sd card dir
		if (mDevicePathMap.containsKey(mCurPath))
			mCurName = mDevicePathMap.get(mCurPath);
	}
	
	@Override
	public ExplorerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Inflating against the parent without attaching gives the view RecyclerView layout
		// params, which applyRecyclerViewItemSettings casts to set margins.
		View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.ff_explorer_item, parent, false);
		
		// Apply settings
		applyRecyclerViewItemSettings(v);
		return new ViewHolder(v, mFileItemClickListener, mFileItemSelectClickListener, mFileItemLongClickListener);
	}

	/**
	 * Returns null instead of throwing when the plural lookup fails, so the caller can fall back
	 * to an empty unit.
	 */
	private static String getQuantityString(Context context, int id, int count) {
		Resources resources = context.getResources();
		String s = null;
		try {
			s = resources.getQuantityString(id, count);
		}
		catch (Exception e) {
			s = null;
		}
		return s;
	}

	@Override
	public void onBindViewHolder(final ExplorerAdapter.ViewHolder holder, final int position) {
		Data.UIData dat = mData.get(position);
		
		// The context menu listener is set or cleared before the null check, so a recycled view
		// never keeps a listener from an earlier row, even when this position has no data.
		if (isFsType() || mData.isFsData(position)) 
			//apply the system context menu
			holder.itemView.setOnCreateContextMenuListener(mContextMenuListener);
		else 
			holder.itemView.setOnCreateContextMenuListener(null);
		
		if (dat == null)
			return;
		
		holder.vg_name.setText(dat.name);
		holder.vl_name.setText(dat.name);
		
		// Uses a 12-hour clock with an AM/PM marker; a new formatter is built on each bind.
		Date time = new Date(dat.lm_time);
		SimpleDateFormat formater = new SimpleDateFormat("d/MM/yyyy hh:mm a");
		holder.vl_time.setText(formater.format(time));
		
		// For directories, a non-negative size is an item count shown with a plural unit, e.g. 3
		// becomes "3 " plus the item plural. A negative size holds a byte total stored negated, so
		// -2048 shows the readable form of 2048.
		if (dat.isdir) {
			if (dat.size >= 0) {
				String unit = getQuantityString(mContext, R.plurals.item, (int)dat.size);
				if (unit == null)
					unit = "";
				
				holder.vl_size.setVisibility(View.VISIBLE);
				holder.vl_size.setText(dat.size + " " + unit);
			}
			else {
				holder.vl_size.setVisibility(View.VISIBLE);
				holder.vl_size.setText(StorageDeviceManager.getSizeReadable(-dat.size, 0, 1.0));
			}
		}
		else {
			holder.vl_size.setVisibility(View.VISIBLE);
			holder.vl_size.setText(StorageDeviceManager.getSizeReadable(dat.size, 0, 1.0));
		}
		
		//try the cached thumbnail first
		if (dat.drawable > 0) {
			if (!getCache(holder, dat.path)) {
				holder.vg_iv.setImageResource(dat.drawable);
				holder.vl_thumb.setImageResource(dat.drawable);
			}
		}
		else {
			if (dat.isdir) {
				holder.vg_iv.setImageResource(R.drawable.ic_folder_gridview);
				holder.vl_thumb.setImageResource(R.drawable.ic_folder_listview);
			}
			else {
				if (!getCache(holder, dat.path)) {
					holder.vg_iv.setImageResource(R.drawable.ic_files_gridview);
					holder.vl_thumb.setImageResource(R.drawable.ic_files_listview);
				}
			}
		}

		// The counter is hidden on every bind, in both styles.
		holder.vg_counter.setVisibility(View.GONE);
		// The grid style shows the grid layout; any other value shows the list layout.
		if (mStyle == AppPrefs.UIGlobal.UI_EXPLORER_STYLE_GRID) {
			holder.vl.setVisibility(View.GONE);
			holder.vg.setVisibility(View.VISIBLE);
			
			// Indicators apply only to file-system entries, and only while mShowState is on. In
			// selection mode both checkboxes are visible and show the state; in normal mode they
			// appear only for selected entries, using the selected icon. Both grid and list
			// indicators are set because each holder contains both layouts.
			if (mData.isFsData(position) && mShowState)  {
				if (MODE_SEL == mMode) {
					holder.vg_sel.setVisibility(View.VISIBLE);
					holder.vl_sel.setVisibility(View.VISIBLE);
					
					if (dat.state) {
						holder.vg_sel.setImageResource(R.drawable.ic_checked_checkbox);
						holder.vl_sel.setImageResource(R.drawable.ic_checked_checkbox);
					}
					else {
						holder.vg_sel.setImageResource(R.drawable.ic_unchecked_checkbox);
						holder.vl_sel.setImageResource(R.drawable.ic_unchecked_checkbox);
					}
				}
				else {
					if (dat.state) {
						holder.vg_sel.setVisibility(View.VISIBLE);
						holder.vl_sel.setVisibility(View.VISIBLE);
						
						holder.vg_sel.setImageResource(R.drawable.ic_selected_checkbox);
						holder.vl_sel.setImageResource(R.drawable.ic_selected_checkbox);
					}
					else {
						holder.vg_sel.setVisibility(View.GONE);
						holder.vl_sel.setVisibility(View.GONE);
						
						holder.vg_sel.setImageResource(R.drawable.ic_unchecked_checkbox);
						holder.vl_sel.setImageResource(R.drawable.ic_unchecked_checkbox);
					}
				}
			}
			else {
				holder.vg_sel.setVisibility(View.GONE);
				holder.vl_sel.setVisibility(View.GONE);
			}
		}
		else {
			holder.vg.setVisibility(View.GONE);
			holder.vl.setVisibility(View.VISIBLE);
			
			// Same indicator rules as in the grid branch.
			if (mData.isFsData(position) && mShowState) {
				if (MODE_SEL == mMode) {
					holder.vg_sel.setVisibility(View.VISIBLE);
					holder.vl_sel.setVisibility(View.VISIBLE);
					
					if (dat.state) {
						holder.vg_sel.setImageResource(R.drawable.ic_checked_checkbox);
						holder.vl_sel.setImageResource(R.drawable.ic_checked_checkbox);
					}
					else {
						holder.vg_sel.setImageResource(R.drawable.ic_unchecked_checkbox);
						holder.vl_sel.setImageResource(R.drawable.ic_unchecked_checkbox);
					}
				}
				else {
					if (dat.state) {
						holder.vg_sel.setVisibility(View.VISIBLE);
						holder.vl_sel.setVisibility(View.VISIBLE);
						
						holder.vg_sel.setImageResource(R.drawable.ic_selected_checkbox);
						holder.vl_sel.setImageResource(R.drawable.ic_selected_checkbox);
					}
					else {
						holder.vg_sel.setVisibility(View.GONE);
						holder.vl_sel.setVisibility(View.GONE);
						
						holder.vg_sel.setImageResource(R.drawable.ic_unchecked_checkbox);
						holder.vl_sel.setImageResource(R.drawable.ic_unchecked_checkbox);
					}
				}
			}
			else {
				holder.vg_sel.setVisibility(View.GONE);
				holder.vl_sel.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Holds the grid and list sub-layouts of one item view and their child views, looked up once
	 * by id; binding shows one sub-layout and hides the other.
	 */
	class ViewHolder extends RecyclerView.ViewHolder {
		private FileItemClickListener mListener = null;
		private FileItemSelectClickListener mSelectClickListener = null;
		private FileItemLongClickListener mLongClickListener = null;
		
		View vg; 
		View vl;
		
		ImageView vg_iv;
		ImageView vg_sel;
		TextView vg_counter;
		TextView vg_name;
		
		ImageView vl_thumb;
		ImageView vl_sel; 
		TextView vl_name;
		TextView vl_time;
		TextView vl_size;

		public ViewHolder(final View v, final FileItemClickListener listener, final FileItemSelectClickListener sclistener, final FileItemLongClickListener lclistener) {
			super(v);
			mListener = listener;
			mSelectClickListener = sclistener;
			mLongClickListener = lclistener;
			
			vg = v.findViewById(R.id.grid_item);
			vl = v.findViewById(R.id.list_item);
			
			vg_iv = (ImageView)vg.findViewById(R.id.pic);
			vg_sel = (ImageView)vg.findViewById(R.id.sel);
			vg_counter = (TextView)vg.findViewById(R.id.counter);
			vg_name = (TextView)vg.findViewById(R.id.name);
			
			vl_thumb = (ImageView)vl.findViewById(R.id.thumbnail);
			vl_sel = (ImageView)vl.findViewById(R.id.sel);
			vl_name = (TextView)vl.findViewById(R.id.name);
			vl_time = (TextView)vl.findViewById(R.id.time);
			vl_size = (TextView)vl.findViewById(R.id.size);
			
			// A row click always goes to the click listener, whatever the mode; the handler
			// decides what the click means.
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mListener != null)
						mListener.onClick(ViewHolder.this);
				}
			});
			
			// Returning false when no long-click listener is set leaves the event unconsumed.
			v.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					return (mLongClickListener != null) ? 
						   mLongClickListener.onLongClick(ViewHolder.this) : false;
				}
			});
			
			// The grid checkbox and the list thumbnail act as selection targets: in selection mode
			// they report to the adapter's select listener, otherwise they behave like a row
			// click.
			vg_sel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isSelMode()) {
						if (mFileItemSelectClickListener != null)
							mFileItemSelectClickListener.onSelected(ViewHolder.this);
					}
					else {
						if (mListener != null)
							mListener.onClick(ViewHolder.this);
					}
				}
			});
			
			vl_thumb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isSelMode()) {
						if (mFileItemSelectClickListener != null)
							mFileItemSelectClickListener.onSelected(ViewHolder.this);
					}
					else {
						if (mListener != null)
							mListener.onClick(ViewHolder.this);
					}
				}
			});
		}
	}

	@Override
	public int getItemCount() {
		return mData.getCount();
	}

	public Data.UIData getData(int position) {
		return mData.get(position);
	}
	
	/**
	 * Opens an entry by its path only when Data reports it as a physical file; anything else
	 * returns CONSUME_NULL so the caller can handle it.
	 */
	private int onNormalClicked(int position) {
		if (mData.isPhysicsFile(position)) {
			PlatformUtils.openFile(mContext, mData.get(position).path);
			return CONSUME_OPEN;
		}
		
		return CONSUME_NULL;
	}
	
	/**
	 * Toggles the selection without rebinding: the state flips, BufferDataManager gets the new
	 * state, and the checkbox icons are swapped directly on the holder. A newly selected entry
	 * also plays the tada animation with repeat count 1, so it runs twice, on whichever icon the
	 * current style shows.
	 */
	private int onEditClicked(ViewHolder holder, int position) {
		//is normal file
		if (mData.isPhysicsFile(position)) {
			Data.UIData dat = mData.get(position);
			dat.state = !dat.state;
			
			//update buffer
			BufferDataManager.getInstance(mContext).onItemChanged(dat.path, dat.isdir, dat.state);
			
			holder.vg_sel.setVisibility(View.VISIBLE);
			holder.vl_sel.setVisibility(View.VISIBLE);
			
			if (dat.state) {
				if (mStyle == AppPrefs.UIGlobal.UI_EXPLORER_STYLE_GRID) {
					ObjectAnimator animator = AnimationUtil.tada(holder.vg_iv);
					animator.setRepeatCount(1);
					animator.start();
				}
				else {
					ObjectAnimator animator = AnimationUtil.tada(holder.vl_thumb);
					animator.setRepeatCount(1);
					animator.start();
				}
				
				holder.vg_sel.setImageResource(R.drawable.ic_checked_checkbox);
				holder.vl_sel.setImageResource(R.drawable.ic_checked_checkbox);
			}
			else {
				holder.vg_sel.setImageResource(R.drawable.ic_unchecked_checkbox);
				holder.vl_sel.setImageResource(R.drawable.ic_unchecked_checkbox);
			}
			
			return CONSUME_SELECT;
		}
		
		return CONSUME_NULL;
	}
	
	/**
	 * Dispatches on mode; mMode only ever holds the two handled values, so this class never
	 * reaches the final branch.
	 */
	public int onItemClicked(ViewHolder holder, int position) {
		if (MODE_NORMAL == mMode)
			return onNormalClicked(position);
		else if (MODE_SEL == mMode)
			return onEditClicked(holder, position);
		else
			return CONSUME_NULL;
	}

	/**
	 * Same toggle as onEditClicked, but without the physical-file check, and it returns the
	 * changed entry.
	 */
	public Data.UIData onItemSelected(ViewHolder holder, int position) {
		Data.UIData dat = mData.get(position);
		dat.state = !dat.state;
		
		//update buffer
		BufferDataManager.getInstance(mContext).onItemChanged(dat.path, dat.isdir, dat.state);

		holder.vg_sel.setVisibility(View.VISIBLE);
		holder.vl_sel.setVisibility(View.VISIBLE);
		
		if (dat.state) {
			if (mStyle == AppPrefs.UIGlobal.UI_EXPLORER_STYLE_GRID) {
				ObjectAnimator animator = AnimationUtil.tada(holder.vg_iv);
				animator.setRepeatCount(1);
				animator.start();
			}
			else {
				ObjectAnimator animator = AnimationUtil.tada(holder.vl_thumb);
				animator.setRepeatCount(1);
				animator.start();
			}
			
			holder.vg_sel.setImageResource(R.drawable.ic_checked_checkbox);
			holder.vl_sel.setImageResource(R.drawable.ic_checked_checkbox);
		}
		else {
			holder.vg_sel.setImageResource(R.drawable.ic_unchecked_checkbox);
			holder.vl_sel.setImageResource(R.drawable.ic_unchecked_checkbox);
		}
		
		return dat;
	}
	
	public boolean isFsType() {
		return mData.isFsType();
	}

	public boolean isFdType() {
		return mData.isFdType();
	}
	
	public boolean isScType() {
		return mData.isScType();
	}
	
	public boolean isBfType() {
		return mData.isBfType();
	}
	
	public boolean isFsData(int position) {
		return mData.isFsData(position);
	}

	/**
	 * Data picks the next sort order; the whole list is rebound because any row may move.
	 */
	public int orderNext() {
		int order = mData.sortNext();

		notifyDataSetChanged();
		return order;
	}
	
	public void orderBy(int order) {
		mData.sort(order);
		notifyDataSetChanged();
	}
	
	
	/**
	 * Flips the style for this adapter only, without touching the preference: (0 + 1) % 2 = 1 and
	 * (1 + 1) % 2 = 0.
	 */
	public void toggleStyleLocal() {
		mStyle = (mStyle + 1) % 2;
		notifyDataSetChanged();
	}

	/**
	 * Starts from the persisted value rather than mStyle, so a style set by UI settings or
	 * toggleStyleLocal is dropped. The flipped value is saved with commit, which writes
	 * synchronously, and becomes the default for later loads that have no "ui.st" setting.
	 */
	public void toggleStyle() {
		SharedPreferences prefs = mContext.getSharedPreferences("app.ui.global.pref", 
																Context.MODE_PRIVATE);
		
		mStyle = prefs.getInt("explorer.style", AppPrefs.UIGlobal.UI_EXPLORER_STYLE_GRID);
		mStyle = (mStyle + 1) % 2;
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("explorer.style", mStyle);
		editor.commit();
		
		notifyDataSetChanged();
	}

	public int toggleBuffAr(Data.IUICallback callback) {
		return mData.toggleBuffAr(callback);
	}
	
	/**
	 * Returns true only when a cached bitmap or drawable was applied at once. On a miss for an
	 * image, video or package archive, it starts a thread to build one and returns false so the
	 * caller shows a placeholder; other types and a null path return false with no work. Results
	 * reach the views through mHandler on the main thread, and only if the holder still reports
	 * the position captured at request time, so a recycled holder never gets another row's
	 * thumbnail.
	 */
	private boolean getCache(final ViewHolder vh, final String path) {
		boolean bCacheUsed = false;
		
		if (path != null) {
			final String mimeType = PlatformUtils.getFileMimeType(path);
			if (mimeType != null && mimeType.startsWith("image/")) {
				synchronized (mBitmapCache) {
					Bitmap bm = mBitmapCache.get(path);
					if (bm != null) {
						vh.vg_iv.setImageBitmap(bm);
						vh.vl_thumb.setImageBitmap(bm);

						bCacheUsed = true;
					}
					else {
						// Each image load takes at least 300 ms in total: if decoding took 120 ms,
						// the thread sleeps another 180 ms; a load over 300 ms adds no delay.
						final int MIN_DELAY = 300;
						final int thisPosition = vh.getPosition();
						
						new Thread() {
							@Override
							public void run() {
								long st = System.currentTimeMillis();
								final Bitmap thumbnail = 
										PlatformUtils.getImageThumbnail(path, 100, 100);
								long eclapse = System.currentTimeMillis() - st;
								
								//avoid mis behavior
								long d = MIN_DELAY - eclapse;
								if (d > 0) {
									try {
										Thread.sleep(d);
									} catch (Exception e) {
									}
								}
								
								synchronized(mBitmapCache) {
									// The result is stored even when null; the posted runnable
									// then leaves the views unchanged.
									mBitmapCache.put(path, thumbnail);
									if (mHandler != null) 
										mHandler.post(new Runnable() {
											public void run() {
												if (thumbnail != null &&
													thisPosition == vh.getPosition()) {
													vh.vg_iv.setImageBitmap(thumbnail);
													vh.vl_thumb.setImageBitmap(thumbnail);
												}
											}
									});
								}
							}
						}.start();
					}
				}
			}
			else if (mimeType != null && mimeType.startsWith("video/")) {
				synchronized (mBitmapCache) {
					Bitmap bm = mBitmapCache.get(path);
					if (bm != null) {
						vh.vg_iv.setImageBitmap(bm);
						vh.vl_thumb.setImageBitmap(bm);

						bCacheUsed = true;
					}
					else {
						final int thisPosition = vh.getPosition();
						new Thread() {
							@Override
							public void run() {
								final Bitmap thumbnail = 
										PlatformUtils.getVideoThumbnail(path, 
													100, 100, 
										MediaStore.Video.Thumbnails.MICRO_KIND);
								// Unlike the image branch, a null video thumbnail is neither
								// cached nor posted.
								if (thumbnail != null) {
									synchronized(mBitmapCache) {
										mBitmapCache.put(path, thumbnail);
										if (mHandler != null) 
											mHandler.post(new Runnable() {
												public void run() {
													if (thumbnail != null &&
														thisPosition == vh.getPosition()) {
														vh.vg_iv.setImageBitmap(thumbnail);
														vh.vl_thumb.setImageBitmap(thumbnail);
													}
												}
										});
									}
								}
							}
						}.start();
					}
				}
			}
			else if (mimeType != null && mimeType.startsWith("application/vnd.android.package-archive")) {
				synchronized (mDrawableCache) {
					Drawable drawable = mDrawableCache.get(path);
					if (drawable != null) {
						vh.vg_iv.setImageDrawable(drawable);
						vh.vl_thumb.setImageDrawable(drawable);

						bCacheUsed = true;
					}
					else {
						final int thisPosition = vh.getPosition();
						new Thread() {
							@Override
							public void run() {
								//get apk icon
								IconAccesser ia = ResourceManager.getInstance(mContext)
										.getResources(IconAccesser.class);
		        				IconCache ic = ia.get();
		        				final Drawable drawable = ic.getArchiveIconDrawable(path);
								
								synchronized(mDrawableCache) {
									mDrawableCache.put(path, drawable);
									if (mHandler != null) 
										mHandler.post(new Runnable() {
											public void run() {
												if ((drawable != null) &&
													thisPosition == vh.getPosition()) {
													vh.vg_iv.setImageDrawable(drawable);
													vh.vl_thumb.setImageDrawable(drawable);
												}
											}
									});
								}
							}
						}.start();
					}
				}
			}
		}
		
		return bCacheUsed;
	}
	
	public void setMode(int mode) {
		// Values other than the two modes are ignored, and a rebind happens only on a real change.
		if (MODE_SEL == mode || mode == MODE_NORMAL) {
			if (mMode != mode) {
				mMode = mode;
				notifyDataSetChanged();
			}
		}
	}
	
	public boolean isSelMode() {
		return (mMode != MODE_NORMAL);
	}
	
	public ArrayList<String> getCharList() {
		return mData.getCharList();
	}

	public ArrayList<String> getExtList() {
		return mData.getExtList();
	}
	
	public void applyFilter(Bundle bundle) {
		mData.applyFilter(bundle);
	}
	
	public boolean isFilterMode() {
		return mData.isFilterMode();
	}
	
	public void cancelFilterMode() {
		mData.cancelFilterMode();
	}
	
	public int getStyle() {
		return mStyle;
	}
	
	/**
	 * Accepts any value; anything other than the grid constant binds as a list.
	 */
	public void setStyle(int style) {
		mStyle = style;
		notifyDataSetChanged();
	}

	/**
	 * Delegates to Data.toggleAll and does not call notifyDataSetChanged itself.
	 */
	public void selectAll() {
		mData.toggleAll();
	}
	
	public Bundle getUISettings() {
		return mData.getUISettings();
	}

	/**
	 * Optional per-item look from Data's UI settings: "ui.rv.it.mg" sets equal margins on all four
	 * sides, "ui.rv.it.bg" colors the whole item, and "ui.rv.it.fg" colors both inner layouts.
	 * Missing keys leave the inflated defaults.
	 */
	private void applyRecyclerViewItemSettings(View v) {
		Bundle uiSettings = mData.getUISettings();
		if (uiSettings != null) {
			//margin
			if (uiSettings.containsKey("ui.rv.it.mg")) {
				int margin = uiSettings.getInt("ui.rv.it.mg");
				// If the layout params are not RecyclerView params, the cast fails and the margin
				// is skipped without an error.
				try {
					RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams)v.getLayoutParams();
					lp.setMargins(margin, margin, margin, margin);

					v.setLayoutParams(lp);
				}
				catch (Exception e) {
				}
			}

			//background
			if (uiSettings.containsKey("ui.rv.it.bg")) {
				int bgcolor = uiSettings.getInt("ui.rv.it.bg");
				v.setBackgroundDrawable(new ColorDrawable(bgcolor));
			}
			
			//item background
			if (uiSettings.containsKey("ui.rv.it.fg")) {
				int fgcolor = uiSettings.getInt("ui.rv.it.fg");
				v.findViewById(R.id.list_item).setBackgroundDrawable(new ColorDrawable(fgcolor));
				v.findViewById(R.id.grid_item).setBackgroundDrawable(new ColorDrawable(fgcolor));
			}
		}
	}
	
	/**
	 * Returns true only if the UI settings carry "ui.st", so callers can fall back to the global
	 * preference otherwise.
	 */
	private boolean applyStyle() {
		boolean ret = false;
		
		Bundle uiSettings = mData.getUISettings();
		if (uiSettings != null) {
			if (uiSettings.containsKey("ui.st")) {
				mStyle = uiSettings.getInt("ui.st");
				ret = true;
			}
		}

		return ret;
	}
	
	/**
	 * Returns true only if the UI settings carry "ui.na"; otherwise mCurName is left for the
	 * caller to set.
	 */
	private boolean applyName() {
		boolean ret = false;
		
		Bundle uiSettings = mData.getUISettings();
		if (uiSettings != null) {
			if (uiSettings.containsKey("ui.na")) {
				mCurName = uiSettings.getString("ui.na");
				ret = true;
			}
		}

		return ret;
	}
	
	public String getCurPath() {
		return mCurPath;
	}

	public String getCurName() {
		return mCurName;
	}

	/**
	 * Only the name is reapplied; a storage root keeps its device label. Style stays as it was.
	 */
	public void reload() {
		mData.reload();
		
		//apply name settings
		if (!applyName())
			mCurName = mContext.getResources().getString(R.string.qs_explorer);
		if (mDevicePathMap.containsKey(mCurPath))
			mCurName = mDevicePathMap.get(mCurPath);
	}
	
	/**
	 * Same name handling as reload, but the data comes from Data.deepReload.
	 */
	public void deepReload() {
		mData.deepReload();

		//apply name settings
		if (!applyName())
			mCurName = mContext.getResources().getString(R.string.qs_explorer);
		if (mDevicePathMap.containsKey(mCurPath))
			mCurName = mDevicePathMap.get(mCurPath);
	}
	
	/**
	 * The style is recomputed on every rebind, so a preference changed elsewhere takes effect.
	 * Outdated data gets a full loadData, which also recomputes the path and name, followed by a
	 * full rebind; otherwise Data only re-buffers.
	 */
	public void onRebind() {
		//apply style changed in application settings
		if (!applyStyle())
			mStyle = mContext.getSharedPreferences("app.ui.global.pref", 
													Context.MODE_PRIVATE)
							 .getInt("explorer.style", AppPrefs.UIGlobal.UI_EXPLORER_STYLE_GRID);

		//reload when the data is outdated
		if (mData.isDataOld()) {
			loadData();
			notifyDataSetChanged();
		}
		else {
			//re-buffering
			mData.reBind();
		}
	}
	
	/**
	 * Takes effect on the next bind; no rebind is triggered here.
	 */
	public void setShowState(boolean show) {
		mShowState = show;
	}
}
