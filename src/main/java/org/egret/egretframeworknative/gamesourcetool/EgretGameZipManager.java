/*
 * Runs one game resource update at a time. Static setters stage a download listener and a local
 * listener; doDownloadGameZip builds a manager around a GameZip, starts it, then clears both
 * staged listeners, so they must be set again before each call. The manager reads the last
 * installed version from the runtime's version file and lets GameZip fetch and unpack the package
 * on a worker. It relays GameZip's callbacks to both listeners unless shut down, and on success
 * writes the new version back. shoutDown stops the current manager, and its later callbacks are
 * dropped.
 */
package org.egret.egretframeworknative.gamesourcetool;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.egret.egretframeworknative.EgretRuntime;
import org.egret.egretframeworknative.GL2JNIView;

public class EgretGameZipManager {
    public static void setGameZipFileUpdataListener(EgretGameZipDownloadListener listener) {
        EgretGameZipManager._static_listener = listener;
    }
    public static interface EgretGameZipDownloadListener {
        /**
         * 更新失败
         */
        public void onIOError();

        /**
         * 更新成功
         */
        public void onSuccess();

        /**
         * 更新开始 , 如果需要现实 修改进度的弹框，在此处生成并现实
         */
        public void onDownloadStart();

        /**
         * 下载失败
         */
        public void onDownloadFailed();
        /**
         * 下载完成，之后需要解压缩文件
         */
        public void onDownloadSuccess();

        /**
         * 解压缩 某文件的过程
         * @param filename
         * @param info
         */
        public void onUnZipStep(String filename,String info);

        /**
         * 解压缩 过程的进度回调
         * @param current_size
         * @param total_size
         */
        public void onUnzipProgress(long current_size, long total_size);


        /**
         * 更新文件的进度回调
         * @param filename
         * @param current
         * @param total
         */
        public void onProgress(String filename,int current, int total);
    }
    public static void setLocalListener(EgretGameZipDownloadLocalListener _listener) {
        Log.i(TAG, "setLocalListener(…………)");
        EgretGameZipManager._static_local_listener = _listener;
    }
    public static interface EgretGameZipDownloadLocalListener {
        /**
         * 更新失败
         */
        public void onIOError();

        /**
         * 游戏资源正在读取 !
         */
        public void onLoading();
        /**
         * 更新成功
         */
        public void onSuccess();
    }
    protected static final String TAG = "EgretGameZipManager";
    private static EgretGameZipDownloadListener _static_listener;
    private static EgretGameZipDownloadLocalListener _static_local_listener;
    /**
     * 实际操作的 资源数据包
     */
    private GameZip game_zip;

    private String _download_url;
    /**
     * 当前单例
     */
    private static EgretGameZipManager _current_manager;
    /**
     * Copied from the staged static listener at creation; it gets onLoading at start and onSuccess
     * or onIOError at the end.
     */
    private EgretGameZipDownloadLocalListener _local_listener;


    public static void doDownloadGameZip(String zipRoot,String downloadUrl)
    {

        Log.i(TAG, "doDownloadGameZip , zipRoot : "+zipRoot+"; downloadUrl = "+downloadUrl);
        EgretGameZipManager egretGameZipManager = new EgretGameZipManager(zipRoot , downloadUrl);
        // Registered before run so shoutDown can reach it; the success and IO error relays set it
        // back to null.
        _current_manager = egretGameZipManager;
        egretGameZipManager._local_listener = EgretGameZipManager._static_local_listener;
        egretGameZipManager.run(_static_listener);
        // Cleared only after run has started, so the new manager already holds both listeners.
        _static_local_listener = null;
        _static_listener = null;
    }

    /**
     * Affects only the most recently started manager; the reference is cleared whether or not one
     * existed.
     */
    public static void shoutDown()
    {
        if(_current_manager != null)
        {
            _current_manager._shutDown();
        }
        _current_manager = null;
    }

    private EgretGameZipDownloadListener _updata_listener;
    /**
     * Set by downloadGameZip; a second run on the same instance only logs and returns.
     */
    private boolean _is_run;
    /**
     * 关闭 game_zip ,防止单例外还有 正在运行的Zip包解压缩
     */
    private void _shutDown() {

        if(!is_shutdown)
        {
            // The flag is set first so every relay returns early; game_zip.shutDown then reports
            // onIOError to this manager's relay, which clears _current_manager and stops at the
            // flag.
            is_shutdown = true;
            if(game_zip != null)
            {
                game_zip.shutDown();
                game_zip = null;
            }
        }
    }

