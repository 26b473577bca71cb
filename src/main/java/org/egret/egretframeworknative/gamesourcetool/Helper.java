/*
 * Zip and file utilities for the update flow. unzip chooses an extractor by a static mode; on the
 * EGTZipTool path a Helper instance turns that tool's callbacks into EGTZipUtil.ZipUtilListener
 * calls.
 */
package org.egret.egretframeworknative.gamesourcetool;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import org.egret.egretframeworknative.EGTZipTool;
import org.egret.egretframeworknative.EGTZipUtil;

public class Helper implements EGTZipTool.EGTZipToolListener{

    public static final int ZIP_TOOL_TYPE_ZIP4J = 1;
    public static final int ZIP_TOOL_TYPE_JAVA = 0;
    /**
     * Nothing here reassigns it, so unzip takes the EGTZipUtil branch.
     */
    private static  int use_zip_tool_type = ZIP_TOOL_TYPE_JAVA;
    EGTZipUtil.ZipUtilListener listener;

    public Helper(){
    }

    public Helper(EGTZipUtil.ZipUtilListener listener){
        super();
        this.listener = listener;
    }


    public static boolean unzip(File zipFile, File dstFolder, String passWord , EGTZipUtil.ZipUtilListener listener) {
        // False only when the EGTZipUtil path throws; the EGTZipTool path returns true at once and
        // reports through the listener.
        boolean result = true;
        if(use_zip_tool_type == ZIP_TOOL_TYPE_JAVA){
            EGTZipUtil _ziputil = new EGTZipUtil();
            _ziputil.setZipUtilListener(listener);
            try {
                _ziputil.unzip(zipFile.getAbsolutePath(), dstFolder.getAbsolutePath());
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("Helper", "unzip(\""+zipFile+"\",\""+dstFolder+"\")  error ");
                result = false;
            }
        }
        else{
            EGTZipTool _ziptool = new EGTZipTool();
            _ziptool.ExtractAllFiles(zipFile.getAbsolutePath(), dstFolder.getAbsolutePath(), passWord ,
                    new Helper(listener));
        }
        return result;
    }

    public static void copyFile(File src, File dst)throws IOException {
        Log.i("Helper", "src:"+src.getAbsolutePath()+"; dst:"+dst.getAbsolutePath());
        try (FileInputStream inFile = new FileInputStream(src);
             FileOutputStream outFile = new FileOutputStream(dst)) {
            FileChannel in = inFile.getChannel();
            FileChannel out = outFile.getChannel();
            // One transferTo call copies the whole file, and both streams close even if it fails.
            in.transferTo(0, in.size(), out);
        }

    }

    public static boolean move(File src, File dst) {
        boolean result = false;
        if(!src.exists()) {
            return result;
        }

        try {
            copyFile(src, dst);
            // True only if the copy succeeded and the source was then deleted; a failed copy
            // leaves the source and returns false.
            result = src.delete();
        }catch (IOException ioe) {
            ioe.printStackTrace();
        }

        return result;
    }
    @Override
    public void unzipInfo(String info) {

        if(listener != null)
        {
            listener.unzipStep("", info);
        }
    }

    @Override
    public void unzipError(String errorInfo) {
        if(listener != null)
        {
            // Errors arrive as a step with an empty zip name, not as unzipResult false.
            listener.unzipStep("", errorInfo);
        }
    }

    @Override
    public void unzipSuccess() {
        Log.i("helper", "helper unzipSuccess listener = "+listener);
        if(listener != null)
        {
            listener.unzipResult("", true, true);
        }
    }

    @Override
    public void unzipProgress(int percent) {
        if(listener != null)
        {
            // Percent is on a 0–100 scale, so total is fixed at 100; 40 becomes unzipProgress(40,
            // 100).
            listener.unzipProgress(percent, 100);
        }
    }
}
