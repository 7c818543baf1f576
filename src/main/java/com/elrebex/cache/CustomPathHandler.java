/*
 * Resolves WebView asset-loader paths by checking a directory in app storage first, then the APK
 * assets, and finally the network. On a storage or asset hit it returns that response. Otherwise
 * it probes the remote URL and, if the server answers 200, schedules a background download into
 * the same storage directory. That request still gets null, so only later requests for the path
 * are served from storage.
 */
package com.elrebex.cache;

import android.content.Context;
import android.util.Log;
import android.webkit.WebResourceResponse;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.webkit.WebViewAssetLoader;

import com.elrebex.utils.H5GamesUtils;
import com.elrebex.utils.LogUtil;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class CustomPathHandler implements WebViewAssetLoader.PathHandler {
    private final WebViewAssetLoader.AssetsPathHandler assetsPathHandler;
    private final WebViewAssetLoader.InternalStoragePathHandler internalStoragePathHandler;
    private File storageFile;
    private Context context;
    private static final String TAG = "***CustomPathHandler***";

    public CustomPathHandler(Context context) {
        this.context = context;
        assetsPathHandler = new WebViewAssetLoader.AssetsPathHandler(context);
        // Acts as the root both for lookups and for the files that the background download writes,
        // which is why a finished download is found by the storage check on later requests.
        storageFile = new File(context.getFilesDir(), H5GamesUtils.STORAGE_PATH);
        LogUtil.i("存储目录--->" + storageFile.getAbsolutePath());
        internalStoragePathHandler = new WebViewAssetLoader.InternalStoragePathHandler(context, storageFile);
    }

    @Override
    public @Nullable
    WebResourceResponse handle(@NonNull String path) {
        // 优先从 Storage 获取
        File storageFilePath = new File(this.storageFile, path);
        if (storageFilePath.exists()) {
            WebResourceResponse webResourceResponse = internalStoragePathHandler.handle(path);
            // An existing file is served only when the storage handler yields data. Otherwise
            // lookup falls through to assets.
            if (webResourceResponse.getData() != null) {
                Log.i(TAG, "Storage匹配到资源");
                LogUtil.i("Storage资源路径--->" + storageFilePath.getAbsolutePath());
                return webResourceResponse;
            }
        }
        // 其次从 assets 获取
        try (InputStream open = context.getAssets().open(path)) {
            if (open.available() > 0) {
                WebResourceResponse webResourceResponse = assetsPathHandler.handle(path);
                if (webResourceResponse.getData() != null) {
                    Log.i(TAG, "Assets匹配到资源");
                    LogUtil.i("Assets资源路径--->" + path);
                    return webResourceResponse;
                }
            }
        } catch (Exception ignored) {
        }

        // 最后从网络获取
        String resourcePath = path.replaceFirst("cache/", "");
        String resourceUrl = H5GamesUtils.getResourcePath(CacheManager.getInstance().getPath(resourcePath));
        try {
            URL url = new URL(resourceUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // getResponseCode sends a full request just to probe the resource. The connection is
            // dropped without reading the body, and the download task requests the URL again.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                // 后台任务下载，立即返回
                CacheManager.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        String resourcePath = path.replaceFirst("cache/", "");
                        String resourceUrl = H5GamesUtils.getResourcePath(CacheManager.getInstance().getPath(resourcePath));
                        // 下载
                        LogUtil.i("\n下载资源: " + resourceUrl + "\n存储路径: " + path);
                        // The file is saved under the unstripped path, the same location the
                        // storage check builds, and the map entry is removed whether or not the
                        // download succeeded.
                        HttpUtils.download(resourceUrl, new File(storageFile, path).getAbsolutePath());
                        // 移除map
                        CacheManager.getInstance().remove(resourcePath);
                    }
                });
            } else {
                LogUtil.i("\n下载资源404: " + resourceUrl);
                connection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Null tells WebViewAssetLoader that this handler produced no response for the request.
        return null;
    }
}
