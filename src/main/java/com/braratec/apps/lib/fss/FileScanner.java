/*
 * Walks directory trees from a set of roots on a fixed pool of five worker threads, while one
 * manager thread running a Handler counts tasks and reports to the listener. Each Task pops items
 * depth-first, stats them through the SupportSys proxy, and lets the item's ICondition pick which
 * files to report and which condition to hand down into subdirectories. It then sends its matches
 * back as an end message. A task that runs past 50 ms splits its remaining stack into two new
 * tasks, posted before its own end message, so the manager's counter reaches zero only when all
 * work is done. The scan then ends by quitting the looper, optionally saving data caches and
 * calling onFinish, or earlier when a five-minute watch timer shuts the pool down.
 */
package com.braratec.apps.lib.fss;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.braratec.apps.lib.fss.action.ICondition;
import com.braratec.apps.lib.fss.data.IDataCache;
import com.braratec.apps.lib.fss.i.IScanner;
import com.braratec.apps.lib.syscompat.SupportSys;
import com.braratec.apps.lib.syscompat.model.FileStat;
import com.braratec.apps.lib.util.CostCounter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class FileScanner implements IScanner
{
	private static final String TAG = "fs";
	private static final String TAG_COST_COUNTER = "fs FS costs ";
	private static final String DEFAULT_ROOT_PATH = "/sdcard";
	private static final boolean DEBUG = false;


	/**
	 * Fixed number of worker threads; every Task and FTask runs on this one pool.
	 */
	private static final int POOL_SIZE = 5;

	// 每个线程的最大负载
	private static final int FLEN  = 50;
	private static final int DLEN  = 10;  // 目录扫描队列负载值，保护每个任务不积累太多。
	private static final int ROOT_LIMIT = 10;  // roots 数量限制

	/**
	 * 5*60*1000 = 300000 ms, counted from the first task message; when it passes, the watch shuts
	 * the pool down and the scan ends.
	 */
	private static final long TIMEOUT	= 5*60 *1000;  // 最大容忍时间
	/**
	 * Zero, so awaitTermination in WatchThread does not wait for running tasks to stop.
	 */
	private static final long AWAIT_TIMEOUT  = 0;
	private IScanner.StateListener	mStateListener	= null;
	private ExecutorService			mExecutor		;
	/**
	 * Set only by start(); addTask checks it for null, while endTask, quit and the watch methods
	 * use it directly, so they need start() to have run.
	 */
	private ManagerHandler			mManagerHandler	;
	private HandlerThread			mManagerThread	;

	/**
	 * Absolute directory paths of the existing roots, without duplicates, in reverse lexical order
	 * so that getOPath meets a deeper root such as /sdcard/a before /sdcard.
	 */
	private List<String> mRootList 	= new ArrayList<String>();      // roots
	/**
	 * One Item per existing root key, holding the key's own File (a file root stays a file) and
	 * its condition; start() posts this list as the first task.
	 */
	private List<Item> mRootItemList	= new ArrayList<Item>();      // 扫描根

	/**
	 * Filled only when cache is true; each entry's save() runs at quit when a listener is set.
	 */
	private Set<IDataCache> mDataCacheSet	= new HashSet<IDataCache>();   // 数据缓存集合，用于保存缓存

	/**
	 * Turned true once by start(); a second start() throws, so each scanner runs one scan.
	 */
	private AtomicBoolean mIsLaunched = new AtomicBoolean(false); // 是否已启动

	// 总体目录计数
	private AtomicInteger mDirCount 	= new AtomicInteger(0); // 目录计数
	private AtomicInteger mFileCount	= new AtomicInteger(0); // 文件计数
	private AtomicInteger mAllCount 	= new AtomicInteger(0); // 总计数

	// 权限操作者
	private SupportSys mProxy 			= null;
	
	// 是否缓存数据
	private boolean mCache;





	/**
	 * 构造器
<Dir,Condition>
	 * @param rootMap 扫描起点 请以 里在前，外在后的顺序
	 * @param listener 监听器
	 */
	public FileScanner(Map<String, ICondition> rootMap, StateListener listener, SupportSys proxy, boolean cache)
	{
    	// 初始化扫描队列
    	// 检查参数
    	if( rootMap == null)
    	{
    		throw new IllegalArgumentException(" argument map err ");
    	}
    	mCache = cache;
    	// Keys that do not exist on disk are dropped without error, and their conditions are never
    	// used.
    	for(String r : rootMap.keySet())
    	{
    		File rf = new File(r);
    		if( rf.exists())
    		{
    			if(rf.isDirectory())
    			{
    				String path = rf.getAbsolutePath();
    				if( !mRootList.contains(path))
    				{
    					mRootList.add( path );
    				}
    				
    			}
    			else
    			{
    				// A file root registers its parent directory as the base for getOPath, while
    				// the Item below still holds the file itself.
    				String path = rf.getParentFile().getAbsolutePath();
    				if( !mRootList.contains(path))
    				{
    					mRootList.add( path );
    				}
    				
    			}
    			
    			//排序
    			Collections.sort( mRootList);
    			// Sorting then reversing gives descending order, e.g. /sdcard/a/b, /sdcard/a,
    			// /sdcard, so each root comes before any root that is its prefix.
    			Collections.reverse(mRootList);
    	    	for(String rt : mRootList)
    	    	{
    	    		Log.v(TAG, " ------------------- "+rt);
    	    	}
    	    	ICondition condition =  rootMap.get(r);
    	    	mRootItemList.add( new Item(rf, condition));
    	    	// Only conditions that also implement IDataCache are collected, and only with
    	    	// caching on; the Set keeps one entry per equal object shared by several roots.
    	    	if(mCache && (condition instanceof IDataCache))
    	    	{
    	    		mDataCacheSet.add( (IDataCache) condition);
    	    	}
    		}
    	}

    	mProxy		= proxy;
    	mStateListener= listener;
	}
	public FileScanner(Map<String, ICondition> rootMap, StateListener listener, SupportSys proxy)
	{
		// Caching defaults to off.
		this(rootMap, listener, proxy, false);
	}
	@Override
	public void start()
	{
		if(!mIsLaunched.compareAndSet(false, true))
		{
			throw new IllegalArgumentException(" FileScanner illegal state ");
		}

    	// 初始化线程池
    	mExecutor 		= Executors.newFixedThreadPool(POOL_SIZE);
    	mManagerThread	= new HandlerThread("manager thread");
    	mManagerThread.start();
    	// The handler is bound to the manager thread's looper, so every message, and with it
    	// mCounter and the quit steps, is handled on that one thread.
    	mManagerHandler	= new ManagerHandler( mManagerThread.getLooper());

    	// 任务初始化
    	if(mStateListener != null)
    	{
    		// Called on the caller's thread, before any task is posted.
    		mStateListener.onStart();
    	}
		// The list object itself is handed to the Task, not copied, and the Task empties it as it
		// pops items.
		addTask(mRootItemList);
		// With no existing root no task is queued, so the scan ends at once.
		if(mRootItemList.size() <= 0)
		{
			quit();
		}
	}
	@Override
	public void stop()
	{
		// Posts a quit message; needs start() to have run, since the handler is created there.
		// Pool tasks already submitted still run, but their results are not handled once the
		// looper has quit.
		quit();
	}
	private void addTask(List<Item> list)
	{
		// Empty lists are not posted, so every MSG_NEW_TASK raises the counter for a task that
		// sends exactly one MSG_END_TASK.
		if(list == null || list.size() <= 0 || mManagerHandler == null)
		{
			return;
		}
		Message msg= mManagerHandler.obtainMessage(ManagerHandler.MSG_NEW_TASK);
		msg.obj	= list;
		mManagerHandler.sendMessage( msg );
	}
	private void addFTask(List<Item> list)
	{
		if(list == null || list.size() <= 0 || mManagerHandler == null)
		{
			return;
		}
		Message msg= mManagerHandler.obtainMessage(ManagerHandler.MSG_NEW_FILE_TASK);
		msg.obj	= list;
		mManagerHandler.sendMessage( msg );
	}
	private void endTask(List<FileStat> items)
	{
		// Called from a worker thread; it hands the task's results to the manager thread, which
		// decrements the task counter there.
		Message msg = mManagerHandler.obtainMessage( ManagerHandler.MSG_END_TASK);
		msg.obj = items;
		mManagerHandler.sendMessage(msg);
	}
	private void endFileTask(List<FileStat> items)
	{
		Message msg = mManagerHandler.obtainMessage( ManagerHandler.MSG_END_FILE_TASK);
		msg.obj = items;
		mManagerHandler.sendMessage(msg);
	}
	private void startWatch()
	{
		Message msg = mManagerHandler.obtainMessage( ManagerHandler.MSG_WATCH);
		// Delivered TIMEOUT ms later; if the scan ended first, looper.quit discards it or the
		// quited flag ignores it.
		mManagerHandler.sendMessageDelayed(msg, TIMEOUT);
	}
	private void onWatch()
	{
		// Shutting the pool down on its own thread keeps the manager thread free to handle
		// messages.
		WatchThread wt = new WatchThread();
		wt.start();
	}
	private void quit()
	{
		Message msg = mManagerHandler.obtainMessage( ManagerHandler.MSG_QUIT);
		mManagerHandler.sendMessage(msg);
	}
	/**
	 * Splits the unfinished stack into two new tasks and empties it, which ends the calling dojob
	 * loop. Both are posted before the caller's end message, so the manager counter cannot reach
	 * zero early.
	 */
	private void multiTaskOfTime(List<Item> stack)
	{
		int s = stack.size();
		List<Item> sa	= new ArrayList<Item>();
		List<Item> sb	= new ArrayList<Item>();
		// With s = 5, h = 2: indices 0..2 form the first task and 3..4 the second; with s = 1, h =
		// 0 and all items go to one task.
		int h = s/2;
		if(h > 0)
		{
			for(int i = 0; i < s; i++)
			{
				Item o = stack.get(i);
				if(i <= h)
				{
					sa.add(o);
				}
				else
				{
					sb.add(o);
				}
			}
		}
		else {
			sa.addAll(stack);
		}
		
		if(sa.size() > 0)
			addTask(sa);
		if(sb.size() > 0)
			addTask(sb);
		
		// Clearing makes the caller's do-while see an empty stack, so the current task returns the
		// results it already has and the moved items are scanned only by the new tasks.
		stack.clear();

	}
	/**
	 * Moves items off the top of the stack in chunks of DLEN, each posted as its own task, until
	 * at most DLEN remain. With 25 items: indices 15..24 go first, then 5..14, leaving 0..4; each
	 * chunk keeps its order because items are inserted at the front.
	 */
	private void multiTaskOfLen(List<Item> stack)
	{
		while(stack.size() > DLEN)
		{
			int oldsize	= stack.size();
			List<Item> subList = new ArrayList<Item>();
			int start 	= oldsize - DLEN;
			if(start > 0)
			{
				for( int i = oldsize - 1; i >= start; i--)
				{
					Item o	= stack.remove(i);
					subList.add(0, o);
				}
			}
			if(subList.size() > 0)
				addTask(subList);
		}
	}
	/**
	 * Same chunking as multiTaskOfLen with FLEN (50) items per chunk, posted as file tasks.
	 */
	private void multiFTaskOfLenAll(List<Item> fstack)
	{
		while(fstack.size() > FLEN)
		{
			int oldsize	= fstack.size();
			List<Item> subList = new ArrayList<Item>();
			int start 	= oldsize - FLEN;
			if(start > 0)
			{
				for( int i = oldsize - 1; i >= start; i--)
				{
					Item o	= fstack.remove(i);
					subList.add(0, o);
				}
			}
			if(subList.size() > 0)
				addFTask(subList);
		}
	}
	private void multiFTaskAll(List<Item> fstack)
	{
		if(fstack.size() > 0 )
		{
			addFTask(fstack);
			fstack.clear();
		}
	}
	/**
	 * Drops one trailing slash only: "/a/b/" becomes "/a/b", "/a//" becomes "/a/"; null stays
	 * null.
	 */
	private static String trimTail ( String str )
	{
		if(str == null)
			return null;
		if(str.endsWith("/"))
			return str.substring(0, str.length() - 1);
		return str;
	}
	/**
	 * Returns the part of path between its root and its last slash, ending in a slash, or an empty
	 * string. E.g. root /sdcard and path /sdcard/a/b/c.txt: nr = a/b/c.txt, ls = 3, result a/b/;
	 * for /sdcard/x.txt ls is -1 and the result is empty.
	 */
	private String getOPath(String path)
	{
		String rp = null;
		// With one root it is used without checking that path lies under it.
		if ( mRootList.size() == 1 )
		{
			rp = mRootList.get(0);
		}
		else
		{
			for ( String root : mRootList )
			{
				// Appending the slash stops /sdcard/ab from matching root /sdcard/a; with the list
				// in descending order the deepest matching root wins.
				if ( path.startsWith(root + "/"))
				{
					rp	= root;
					break;
				}
			}
		}
		
		String s = "";
		
		if(rp == null)
		{
			return s;
		}
		
		try
		{
			// 后面要加上"/"
			String nr	= path.substring((rp+"/").length());
			int ls		= nr.lastIndexOf('/', nr.length());
			if(ls > 0)
			{
				s		= nr.substring(0, ls + 1);
			}
		}
		catch (Exception e)
		{
			// Reached when path is shorter than root plus slash, e.g. the root directory itself,
			// whose relative path is then empty.
			s	= new String("");
		}
		return s;
	
	}
	/**
	 * One unit of work: a file or directory with the condition to apply to it. When resed is true
	 * the subtree counts as already identified: directories are expanded without consulting the
	 * condition and each file is reported with data copied into its stat.
	 */
	private static class Item
	{
		boolean resed	= false;  // 是否重新识别过类型
		String data		= null;   // 父亲目录返回的数据
		File 			file;
		ICondition		condition;
		
		Item(File f, ICondition con)
		{
			file 	= f;
			condition= con;
		}
		Item(File f, ICondition con, boolean r)
		{
			file 	= f;
			condition= con;
			resed	= r;
		}
		Item(File f, ICondition con, boolean r, String dt)
		{
			file 	= f;
			condition= con;
			resed	= r;
			data	= dt;
		}
	}

	/** 快速检查两个roots是否有交集或者包含 **/
	private void checkArgumentLegal( List<String> rootList)
	{
		// Throws when any root lies strictly under another, e.g. /sdcard/a with /sdcard; a root
		// never matches itself because it cannot start with itself plus a slash.
		if( rootList == null )
		{
			throw new IllegalArgumentException(" root list err ");
		}
		
		// 快速遍历集合
		for ( String r : rootList)
		{
			for ( String ao : rootList)
			{
				if( r.startsWith( ao + "/"))
				{
					throw new IllegalArgumentException(" root cannot include each others ! ");
				}
			}
		}
	}

	/**
	 * Runs one list of Items on a pool thread and always sends exactly one end message, even with
	 * no results, which keeps the manager's counter balanced.
	 */
	private class Task implements Runnable
	{
		private List<Item> mList;
		private String mThreadName	= "UnknownThread";

		public Task(List<Item> plist)
		{
			mList = plist;
		}
		@Override
		public void run()
		{
			// 开始作业
			List<FileStat> l = dojob(mList);
			endTask(l);
		}
		/**
		 * Depth-first walk: items are popped from the end and children pushed on the end.
		 * Directories are expanded by listFiles; files are reported when resed or when
		 * condition.check accepts them.
		 */
		private List<FileStat> dojob(List<Item> stack)
		{
			List<FileStat> rList = new ArrayList<FileStat>();
			if( stack != null && stack.size() > 0)
			{
				List<Item> fList = new ArrayList<Item>();
				long begin = System.currentTimeMillis();
				do
				{
					Item item	= stack.remove(stack.size()-1);
					// Items without file or condition are skipped; a root whose map value is null
					// ends here.
					if( item == null || item.file == null || item.condition == null )
					{
						continue;
					}
					File last	= item.file;
					ICondition condition = item.condition;
					boolean resed = item.resed;
					String data = item.data;
					// 原生文件判断
					String dfp		= last.getAbsolutePath();
					String dfn		= last.getName();
					// Path of the parent directory relative to the root, passed to the proxy along
					// with the absolute path and name.
					String dfop		= getOPath(dfp);
					FileStat stat	= mProxy.stat( dfp, dfop, dfn, true);
					// A null stat from the proxy drops the entry and, for a directory, its whole
					// subtree.
					if(stat == null)
					{
						continue;
					}
					if (stat.isDir)
					{
						
						if( resed )
						{
							File[] subs = null;
							try
							{
								subs = last.listFiles();
							} 
							catch (Exception e)
							{
							}
							// A failing or null listFiles, e.g. for an unreadable directory,
							// leaves the directory without children rather than raising an error.
							if ( subs != null)
							{
				                   for ( File f : subs)
				                   {
				                         // Children inherit the same condition, flag and data, so
				                         // the whole subtree is reported without checks.
				                         stack.add(new Item( f, condition, resed, data ));
				                   }
							}
						}
						
						else
						{
							// dir
							if(condition.check(stat))
							{
							}
							// Whether to descend, and with which condition, comes from next();
							// null prunes the subtree, and the stat's res and dat values seed the
							// children's flag and data.
							ICondition next = condition.next(stat);
							if(next != null)
							{
								File[] subs = null;
								try
								{
									subs = last.listFiles();
								} 
								catch (Exception e)
								{
								}
								if ( subs != null)
								{
				                   for ( File f : subs)
				                   {
				                         stack.add(new Item( f, next, stat.res, stat.dat));
				                   }
								}
								
							}
						}
					}
					else
					{
						// file
						if(resed)
						{
							// Files under an identified subtree carry the data handed down from
							// the directory that started it.
							stat.dat = data;
							rList.add(stat);
						}
						else if(condition.check(stat))
						{
							rList.add(stat);
						}
					}
					// begin is set once per task, so after 50 ms any step with two or more items
					// left splits the stack; a single leftover item stays in this task.
					if( System.currentTimeMillis() - begin > 50 && stack.size() > 1)
					{
						multiTaskOfTime(stack);
					}
					
				}while ( stack.size() > 0);
			}
			return rList;
		}
	}

	/**
	 * Checks each Item's file against its condition using the proxy's stat, skipping items without
	 * file, stat or condition, and logs each match.
	 */
	private class FTask implements Runnable
	{
		private List<Item> mList;
		private String mThreadName	= "UnknownThread";

		public FTask(List<Item> plist)
		{
			mList = plist;
		}
		@Override
		public void run()
		{
			try
			{
				mThreadName	= Thread.currentThread().getName();
			}
			catch (Exception e)
			{
			}
			// 开始作业
			List<FileStat> items	= dojob( mList );
			endFileTask( items );
		}
		private List<FileStat> dojob(List<Item> stack)
		{
			List<FileStat> items = null;
			if( stack != null && stack.size() > 0)
			{
				items = new ArrayList<FileStat>(stack.size() + 1);
				do
				{
					Item item	= stack.remove(stack.size()-1);
					if( item == null || item.file == null )
					{
						continue;
					}
					File last	= item.file;
					String ffp		= last.getAbsolutePath();
					String ffn		= last.getName();
					String ffop		= getOPath(ffp);
					FileStat stat	= mProxy.stat( ffp, ffop, ffn, false);
					if(stat == null)
					{
						continue;
					}
					ICondition condition = item.condition;
					if(condition == null)
					{
						continue;
					}
					// 识别
					if(condition.check(stat))
					{
						Log.v(TAG, " FS FILE "+stat.toString());
					}
				}while ( stack.size() > 0);
			}
			return items;
		}
	}

	/**
	 * Runs on the manager thread and owns the scan's life cycle: it counts tasks, forwards results
	 * and performs the shutdown once.
	 */
	private class ManagerHandler extends Handler
	{
		static final int MSG_QUIT	= 0;
		static final int MSG_WATCH	= 1;
		static final int MSG_NEW_TASK	= 10;
		static final int MSG_NEW_FILE_TASK= 11;
		static final int MSG_END_TASK	= 12;
		static final int MSG_END_FILE_TASK  = 13;
		/**
		 * Tasks submitted but not yet ended; touched only on the manager thread, so a plain int is
		 * enough.
		 */
		private int mCounter=0;

		private CostCounter cc = new CostCounter();
		private boolean quited = false;
		public ManagerHandler(Looper looper)
		{
			super(looper);
		}
		@Override
		public void handleMessage(Message msg)
		{
			if(quited)
				return;
			switch(msg.what)
			{
			case MSG_WATCH:
				// shutdownNow runs on the watch thread; tasks still running receive an interrupt,
				// and any end messages they send afterwards are not handled.
				onWatch();
				// The pool drops its queued tasks, which then never end, so the scan ends now,
				// before any queued task message can reach the closed pool.
				sendMessageAtFrontOfQueue(obtainMessage(MSG_QUIT));
				break;
			case MSG_NEW_TASK:
				List<Item> list = (List<Item>) msg.obj;
				if( list != null )
				{
					// Only the first task starts the cost counter and the timeout watch, so
					// TIMEOUT runs from the start of the scan.
					if(mCounter == 0)
					{
						cc.begin(TAG_COST_COUNTER);
						startWatch();
					}
					mCounter++;
					Task task = new Task( list );
					mExecutor.submit( task );
				}
				break;
			case MSG_END_TASK:
				List<FileStat> rlist = (List<FileStat>) msg.obj;
				// Results are forwarded on the manager thread, one call per finished task,
				// possibly with an empty list.
				if( rlist != null
						&& mStateListener != null)
				{
					mStateListener.onProgress( rlist);
				}
				mCounter--;				
				// Zero means no task is queued or running, since child tasks are posted by their
				// parent before the parent's end message.
				if(mCounter == 0)
				{
					//finished			
					quit();
				}
				break;
			case MSG_QUIT:
				// Set first, so any message still handled after this one does nothing, and a
				// second quit cannot save or finish twice.
				quited = true;
				// Lets the worker threads end once the tasks they run return.
				mExecutor.shutdown();
				Looper looper = getLooper();
				if(looper != null)
				{
					looper.quit();
					if(mStateListener != null)
					{
						// Caches are saved on the manager thread, before onFinish, and only when a
						// listener was given.
						if( mCache )
						{
							for( IDataCache data : mDataCacheSet )
							{
								data.save();
							}
						}
						mStateListener.onFinish();
					}
				}
				cc.end(TAG_COST_COUNTER);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Stops the pool: shutdownNow drops queued tasks and interrupts running ones, and the zero
	 * wait makes awaitTermination return at once.
	 */
	private class WatchThread extends Thread
	{
		public WatchThread()
		{
			super();
		}
		@Override
		public void run()
		{
			if(mExecutor != null)
			{
				try
				{
					mExecutor.shutdownNow();
					mExecutor.awaitTermination(AWAIT_TIMEOUT, TimeUnit.SECONDS);
				} catch (Exception e)
				{
				}
				catch (Throwable e)
				{
					throw e;
				}
				
			}
		}
	}
	
	/**
	 * Sleeps 1 ms fifty times, stopping early if interrupted.
	 */
	private class TestTask implements Runnable
	{

		
		@Override
		public void run()
		{
			int i = 0;
	    	while(i < 50)
	    	{
	    		try
				{
					Thread.sleep(1);
				}
	    		catch (Exception e)
				{
					break;
				}
	    		finally
	    		{
	    			i++;
	    		}
	    	}			
		}
		
	}
}
