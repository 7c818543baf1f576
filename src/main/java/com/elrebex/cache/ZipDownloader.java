/*
 * Downloads a list of zip archives in parallel and reports progress to an H5GameActivity on the
 * main thread. It then unpacks every downloaded archive into a hash-sharded cache tree and records
 * version and zip details in SharedPreferences. downloadAndExtract starts one task per archive
 * plus a 150 ms progress poller, and the download callbacks count finished archives in count. When
 * that count matches the remaining list, extractZips sorts the archives back into listed order and
 * unpacks them in parallel, with a second poller reporting the last written file. Each extraction
 * counts count back down, and the one reaching zero stops both pollers; on success it also posts
 * status 1 and saves the version and then the zip records.
 */
package com.elrebex.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import com.elrebex.h5main.H5GameActivity;
import com.elrebex.utils.H5GamesUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZipDownloader {
    /**
     * Size of the copy buffer used for every zip entry, in bytes.
     */
    private static final int BUFFER_SIZE = 4096;
    private static final String TAG = "ContentValues";
    private Context context;
    /**
     * Counts finished downloads up from zero, then counts down as each archive extraction ends;
     * the extraction that brings it to zero does the final shutdown.
     */
    private final AtomicInteger count = new AtomicInteger();
    private ScheduledExecutorService scheduler;
    private ScheduledExecutorService filescheduler;
    /**
     * Running byte total, added to by every progress callback under a lock on context and read by
     * updateData for speed and percent.
     */
    private long downloaded;
    /**
     * Every status post goes through this handler so H5GameActivity is called on the main thread,
     * whichever pool thread produced the update.
     */
    public  Handler m_Handler = new Handler(Looper.getMainLooper());
    /**
     * Hash of the most recently written entry; extraction threads set it and upFileName reads it.
     */
    private String fileName;
    private String versionName;
    /**
     * In saveLocalVersionAndZipDetail, decides whether a URL with no stored record gets one
     * appended (true) or is left out (false).
     */
    private boolean isLatest;
    /**
     * Base URL of the game; its last path segment becomes the top folder of every cache key, and
     * it keys the stored version and zip records.
     */
    private String saveUrl;
    private long totalSize;
    private long startTime;
    private String defaultUrl;
    /**
     * The zipDetail passed to downloadAndExtract, kept once all downloads end and stored as text
     * by saveLocalVersionAndZipDetail.
     */
    private List<JSONObject> completeZipUrl;
    /**
     * One {zipUrl, zipPath} object per listed archive, in list order; extractZips uses it to
     * restore that order.
     */
    private List<JSONObject> saveZipPath;


    /**
     * The context is cast to H5GameActivity for every status post and supplies the files directory
     * and preferences, so it must be set before downloadAndExtract.
     */
    public void Contexts(Context context){
        this.context=context;
    }

    public void isLatest(boolean latest){
        this.isLatest = latest;
    }


    public void setVersionName(String name){
        this.versionName = name;
    }
    public String getVersionName(){
       return this.versionName;
    }

    public String getSaveUrl (){return this.saveUrl;}

    public void setSaveUrl(String url){this.saveUrl = url;}

    /**
     * list holds objects with ZipUrl and version keys; size is the byte total used as the percent
     * base; zipDetail is kept for saving; defaultUrl becomes saveUrl. Returns at once while the
     * downloads continue on pool threads.
     */
    public void downloadAndExtract(List<JSONObject> list, List<JSONObject> zipDetail, long size, String versionName,String defaultUrl) {
        // 指定下载和解压的路径
        this.totalSize = size;
        this.startTime = System.currentTimeMillis();
        this.count.set(0);
        this.defaultUrl=defaultUrl;
        setVersionName(versionName);
        setSaveUrl(defaultUrl);
       saveZipPath = new ArrayList<JSONObject>();
        // One thread per archive so all downloads run together; an empty list makes
        // newFixedThreadPool throw IllegalArgumentException before the poller is started.
        ExecutorService executor = Executors.newFixedThreadPool(list.size());
        // Root folder under the app files directory into which every archive is unpacked.
        File tempFile = new File(context.getFilesDir(), H5GamesUtils.STORAGE_PATH);
        // Synchronized because completion callbacks from several download tasks add to it
        // concurrently.
        List<JSONObject> downloadedZips = Collections.synchronizedList(new ArrayList<JSONObject>());
        // The poller reports download progress every 150 ms, starting at once, until a callback or
        // extractZip shuts it down. It starts before the downloads, which may finish at once.
        scheduler = Executors.newScheduledThreadPool(1);
        Runnable fetchDataTask = new Runnable() {
            @Override
            public void run() {
                updateData();
            }
        };
        scheduler.scheduleAtFixedRate(fetchDataTask, 0, 150, TimeUnit.MILLISECONDS);
        for(JSONObject item : list) {
            try {
                String url = item.getString("ZipUrl");
                String version = item.getString("version");

                // The local name comes from the URL, with the MIME type for the URL's extension as
                // a hint; for example, version 3 and a URL ending res.zip give filesDir/3_res.zip.
                String fileName = URLUtil.guessFileName(
                        url,
                        null,
                        MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                                MimeTypeMap.getFileExtensionFromUrl(url)
                        )
                );
                // 从 URL 中提取 ZIP 文件的名字
                File saveZipsPath = new File(context.getFilesDir(),version+"_"+fileName);

                // Records this archive's URL and local path in listing order. A missing ZipUrl or
                // version key throws above, and the item is skipped without being recorded or
                // submitted.
                JSONObject ZipInfoAdd = new JSONObject();
                ZipInfoAdd.put("zipUrl",url);
                ZipInfoAdd.put("zipPath",saveZipsPath);

                saveZipPath.add( ZipInfoAdd );
                executor.submit(new ZipDownloadTask(url, saveZipsPath, new ZipDownloadTask.DownloadListener() {

                    @Override
                    public void onDownloadProgress(String url, long totalBytes, long downloadedBytes) {
                        // Locks on the context object so that parallel progress callbacks do not
                        // lose additions to downloaded.
                        synchronized (context) {
                            downloaded += downloadedBytes;
                        }
                    }

                    @Override
                    public void onDownloadComplete(String url, File savePath) {
                        // count goes up once per finished download. When it equals the number of
                        // archives still listed (a failed one is taken off the list), the progress
                        // poller is stopped and extraction starts with this same count.
                        int done = count.incrementAndGet();
                        try {
                            JSONObject ZipInfo = new JSONObject();
                            ZipInfo.put("zipUrl",url);
                            ZipInfo.put("zipPath",savePath);
                            // Built with the same keys in the same order as the saveZipPath entry,
                            // so extractZips can match their JSON text when sorting.
                            downloadedZips.add(ZipInfo);
                            if (done == list.size()) {
                                // Stops further progress polls, so no more status 0 updates follow
                                // the last download.
                                scheduler.shutdown();
                                 m_Handler.post(new Runnable() {
                                     @Override
                                     public void run() {
                                         H5GameActivity.setDownloadDataAndStatus(4,defaultUrl,null,"", (H5GameActivity)context);
                                     }
                                 });
                                // Kept for saveLocalVersionAndZipDetail, which runs only after
                                // extraction ends.
                                completeZipUrl = zipDetail;
                                extractZips(downloadedZips, tempFile);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onDownloadFailed(String url, IOException e) {
                        // saveZipPath was filled in the same order as list, so removing the same
                        // index keeps the two aligned.
                        for (int i=0;i<list.size();i++){
                            if(url.equals(list.get(i).optString("ZipUrl"))){
                                list.remove(i);
                                saveZipPath.remove(i);
                            }
                        }
                        // If every remaining archive has already completed, this failure was the
                        // last outstanding result and extraction starts here. When all archives
                        // fail, count is 0 and list is empty, so extractZips receives nothing and
                        // returns.
                        if (count.get() == list.size()) {
                            scheduler.shutdown();
                            m_Handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    H5GameActivity.setDownloadDataAndStatus(4,defaultUrl,null,"", (H5GameActivity)context);
                                }
                            });
                            completeZipUrl = zipDetail;
                            extractZips(downloadedZips, tempFile);
                        }
                        try{
                            JSONObject error = new JSONObject();
                            // Message text, e.g. "Failed to download file. url:<url> Response
                            // code:" followed by the exception's toString.
                            String errorMessage = "Failed to download file. url:" + url + " Response code:" + e.toString();
                                error.put("type", "Android");
                                error.put("locVer", getVersionName());
                                error.put("errorMessage", errorMessage);

                                // Status 5 carries the error JSON with type, locVer and
                                // errorMessage.
                                m_Handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        H5GameActivity.setDownloadDataAndStatus(5,defaultUrl,null,error.toString(), (H5GameActivity)context);
                                    }
                                });
                        } catch (Exception t) {
                            t.printStackTrace();
                        }
                    }
                    @Override
                    public void onRequestFailed(String url, IOException e) {
                        // Handled the same way as onDownloadFailed: the archive is dropped from
                        // both lists, extraction may start, and status 5 is posted.
                        for (int i=0;i<list.size();i++){
                            if(url.equals(list.get(i).optString("ZipUrl"))){
                                list.remove(i);
                                saveZipPath.remove(i);
                            }
                        }
                        if (count.get() == list.size()) {
                            scheduler.shutdown();
                            m_Handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    H5GameActivity.setDownloadDataAndStatus(4,defaultUrl,null,"", (H5GameActivity)context);
                                }
                            });
                            completeZipUrl = zipDetail;
                            extractZips(downloadedZips, tempFile);
                        }
                        try{
                            JSONObject error = new JSONObject();
                            String errorMessage = "Failed to download file. url:" + url + " Response code:" + e.toString();
                             error.put("type", "Android");
                             error.put("locVer", getVersionName());
                             error.put("errorMessage", errorMessage);

                            m_Handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    H5GameActivity.setDownloadDataAndStatus(5,defaultUrl,null,error.toString(), (H5GameActivity)context);
                                }
                            });
                          } catch (Exception t) {
                            t.printStackTrace();
                        }
                    }
                }));
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        // No more tasks are accepted; the submitted downloads keep running, and the pool's threads
        // end after them.
        executor.shutdown();
    }

    /**
     * Speed is bytes per second. For example, 300,000 bytes after 1,500 ms gives 200,000, and of a
     * 1,200,000-byte total gives 25 percent. The percent uses long division, so 299,999 of
     * 1,200,000 gives 24, not 24.99.
     */
    private void updateData() {
        long elapsedTime = System.currentTimeMillis() - startTime;
        // Guards the first poll, which can run in the same millisecond as startTime.
        double speedDouble = elapsedTime > 0 ? (downloaded * 1000.0) / elapsedTime : 0;
        double progressDouble = (downloaded * 100L) / totalSize;
        try {
            JSONObject data = new JSONObject();
            data.put("speed", speedDouble);
            data.put("progress", progressDouble);
            data.put("downloadSize", downloaded);
            data.put("totalSize", totalSize);
            // fileName stays blank in progress updates; upFileName fills it during extraction.
            data.put("fileName", "");

            m_Handler.post(new Runnable() {
                @Override
                public void run() {
                    H5GameActivity.setDownloadDataAndStatus(0,defaultUrl,data,"", (H5GameActivity)context);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called once, from whichever download callback finds every remaining archive accounted for;
     * outputPath is the unpack root.
     */
    private void extractZips(List<JSONObject> downloadedZips, File outputPath) {
        // 全部下载失败时没有可解压的 zip，失败已由状态 5 告知
        if (downloadedZips.isEmpty()) {
            return;
        }
        Log.e(TAG, "进行需解压zip排序：tempFile:"+ outputPath);
        // Maps the JSON text of each listed {zipUrl, zipPath} to its position, and the comparator
        // looks up each downloaded entry's matching text. For example, archives listed A, B but
        // finished B, A are sorted back to A, B.
        Map<String, Integer> map = new HashMap<>();
        for (int i = 0; i < saveZipPath.size(); i++) {
            map.put(saveZipPath.get(i).toString(), i);
        }
        Collections.sort(downloadedZips, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject o1, JSONObject o2) {
                // 使用 Map 中定义的顺序进行排序
                return map.get(o1.toString()).compareTo(map.get(o2.toString()));
            }
        });
        // 清空全局变量的值
        setFileName("") ;

        // A second, separate poller, so shutting down the download poller does not stop file-name
        // reports.
        filescheduler = Executors.newScheduledThreadPool(1);
        Runnable upFileName = new Runnable() {
            @Override
            public void run() {
                upFileName();
            }
        };
        // Every 150 ms the file-name poller posts the hash of the most recently written entry,
        // until extractZip shuts it down. It starts before the extractions, which may finish at once.
        filescheduler.scheduleAtFixedRate(upFileName, 0, 150, TimeUnit.MILLISECONDS);
        // One thread per archive so all unpack at once; the sort above only fixes the order in
        // which they are submitted.
        ExecutorService executor = Executors.newFixedThreadPool(downloadedZips.size());
        for (JSONObject item : downloadedZips){
            try{
                // zipPath was stored as a File; getString returns its path as text.
                String saveZipPath = item.getString("zipPath");
                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        extractZip(saveZipPath, outputPath);
                    }
                });
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        // Accepts no more tasks; running extractions continue to completion.
        executor.shutdown();
    }

    /**
     * Unpacks one archive into outputPath/cache/<first two hash characters>/<hash>, registering
     * each stored path with CacheManager, then counts count down.
     */
    private void extractZip(String zipFilePath, File outputPath) {

        ZipInputStream zipInputStream = null;
        try {
                // Create FileInputStream for the zip file
                zipInputStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFilePath)));
                ZipEntry zipEntry;
                // Iterate over the entries in the zip file
                while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                    if (!zipEntry.isDirectory()) {
                        // Read the file name
                        String entryName = zipEntry.getName();
                        // The last segment of saveUrl names the top folder of each key; for
                        // example, a URL ending /games/demo gives demo.
                        String[] url = getSaveUrl().split("/");
                        String dirName = url[url.length-1];
                        // The resource prefix is prepended and then removed with replaceFirst,
                        // which treats it as a regular expression. For example, demo plus
                        // js/main.js becomes demo/js/main.js when the prefix matches itself.
                        entryName=(H5GamesUtils.getResourcePrefix()+dirName+'/'+entryName).replaceFirst(H5GamesUtils.getResourcePrefix(), "");
                        // Cache key taken from H5GamesUtils.md5 of that relative name.
                        String hash = H5GamesUtils.md5(entryName);
                        // Entries whose hash is two characters or shorter are skipped and not
                        // written.
                        if (hash.length() > 2) {
                            StringBuilder sb = new StringBuilder();
                            // Shards by the first two characters; for example, a hash ab12 becomes
                            // ab/ab12.
                            sb.append(hash, 0, 2).append(File.separator).append(hash);
                            String hashPath = sb.toString();
                            // CacheManager maps the stored relative path back to the entry name.
                            CacheManager.getInstance().put(hashPath, entryName);
                            String entryPath = "cache/" + hashPath;
                            String entryFilePath = new File(outputPath, entryPath).toString();
                            // Folder part of the target path, e.g. <outputPath>/cache/ab.
                            String entryDirPath = entryFilePath.substring(0, entryFilePath.lastIndexOf(File.separator));
                            File entryDir = new File(entryDirPath);
                            if (!entryDir.exists()) {
                                // A failed mkdirs is only logged; if the folder really is missing,
                                // opening the file below throws IOException and the outer catch
                                // handles the archive as failed.
                                if (!entryDir.mkdirs()) {
                                    // 创建文件夹失败
                                    Log.e(TAG, "创建文件夹失败:" + entryDir.getAbsolutePath());
                                }
                            }
                            // Extract the file
                            File extractedFile = new File(entryFilePath);
                            // Try-with-resources closes only the output file; the zip stream stays
                            // open for the next entry.
                            try (BufferedOutputStream outputStreamWriter = new BufferedOutputStream(new FileOutputStream(extractedFile))) {
                                byte[] bytesRead=new byte[BUFFER_SIZE] ;
                                int num;
                                // read returns -1 at the end of the current entry, not at the end
                                // of the archive.
                                while ((num = zipInputStream.read(bytesRead)) != -1) {
                                    outputStreamWriter.write(bytesRead, 0, num);
                                }
                                // Set only after the entry is fully written, so the poller reports
                                // finished files.
                                setFileName(hash);
                            }
                        }
                    }
                    // Close the current entry
                    zipInputStream.closeEntry();
                }

                zipInputStream.close();
                // count started at the number of downloaded archives, so zero means this was the
                // last extraction to end.
                int left = count.decrementAndGet();
                if (left == 0) {
                    scheduler.shutdown();
                    filescheduler.shutdown();
                    m_Handler.post(new Runnable() {
                        @Override
                        public void run() {
                            H5GameActivity.setDownloadDataAndStatus(1,defaultUrl,null,"", (H5GameActivity)context);
                        }
                    });
                    // The version record is saved before the zip detail record.
                    saveLocalVersionAndZipDetail(1);
                    saveLocalVersionAndZipDetail(0);
                }

        } catch (IOException e) {
            // Set the status and call the listener; the last archive stops the pollers
            if (count.decrementAndGet() == 0) {
                scheduler.shutdown();
                filescheduler.shutdown();
            }
            e.printStackTrace();
            System.out.println("解压失败: " + zipFilePath);
            // 在主线程中更新界面元素
            m_Handler.post(new Runnable() {
                @Override
                public void run() {
                    // Status 2 marks the failed extraction; status 5 then follows with the error
                    // JSON.
                    H5GameActivity.setDownloadDataAndStatus(2,defaultUrl,null,"", (H5GameActivity)context);
                }
            });
            try{
                JSONObject error = new JSONObject();
                String errorMessage = "解压失败. zipFilePath:" + zipFilePath + " Response code:" + e.toString();
                error.put("type", "Android");
                error.put("locVer", getVersionName());
                error.put("errorMessage", errorMessage);

                // 在主线程中更新界面元素
                m_Handler.post(new Runnable() {
                    @Override
                    public void run() {
                        H5GameActivity.setDownloadDataAndStatus(5,defaultUrl,null,error.toString(), (H5GameActivity)context);
                    }
                });
            } catch (Exception t) {
                t.printStackTrace();
            }
        } finally {
            try {
                // Close the streams
                if (zipInputStream != null) {
                    // Closes the archive on both the success and the failure paths.
                    zipInputStream.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "zipInputStream失败");
                e.printStackTrace();
            }
        }

    }

    /**
     * Posts status 4 with zeroed figures and the last written hash as fileName; the file-name
     * poller calls it every 150 ms.
     */
    public void upFileName() {
        try {
            JSONObject data = new JSONObject();
            data.put("speed", 0);
            data.put("progress", 0);
            data.put("downloadSize", 0);
            data.put("totalSize", 0);
            data.put("fileName", getFileName());

            m_Handler.post(new Runnable() {
                @Override
                public void run() {
                    H5GameActivity.setDownloadDataAndStatus(4,defaultUrl,data,"", (H5GameActivity)context);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getFileName(){
        return fileName;
    }

    public void setFileName(String value){
        this.fileName =value;
    }

    /**
     * Keeps one JSON array per type in preferences, each record keyed by URL: version records hold
     * versionUrl and versionName, and zip records hold zipUrl and zipDetail as text.
     */
    public  void saveLocalVersionAndZipDetail(int type){
        //0:zipDetail,1:version
        if(type!=1) {
            String StrZip = GetVersionNumber("zip");
            // Branch for when no list is stored yet: a new one-record array is written.
            if(StrZip=="")
            {
                try{
                    List<JSONObject> strListZip = new ArrayList<JSONObject>();
                    JSONObject contentJsonZip = new JSONObject();
                    contentJsonZip.put("zipUrl", getSaveUrl());
                    contentJsonZip.put("zipDetail", completeZipUrl.toString());
                    strListZip.add(contentJsonZip);
                    setZipDetailOrVersion(0,strListZip.toString());

                }catch (Exception e){
                    e.printStackTrace();
                }
            }else{
                List<JSONObject> strListZip = new ArrayList<JSONObject>();
                try{
                    JSONArray jsonArray = new JSONArray(StrZip);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        strListZip.add(jsonObject);
                    }
                    // With isLatest, the record for saveUrl is updated or, if absent, appended;
                    // for example, stored [A] with saveUrl B becomes [A, B]. Without isLatest,
                    // only an existing record is updated, and the array is otherwise written back
                    // unchanged.
                    if(isLatest){
                        boolean urlexists = false;
                        for (JSONObject item : strListZip) {
                            if (getSaveUrl().equals(item.optString("zipUrl"))) {
                                item.put("zipDetail", completeZipUrl.toString());
                                urlexists = true;
                                break;
                            }
                        }
                        if (!urlexists) {
                            JSONObject jsonObjectNew = new JSONObject();
                            jsonObjectNew.put("zipUrl", getSaveUrl());
                            jsonObjectNew.put("zipDetail", completeZipUrl.toString());
                            strListZip.add(jsonObjectNew);
                        }
                        setZipDetailOrVersion(0,strListZip.toString());
                    } else {
                        for (JSONObject item : strListZip) {
                            if (getSaveUrl().equals(item.optString("zipUrl"))) {
                                item.put("zipDetail", completeZipUrl.toString());
                                break;
                            }
                        }
                        setZipDetailOrVersion(0,strListZip.toString());
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }else{
            String StrVersion = GetVersionNumber("version");
            if(StrVersion=="")
            {
                try{
                    List<JSONObject> strListVersion = new ArrayList<JSONObject>();
                    JSONObject contentJsonVersion = new JSONObject();
                    contentJsonVersion.put("versionUrl", getSaveUrl());
                    contentJsonVersion.put("versionName", getVersionName());
                    strListVersion.add(contentJsonVersion);
                    setZipDetailOrVersion(1,strListVersion.toString());
                }catch (Exception e){
                    e.printStackTrace();
                }
            }else{
                List<JSONObject> strListVersion = new ArrayList<JSONObject>();
                try{
                    JSONArray jsonArray = new JSONArray(StrVersion);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        strListVersion.add(jsonObject);
                    }
                    // Same update-or-append rule as the zip branch, keyed by versionUrl.
                    if(isLatest){
                        boolean urlexists = false;
                        for (JSONObject item : strListVersion) {
                            if (getSaveUrl().equals(item.optString("versionUrl"))) {
                                item.put("versionName", getVersionName());
                                urlexists = true;
                                break;
                            }
                        }
                        if (!urlexists) {
                            JSONObject jsonObjectNew = new JSONObject();
                            jsonObjectNew.put("versionUrl", getSaveUrl());
                            jsonObjectNew.put("versionName",getVersionName());
                            strListVersion.add(jsonObjectNew);
                        }
                        setZipDetailOrVersion(1,strListVersion.toString());
                    } else {
                        for (JSONObject item : strListVersion) {
                            if (getSaveUrl().equals(item.optString("versionUrl"))) {
                                item.put("versionName", getVersionName());
                                break;
                            }
                        }
                        setZipDetailOrVersion(1,strListVersion.toString());

                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

            }

        }
    }

    /**
     * Type 1 writes VersionNumber and any other type writes ZipStr, both in the PlayerPrefs file;
     * apply updates memory at once and writes to disk in the background.
     */
    private  void setZipDetailOrVersion(int type,String str){
        SharedPreferences sharedPreferences = context.getSharedPreferences("PlayerPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (type==1) {
            editor.putString("VersionNumber",str);
            editor.apply();
        } else{
            editor.putString("ZipStr", str);
            editor.apply();
        }
    }
    /**
     * "version" reads VersionNumber and any other value reads ZipStr; an absent key yields the
     * empty default.
     */
    private String GetVersionNumber(String type){
        SharedPreferences sharedPreferences = context.getSharedPreferences("PlayerPrefs", Context.MODE_PRIVATE);
        if (type.equals("version")) {
            return sharedPreferences.getString("VersionNumber", "");
        } else{
            return sharedPreferences.getString("ZipStr", "");
        }
    }
}
