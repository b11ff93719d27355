/*
 * Turns one entry of a JSON configuration into display settings and file-matching rules, then
 * classifies scanned files with those rules. The constructor selects the object stored under the
 * given path key. init reads that object's optional UI section into a Bundle and an icon map, and
 * its required data array into condition-to-result pairs. It then reports the directory entries it
 * built through the callback. process later walks FileStat records and, for each existing file,
 * builds a UIData from the first matching rule, overlaid with the file's own stats.
 */
package com.braratec.apps.finder.ui;

import android.content.Context;
import android.os.Bundle;

import com.braratec.apps.lib.fss.action.ICondition;
import com.braratec.apps.lib.fss.action.NodeCondition;
import com.braratec.apps.lib.storage.StorageDevice;
import com.braratec.apps.lib.storage.StorageDeviceManager;
import com.braratec.apps.lib.syscompat.model.FileStat;
import com.braratec.apps.lib.util.CostCounter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ScanProcesser implements Data.IProcesser {
	private static final boolean DEBUG = false;
	private static final String TAG = "sp";

	private static final int TYPE_TREE = 1;
	private static final int TYPE_LEAF = 2;

	private static final String KEY_UI = "u";
	private static final String KEY_DATA = "d";
	private static final String KEY_DATA_COND = "c";
	private static final String KEY_DATA_FUN = "f";
	private static final String KEY_DATA_RST = "r";

	/**
	 * Keys that the selected config object must contain before init reads anything from it; only
	 * the data array key is registered.
	 */
	private static final List<String> sMustKeyList = new ArrayList<String>();

	private Bundle mUIBundle;
	private List<Data.UIData> mDatList;

	private final Context mContext;
	private JSONObject mTar = null;
	/**
	 * Each rule's condition mapped to the result template it produces; init fills it and process
	 * reads it. Being a HashMap, the order in which process tries conditions is not the order they
	 * appear in the config.
	 */
	private Map<ICondition, Rst> condMap = new HashMap<ICondition, Rst>(); 
	/**
	 * Keys of the UI "ic" object mapped to drawable resource ids; process looks up each FileStat's
	 * dat field here to override the rule's icon.
	 */
	private Map<String, Integer> mIcMap = new HashMap<String, Integer>();
	private final String mPath;

	static {
		sMustKeyList.add(KEY_DATA);
	}
	
	public ScanProcesser(Context context, String config, String path, Data.IProcesser.Callback callback) {
		mContext = context;
		mPath = path;
		
		try {
			CostCounter cc = new CostCounter();
			cc.begin("ScanProcesser constructor");
			
			// If the config is not valid JSON or lacks the path key, mTar stays null and init
			// still runs, delivering an empty list and a null bundle.
			JSONObject root = new JSONObject(config);
			mTar = root.getJSONObject(path);
			
			cc.end("ScanProcesser constructor");
		} catch (JSONException e) {
		}

		init(callback);
	}
	
	/**
	 * True only when o is non-null and holds every required key; the loop stops at the first
	 * missing key, so cnt then falls short of SIZE.
	 */
	private boolean checkMustKeys(JSONObject o) {
		boolean ret = false;
		if (o != null) {
			int SIZE = sMustKeyList.size();
			int cnt = 0;
			for (String k : sMustKeyList) {
				if (!o.has(k)) {
					break;
				}
				cnt++;
			}
			ret = (cnt == SIZE);
		}
		return ret;
	}
	
	private void init(Data.IProcesser.Callback callback) {
		CostCounter cc = new CostCounter();
		cc.begin("RIRIRI ScanProcesser init()");

		List<Data.UIData> datlist = new ArrayList<Data.UIData>();
		Map<String, Integer> ic =  new HashMap<String, Integer>();
		Bundle uiBundle = null;

		if (mTar != null && checkMustKeys(mTar)) {
			if (mTar.has(KEY_UI)) {
				// A bundle exists only when the UI section is present; otherwise callbacks receive
				// null.
				uiBundle = new Bundle();
				try {
					JSONObject uiObj = mTar.getJSONObject(KEY_UI);

					if (uiObj.has("rp")) {
						//ui.recyclerview.padding
						Integer rp = getInteger(mContext, uiObj, "rp");
						if (rp != null) {
							uiBundle.putInt("ui.rv.pd", rp);
						}
					}
					if (uiObj.has("im")) {
						//ui.recyclerviewitem.imargin
						Integer im = getInteger(mContext, uiObj, "im");
						if (im != null) {
							uiBundle.putInt("ui.rv.it.mg", im);
						}
					}
					if (uiObj.has("rb")) {
						//ui.recyclerview.background
						Integer rb = getInteger(mContext, uiObj, "rb");
						if (rb != null) {
							uiBundle.putInt("ui.rv.bg", rb);
						}
					}
					if (uiObj.has("me")) {
						//ui.menu
						Integer me = getInteger(mContext, uiObj, "me");
						if (me != null) {
							uiBundle.putInt("ui.me", me);
						}
					}
					if (uiObj.has("st")) {
						//ui.status
						Integer st = getInteger(mContext, uiObj, "st");
						if (st != null) {
							uiBundle.putInt("ui.st", st);
						}
					}
					if (uiObj.has("na")) {
						//ui.name
						String na = getString(mContext, uiObj, "na");
						if (na != null) {
							uiBundle.putString("ui.na", na);
						}
					}
					if (uiObj.has("ih")) {
						//ui.inherit
						Boolean ih = getBoolean(uiObj, "ih");
						if (ih != null) {
							uiBundle.putBoolean("ui.ih", ih);
						}
					}
					if (uiObj.has("od")) {
						//ui.order
						String od = getString(mContext, uiObj, "od");
						if (od != null) {
							uiBundle.putString("ui.od", od);
						}
					}
					if (uiObj.has("ic")) {
						//ic
						JSONObject icObj = uiObj.getJSONObject("ic");
						Iterator<String> keyIterator = icObj.keys();
						while (keyIterator.hasNext()) {
							// Each key has its own try, so one bad icon entry does not stop the
							// rest; an unresolved icon is stored as 0, which process ignores
							// because it requires d > 0.
							try {
								String key = keyIterator.next();
								int drawable = getDrawable(mContext, icObj, key);
								mIcMap.put(key, drawable);
							} catch (Exception e) {
							}
						}
					}
				} catch(JSONException e) {
				}
			}
			
			try {
				JSONArray dataArray = mTar.getJSONArray(KEY_DATA);

				for (int i = 0; i < dataArray.length(); i++) {
					JSONObject o = dataArray.getJSONObject(i);
					// Entries with a "c" object become conditions, entries with an "f" object
					// expand into one entry per storage device, and entries with neither are
					// skipped.
					if (o.has(KEY_DATA_COND)) {
						JSONObject condObj = o.getJSONObject(KEY_DATA_COND);
						JSONObject rstObj = o.getJSONObject(KEY_DATA_RST);
							
						if (condObj != null && rstObj != null) {
							ICondition cond = NodeCondition.create(condObj.toString());
							if (cond != null) {
								String prot = getString(mContext, rstObj, "pt");			//protocol
								String name = getString(mContext, rstObj, "na");			//fileName
								String path = getString(mContext, rstObj, "pa");			//filePath
								Long lt = getLong(rstObj, "lt");					//lastModified time
								Long size = getLong(rstObj, "sz");						//fileSize
								Boolean isdir = getBoolean(rstObj, "id");				//isDirectory
								int drawable = getDrawable(mContext, rstObj, "ic");		//drawable
									
								// A rule is kept only when all six fields parse; the drawable may
								// be 0.
								if (prot != null
										&& name != null
										&& path != null
										&& lt != null
										&& size != null
										&& isdir != null) {
									Rst rst = new Rst(prot, name, path, lt, size, isdir, drawable);
									Data.UIData dat = rst.toUIData();
									// The directory entry shown at start gets size 0, while the
									// stored Rst keeps the configured size for process.
									dat.size = 0l;
									// Only directory results are listed at start; file rules stay
									// in condMap for process to use.
									if (dat.isdir) {
										datlist.add(dat);
									}
									condMap.put(cond, rst);
								}
							}
						}
					} else if (o.has(KEY_DATA_FUN)) {
						JSONObject funObj = o.getJSONObject(KEY_DATA_FUN);
						JSONObject rstObj = o.getJSONObject(KEY_DATA_RST);
							
						if (funObj != null && rstObj != null) {
							String prot = getString(mContext, rstObj, "pt");			//protocol
							String name = getString(mContext, rstObj, "na");			//fileName
							String path = getString(mContext, rstObj, "pa");			//filePath
							Long lt = getLong(rstObj, "lt");					//lastModified time
							Long size = getLong(rstObj, "sz");						//fileSize
							Boolean isdir = getBoolean(rstObj, "id");				//isDirectory
							int drawable = getDrawable(mContext, rstObj, "ic");		//drawable
								
							if (prot != null
									&& name != null
									&& path != null
									&& lt != null
									&& size != null
									&& isdir != null) {
								// Yields one entry per storage device: a name "sd" with two
								// devices gives "sd_0" and "sd_1". Each entry uses the device root
								// as its path and the negated total size. These entries are not
								// added to condMap, so process never produces them.
								StorageDeviceManager sdm = StorageDeviceManager.getInstance(mContext);
								List<StorageDevice> dl = sdm.getDevices();
								int j = 0;
								for (StorageDevice sd : dl) {
									Rst rst = new Rst(
											prot,
											name + "_" +String.valueOf(j),
											sd.getPath().getAbsolutePath(),
											lt,
											-sd.getTotalSize(),
											isdir,
											drawable);
									Data.UIData dat = rst.toUIData();
									if (dat.isdir) {
										datlist.add(dat);
									}
									j++;
								}
							}
						}
					}
				}
			} catch(JSONException e) {
			}
		}

		cc.end("RIRIRI ScanProcesser init()");
		
		// Stored before the callback fires so rebind can replay the same result later.
		mDatList = datlist;
		mUIBundle = uiBundle;

		if (callback != null) {
			// The callback gets new UIData objects made with the copy constructor, not the stored
			// instances.
			List<Data.UIData> listCopy = copyList(datlist);
			callback.onInited(uiBundle, listCopy);
		}
	}
	
	private List<Data.UIData> copyList(List<Data.UIData> list) {
		List<Data.UIData> listCopy = new ArrayList<Data.UIData>();
		for (Data.UIData dat : list) {
			listCopy.add(new Data.UIData(dat));
		}
		return listCopy;
	}
	
	@Override
	public void rebind(Data.IProcesser.Callback callback) {
		if (callback != null) {
			List<Data.UIData> listCopy = copyList(mDatList);
			callback.onInited(mUIBundle, listCopy);
		}
	}

	@Override
	public List<Data.UIData> process(Context context, List<FileStat> list) {
		CostCounter cc = new CostCounter();
		cc.begin("sp process");
		
		List<Data.UIData> datlist = new ArrayList<Data.UIData>();
		
		for (FileStat fs : list) {
			File f = new File(fs.mPath);
			// Records whose path no longer exists on disk are dropped.
			if (f.exists()) {
				for (ICondition c : condMap.keySet()) {
					if (c.check(fs)) {
						Rst rst = condMap.get(c);
						Data.UIData dat = rst.toUIData();
						// A directory rule keeps its configured name and path and takes the file's
						// modification time. Its size is replaced only when configured as 0: "sz"
						// set to "l(0)" shows the file's size, while "l(5)" keeps 5.
						if (dat.isdir) {
							dat.lm_time = fs.st_mtime;
							if (dat.size == 0l) {
								dat.size = fs.st_size;
							}	
						} else { 
							dat.name = fs.mName;
							dat.path = fs.mPath;
							dat.lm_time = fs.st_mtime;
							dat.size = fs.st_size;
						}
						
						Integer d = mIcMap.get(fs.dat);
						if (d != null && d > 0) {
							dat.drawable = d;
						}
						
						datlist.add(dat);
						// Only one entry per file, even when several conditions match.
						break;
					}
				}
			}
		}

		cc.end("sp process");

		return datlist;
	}

	/**
	 * Result template parsed from a rule's "r" object; immutable, and turned into a fresh UIData
	 * on every match.
	 */
	private static class Rst {
		private final String prot;
		private final String name;
		private final String path;
		private final Long lt;
		private final Long size;
		private final Boolean isdir;
		private final int drawable; 

		public Rst(
				String prot,
				String name,
				String path,
				Long lt,
				Long size,
				Boolean isdir,
				int drawable) {
			this.prot = prot;
			this.name = name;
			this.path = path;
			this.lt = lt;
			this.size = size;
			this.isdir = isdir;
			this.drawable = drawable;
		}

		public Data.UIData toUIData() {
			if ("scan://".equals(prot)
					|| "file://".equals(prot)
					|| "fdir://".equals(prot)) {
				return new Data.UIData(
						prot, name, path, drawable, lt, size, isdir);
			} else {
				return new Data.UIData(
						isdir ? "scan://" : "file://",
						name, path, drawable, lt, size, isdir);
			}
		}
	}

	/**
	 * Splits a value of the form tag(argument), e.g. "s(Music)" into {"s", "Music"}. The first
	 * group is greedy, so "a(b)(c)" gives {"a(b)", "c"}. A missing key or a value without a
	 * trailing parenthesis returns null.
	 */
	private static String[] getValues(JSONObject obj, String key) {
		String v = null;
		try {
			v = obj.getString(key);
		} catch (Exception e) {
		}
		if (v != null) {
			Pattern pattern = Pattern.compile("(.*)\\((.*)\\)$");
			Matcher matcher = pattern.matcher(v);
			if (matcher.matches()) {
				String g1 = matcher.group(1);
				String g2 = matcher.group(2);
				if (g1 != null && g2 != null) {
					return new String[] {g1, g2};
				}
			}
		}
		return null;
	}

	/**
	 * Tag "s" returns the argument literally; "sid" looks the argument up as a string resource
	 * name in the app package. Any other tag, a missing context or an unknown name returns null.
	 */
	private static String getString(Context context, JSONObject obj, String key) {
		String[] values = getValues(obj, key);
		if (values != null && values.length == 2) {
			if (values[0].equals("s")) {
				return values[1];
			} else if (values[0].equals("sid")) {
				if (context != null) {
					int id = context.getResources().getIdentifier(
							values[1], "string", context.getPackageName());
					if (id > 0) {
						return context.getResources().getString(id);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Tag "did" resolves the argument as a drawable resource name; tag "d", unknown tags and
	 * unresolved names all give 0.
	 */
	private static int getDrawable(Context context, JSONObject obj, String key) {
		String[] values = getValues(obj, key);
		if (values != null && values.length == 2) {
			if (values[0].equals("d")) {
				return 0;
				//最好返回0，如果返回的是null,则在上层判断是否需要替代时就麻烦了！
			} else if (values[0].equals("did")) {
				if (context != null) {
					int id = context.getResources().getIdentifier(
							values[1], "drawable", context.getPackageName());
					if (id > 0) {
						return id;
					}
				}
			}
		}
		return 0;
	}

	/**
	 * Only tag "l" is accepted; a malformed number returns null, which makes init drop the whole
	 * rule.
	 */
	private static Long getLong(JSONObject obj, String key) {
		String[] values = getValues(obj, key);
		if (values != null && values.length == 2) {
			if (values[0].equals("l")) {
				try {
					return Long.valueOf(values[1]);
				} catch(Exception e) {
				}
			}
		}
		return null;
	}

	/**
	 * Tags "i" and "ip" parse decimal, "id" converts dp to pixels, "ih" parses hexadecimal and
	 * "ib" parses binary, so "ih(ff)" gives 255 and "ib(101)" gives 5. Parse failures and unknown
	 * tags return null.
	 */
	private static Integer getInteger(Context context, JSONObject obj, String key) {
		String[] values = getValues(obj, key);
		if (values != null && values.length == 2) {
			if (values[0].equals("ip")) {
				try {
					return Integer.valueOf(values[1]);
				} catch(Exception e) {
				}
			} else if (values[0].equals("id")) {
				try {
					return dip2px(context, Integer.valueOf(values[1]));
				} catch(Exception e) {
				}
			} else if (values[0].equals("ih")) {
				try {
					return Integer.valueOf(values[1], 16);
				} catch(Exception e) {
				}
			} else if (values[0].equals("ib")) {
				try {
					return Integer.valueOf(values[1], 2);
				} catch(Exception e) {
				}
			} else if (values[0].equals("i")) {
				try {
					return Integer.valueOf(values[1]);
				} catch(Exception e) {
				}
			}
		}
		return null;
	}

	/**
	 * Only tag "b" is read, and only the exact text "true" is true; "b(yes)" gives false, not
	 * null.
	 */
	private static Boolean getBoolean(JSONObject obj, String key) {
		String[] values = getValues(obj, key);
		if (values != null && values.length == 2) {
			if (values[0].equals("b")) {
				return Boolean.valueOf(values[1].equals("true"));
			}
		}
		return null;
	}

	/**
	 * Rounds to the nearest pixel: 3dp at density 1.5 gives 4.5 + 0.5 = 5.0, so 5.
	 */
	private static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * Inverse of dip2px, with the same round-half-up step.
	 */
	private static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}
}
