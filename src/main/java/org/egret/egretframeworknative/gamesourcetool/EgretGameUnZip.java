/*
 * Extracts a local zip into a folder with the current runtime's secret key, and tells that runtime
 * when extraction succeeds.
 */
package org.egret.egretframeworknative.gamesourcetool;

import org.egret.egretframeworknative.EGTZipTool;
import org.egret.egretframeworknative.EgretRuntime;
import org.egret.egretframeworknative.GL2JNIView;

public class EgretGameUnZip {
    public interface OnUnzipListener {
        void onProgress(int cur, int max);
        void onSuccess();
        void onError(String error_string);
    }
    /**
     * Requires GL2JNIView.currentGl2jniview to be set, because its runtime supplies the key and
     * receives the success call.
     */
    public static void deployLocalZipS(final String zipPath, final String unZipPath){
        final EGTZipTool _tool = new EGTZipTool();
        final EgretRuntime egretRuntime = GL2JNIView.currentGl2jniview.getEgretRuntime();
        _tool.ExtractAllFiles(zipPath, unZipPath, egretRuntime.getSecretKey(),
                new EGTZipTool.EGTZipToolListener() {
                    @Override
                    public void unzipProgress(int percent) {
                    }

                    @Override
                    public void unzipInfo(String info) {
                    }

                    @Override
                    public void unzipError(String errorInfo) {
                    }

                    @Override
                    public void unzipSuccess() {
                        // Only success reaches the runtime; progress, info and error callbacks are
                        // empty.
                        egretRuntime.downloadGameZipSuccess();
                    }
                });
    }
}
