/*
 * Streams an HTTP resource in 1024-byte chunks into a caller-supplied output, kept in memory and
 * returned as a String or written to a file. After each chunk it reports the running byte count to
 * an optional listener. Set the listener before starting; setListener returns this so it can be
 * chained after construction.
 */
package org.egret.egretframeworknative.gamesourcetool;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载工具，负责下载文件
 */
public class Downloader {

    private Listener listener;

    // 下载进度接口
    public static interface Listener {
        void onPostProgress(int current, int max);
    }

    // 设置进度回调接口
    public Downloader setListener(Listener listener)
    {
        this.listener = listener;
        return this;
    }

    // 下载网络资源
    private void getUrlBytes(String urlSpec, OutputStream output) throws IOException {
        final int buffer_length = 1024;

        if((null == urlSpec) || (null==output)){
            return;
        }

        URL url = new URL(urlSpec);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(30000);
        // This is the Content-Length header, or -1 when absent, passed unchanged as max; a
        // 3000-byte body reports 1024/3000, 2048/3000, then 3000/3000.
        int length = connection.getContentLength();

        try
        {
            int totalRead = 0;
            final InputStream in = connection.getInputStream();
            // Only a 200 response copies data; any other status that gets here writes nothing and
            // returns normally.
            if(connection.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                // 只有当请求成功时，才下载数据
                byte[] buffer = new byte[buffer_length];
                int bytesRead;
                while ((bytesRead = in.read(buffer)) > 0)
                {
                    output.write(buffer, 0, bytesRead);
                    totalRead += bytesRead;

                    // 调用下载进度接口，通知下载进度
                    if(listener != null)
                    {
                        listener.onPostProgress(totalRead, length);
                    }
                }
            }

            in.close();
            // The output is closed here, so the caller cannot write to it after this returns.
            output.close();
        }
        catch (Error error) {
            // Only Errors are converted; IOExceptions from reading or writing propagate as they
            // are, and finally disconnects in every case.
            Log.e("Downloader", "Downloader error :"+error.toString());
            throw new IOException();
        }
        finally {
            connection.disconnect();
        }
    }

    // 读取URL内容
    public String getUrl(String urlSpec) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        getUrlBytes(urlSpec,output);

        return new String(output.toByteArray());
    }

    // 下载URL内容并写入指定文件
    void writeUrlToFile(String urlSpec,String destination) throws IOException{
        // The file is created or truncated before any network access, and try-with-resources
        // closes it even when the download throws.
        try (FileOutputStream output = new FileOutputStream(destination)) {
            getUrlBytes(urlSpec, output);
        }
    }
}
