/*
 * Unpacks a zip file into a target folder entry by entry and tells an optional listener about each
 * step. Before anything of an entry is written, its name is checked with
 * EGTZipTool.isInsideDirectory. Entries already written stay on disk when a later entry fails. The
 * listener hears unzipStep before each entry and unzipProgress after it. It then gets one
 * unzipResult, either for an IOException just before it is rethrown or for success after the zip
 * is closed.
 */
package org.egret.egretframeworknative;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unzips with java.util.zip. A zip that can't be read or unpacked is reported as a failed result,
 * then the exception is thrown to the caller.
 */
public class EGTZipUtil {
	public interface ZipUtilListener {
		void unzipStep(String zip_filename, String unzip_info);
		void unzipResult(String zip_filename, boolean isFinish, boolean issuccess);
		void unzipProgress(long percent, long totalsize);
	}

	private ZipUtilListener listener;

	public void setZipUtilListener(ZipUtilListener listener) {
		this.listener = listener;
	}

	public void unzip(String zipPath, String dstPath) throws IOException {
		String zipName = new File(zipPath).getName();
		File dst = new File(dstPath);
		try (ZipFile zip = new ZipFile(zipPath)) {
			// The total counts every entry, directories included, so a zip of two files gives
			// unzipProgress (1, 2) then (2, 2); the first argument is a count, not a percentage.
			int total = zip.size();
			int done = 0;
			byte[] buffer = new byte[8192];
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				if (!EGTZipTool.isInsideDirectory(dst, entry.getName())) {
					throw new IOException("entry outside the target folder: " + entry.getName());
				}
				if (listener != null) {
					listener.unzipStep(zipName, entry.getName());
				}
				File file = new File(dst, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					// Parent folders are made here too, since a zip need not list directory
					// entries before the files inside them.
					file.getParentFile().mkdirs();
					try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(file)) {
						int read;
						while ((read = in.read(buffer)) > 0) {
							out.write(buffer, 0, read);
						}
					}
				}
				if (listener != null) {
					listener.unzipProgress(++done, total);
				}
			}
		} catch (IOException e) {
			// Also reached when the zip cannot be opened at all, such as a missing file or one
			// that is not a zip; the caller still gets the exception.
			if (listener != null) {
				listener.unzipResult(zipName, true, false);
			}
			throw e;
		}
		if (listener != null) {
			listener.unzipResult(zipName, true, true);
		}
	}
}
