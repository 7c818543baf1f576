/*
 * Downloads a URL into a file by writing to a sibling ".tmp" file and renaming it to the final
 * path only after the whole body is copied. Readers of the final path therefore never see a
 * partially written file. The method returns true only when the rename succeeds. Every failure,
 * including exceptions, yields false, and both streams are closed in finally.
 */
package com.elrebex.cache;

import android.util.Log;

import com.elrebex.h5main.H5GameActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;

public class HttpUtils {

    private static final String TAG = "***HttpUtils***";

    public static boolean download(String resourceUrl, String path) {
        ReadableByteChannel readableByteChannel = null;
        FileOutputStream output = null;
        try {
            URL url = new URL(resourceUrl);
            String ver = H5GameActivity.getVer();
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // 将版本信息添加到请求头中
            connection.setRequestProperty("X-Version", ver);
            readableByteChannel = Channels.newChannel(connection.getInputStream());
            String tempPath = path + ".tmp";
            // Takes the directory part of the temp path, for example ".../cache/js/a.js.tmp" gives
            // ".../cache/js". A path without a separator makes substring throw, which the catch
            // turns into false.
            String parentPath = tempPath.substring(0, tempPath.lastIndexOf(File.separator));
            File file = new File(parentPath);
            if (!file.exists()) {
                if (!file.mkdirs()) {
                    Log.e(TAG, "创建文件夹失败:" + file.getAbsolutePath());
                    return false;
                }
            }
            File targetFile = new File(tempPath);
            output = new FileOutputStream(targetFile);
            FileChannel fileChannel = output.getChannel();
            // Uses Long.MAX_VALUE as the limit, so the transfer runs until the blocking HTTP
            // stream ends.
            fileChannel.transferFrom(readableByteChannel, 0, Long.MAX_VALUE);
            output.flush();
            // 去掉.tmp后缀
            File newFile = new File(path);
            // On failure the ".tmp" file stays on disk and false is returned.
            if (targetFile.renameTo(newFile)) {
                return true;
            } else {
                Log.e(TAG, "重命名失败:" + targetFile.getAbsolutePath());
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (readableByteChannel != null) {
                try {
                    readableByteChannel.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }
}
