/*
 * Wraps zip4j to pack and unpack archives. ExtractAllFiles checks the archive and the destination,
 * sets any password, and rejects the whole archive if one entry would land outside the
 * destination. It then starts a background extraction and polls its ProgressMonitor, reporting
 * progress, the current file and the outcome through an EGTZipToolListener. Each listener call is
 * skipped when the listener is null.
 */
package org.egret.egretframeworknative;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.progress.ProgressMonitor;
import net.lingala.zip4j.util.Zip4jConstants;

public class EGTZipTool {
	public final static String TAG = "EGTZipTool";
	
	/**
	 * Every callback runs on the thread that called ExtractAllFiles. Progress and info come
	 * repeatedly while extraction runs, then one error or success call ends a run that finishes
	 * normally or with a ZipException.
	 */
	public interface EGTZipToolListener {
		void unzipProgress(int progress);
		void unzipInfo(String info);
		void unzipError(String error);
		void unzipSuccess();
	}
	public EGTZipTool() {

	}
	
	public void zipFile(String dstFileName) {
		try {
            ZipFile zipFile = new ZipFile(dstFileName);
            ArrayList<File> fileAddZip = new ArrayList<File>();
            fileAddZip.add(new File("test.txt"));

            // 设置压缩参数
            ZipParameters parameters = new ZipParameters();
            // Encryption is on, so reading the entries needs the password set below; a
            // ZipException is only printed, so the caller gets no signal.
            parameters.setEncryptFiles(true);
            parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
            parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
            parameters.setPassword("123456");

            // 开始压缩
            zipFile.createZipFile(fileAddZip, parameters);
        } catch (ZipException e) {
            e.printStackTrace();
        }
	}
	
	public void ExtractAllFiles(String srcZipFileName, String dstFilePath, String password, EGTZipToolListener listener) {
		try {
			File _zip_file = new File(srcZipFileName);
			// Both a missing path and a directory fail here, before zip4j opens anything.
			if(!_zip_file.exists() || !_zip_file.isFile()){
				if(listener!=null)
					listener.unzipError("Zip文件不存在："+srcZipFileName);
				return;
			}
			
            ZipFile zipFile = new ZipFile(srcZipFileName);
            // With run-in-thread on, extractAll returns at once and the work runs on a zip4j
            // thread, so the progress monitor is the only way to learn when and how it ended.
            zipFile.setRunInThread(true);
           
            File _dst_dir = new File(dstFilePath);
			if(!_dst_dir.exists() || !_dst_dir.isDirectory()){
				// mkdirs also creates missing parents; it returns false if the path exists as a
				// regular file.
				if(!_dst_dir.mkdirs()){
					if(listener!=null)
						listener.unzipError("创建解压目标目录不失败！");
					return;
				}
			}

            // A null or empty password is rejected only for encrypted archives; plain archives
            // ignore it.
            if (zipFile.isEncrypted()) {
    			if(password==null || password.isEmpty()){
    				if(listener!=null)
    					listener.unzipError("需要密码，但没有提供密码！");
    				return;
    			}
                zipFile.setPassword(password);
            }

            List<?> fileHeaders = zipFile.getFileHeaders();
            if (fileHeaders != null) {
            	// Every entry is checked before anything is written, so one bad entry aborts with
            	// nothing extracted.
            	for (Object item : fileHeaders) {
            		FileHeader fileHeader = (FileHeader) item;
            		if (!isInsideDirectory(_dst_dir, fileHeader.getFileName())) {
            			if (listener != null)
            				listener.unzipError("解压路径超出目标目录：" + fileHeader.getFileName());
            			return;
            		}
            	}
            }
            zipFile.extractAll(dstFilePath);

             ProgressMonitor progressMonitor =  zipFile.getProgressMonitor();
            
            
             // Polls without sleeping until the zip4j thread leaves the busy state, so the same
             // percent and file name may be reported many times.
             while (progressMonitor.getState()==ProgressMonitor.STATE_BUSY) {
               System.out.println("zip4j Percent Done: "+ progressMonitor.getPercentDone());
               if(listener!=null){
            	   listener.unzipProgress(progressMonitor.getPercentDone());
              }
               
               System.out.println("zip4j File: "+ progressMonitor.getFileName());
               if(listener!=null){
            	   listener.unzipInfo(dstFilePath+"/"+progressMonitor.getFileName());
               }
             }

             // A result other than error or success is reported with its raw code.
             if (progressMonitor.getResult() == ProgressMonitor.RESULT_ERROR) {
				if (progressMonitor.getException() != null) {
					progressMonitor.getException().printStackTrace();
					if (listener != null) {
						listener.unzipError(progressMonitor.getException().toString());
					}
				} else {
					if (listener != null) {
						listener.unzipError("未知");
					}
				}
			} else if (progressMonitor.getResult() == ProgressMonitor.RESULT_SUCCESS) {
				Log.i(TAG, "unzip success");
				if (listener != null) {
					listener.unzipSuccess();
				}
			} else {
				if (listener != null) {
					listener.unzipError("未正常结束代码：" + progressMonitor.getResult());
				}
			}
        } catch (ZipException e) {
            e.printStackTrace();
            if (listener != null) {
				listener.unzipError(e.toString());
			}
        }
	}

	/**
	 * Both paths are made canonical, so .. segments and symlinks resolve before the compare. With
	 * dir /sdcard/game, entry a/b.png gives /sdcard/game/a/b.png and passes, while ../x gives
	 * /sdcard/x and fails; the appended separator keeps /sdcard/game2 from matching. Any
	 * IOException counts as outside.
	 */
	static boolean isInsideDirectory(File dir, String entryName) {
		try {
			String base = dir.getCanonicalPath();
			String target = new File(dir, entryName).getCanonicalPath();
			return target.equals(base) || target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
}
