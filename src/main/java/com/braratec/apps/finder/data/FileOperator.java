/*
 * Deletes, copies and moves lists of files and directories as a task handed to GlobalTaskManager,
 * reporting progress and the final success and failure paths to an optional listener. getOperation
 * builds an Operation for a type code; the caller sets a listener and then calls operate, whose
 * runnable first flattens every directory tree in prepare and then works through the flat lists in
 * order. cancel sets a volatile flag that the loops check between entries and, while copying,
 * between buffer reads. When a run ends, the paths it touched go back to GlobalTaskManager for
 * list and media updates. OperationBlocker lets a worker thread wait for a boolean answer from
 * another thread, and getAutoFileName picks a target name that does not exist yet.
 */
package com.braratec.apps.finder.data;

import android.content.Context;
import android.os.Handler;

import com.braratec.apps.finder.task.GlobalTaskManager;
import com.braratec.apps.lib.storage.StorageDeviceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileOperator {
    
    private static final String TAG = "fo";

    /**
     * Type codes accepted by getOperation; the switch there maps each to its operation class and
     * returns null for any other value.
     */
    public static final int OPERATION_DEL = 0;
    public static final int OPERATION_MOV = 1;
    public static final int OPERATION_COPY = 2;
    
    /**
     * Equals the number of the three type codes above.
     */
    public static final int OPERATION_TOTAL = 3;
    
    /**
     * At -1 this lies outside 0..2, so getOperation returns null for it.
     */
    public static final int OPERATION_NULL = -1;
    
    private Context mContext;
    private static final boolean DEBUG = false;
    
    private static FileOperator sInstance = null;
    
    /**
     * Keeps the application context rather than the one passed in, so the shared instance holds no
     * reference to a shorter-lived context such as an Activity.
     */
    private FileOperator(Context context) {
        mContext = context.getApplicationContext();
    }
    
    /**
     * Synchronized so that two threads racing on the first call still create only one instance;
     * later calls ignore their context argument.
     */
    public static synchronized FileOperator getFileOperatorInstance(Context context) {
        if (sInstance == null) sInstance = new FileOperator(context);
        return sInstance;
    }
    
    /**
     * Called from inside the posted runnable. Each run that has a listener ends with exactly one
     * of onFinished or onCanceled. singleTar is the target path of the single selected item, and
     * null for deletes or when several items were selected.
     */
    public static interface OperationProgressListener {
        public void onProgress(long progress, long total);
        public void onFinished(List<String> successList, List<String> failList, String singleTar);
        public void onCanceled(List<String> successList, List<String> failList);
    }
    
    public static interface OperationFileFilter {
        public boolean apply(File file);
    }
    
    /**
     * The listener field is read by the runnable, so setProgressListener must come before operate.
     * A cancel takes effect at the next check, not at once.
     */
    public interface Operation {
        public void operate();
        public void setProgressListener(OperationProgressListener l);
        public OperationBlocker getBlocker();
        public void cancel();
    }
    
    /**
     * Returns null for a null or empty list or an unknown type. Copy and move need a non-null tar,
     * because their constructors call getAbsolutePath on it.
     */
    public Operation getOperation(int type, List<File> files, File tar, OperationFileFilter filter) {
        if (files == null || files.size() <= 0) return null;
        switch(type) {
            case OPERATION_DEL:
                return new DeleteOperation(mContext, files);
            case OPERATION_COPY:
                return new CopyOperation(mContext, files, tar);
            case OPERATION_MOV:
                return new MoveOperation(mContext, files, tar);
            default:
                return null;
        }
    }
    
    public static class DeleteOperation implements Operation {
        
        private final int mType = OPERATION_DEL;
        
        private List<File> mFiles = null;
        /**
         * Flat list built by prepare from every selected tree; each entry is deleted on its own.
         */
        private List<File> mAllFiles = new ArrayList<File>();
        
        private OperationBlocker mBlocker;
        
        private OperationProgressListener mProgressListener = null;
        
        /**
         * Volatile so that a cancel from another thread is seen by the worker loop without
         * locking.
         */
        private volatile boolean mCanceled = false;
        
        private Context mContext;
        
        DeleteOperation(Context context, List<File> files) {
            mContext = context;
            mFiles = files;
            mBlocker = new OperationBlocker(context);
        }
        
        @Override
        public void setProgressListener(OperationProgressListener l) {
            mProgressListener = l;
        }
        
        @Override
        public OperationBlocker getBlocker() {
            return mBlocker;
        }
        
        @Override
        public void cancel() {
            mCanceled = true;
        }
        
        @Override
        public void operate() {
            // The Thread object is used only as a Runnable: it is handed to postFileOperation and
            // never started here.
            Runnable runnable = new Thread() {
                
                @Override
                public void run() {
                    // Walking the directory trees happens inside the runnable, so the thread that
                    // calls operate does not wait for it.
                    prepare();
                    int progress = 0;
                    // The count includes directories as well as files. For example, a folder
                    // holding two files gives a count of 3 and calls onProgress(1,3),
                    // onProgress(2,3) and onProgress(3,3).
                    int count = mAllFiles.size();
                    List<String> deletedList = new ArrayList<String>();
                    List<String> deleteFailList = new ArrayList<String>();
                    boolean canceled = false;
                    if (count > 0) {
                        for (File f : mAllFiles) {
                            if (mCanceled) {
                                canceled = true;
                                break;
                            }
                            // File.delete fails on a non-empty directory. If one child fails to
                            // delete, its parent directories fail later in the same loop.
                            boolean deleted = f.delete();
                            if (deleted) {
                                deletedList.add(f.getAbsolutePath());
                            } else {
                                deleteFailList.add(f.getAbsolutePath());
                            }
                            progress ++;
                            if (mProgressListener != null) mProgressListener.onProgress(progress, count);
                        }
                    }
                    // Both lists hold every flattened entry, nested ones included, not just the
                    // selected top-level items.
                    if (mProgressListener != null) {
                        if (!canceled) {
                            mProgressListener.onFinished(deletedList, deleteFailList, null);
                        } else {
                            mProgressListener.onCanceled(deletedList, deleteFailList);
                        }
                    }
                    // Only the paths that were actually deleted are passed on, and this also
                    // happens after a cancel.
                    GlobalTaskManager.getInstance(mContext).deleteList(deletedList);
                }
            };
            GlobalTaskManager.getInstance(mContext).postFileOperation(runnable);
        }

        private void prepare() {
            for(File file : mFiles){
                makeList(mAllFiles, file);
            }
        }
        
        // Children are inserted before their parents so directories are deleted after their content
        private void makeList(List<File> all, File file) {
            if (file == null && !file.exists()) return ;
            // Anything that is not a regular file, including a path that no longer exists, takes
            // the directory branch. For such a path listFiles returns null, so only the entry
            // itself is added.
            if (file.isFile()) {
                all.add(0, file);
            } else {
                all.add(0, file);
                File[] list = file.listFiles();
                if (list != null && list.length > 0) {
                    for (int i=0; i<list.length; i++) {
                        File f = list[i];
                        makeList(all, f);
                    }
                }
            }
        }
    }
    
    public static class CopyOperation implements Operation {

        private final int mType = OPERATION_COPY;
        
        private List<File> mFiles = null;
        /**
         * Target files of successful file copies, passed to moreScan at the end. Directories are
         * never added.
         */
        private List<File> mMoreFiles = new ArrayList<File>();
        
        private OperationBlocker mBlocker;
        
        /**
         * mSrcs and mDsts are parallel lists: entry i is copied to entry i. They are filled parent
         * first, so a target directory is created before any file inside it is written.
         */
        private List<File> mSrcs = new ArrayList<File>();
        private List<File> mDsts = new ArrayList<File>();
        private String mTar = null;
        
        /**
         * Bytes of all files, plus 4096 for each directory, matching what copyDir adds so that
         * progress can reach the total.
         */
        private long mTotalSize = 0;
        private long mCopiedSize = 0;
        
        private OperationProgressListener mProgressListener = null;
        /**
         * Set to the first target built when exactly one item was selected. For a directory this
         * is the directory's own target, because it is added before its contents.
         */
        private String mSingleTar = null;
        
        private volatile boolean mCanceled = false;
        
        private Context mContext;
        
        CopyOperation(Context context, List<File> files, File tar) {
            mFiles = files;
            mTar = tar.getAbsolutePath();
            mBlocker = new OperationBlocker(context);
            mContext = context;
        }
        
        @Override
        public void setProgressListener(OperationProgressListener l) {
            mProgressListener = l;
        }
        
        @Override
        public OperationBlocker getBlocker() {
            return mBlocker;
        }
        
        @Override
        public void cancel() {
            mCanceled = true;
        }
        
        @Override
        public void operate() {
            Runnable runnable = new Thread() {
                
                @Override
                public void run() {
                    prepare();
                    int size = mSrcs.size();
                    boolean canceled = false;
                    List<String> successList = new ArrayList<String>();
                    List<String> failList = new ArrayList<String>();
                    for (int i=0; i<size; i++) {
                        if (mCanceled) {
                            canceled = true;
                            break;
                        }
                        File src = mSrcs.get(i);
                        File dst = mDsts.get(i);
                        // Directories are created, not copied. copyDir makes only one level, which
                        // works because the parent's entry came earlier in the list.
                        if (src.isDirectory()) {
                            boolean ret = copyDir(dst);
                            if (ret) {
                                successList.add(src.getAbsolutePath());
                            } else {
                                failList.add(src.getAbsolutePath());
                            }
                        } else {
                            boolean ret = copyFile(src, dst);
                            if (ret) {
                                // Only successfully copied files are queued for the scan, so
                                // failed partial targets are never scanned.
                                mMoreFiles.add(dst);
                                successList.add(src.getAbsolutePath());
                            }
                            else {
                                // After a failed or canceled copy the partial target is removed,
                                // and the source is reported as failed.
                                failList.add(src.getAbsolutePath());
                                dst.delete();
                            }
                        }
                    }
                    if (mProgressListener != null){
                        if (canceled) {
                            mProgressListener.onCanceled(successList, failList);
                        } else {
                            mProgressListener.onFinished(successList, failList, mSingleTar);
                        }
                    }
                    // Runs after a cancel too, with whatever files were finished before it.
                    GlobalTaskManager.getInstance(mContext).moreScan(mMoreFiles);
                }
            };
            GlobalTaskManager.getInstance(mContext).postFileOperation(runnable);
        }
        
        private void prepare() {
            for(File file : mFiles){
                // The parent path is the prefix that makeLists swaps for the target directory. A
                // top-level item without a parent is skipped without being reported.
                String parent = file.getParent();
                if (parent == null) continue;
                makeLists(mSrcs, mDsts, parent, file, null);
            }
        }
        
        /**
         * parent is the original parent of the selected item. tparent is null only for the
         * selected item itself and otherwise is the target directory that nested entries go into.
         */
        private void makeLists(List<File> srcs, List<File> dsts, String parent, File file, File tparent) {
            if (file == null && !file.exists()) return ;
            if (file.isFile()) {
                srcs.add(file);
                File f = null;
                if (tparent == null) {
                    // Example: parent "/sdcard/a", file "/sdcard/a/x.txt" and mTar "/sdcard/b"
                    // give "/sdcard/b/x.txt"; if that exists, getAutoFileName turns it into
                    // "/sdcard/b/x(0).txt". The quoting keeps characters such as '.' or '$'
                    // literal in the pattern and in the replacement.
                    f = new File(getAutoFileName(file.getAbsolutePath().replaceFirst(Pattern.quote(parent), Matcher.quoteReplacement(mTar))));
                } else {
                    String name = file.getName();
                    // Nested entries keep their names under their parent's target. When the
                    // top-level target got a free name, nothing can exist inside it yet.
                    f = new File(tparent, name);
                }
                dsts.add(f);
                if (mSingleTar == null && mFiles.size() == 1) mSingleTar = f.getAbsolutePath();
                mTotalSize += file.length();
            } else {
                srcs.add(file);
                File tp = null;
                if (tparent == null) {
                    tp = new File(getAutoFileName(file.getAbsolutePath().replaceFirst(Pattern.quote(parent), Matcher.quoteReplacement(mTar))));
                } else {
                    String name = file.getName();
                    tp = new File(tparent, name);
                }
                dsts.add(tp);
                // A directory counts as a flat 4096 toward the total, the same amount copyDir adds
                // when it creates or finds the directory.
                mTotalSize += 4096;
                if (mSingleTar == null && mFiles.size() == 1) mSingleTar = tp.getAbsolutePath();
                File[] list = file.listFiles();
                if (list != null && list.length > 0) {
                    for (int i=0; i<list.length; i++) {
                        File f = list[i];
                        makeLists(srcs, dsts, parent, f, tp);
                    }
                }
            }
        }
        
        /**
         * Returns false for a missing source, a cancel or any exception, and true once the whole
         * stream has been written.
         */
        private boolean copyFile(File srcFile, File destFile) {
            if (srcFile == null || !srcFile.exists()) return false;
            InputStream is = null;
            OutputStream os = null;
            long copied = 0;
            try{
                is = new FileInputStream(srcFile);
                os = new FileOutputStream(destFile);
                byte[] buffer = new byte[4096];
                int bytesRead;
                // Both streams are already open at this point, so an empty source still leaves an
                // empty target file behind when true is returned.
                if (srcFile.length() == 0) {
                    return true;
                }
                // The loop ends only when read returns -1 at end of stream.
                while((bytesRead = is.read(buffer)) >= 0){
                    if (mCanceled) {
                        return false;
                    }
                    os.write(buffer, 0, bytesRead);
                    copied += bytesRead;
                    mCopiedSize += bytesRead;
                    // Progress is reported once per chunk. For example, a 10000-byte file adds
                    // 4096, 4096 and then 1808 to the running count.
                    onProgress(mCopiedSize, mTotalSize);
                }
                return true;
            } catch(Exception e) {
                // Roll back the progress made by this failed file
                mCopiedSize -= copied;
                onProgress(mCopiedSize, mTotalSize);
            } finally{
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                        //do nothing
                    }
                }
                if (os != null) {
                    try {
                        os.close();
                    } catch (Exception e) {
                        //do nothing
                    }
                }
            }
            return false;
        }
        
        /**
         * An existing target directory counts as success, so copying into a folder that already
         * exists merges into it. mkdir fails if the parent is missing or a file already has that
         * name.
         */
        private boolean copyDir(File dstDir) {
            boolean result = false;
            if (dstDir.exists() && dstDir.isDirectory()) {
                result = true;
                mCopiedSize += 4096;
                onProgress(mCopiedSize, mTotalSize);
            } else {
                if (dstDir.mkdir()) {
                    mCopiedSize += 4096;
                    onProgress(mCopiedSize, mTotalSize);
                    result = true;
                }
            }
            return result;
        }
        
        private void onProgress(long progress, long total) {
            if (mProgressListener != null) mProgressListener.onProgress(progress, total);
        }
        
    }

    public static class MoveOperation implements Operation {

        private int mType = 2;
        
        private List<File> mFiles = null;
        /**
         * Absolute paths of the source files moved away, given to reScan along with
         * mModifiedFiles, which holds their new target files.
         */
        private List<String> mDeletedFiles = new ArrayList<String>();
        private List<File> mModifiedFiles = new ArrayList<File>();
        
        private OperationBlocker mBlocker;
        
        private List<File> mSrcs = new ArrayList<File>();
        private List<File> mDsts = new ArrayList<File>();
        /**
         * Parallel to mSrcs and mDsts. True means copy and then delete the source; false means a
         * single renameTo.
         */
        private List<Boolean> mJumps = new ArrayList<Boolean>();
        /**
         * Source directories copied across devices, inserted at the head so that deeper ones come
         * first. They are deleted only after the main loop, once their files have been moved out.
         */
        private List<File> mJumpList = new ArrayList<File>();
        private String mTar = null;
        
        private long mTotalSize = 0;
        private long mCopiedSize = 0;
        
        private OperationProgressListener mProgressListener = null;
        private String mSingleTar = null;
        
        private volatile boolean mCanceled = false;
        
        private Context mContext;
        
        MoveOperation(Context context, List<File> files, File tar) {
            mContext = context;
            mFiles = files;
            mTar = tar.getAbsolutePath();
            mBlocker = new OperationBlocker(context);
        }
        
        @Override
        public void setProgressListener(OperationProgressListener l) {
            mProgressListener = l;
        }
        
        @Override
        public void cancel() {
            mCanceled = true;
        }
        
        @Override
        public OperationBlocker getBlocker() {
            return mBlocker;
        }
        
        @Override
        public void operate() {
            Runnable runnable = new Thread() {
                
                @Override
                public void run() {
                    prepare();
                    int size = mSrcs.size();
                    boolean canceled = false;
                    List<String> successList = new ArrayList<String>();
                    List<String> failList = new ArrayList<String>();
                    for (int i=0; i<size; i++) {
                        if (mCanceled) {
                            canceled = true;
                            break;
                        }
                        File src = mSrcs.get(i);
                        File dst = mDsts.get(i);
                        Boolean jump = mJumps.get(i);
                        // In the copy path, a source file is deleted only after its copy
                        // succeeded. A directory is only recorded here, and its removal waits for
                        // the loop after this one.
                        if (jump) {
                            if (src.isDirectory()) {
                                boolean ret = copyDir(dst);
                                if (ret) {
                                    mJumpList.add(0, src);
                                    successList.add(src.getAbsolutePath());
                                } else {
                                    failList.add(src.getAbsolutePath());
                                }
                            } else {
                                boolean ret = copyFile(src, dst);
                                if (ret) {
                                    src.delete();
                                    mDeletedFiles.add(src.getAbsolutePath());
                                    mModifiedFiles.add(dst);
                                    successList.add(src.getAbsolutePath());
                                }
                                else {
                                    dst.delete();
                                    failList.add(src.getAbsolutePath());
                                }
                            }
                        } else {
                            // isFile is read before renameTo, because after a successful rename
                            // the source path no longer exists.
                            boolean isfile = src.isFile();
                            // On the same device, renaming a directory moves its whole tree in one
                            // step, which is why prepare does not descend into directories that do
                            // not jump.
                            boolean ret = src.renameTo(dst);
                            if (isfile && ret) {
                                mDeletedFiles.add(src.getAbsolutePath());
                                mModifiedFiles.add(dst);
                            }
                            // Every rename adds 4096 whether it succeeded or not, matching the
                            // 4096 that prepare counted for it.
                            mCopiedSize += 4096;
                            onProgress(mCopiedSize, mTotalSize);
                            if (ret) {
                                successList.add(src.getAbsolutePath());
                            } else {
                                failList.add(src.getAbsolutePath());
                            }
                        }
                    }
                    // Runs after a cancel too. File.delete fails on a directory that still holds
                    // content, so directories with files that failed or were never moved stay in
                    // place.
                    for (File jf : mJumpList) {
                        jf.delete();
                    }
                    if (mProgressListener != null){
                        if (canceled) {
                            mProgressListener.onCanceled(successList, failList);
                        } else {
                            mProgressListener.onFinished(successList, failList, mSingleTar);
                        }
                    }
                    // Only moved files, not directories, are included in the rescan lists.
                    GlobalTaskManager.getInstance(mContext).reScan(mDeletedFiles, mModifiedFiles);
                }
            };
            GlobalTaskManager.getInstance(mContext).postFileOperation(runnable);
        }
        
        private void prepare() {
            for(File file : mFiles){
                String parent = file.getParent();
                if (parent == null) continue;
                makeLists(mSrcs, mDsts, mJumps, parent, file, null);
            }
        }
        
        // A move "jumps" when source and target are on different storage devices and must be copied
        private boolean checkJump(File src, File dst) {
            // A device path that cannot be resolved counts as a jump, so the move falls back to
            // copy and delete.
            String srcDevice = StorageDeviceManager.getInstance(mContext).getRootDevicePath(src);
            String dstDevice = StorageDeviceManager.getInstance(mContext).getRootDevicePath(dst);
            if (srcDevice == null || dstDevice == null || !srcDevice.equals(dstDevice)) {
                return true;
            } else {
                return false;
            }
        }
        
        /**
         * Same target naming as CopyOperation.makeLists. It descends only into directories that
         * jump, because a rename already carries the rest of the tree.
         */
        private void makeLists(List<File> srcs, List<File> dsts, List<Boolean> jumps, String parent, File file, File tparent) {
            if (file == null && !file.exists()) return ;
            if (file.isFile()) {
                srcs.add(file);
                File f = null;
                if (tparent == null) {
                    f = new File(getAutoFileName(file.getAbsolutePath().replaceFirst(Pattern.quote(parent), Matcher.quoteReplacement(mTar))));
                } else {
                    String name = file.getName();
                    f = new File(tparent, name);
                }
                dsts.add(f);
                if (mSingleTar == null && mFiles.size() == 1) mSingleTar = f.getAbsolutePath();
                boolean jump = checkJump(file, f);
                jumps.add(jump);
                if (jump) {
                    // A file that is copied counts its bytes; a rename counts a flat 4096.
                    mTotalSize += file.length();
                } else {
                    mTotalSize += 4096;
                }
            } else {
                srcs.add(file);
                File tp = null;
                if (tparent == null) {
                    tp = new File(getAutoFileName(file.getAbsolutePath().replaceFirst(Pattern.quote(parent), Matcher.quoteReplacement(mTar))));
                } else {
                    String name = file.getName();
                    tp = new File(tparent, name);
                }
                dsts.add(tp);
                if (mSingleTar == null && mFiles.size() == 1) mSingleTar = tp.getAbsolutePath();
                boolean jump = checkJump(file, tp);
                jumps.add(jump);
                if (jump) {
                    // copyDir adds 4096 for the directory itself.
                    mTotalSize += 4096;
                    File[] list = file.listFiles();
                    if (list != null && list.length > 0) {
                        for (int i=0; i<list.length; i++) {
                            File f = list[i];
                            makeLists(srcs, dsts, jumps, parent, f, tp);
                        }
                    }
                } else {
                    mTotalSize += 4096;
                }
            }
        }
        
        /**
         * Works like CopyOperation.copyFile but updates this move's own counters and cancel flag.
         */
        private boolean copyFile(File srcFile, File destFile) {
            if (srcFile == null || !srcFile.exists()) return false;
            InputStream is = null;
            OutputStream os = null;
            long copied = 0;
            try{
                is = new FileInputStream(srcFile);
                os = new FileOutputStream(destFile);
                byte[] buffer = new byte[4096];
                int bytesRead;
                // The empty target has already been created by opening the output stream.
                if (srcFile.length() == 0) {
                    return true;
                }
                while((bytesRead = is.read(buffer)) >= 0){
                    if (mCanceled) {
                        return false;
                    }
                    os.write(buffer, 0, bytesRead);
                    copied += bytesRead;
                    mCopiedSize += bytesRead;
                    onProgress(mCopiedSize, mTotalSize);
                }
                return true;
            } catch(Exception e) {
                // Roll back the progress made by this failed file
                mCopiedSize -= copied;
                onProgress(mCopiedSize, mTotalSize);
            } finally{
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                        //do nothing
                    }
                }
                if (os != null) {
                    try {
                        os.close();
                    } catch (Exception e) {
                        //do nothing
                    }
                }
            }
            return false;
        }
        
        /**
         * An existing directory counts as success, so the moved content merges into it.
         */
        private boolean copyDir(File dstDir) {
            boolean result = false;
            if (dstDir.exists() && dstDir.isDirectory()) {
                result = true;
                mCopiedSize += 4096;
                onProgress(mCopiedSize, mTotalSize);
            } else {
                if (dstDir.mkdir()) {
                    mCopiedSize += 4096;
                    onProgress(mCopiedSize, mTotalSize);
                    result = true;
                }
            }
            return result;
        }
        
        /**
         * Sends progress only when a listener is set; every progress update of the move goes
         * through here.
         */
        private void onProgress(long progress, long total) {
            if (mProgressListener != null) mProgressListener.onProgress(progress, total);
        }
        
    }
    
    
    /**
     * Lets a worker thread pause until another thread answers with a boolean through unblock. The
     * lock object is private, so only these two methods wait on it or notify it.
     */
    public static class OperationBlocker {
            
        private Boolean mResult = true;
        private final Object mLock = new Object();
        private Context mContext;
        
        public OperationBlocker(Context context){
            mContext = context;
        }
        
        /**
         * Throws on the main thread, since waiting there would freeze the interface. Returns the
         * value given to unblock, or true if the wait itself throws, for example on interrupt.
         */
        public boolean block() {
            boolean result = false;
            if (isUIThread()) throw new RuntimeException("OperationBlocker cannot block ui thread !");
            synchronized(mLock) {
                try {
                    mLock.wait();
                    result = mResult;
                } catch (Exception e) {
                    result = true;
                }
            }
            return result;
        }
        
        /**
         * The result is stored and notify is called under the same lock, so the woken thread reads
         * the new value.
         */
        public void unblock(boolean result) {
            synchronized(mLock) {
                mResult = result;
                // notify wakes a single waiting thread. mResult starts as true.
                mLock.notify();
            }
        }
        
        /**
         * Creating a Handler throws on a thread that has no Looper, which leaves handler null and
         * gives false. Otherwise the thread's looper is compared with the main looper.
         */
        private boolean isUIThread() {
            Handler handler = null;
            try {
                handler = new Handler();
            } catch (Exception e) {
                //do nothing
            }
            if (handler != null && handler.getLooper() == mContext.getMainLooper()) return true;
            else return false;
        }
    
    }
    
    
    
    /**
     * Returns name unchanged if nothing exists there. Otherwise it tries a counter before the
     * extension, rebuilding each try from the original name: "/b/x.txt" gives "/b/x(0).txt", then
     * "/b/x(1).txt", until a free path is found.
     */
    public static String getAutoFileName(String name){
        int copyIdx = 0;
        File file = new File(name);
        // The path is split on '/', so only the last name part is checked for an extension.
        int slashIdx = name.lastIndexOf("/");
        int dotIdx = name.lastIndexOf(".");
        String newName = name;
        while(file.exists()){
            // A dot must come after the first character of the last name part. "/b/.nomedia" has
            // its dot right after the slash, so it becomes "/b/.nomedia(0)", and a name with no
            // dot gets the counter at the end.
            if (dotIdx > slashIdx + 1) {
                newName = name.substring(0, dotIdx) + String.format("(%d)", copyIdx) + name.substring(dotIdx);
            } else {
                newName = name + String.format("(%d)", copyIdx);
            }
            file = new File(newName);
            copyIdx++;
        }
        return newName;       
    }
    
}
