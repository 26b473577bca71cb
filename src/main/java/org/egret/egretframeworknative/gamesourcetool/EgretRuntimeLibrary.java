/*
 * Base for a zip package fetched over HTTP and unpacked into a target folder. update stores the
 * listener and queues doRequest on the ExecutorLab worker. doRequest asks the subclass for the
 * latest Version and compares it with the current one. If they differ, it downloads the zip into
 * the update folder, also copying it to external storage when mounted, and load then unpacks it.
 * As the EGTZipUtil listener it turns unzip events into listener calls, and shutDown sets a flag
 * that silences most later callbacks.
 */
package org.egret.egretframeworknative.gamesourcetool;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.egret.android.util.ExecutorLab;
import org.egret.egretframeworknative.EGTZipUtil;

public abstract class EgretRuntimeLibrary implements EGTZipUtil.ZipUtilListener{
    private static final String TAG = "EgretRuntimeLibrary";

    public static final String EGRET_RUNTIME_SD_PATH = "egret/runtime";
    private static final String EGRET_RUNTIME_SO_UPDATE = "update";

    /**
     * Once set, this blocks new requests and the unzip relays; nothing here clears it.
     */
    private boolean is_shutdown;
    private OnGameZipUpdateListener updateListener;
    /**
     * Set by the subclass constructor; load reads the zip name and URL from it.
     */
    protected Version _version;

    /**
     * Reports onIOError straight away; a download already in progress keeps running, but its later
     * callbacks pass through flag checks.
     */
    public void shutDown() {
        is_shutdown = true;
        if(updateListener != null)
        {
            updateListener.onIOError();
        }
    }
    @Override
    /**
     * zip_filename : 正在解压的压缩包文件名
     * unzip_info : 正在解压缩的文件名
     */
    public void unzipStep(String zip_filename, String unzip_info) {
        if(is_shutdown ){return;}
        if( updateListener != null){
            updateListener.onUnzipStep(zip_filename , unzip_info);
        }
    }
    @Override
    /**
     * zip_filename : 正在解压的压缩包文件名
     * issuccess : 是否解压成功
     */
    public void unzipResult(String zip_filename, boolean isFinish, boolean issuccess) {
        if(is_shutdown){return;}
        if( updateListener != null){
            if(issuccess){
                updateListener.onSuccess();
            }
            else{
                updateListener.onIOError();
            }
        }
    }
    @Override
    /**
     * percent : 当前解压进度
     */
    public void unzipProgress(long percent , long totalsize) {
        if(is_shutdown){return;}
        if( updateListener != null){
            updateListener.onUnzipProgress(percent, totalsize);
        }
    }

    /**
     * 更新监听器
     *
     */
    public static interface OnGameZipUpdateListener {
        /**
         * 更新失败
         */
        public void onIOError();
        /**
         * 更新成功
         */
        public void onSuccess();
        /**
         * 下载失败
         */
        public void onDownloadFailed();
        /**
         * 更新后需要解压缩文件
         */
        public void onDownloadSuccess();
        /**
         * 解压缩 某文件的过程
         * @param name
         * @param msg
         */
        public void onUnzipStep(String name, String msg);

        /**
         * 解压缩 某个文件的进度
         * @param current
         * @param total
         */
        public void onUnzipProgress(long current, long total);

        /**
         * 更新文件的进度回调
         * @param current
         * @param total
         */
        public void onProgress(int current, int total);
    }

    private String egretRuntimeVersionUrl;
    private String currentVersion;
    private File libraryRootInUpdateRoot;
    protected File dst_folder;



    public EgretRuntimeLibrary(String download_url, String current_version, String assets_game_root_path) {

        this.egretRuntimeVersionUrl = download_url;
        // A null version becomes empty, so doRequest can compare and call isEmpty without a null
        // check.
        this.currentVersion = current_version != null ? current_version : "";
        this.dst_folder = new File(assets_game_root_path);


        // The update folder is made up front; a failure is only logged, and load then skips
        // unpacking while it is missing.
        this.libraryRootInUpdateRoot = new File(assets_game_root_path, EGRET_RUNTIME_SO_UPDATE);


        if (!libraryRootInUpdateRoot.exists()) {
            if (!libraryRootInUpdateRoot.mkdirs()) {
                Log.e(TAG, libraryRootInUpdateRoot + " mkdirs() fails");
            }
        }

    }

    public String getCurrentVersion() {
        return currentVersion;
    }

    /**
     * currentVersion switches to the new URL before unpacking, whatever the unpack result; the
     * local variable only feeds the log line.
     */
    public void load() {
        String version = currentVersion;
        if (libraryRootInUpdateRoot.exists()) {
            String _file_name = libraryRootInUpdateRoot.getAbsolutePath() + "/" + _version.getZipFileName();
            currentVersion = _version.getCurrentDownloadUrl();
            File _zip_file = new File(_file_name);
            if (moveToRightRoot(_zip_file)) {
                version = _version.getCurrentDownloadUrl();
            }
        }
        Log.d(TAG, "load version " + version);
    }

    private boolean moveToRightRoot(File zipFile) {
        // The unpack outcome arrives through this object's unzipResult, which sends onSuccess or
        // onIOError, not through the returned boolean.
        Helper.unzip(zipFile, dst_folder, null , this);

        // delete zip file, and return whether it success or not.
        return zipFile.delete() && dst_folder.exists();
    }

