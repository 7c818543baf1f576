/*
 * Fetches JSON asset manifests over HTTP, decides which zip archives a game needs and passes them
 * to ZipDownloader, reporting outcomes to H5GameActivity as numeric statuses. Every public method
 * blocks on the network, so it has to run off the main thread, while each status is posted through
 * m_Handler to the main looper. Contexts must be called first with an H5GameActivity: status posts
 * cast context to that type and the stored zip list is read from its PlayerPrefs preferences.
 * getVersionMainManifestWithUrl chooses between getLastMainManifestWithUrl, which fetches every
 * asset of the latest manifest, and smallVersionManifestWithUrls, which patches the stored list
 * release by release; contrastLatestMinafestWithUrl compares the latest manifest with the stored
 * list directly.
 */
package com.elrebex.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.elrebex.h5main.H5GameActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CatchManifestDetail {
    /**
     * Bound to the main looper, so every setDownloadDataAndStatus call runs on the UI thread, in
     * the order the calls were posted.
     */
    public Handler m_Handler;
    private Context context;

    /**
     * Only getLastMainManifestWithUrl adds to this list and nothing removes from it, so a second
     * call on the same instance passes the first call's entries to ZipDownloader again together
     * with the new ones.
     */
    private List<JSONObject> zipDetails = new ArrayList<>();

    public CatchManifestDetail() {
        m_Handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Must run before any other method; a context that is not an H5GameActivity makes the posted
     * status runnables fail with ClassCastException on the main thread.
     */
    public void Contexts(Context context) {
        this.context = context;
    }

    /**
     * Compares the remote "version" with testVersion. Status 3 is posted only when they match and
     * testVersion is non-empty. Otherwise status 6 is posted with isComplete 2 when testVersion is
     * set, or isComplete 1 when it is empty. A failure posts status 3 and then 5 with the error.
     */
    public void testVersion(String manifestUrl, String testVersion, String url) {
        try {
            URL settingsUrl = new URL(manifestUrl);
            HttpURLConnection connection = (HttpURLConnection) settingsUrl.openConnection();
            connection.setRequestMethod("GET");

            // Set request method
            connection.setRequestMethod("GET");

            // Get the response code
            int responseCode = connection.getResponseCode();

            // getResponseCode sends the request and blocks for the answer; only 200 is read, and
            // any other code, such as 304 or 404, takes the error branch.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // readLine drops line breaks, which JSON parsing does not need; the bytes are
                // decoded with the default charset, UTF-8 on Android.
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;
                StringBuilder response = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();

                JSONObject jsonResponse = new JSONObject(response.toString());
                // getString throws if "version" is absent, and a body that is not a JSON object
                // throws in the line above; both end in the outer catch with 3 then 5.
                String remoteVersion = jsonResponse.getString("version");

                // Example: remote "1.2" and testVersion "1.2" post 3. With testVersion "" the
                // result is 6 with isComplete 1 even when the remote version is also "", and a
                // null testVersion passes neither test, so it posts 6 with isComplete 2.
                if (remoteVersion.equals(testVersion) && !"".equals(testVersion)) {

                    try {
                        m_Handler.post(new Runnable() {
                            public void run() {
                                H5GameActivity.setDownloadDataAndStatus(3, url, null, "", (H5GameActivity) context);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    if (!"".equals(testVersion)) {
                        //有版本
                        JSONObject Status = new JSONObject();
                        Status.put("isComplete", 2);

                        try {
                            m_Handler.post(new Runnable() {
                                public void run() {
                                    H5GameActivity.setDownloadDataAndStatus(6, url, Status, "", (H5GameActivity) context);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        //无版本
                        try {
                            JSONObject Status = new JSONObject();
                            Status.put("isComplete", 1);
                            m_Handler.post(new Runnable() {
                                public void run() {
                                    H5GameActivity.setDownloadDataAndStatus(6, url, Status, "", (H5GameActivity) context);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }


            } else {
                // The two posts queue in order on the main looper, so the page gets 3 before 5;
                // the 5 payload is a JSON string with type, an empty locVer and the error text.
                System.out.println("Failed to download file. Response code: " + responseCode);

                try {
                    m_Handler.post(new Runnable() {
                        public void run() {
                            H5GameActivity.setDownloadDataAndStatus(3, url, null, "", (H5GameActivity) context);
                        }
                    });
                    String ErrorMessage = "Failed to download file. Response code:" + responseCode + " url:" + manifestUrl;
                    JSONObject Status = new JSONObject();
                    Status.put("type", "Android");
                    Status.put("locVer", "");
                    Status.put("errorMessage", ErrorMessage);
                    m_Handler.post(new Runnable() {
                        public void run() {
                            H5GameActivity.setDownloadDataAndStatus(5, url, null, Status.toString(), (H5GameActivity) context);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            // Disconnect
            connection.disconnect();
        } catch (Exception e) {
            // Any exception lands here, from the URL, the request, the read or the JSON; for
            // example a malformed manifestUrl throws before any request is made and still posts 3
            // then 5.
            postFailure(3, url, "", "Failed to download file. " + e + " url:" + manifestUrl);
        }
    }

    /**
     * Downloads the complete latest asset set: every asset in the manifest is queued from Url +
     * "latest/" + name with isLatest(true), and ZipSize is their summed size, e.g. sizes 100 and
     * 250 give 350. A non-200 answer or an exception posts 2 then 5 with an empty locVer, and
     * nothing is downloaded.
     */
    public void getLastMainManifestWithUrl(String Url, String manifestUrl) {
        try {
            URL settingsUrl = new URL(manifestUrl);
            HttpURLConnection connection = (HttpURLConnection) settingsUrl.openConnection();
            connection.setRequestMethod("GET");

            // Get the response code
            int responseCode = connection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;
                StringBuilder response = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();


                JSONObject jsonResponse = new JSONObject(response.toString());
                // The manifest's own version is stamped on each entry and passed to ZipDownloader
                // as the new version.
                String VersionS = jsonResponse.getString("version");
                // 获取 "assets" 对象
                JSONObject assetsObject = jsonResponse.getJSONObject("assets");

                // 获取 "assets" 对象的 keys 集合
                Iterator<String> keys = assetsObject.keys();

                // 用数组来存储 key 和 JSON 属性
                long ZipSize = 0;
                while (keys.hasNext()) {
                    String key = keys.next();
                    JSONObject jsonObject = assetsObject.getJSONObject(key);
                    // Url needs a trailing slash to form a path: Url "base/" with key "a.zip"
                    // gives "base/latest/a.zip".
                    String ZipUrl = Url + "latest/" + key;
                    String md5 = jsonObject.getString("md5");
                    // getLong throws if size is missing or not a number, aborting the whole
                    // manifest through the catch.
                    long size = jsonObject.getLong("size");

                    JSONObject json = new JSONObject();
                    // 将键值对放入 JSONObject
                    json.put("zipName", key);
                    json.put("zipMD5", md5);
                    json.put("ZipUrl", ZipUrl);
                    json.put("ZipSize", size);
                    json.put("version", VersionS);

                    zipDetails.add(json);
                    ZipSize += size;
                }

                ZipDownloader zipDownloader = new ZipDownloader();
                zipDownloader.Contexts(this.context);
                zipDownloader.isLatest(true);
                // The same list goes in as both the archives to fetch and the complete set,
                // whereas the patch paths pass only the changed archives plus the merged stored
                // list.
                zipDownloader.downloadAndExtract(zipDetails, zipDetails, ZipSize, VersionS, Url);
            } else {
                System.out.println("Failed to download file. Response code: " + responseCode);

                try {
                    // Unlike testVersion, a non-200 answer here posts 2 before the 5 error
                    // message.
                    m_Handler.post(new Runnable() {
                        public void run() {
                            H5GameActivity.setDownloadDataAndStatus(2, Url, null, "", (H5GameActivity) context);
                        }
                    });
                    String ErrorMessage = "Failed to download file. Response code:" + responseCode + " url:" + manifestUrl;
                    JSONObject Status = new JSONObject();
                    Status.put("type", "Android");
                    Status.put("locVer", "");
                    Status.put("errorMessage", ErrorMessage);
                    m_Handler.post(new Runnable() {
                        public void run() {
                            H5GameActivity.setDownloadDataAndStatus(5, Url, null, Status.toString(), (H5GameActivity) context);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            connection.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
            postFailure(2, Url, "", "Failed to download file. " + e + " url:" + manifestUrl);
        }
    }

    /**
     * Chooses between a full download and incremental patches. A top-level forceUpdate, or a
     * forced release after the local version, both lead to the full "latest" manifest.
     */
    public void getVersionMainManifestWithUrl(String url, String manifestUrl, String versionName) {
        try {
            URL settingsUrl = new URL(manifestUrl);
            HttpURLConnection connection = (HttpURLConnection) settingsUrl.openConnection();
            connection.setRequestMethod("GET");

            // Get the response code
            int responseCode = connection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;
                StringBuilder response = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();


                JSONObject jsonResponse = new JSONObject(response.toString());
                String apiVersion = jsonResponse.getString("version");

                // getBoolean throws when forceUpdate is missing, so such a manifest ends in the
                // catch with 2 then 5; a top-level true skips the release list entirely.
                if (jsonResponse.getBoolean("forceUpdate")) {
                    // The latest manifest sits under url + "latest/", so url needs a trailing
                    // slash.
                    this.getLastMainManifestWithUrl(url, url + "latest/gm_init_assets_version.manifest");
                    connection.disconnect();
                    return;
                } else {
                    JSONArray releases = jsonResponse.getJSONArray("releases");

                    int versionIndex = -1;
                    // Releases are read in list order, oldest first. A forced release after the
                    // entry matching versionName forces a full download; older ones are installed.
                    for (int i = 0; i < releases.length(); i++) {
                        JSONObject release = releases.getJSONObject(i);
                        String version = release.getString("version");
                        // The forced test runs before the match, so a forced release counts only
                        // if it comes after versionName. Example: releases v1, v2, v3 with only v3
                        // forced and versionName v1: v1 sets the index to 0 and v3 then triggers
                        // the full download. With versionName v3 the forced flag meets an index of
                        // -1, v3 becomes the match at index 2, and as nothing follows it the full
                        // download runs below.
                        if (release.getBoolean("forceUpdate") && versionIndex != -1) {
                            this.getLastMainManifestWithUrl(url, url + "latest/gm_init_assets_version.manifest");
                            connection.disconnect();
                            return;
                        } else if (version.equals(versionName)) {
                            versionIndex = i;
                        }

                    }

                    JSONArray updatedReleases = null;
                    // Patches are used only when versionName was found and at least one release
                    // follows it; an unknown versionName or the last release falls to the full
                    // download. Example: five releases matched at index 1 give releases 2 to 4 as
                    // patches.
                    if (versionIndex != -1 && versionIndex < releases.length() - 1) {
                        List<JSONObject> subReleases = new ArrayList<>();
                        for (int i = versionIndex + 1; i < releases.length(); i++) {
                            subReleases.add(releases.getJSONObject(i));
                        }
                        updatedReleases = new JSONArray(subReleases);
                    }

                    if (updatedReleases != null) {
                        List<String> manifestUrls = new ArrayList<>();
                        for (int i = 0; i < updatedReleases.length(); i++) {
                            JSONObject version = updatedReleases.getJSONObject(i);
                            // Each later release has its own manifest in a folder named after its
                            // version, fetched in list order.
                            manifestUrls.add(url + version.getString("version") + "/gm_init_assets_version.manifest");
                        }

                        // smallVersionManifestWithUrls catches its own failures and reports them,
                        // so nothing from it reaches the catch below.
                        this.smallVersionManifestWithUrls(manifestUrls, url, versionName);

                        connection.disconnect();
                    } else {
                        this.getLastMainManifestWithUrl(url, url + "latest/gm_init_assets_version.manifest");
                        connection.disconnect();
                    }
                }

            } else {
                System.out.println("Failed to download file. Response code: " + responseCode);

                try {
                    m_Handler.post(new Runnable() {
                        public void run() {
                            H5GameActivity.setDownloadDataAndStatus(2, url, null, "", (H5GameActivity) context);
                        }
                    });
                    String ErrorMessage = "Failed to download file. Response code:" + responseCode + " url:" + manifestUrl;
                    JSONObject Status = new JSONObject();
                    Status.put("type", "Android");
                    // Here locVer carries versionName, while testVersion and
                    // getLastMainManifestWithUrl send it empty.
                    Status.put("locVer", versionName);
                    Status.put("errorMessage", ErrorMessage);
                    m_Handler.post(new Runnable() {
                        public void run() {
                            H5GameActivity.setDownloadDataAndStatus(5, url, null, Status.toString(), (H5GameActivity) context);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            connection.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
            // getLastMainManifestWithUrl and smallVersionManifestWithUrls catch their own
            // exceptions, so this catch sees only this request and its parsing.
            postFailure(2, url, versionName, "Failed to download file. " + e + " url:" + manifestUrl);
        }
    }

    /**
     * Downloads only the latest assets that differ from the list stored for url. The stored list
     * is read and parsed before any request, so a missing record, which leaves zipDetail empty, or
     * an empty or unset ZipStr makes new JSONArray throw and posts 2 then 5 with no download.
     */
    public void contrastLatestMinafestWithUrl(String VersionName, String manifestUrl, String url) {

        try {
            // ZipStr holds {zipUrl, zipDetail} records: the zip detail stored for this url is read
            JSONArray records = new JSONArray(this.GetVersionNumber("zip"));
            String zipDetail = "";
            for (int i = 0; i < records.length(); i++) {
                // optString yields empty text for records without zipUrl, so they cannot match;
                // the loop stops at the first record whose zipUrl equals url.
                if (url.equals(records.getJSONObject(i).optString("zipUrl"))) {
                    zipDetail = records.getJSONObject(i).getString("zipDetail");
                    break;
                }
            }
            JSONArray jsonArray = new JSONArray(zipDetail);
            List<JSONObject> localZips = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                localZips.add(jsonArray.getJSONObject(i));
            }

            URL settingsUrl = new URL(manifestUrl);
            HttpURLConnection connection = (HttpURLConnection) settingsUrl.openConnection();
            connection.setRequestMethod("GET");

            // Get the response code
            int responseCode = connection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;
                StringBuilder response = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();


                JSONObject jsonResponse = new JSONObject(response.toString());
                String VersionS = jsonResponse.getString("version");

                // Matching versions post 3 and return without comparing archives; VersionName must
                // be non-null or equals throws and the catch posts 2 then 5.
                if (VersionName.equals(VersionS)) {
                    m_Handler.post(new Runnable() {
                        public void run() {
                            H5GameActivity.setDownloadDataAndStatus(3, url, null, "", (H5GameActivity) context);
                        }
                    });
                    connection.disconnect();
                    return;
                }
                // 获取 "assets" 对象
                JSONObject assetsObject = jsonResponse.getJSONObject("assets");
                List<JSONObject> updatedZips = new ArrayList<>();

                // 获取 "assets" 对象的 keys 集合
                Iterator<String> keys = assetsObject.keys();

                // 用数组来存储 key 和 JSON 属性
                long ZipSize = 0;
                List<JSONObject> netZips = new ArrayList<>();
                while (keys.hasNext()) {
                    String key = keys.next();
                    JSONObject jsonObject = assetsObject.getJSONObject(key);
                    // New entries point into the latest folder, as in the full download.
                    String ZipUrl = url + "latest/" + key;
                    String md5 = jsonObject.getString("md5");
                    long size = jsonObject.getLong("size");

                    JSONObject json = new JSONObject();
                    // 将键值对放入 JSONObject
                    json.put("zipName", key);
                    json.put("zipMD5", md5);
                    json.put("ZipUrl", ZipUrl);
                    json.put("ZipSize", size);
                    json.put("version", VersionS);
                    netZips.add(json);
                }

                // Entries are paired by name. A pair is updated when the MD5s differ, and a zip
                // that is not stored yet is added and downloaded.
                for (int i = 0; i < netZips.size(); i++) {
                    JSONObject x = netZips.get(i);
                    boolean stored = false;
                    // Example: stored a:m1, b:m2 against manifest a:m1, b:m9, c:m3. a is left
                    // alone, b replaces its stored entry and is fetched, and c is appended and
                    // fetched, so ZipSize is the size of b plus c. Stored archives missing from
                    // the manifest remain in localZips.
                    for (int z = 0; z < localZips.size(); z++) {
                        JSONObject y = localZips.get(z);
                        if (y.get("zipName").equals(x.get("zipName"))) {
                            stored = true;
                            if (!y.get("zipMD5").equals(x.get("zipMD5"))) {
                                localZips.set(z, x);
                                updatedZips.add(x);
                                ZipSize += x.getInt("ZipSize");
                            }
                        }
                    }
                    if (!stored) {
                        localZips.add(x);
                        updatedZips.add(x);
                        ZipSize += x.getInt("ZipSize");
                    }
                }

                connection.disconnect();

                ZipDownloader zipDownloader = new ZipDownloader();
                zipDownloader.Contexts(this.context);
                zipDownloader.isLatest(true);
                // updatedZips are fetched; localZips, now merged, is passed as the complete set,
                // and VersionS is the version to record.
                zipDownloader.downloadAndExtract(updatedZips, localZips, ZipSize, VersionS, url);

            } else {
                // A non-200 answer here posts only 2, with no 5 error message.
                System.out.println("Failed to download file. Response code: " + responseCode);

                try {
                    m_Handler.post(new Runnable() {
                        public void run() {
                            H5GameActivity.setDownloadDataAndStatus(2, url, null, "", (H5GameActivity) context);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                connection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            postFailure(2, url, VersionName, "Failed to download file. " + e + " url:" + manifestUrl);
        }

    }

    /**
     * Applies each later release manifest, in list order, to the stored archive list for url and
     * downloads the archives whose MD5 changed, with isLatest(false). Any non-200 answer stops the
     * whole patch with 2 then 5, and a missing stored record fails parsing and posts the same
     * pair.
     */
    public void smallVersionManifestWithUrls(List<String> manifestUrls, String url, String versionName) {
        try {
            String jsonString = this.GetVersionNumber("zip");
            List<JSONObject> jsonArray = new ArrayList<>();
            JSONArray jsonLocalZips = new JSONArray(jsonString);
            for (int i = 0; i < jsonLocalZips.length(); i++) {
                jsonArray.add(jsonLocalZips.getJSONObject(i));
            }

            String zipDetail = "";
            // The first record whose zipUrl equals url is used.
            for (JSONObject zip : jsonArray) {
                if (url.equals(zip.optString("zipUrl"))) {
                    zipDetail = zip.getString("zipDetail");
                    break;
                }
            }

            JSONArray jsonLocalZipDetails = new JSONArray(zipDetail);
            List<JSONObject> localZipDetails = new ArrayList<>();
            List<JSONObject> netUpdateZipDetails = new ArrayList<>();
            for (int i = 0; i < jsonLocalZipDetails.length(); i++) {
                localZipDetails.add(jsonLocalZipDetails.getJSONObject(i));
            }

            long ZipSize = 0;
            String versionNumber = "";
            // Manifests are fetched one at a time, and versionNumber ends as the version of the
            // last one read.
            for (int j = 0; j < manifestUrls.size(); j++) {
                String manifestUrl = manifestUrls.get(j);
                URL settingsUrl = new URL(manifestUrl);
                HttpURLConnection connection = (HttpURLConnection) settingsUrl.openConnection();
                connection.setRequestMethod("GET");
                int responseCode = connection.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String line;
                    StringBuilder response = new StringBuilder();
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();


                    JSONObject jsonResponse = new JSONObject(response.toString());
                    versionNumber = jsonResponse.getString("version");
                    // 获取 "assets" 对象
                    JSONObject assetsObject = jsonResponse.getJSONObject("assets");

                    // 获取 "assets" 对象的 keys 集合
                    Iterator<String> keys = assetsObject.keys();

                    // 用数组来存储 key 和 JSON 属性
                    List<JSONObject> smallZipDetails = new ArrayList<>();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        JSONObject jsonObject = assetsObject.getJSONObject(key);
                        // Patch archives come from the release's own folder: url "base/", version
                        // "1.3" and key "a.zip" give "base/1.3/a.zip".
                        String ZipUrl = url + versionNumber + "/" + key;
                        String md5 = jsonObject.getString("md5");
                        long size = jsonObject.getLong("size");

                        JSONObject json = new JSONObject();
                        // 将键值对放入 JSONObject
                        json.put("zipName", key);
                        json.put("zipMD5", md5);
                        json.put("ZipUrl", ZipUrl);
                        json.put("ZipSize", size);
                        json.put("version", versionNumber);
                        smallZipDetails.add(json);

                    }

                    for (int i = 0; i < smallZipDetails.size(); i++) {
                        JSONObject x = smallZipDetails.get(i);
                        for (int z = 0; z < localZipDetails.size(); z++) {
                            JSONObject y = localZipDetails.get(z);
                            // Only names already stored are matched, so an asset first added in a
                            // release is never fetched here, unlike contrastLatestMinafestWithUrl.
                            // Because each match replaces the stored entry, the next release
                            // compares against it, and an archive changed in two releases is
                            // queued twice: a changed in 1.2 at size 10 and again in 1.3 at size
                            // 12 adds 22 to ZipSize.
                            if (y.get("zipName").equals(x.get("zipName")) && !y.get("zipMD5").equals(x.get("zipMD5"))) {
                                localZipDetails.set(z, x);
                                netUpdateZipDetails.add(x);
                                ZipSize += x.getInt("ZipSize");
                            }
                        }
                    }

                    connection.disconnect();
                } else {
                    System.out.println("Failed to download file. Response code: " + responseCode);

                    try {
                        m_Handler.post(new Runnable() {
                            public void run() {
                                H5GameActivity.setDownloadDataAndStatus(2, url, null, "", (H5GameActivity) context);
                            }
                        });
                        // manifestUrls is the whole list here, so the text names every release
                        // manifest, not only the one that failed.
                        String ErrorMessage = "Failed to download file. Response code:" + responseCode + " url:" + manifestUrls;
                        JSONObject Status = new JSONObject();
                        Status.put("type", "Android");
                        Status.put("locVer", versionName);
                        Status.put("errorMessage", ErrorMessage);
                        m_Handler.post(new Runnable() {
                            public void run() {
                                H5GameActivity.setDownloadDataAndStatus(5, url, null, Status.toString(), (H5GameActivity) context);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // A missing release stops the patch: nothing is applied or saved.
                    connection.disconnect();
                    return;
                }

            }

            ZipDownloader zipDownloader = new ZipDownloader();
            zipDownloader.Contexts(this.context);
            zipDownloader.isLatest(false);
            // versionNumber is the version of the last release manifest, all of which loaded.
            // isLatest(false) marks this as a patch download.
            zipDownloader.downloadAndExtract(netUpdateZipDetails, localZipDetails, ZipSize, versionNumber, url);

        } catch (Exception e) {
            e.printStackTrace();
            // Exceptions post 2 then 5 with versionName as locVer.
            postFailure(2, url, versionName, "Failed to download file. " + e + " url:" + manifestUrls);
        }
    }

    /**
     * A request or its answer failed with an exception: the page gets the given status, then 5 with
     * the error, as for a failed response.
     */
    private void postFailure(int status, String url, String locVer, String ErrorMessage) {
        try {
            JSONObject Status = new JSONObject();
            Status.put("type", "Android");
            Status.put("locVer", locVer);
            Status.put("errorMessage", ErrorMessage);
            // Both posts share one Runnable, so the status is always followed directly by 5 with
            // the error JSON.
            m_Handler.post(new Runnable() {
                public void run() {
                    H5GameActivity.setDownloadDataAndStatus(status, url, null, "", (H5GameActivity) context);
                    H5GameActivity.setDownloadDataAndStatus(5, url, null, Status.toString(), (H5GameActivity) context);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both ids read the same PlayerPrefs file: "version" returns VersionNumber, and any other id,
     * as "zip" here, returns ZipStr; an unset key gives empty text. context must already be set.
     */
    private String GetVersionNumber(String id) {
        SharedPreferences mSharedPreference;
        if (id.equals("version")) {
            mSharedPreference = this.context.getSharedPreferences("PlayerPrefs", Context.MODE_PRIVATE);
        } else {
            mSharedPreference = this.context.getSharedPreferences("PlayerPrefs", Context.MODE_PRIVATE);
        }
        String val;
        if (id.equals("version"))
            val = mSharedPreference.getString("VersionNumber", "");
        else
            val = mSharedPreference.getString("ZipStr", "");
        return val;
    }
}