    public boolean is_shutdown;
    /**
     *
     * @param egret_game_root zip 包解压缩的目标文件夹
     * @param download_url egret.jar 文件地址
     */
    public EgretGameZipManager(String egret_game_root,String download_url)
    {
        _download_url = download_url;
        EgretRuntime egretRuntime = null;
        if (GL2JNIView.currentGl2jniview != null) {
            egretRuntime = GL2JNIView.currentGl2jniview.getEgretRuntime();
        }
        // Needs a current view with a runtime, since the version file comes from it.
        File _version_file = egretRuntime.getGameVersionFile();
        String _version = "";
        if(_version_file != null && _version_file.exists() && _version_file.isFile())
        {
            //当文件存在的时候，读取当前版本号
            try (DataInputStream _dis = new DataInputStream(new FileInputStream(_version_file))) {
                // The version is one writeUTF string; if the file is missing or unreadable it
                // stays empty, so any fetched URL counts as new.
                _version = _dis.readUTF();
            } catch (Exception e) {
            }
        }
        // The download URL serves as both source and version. If it equals the stored version, no
        // download happens.
        game_zip = new GameZip(_download_url, _version, egret_game_root);


    }
    /**
     * @param listener 本次升级的回调接口
     */
    public void run(final EgretGameZipDownloadListener listener)
    {
        if(_is_run){
            Log.e(TAG, " EgretGameZipManager 正在下载Zip！ ");
            return;
        }
        if(_local_listener != null){
            _local_listener.onLoading();
        }
        downloadGameZip(listener);
    }

    /**
     * @param listener 升级结果回调接口
     */
    private void downloadGameZip(EgretGameZipDownloadListener listener)
    {
        _updata_listener = listener;
        if(_updata_listener != null)
        {
            _updata_listener.onDownloadStart();
        }
        _is_run = true;
        game_zip.update(new EgretRuntimeLibrary.OnGameZipUpdateListener(){

            @Override
            public void onProgress(int current, int total) {
                // Each relay checks the flag first, so callbacks that arrive after shoutDown reach
                // no listener.
                if(EgretGameZipManager.this.is_shutdown){return;}
                Log.d(TAG, "game zip: " + current + " / " + total);
                if(_updata_listener != null)
                {
                    // Download progress is always labelled "egret.jar", whatever the real zip name
                    // is.
                    _updata_listener.onProgress("egret.jar",current, total);
                }
            }

            @Override
            public void onUnzipStep(String name, String msg) {
                if(EgretGameZipManager.this.is_shutdown){return;}
                Log.d(TAG, "onUnzipStep: " + name + " / " + msg);
                if(_updata_listener != null)
                {
                    _updata_listener.onUnZipStep(name, msg);
                }
            }

            @Override
            public void onUnzipProgress(long current, long total){
                if(EgretGameZipManager.this.is_shutdown){return;}
                if(_updata_listener != null)
                {
                    _updata_listener.onUnzipProgress(current, total);
                }
            }

            @Override
            public void onSuccess() {
                // Cleared before the shutdown check, so a finished run stops being current even if
                // it was shut down.
                _current_manager = null;
                if(EgretGameZipManager.this.is_shutdown){return;}
                Log.i(TAG, "downloadGameZip onSuccess _updata_listener: %s" + (EgretGameZipManager.this._updata_listener == null?"NULL":"NOT NULL"));

                if(_updata_listener != null) {
                    // The download listener hears success before the version file is written.
                    _updata_listener.onSuccess();
                }
                EgretRuntime egretRuntime = null;
                if (GL2JNIView.currentGl2jniview != null) {
                    egretRuntime = GL2JNIView.currentGl2jniview.getEgretRuntime();
                }
                File _version_file = egretRuntime.getGameVersionFile();
                // Stores the URL that GameZip recorded during load, for the next manager's
                // constructor to read; a write failure is only logged, and the local listener
                // still gets onSuccess.
                try (DataOutputStream _dos = new DataOutputStream(new FileOutputStream(_version_file))) {
                    _dos.writeUTF(game_zip.getCurrentVersion());
                    _dos.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "保存当前游戏版本信息文件出错 !"+"文件 : "+_version_file+";");
                }
                if(_local_listener != null){
                    _local_listener.onSuccess();
                }
            }

            @Override
            public void onIOError() {
                _current_manager = null;
                if(EgretGameZipManager.this.is_shutdown){return;}
                Log.e(TAG, "downloadGameZip onIOError");
                if(_updata_listener != null)
                {
                    _updata_listener.onIOError();
                }
                if(_local_listener != null){
                    _local_listener.onIOError();
                }
            }

            @Override
            public void onDownloadSuccess() {
                if(EgretGameZipManager.this.is_shutdown){return;}
                if(_updata_listener != null)
                {
                    _updata_listener.onDownloadSuccess();
                }
            }

            @Override
            public void onDownloadFailed() {
                if(EgretGameZipManager.this.is_shutdown){return;}
                Log.e(TAG , "downloadGameZip onDownloadFailed");
                if(_updata_listener != null)
                {
                    _updata_listener.onDownloadFailed();
                }
            }

        });
    }






}