    private File getRuntimeRootInExternalStorage() {
        String sdState = Environment.getExternalStorageState();

        // Returns null when storage is not mounted or the folder cannot be made; downloadLibrary
        // treats that as no external storage.
        if (!Environment.MEDIA_MOUNTED.equals(sdState)) {
            return null;
        }

        File sdRuntimeRoot = new File(Environment.getExternalStorageDirectory(), EGRET_RUNTIME_SD_PATH);

        if (sdRuntimeRoot.exists() || sdRuntimeRoot.mkdirs()) {
            return sdRuntimeRoot;
        }

        return null;
    }

    public void update(OnGameZipUpdateListener listener) {
        updateListener = listener;
        getRuntimeByVersion(currentVersion);
    }

    /**
     * Runs on the ExecutorLab task queue instead of the caller's thread; the request always uses
     * the URL given at construction.
     */
    private void getRuntimeByVersion( final String version) {
        if (is_shutdown) {
            return;
        }
        ExecutorLab.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                doRequest(egretRuntimeVersionUrl);
            }
        });
    }

    public void setProgressPercent(int current, int total) {
        if (updateListener != null) {
            updateListener.onProgress(current, total);
        }
    }

    abstract public Version getVersionByDownloadURL(String url);

    /**
     * synchronized, so requests queued on the same object run one after another.
     */
    private synchronized  void doRequest( String url ) {
        Version ver = fetchLatestVersion(url);
        if (ver != null) {
            // Versions compare as strings; with GameZip both are URLs, so the same URL as last
            // time skips the download and goes straight to onSuccess.
            if (!ver.getVersion().equals(currentVersion)) {
                if (downloadLibrary(ver)) {
                    if (!is_shutdown && updateListener != null) {
                        updateListener.onDownloadSuccess();
                    }
                    load();
                } else {
                    if (!is_shutdown && updateListener != null) {
                        updateListener.onDownloadFailed();
                        // After a failed download an existing version still counts as usable: the
                        // listener gets onDownloadFailed then onSuccess, or onIOError when there
                        // is no prior version.
                        if(!currentVersion.isEmpty()) {
                            updateListener.onSuccess();
                        } else {
                            updateListener.onIOError();
                        }
                    }
                }
            } else {
                if (!is_shutdown && updateListener != null) {
                    updateListener.onSuccess();
                }
            }
        }
    }

    /**
     * An exception from the subclass becomes onIOError and a null result, after which doRequest
     * does nothing more.
     */
    private Version fetchLatestVersion(String url) {
        Version ver = null;
        try {
            ver = getVersionByDownloadURL(url);
        }catch (Exception e) {
            if (!is_shutdown && updateListener != null) {
                updateListener.onIOError();
            }
            e.printStackTrace();
        }

        return ver;
    }

    private boolean downloadLibrary(Version ver) {
        boolean result = false;
        if (is_shutdown) {
            return result;
        }
        String zipUrl = ver.getCurrentDownloadUrl();

        // A null download URL counts as a failed download.
        if (zipUrl == null) {
            return result;
        }
        String runtimeName = ver.getZipFileName();
        File runtimeRootInSdRoot = getRuntimeRootInExternalStorage();
        Log.i(TAG, "runtimeRootInSdRoot :"+runtimeRootInSdRoot);
        try {
            if (runtimeRootInSdRoot == null) {
                // 无外部存储， 直接下载文件到update目录
                downloadToUpdateRoot(zipUrl, runtimeName);
            } else {
                // 外部存储存在， 下载文件到update目录，然后拷贝zip包到SD卡根目录
                downloadToUpdateRootAndCopyToSdRoot(zipUrl, runtimeName, runtimeRootInSdRoot);
            }
            result = true;
        } catch(Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    //  下载zip包到update目录
    private void downloadToUpdateRoot(String runtimeUrl, String runtimeName) throws IOException {

        if (!libraryRootInUpdateRoot.exists()) {
            if (!libraryRootInUpdateRoot.mkdirs()) {
                Log.i(TAG, libraryRootInUpdateRoot + " mkdirs() fails");
                return;
            }
        }
        else {
            // An existing update folder is emptied first, so only the new zip is there when load
            // builds its path; failed deletions are only logged.
            clearUpdateRoot();
        }

        File runtimeZipInUpdateRoot = new File(libraryRootInUpdateRoot, runtimeName);

        new Downloader().setListener(new Downloader.Listener() {
            @Override
            public void onPostProgress( int current, int total) {
                // Byte counts from Downloader go straight to onProgress, with total equal to
                // Content-Length, or -1 when unknown.
                setProgressPercent(current, total);
            }
        }).writeUrlToFile(runtimeUrl, runtimeZipInUpdateRoot.getAbsolutePath());
    }

    // 下载zip包到update目录， 然后再拷贝到外部存储根目录。解压只读update目录里的包，其他应用可改写外部存储
    private void downloadToUpdateRootAndCopyToSdRoot(String runtimeUrl,
                                                     String runtimeName, File runtimeRootInSdRoot) throws IOException {
        // The external storage copy is made after the download completes.
        downloadToUpdateRoot(runtimeUrl, runtimeName);

        //Copy library to sd root
        Helper.copyFile(new File(libraryRootInUpdateRoot, runtimeName), new File(runtimeRootInSdRoot, runtimeName));
    }

    private void clearUpdateRoot() {
        File[] files = libraryRootInUpdateRoot.listFiles();

        Log.i(TAG, "clearUpdateRoot "+"libraryRootInUpdateRoot:"+libraryRootInUpdateRoot+"; files :"+files);
        // listFiles returns null when the folder is missing or unreadable; both that and an empty
        // folder end here.
        if(files == null || files.length<=0){
            return;
        }
        for (File file : files) {
            boolean result = file.delete();
            if (!result) {
                Log.i(TAG, "deleting " + file.getAbsolutePath() + " : fails");
            }
        }
    }

}
