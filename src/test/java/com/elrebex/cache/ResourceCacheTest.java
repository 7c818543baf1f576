/*
 * Checks the resource update path end to end. Each test writes releases under a temporary root
 * that the shell's server serves, and plays a bridge call such as versionManifestUrl, downResource
 * or contrast. It then reads back the status objects that the shell passes to setDownloadStatus in
 * the URLs it loads. Results are also checked in the PlayerPrefs records VersionNumber and ZipStr,
 * in the hashed files under the app's files dir, in cache answers to WebView requests, and in the
 * list of paths the server served, which shows the manifests and zips each update fetched.
 */
package com.elrebex.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebResourceResponse;

import com.elrebex.utils.H5GamesUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.Loop;
import standin.ShellStart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Manifests, zip downloads and the resource cache, with the page's part played through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class ResourceCacheTest {
    /**
     * A new shell and server for each test, launched in setUp.
     */
    private ShellStart shell;
    private File root;

    /** A manifest base <game>/res/assets/<dir>/ with its manifest, latest/ and a folder per release. */
    private class Site {
        /**
         * Written under the same relative path as the URL in base, so the files placed in dir are
         * what the server returns for that URL.
         */
        final File dir;
        final String base;
        /**
         * Both accumulate across release calls, so each new manifest lists every zip and every
         * release so far.
         */
        final JSONObject assets = new JSONObject();
        final JSONArray releases = new JSONArray();

        Site(String name) {
            dir = new File(root, "game/h5/res/assets/" + name);
            base = shell.server.url("/game/h5/res/assets/" + name + "/");
        }

        /** Releases version with the given zips, each "name", then pairs of entry and content. */
        void release(String version, String[]... zips) throws Exception {
            // Each zip goes to latest/ and to the version's folder. Its assets entry replaces any
            // earlier one of the same name, so release("1.1", a.zip) changes a.zip's md5 while
            // b.zip keeps its 1.0 entry.
            for (String[] zip : zips) {
                byte[] bytes = zipBytes(zip);
                for (String folder : new String[]{"latest", version}) {
                    File file = new File(dir, folder + "/" + zip[0]);
                    file.getParentFile().mkdirs();
                    Files.write(file.toPath(), bytes);
                }
                assets.put(zip[0], new JSONObject().put("md5", md5(bytes)).put("size", bytes.length));
            }
            // Added as not forced; a test can set forceUpdate on an entry afterwards, and the next
            // release call writes that change into the manifests.
            releases.put(new JSONObject().put("version", version).put("forceUpdate", false));
            String manifest = new JSONObject().put("version", version).put("forceUpdate", false)
                    .put("releases", releases).put("assets", assets).toString();
            // The same manifest is written at the base, in latest/ and in the version folder;
            // older version folders keep their own manifest, and patch updates read those.
            for (String path : new String[]{"", "latest/", version + "/"}) {
                Files.writeString(new File(dir, path + "gm_init_assets_version.manifest").toPath(), manifest);
            }
        }
    }

    /**
     * Lowercase hex, two digits per byte, 32 characters in all; for a Byte, %02x gives 0x0a as
     * "0a" and -1 as "ff".
     */
    private static String md5(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static byte[] zipBytes(String[] zip) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(out)) {
            // Index 0 is the zip's name and the rest are entry and content pairs, so {"a.zip",
            // "img/a.png", "A1", "js/main.js", "run()"} gives two entries.
            for (int i = 1; i < zip.length; i += 2) {
                zos.putNextEntry(new ZipEntry(zip[i]));
                zos.write(zip[i + 1].getBytes(StandardCharsets.UTF_8));
                zos.closeEntry();
            }
        }
        return out.toByteArray();
    }

    @Before
    public void setUp() throws Exception {
        // A static field, so it is reset before each launch rather than kept from the previous
        // test.
        H5GamesUtils.isCan = false;
        // A new temporary root for each test, so sites from one test never reach another.
        root = Files.createTempDirectory("h5game-res").toFile();
        shell = new ShellStart(root);
        shell.launch();
    }

    @After
    public void tearDown() {
        shell.server.stop();
    }

    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("PlayerPrefs", Context.MODE_PRIVATE);
    }

    private List<JSONObject> statuses(int from) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        List<String> loaded = shell.loaded();
        // Scans under the list's lock, starting at index from.
        synchronized (loaded) {
            for (String url : loaded.subList(from, loaded.size())) {
                if (url.startsWith("javascript:setDownloadStatus(")) {
                    // Takes the text between the first "(" and the last ")" of a call like
                    // javascript:setDownloadStatus({...}) and parses it as the status object.
                    found.add(new JSONObject(url.substring(url.indexOf('(') + 1, url.lastIndexOf(')'))));
                }
            }
        }
        return found;
    }

    /** Plays the call and runs until a status in the wanted set arrives; the statuses since the call. */
    private List<JSONObject> playUntil(String call, int... wanted) throws Exception {
        // The mark is taken before the call, so only statuses produced by this call are counted.
        int mark = shell.loaded().size();
        shell.play(call);
        // The result is ignored: if no wanted status arrives within 20000 ms, the statuses seen so
        // far are returned and the caller's asserts decide.
        Loop.until(() -> {
            try {
                for (JSONObject status : statuses(mark)) {
                    for (int w : wanted) {
                        if (status.getInt("status") == w) {
                            return true;
                        }
                    }
                }
                return false;
            } catch (Exception e) {
                // The lambda cannot throw a checked JSON exception, so it is wrapped.
                throw new IllegalStateException(e);
            }
        }, 20000);
        return statuses(mark);
    }

    private List<JSONObject> download(Site site, int isComplete) throws Exception {
        // Waits for the end of a download, status 1 or 5, then for the base's ZipStr record.
        List<JSONObject> got = playUntil("downResource {\"url\":\"" + site.base + "\",\"isComplete\":" + isComplete + "}", 1, 5);
        // The stored JSON text writes "/" as "\/", so the base is searched for in that form; the
        // result of this wait is ignored too.
        Loop.until(() -> prefs().getString("ZipStr", "").contains(site.base.replace("/", "\\/")), 5000);
        return got;
    }

    private String cached(String path) throws Exception {
        // Answers the way the WebView's request intercept would; null means the path was not
        // served from the cache.
        WebResourceResponse response = shell.request(path);
        return response == null ? null : new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The field of the record stored under the preference key whose urlKey is base. */
    private String stored(String key, String urlKey, String base, String field) throws Exception {
        // Reads "[]" when the key was never stored and returns the field of the first record whose
        // urlKey equals base, or null.
        JSONArray records = new JSONArray(prefs().getString(key, "[]"));
        for (int i = 0; i < records.length(); i++) {
            if (base.equals(records.getJSONObject(i).optString(urlKey))) {
                return records.getJSONObject(i).getString(field);
            }
        }
        return null;
    }

    private JSONArray storedZipDetail(String base) throws Exception {
        return new JSONArray(stored("ZipStr", "zipUrl", base, "zipDetail"));
    }

    private String storedVersion(String base) throws Exception {
        return stored("VersionNumber", "versionUrl", base, "versionName");
    }

    @Test
    public void versionManifestUrlTellsThePageWhatToDownload() throws Exception {
        Site site = new Site("main");
        site.release("1.0", new String[]{"a.zip", "img/a.png", "A1"});
        // A base with no stored version: status 6 with isComplete 1, a full download.
        JSONObject status = playUntil("versionManifestUrl " + site.base, 6).get(0);
        assertEquals(6, status.getInt("status"));
        assertEquals(1, status.getJSONObject("downloadData").getInt("isComplete"));

        // Stores version 1.0 for the base directly; commit writes it before the next call is
        // played.
        prefs().edit().putString("VersionNumber", new JSONArray().put(new JSONObject()
                .put("versionUrl", site.base).put("versionName", "1.0")).toString()).commit();
        // The stored version equals the manifest's, so the status is 3.
        assertEquals(3, playUntil("versionManifestUrl " + site.base, 3, 6).get(0).getInt("status"));

        site.release("1.1", new String[]{"a.zip", "img/a.png", "A2"});
        status = playUntil("versionManifestUrl " + site.base, 3, 6).get(0);
        assertEquals(6, status.getInt("status"));
        // A newer release than the stored 1.0 gives status 6 with isComplete 2, a patch.
        assertEquals(2, status.getJSONObject("downloadData").getInt("isComplete"));

        // For a manifest that does not exist, status 3 comes first, then 5 with the HTTP 404 in
        // the error message.
        List<JSONObject> missing = playUntil("versionManifestUrl " + shell.server.url("/game/h5/res/assets/none/"), 5);
        assertEquals(3, missing.get(0).getInt("status"));
        assertEquals(5, missing.get(1).getInt("status"));
        assertTrue(new JSONObject(missing.get(1).getString("errorDetail")).getString("errorMessage").contains("404"));

        Site other = new Site("other");
        other.release("1.0", new String[]{"c.zip", "img/c.png", "C1"});
        status = playUntil("versionManifestUrl " + other.base, 3, 6).get(0);
        assertEquals(6, status.getInt("status"));
        // A second base with nothing stored gets a full download, even though another base is
        // stored.
        assertEquals(1, status.getJSONObject("downloadData").getInt("isComplete"));

        shell.server.stop();
        // With the server stopped, the same pair of 3 then 5 comes back.
        List<JSONObject> unreachable = playUntil("versionManifestUrl " + site.base, 5);
        assertEquals(3, unreachable.get(0).getInt("status"));
        assertEquals(5, unreachable.get(1).getInt("status"));
    }

    @Test
    public void fullDownloadExtractsTheZipsIntoTheCacheAndRecordsThem() throws Exception {
        Site site = new Site("main");
        site.release("1.0", new String[]{"a.zip", "img/a.png", "A1", "js/main.js", "run()"},
                new String[]{"b.zip", "img/b.png", "B1"});
        List<Integer> order = new ArrayList<>();
        List<JSONObject> got = download(site, 1);
        for (JSONObject status : got) {
            // Collapses repeats, so the statuses 0, 0, 4, 4, 1 become [0, 4, 1].
            if (order.isEmpty() || order.get(order.size() - 1) != status.getInt("status")) {
                order.add(status.getInt("status"));
            }
        }
        assertEquals(0, (int) order.get(0));
        assertEquals(1, (int) order.get(order.size() - 1));
        assertTrue(order.contains(4));
        // The first status already carries the progress fields.
        JSONObject progress = got.get(0).getJSONObject("downloadData");
        for (String key : new String[]{"speed", "progress", "downloadSize", "totalSize"}) {
            assertTrue(key, progress.has(key));
        }
        // The cache file lives under STORAGE_PATH/cache/<first two hex chars>/<md5 of the site
        // name plus the entry path>.
        String md5 = H5GamesUtils.md5("main/js/main.js");
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(),
                H5GamesUtils.STORAGE_PATH + "/cache/" + md5.substring(0, 2) + "/" + md5);
        assertEquals("run()", Files.readString(file.toPath()));
        assertEquals("1.0", storedVersion(site.base));
        assertEquals(2, storedZipDetail(site.base).length());

        Site second = new Site("second");
        second.release("2.0", new String[]{"c.zip", "img/c.png", "C1"});
        download(second, 1);
        assertEquals("2.0", storedVersion(second.base));
        assertEquals("c.zip", storedZipDetail(second.base).getJSONObject(0).getString("zipName"));
        // Recording a second base adds its own record and leaves the first base's two zips in
        // place.
        assertEquals(2, storedZipDetail(site.base).length());
    }

    @Test
    public void webViewRequestsAreAnsweredFromTheCacheOrFetchedForTheNextTime() throws Exception {
        Site site = new Site("main");
        site.release("1.0", new String[]{"a.zip", "img/a.png", "A1"});
        download(site, 1);
        // The file is on the server but in no zip, so it is not yet in the cache.
        Files.writeString(new File(site.dir, "extra.txt").toPath(), "EXTRA");
        assertEquals("A1", cached("main/img/a.png"));
        // The first request finds nothing in the cache and returns null, but fetches the file in
        // the background; once the file exists the same request is answered from the cache.
        assertNull(cached("main/extra.txt"));
        String md5 = H5GamesUtils.md5("main/extra.txt");
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(),
                H5GamesUtils.STORAGE_PATH + "/cache/" + md5.substring(0, 2) + "/" + md5);
        assertTrue(Loop.until(file::exists, 5000));
        assertEquals("EXTRA", cached("main/extra.txt"));
        // A path found neither in the cache nor on the server stays null.
        assertNull(cached("main/none.txt"));
    }

    @Test
    public void patchDownloadsFetchOnlyTheChangedZipsOfTheNewerRelease() throws Exception {
        Site site = new Site("main");
        site.release("1.0", new String[]{"a.zip", "img/a.png", "A1"}, new String[]{"b.zip", "img/b.png", "B1"});
        download(site, 1);
        site.release("1.1", new String[]{"a.zip", "img/a.png", "A2"});
        shell.server.served.clear();
        download(site, 2);
        // From 1.0 to 1.1 the patch reads the base manifest, then the 1.1 manifest, then only
        // 1.1/a.zip; it fetches nothing from latest/ and not b.zip.
        assertEquals(List.of("/game/h5/res/assets/main/gm_init_assets_version.manifest",
                "/game/h5/res/assets/main/1.1/gm_init_assets_version.manifest",
                "/game/h5/res/assets/main/1.1/a.zip"), shell.server.served);
        assertTrue(Loop.until(() -> "A2".equals(uncheckedCached("main/img/a.png")), 5000));
        assertEquals("1.1", storedVersion(site.base));
        // The stored zipMD5 of the first record is the md5 of the new a.zip.
        assertEquals(site.assets.getJSONObject("a.zip").getString("md5"),
                storedZipDetail(site.base).getJSONObject(0).getString("zipMD5"));

        site.release("1.2", new String[]{"b.zip", "img/b.png", "B2"});
        shell.server.served.clear();
        download(site, 3);
        assertTrue(shell.server.served.contains("/game/h5/res/assets/main/1.2/b.zip"));
        // With isComplete 3 only b.zip changed from 1.1 to 1.2, so exactly three paths are served
        // again.
        assertEquals(3, shell.server.served.size());
        assertTrue(Loop.until(() -> "B2".equals(uncheckedCached("main/img/b.png")), 5000));
        assertEquals("1.2", storedVersion(site.base));
    }

    @Test
    public void onlyAForcedReleaseNewerThanTheLocalOneForcesTheFullDownload() throws Exception {
        Site site = new Site("main");
        site.release("1.0", new String[]{"a.zip", "img/a.png", "A1"}, new String[]{"b.zip", "img/b.png", "B1"});
        download(site, 1);
        site.release("1.1", new String[]{"a.zip", "img/a.png", "A2"});
        // Marks 1.1 as forced; the release of 1.2 writes the flag into its manifests.
        site.releases.getJSONObject(1).put("forceUpdate", true);
        site.release("1.2", new String[]{"b.zip", "img/b.png", "B2"});
        shell.server.served.clear();
        download(site, 2);
        // A forced 1.1 is newer than the local 1.0, so the update takes the full set from latest/
        // and ends on 1.2.
        assertTrue(shell.server.served.toString(), shell.server.served.contains("/game/h5/res/assets/main/latest/a.zip"));
        assertEquals("1.2", storedVersion(site.base));

        site.release("1.3", new String[]{"a.zip", "img/a.png", "A3"});
        shell.server.served.clear();
        download(site, 2);
        // Now the local 1.2 is newer than the forced 1.1, so moving to 1.3 is a normal patch that
        // fetches only the 1.3 files.
        assertEquals(List.of("/game/h5/res/assets/main/gm_init_assets_version.manifest",
                "/game/h5/res/assets/main/1.3/gm_init_assets_version.manifest",
                "/game/h5/res/assets/main/1.3/a.zip"), shell.server.served);
    }

    @Test
    public void aMissingReleaseManifestStopsThePatch() throws Exception {
        Site site = new Site("main");
        site.release("1.0", new String[]{"a.zip", "img/a.png", "A1"}, new String[]{"b.zip", "img/b.png", "B1"});
        download(site, 1);
        site.release("1.1", new String[]{"a.zip", "img/a.png", "A2"});
        site.release("1.2", new String[]{"b.zip", "img/b.png", "B2"});
        // Removes the manifest of the release in between, so the patch from 1.0 to 1.2 cannot read
        // 1.1.
        assertTrue(new File(site.dir, "1.1/gm_init_assets_version.manifest").delete());
        shell.server.served.clear();
        List<JSONObject> got = playUntil("downResource {\"url\":\"" + site.base + "\",\"isComplete\":2}", 5);
        // Status 2 comes just before the final status 5.
        assertEquals(2, got.get(got.size() - 2).getInt("status"));
        // The patch stops at 1.1, never asks for 1.2's manifest and leaves the stored version at
        // 1.0.
        assertFalse(shell.server.served.contains("/game/h5/res/assets/main/1.2/gm_init_assets_version.manifest"));
        assertEquals("1.0", storedVersion(site.base));
    }

    @Test
    public void aSmallVersionForABaseNeverStoredIsTheFullDownload() throws Exception {
        Site site = new Site("main");
        site.release("1.0", new String[]{"a.zip", "img/a.png", "A1"});
        download(site, 1);
        download(site, 3);
        Site other = new Site("other");
        other.release("1.0", new String[]{"c.zip", "img/c.png", "C1"});
        other.release("2.0", new String[]{"c.zip", "img/c.png", "C2"});
        List<JSONObject> got = download(other, 3);
        // isComplete 3 for a base that was never stored ends with status 1 and stores the latest
        // version, 2.0, as a full download does.
        assertEquals(1, got.get(got.size() - 1).getInt("status"));
        assertEquals("2.0", storedVersion(other.base));
    }

    /**
     * Wraps the checked exceptions so the call can be used inside Loop.until lambdas.
     */
    private String uncheckedCached(String path) {
        try {
            return cached(path);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void contrastWithTheLatestManifestFetchesJustTheChangedZip() throws Exception {
        Site site = new Site("main");
        site.release("1.0", new String[]{"a.zip", "img/a.png", "A1"}, new String[]{"b.zip", "img/b.png", "B1"});
        download(site, 1);
        site.release("1.1", new String[]{"b.zip", "img/b.png", "B2"});
        shell.server.served.clear();
        // Comparing local 1.0 with the latest manifest fetches only the changed b.zip from
        // latest/: exactly two paths are served.
        List<JSONObject> got = playUntil("contrast 1.0 " + site.base, 1, 3, 5);
        assertEquals(1, got.get(got.size() - 1).getInt("status"));
        assertEquals(List.of("/game/h5/res/assets/main/latest/gm_init_assets_version.manifest",
                "/game/h5/res/assets/main/latest/b.zip"), shell.server.served);
        assertTrue(Loop.until(() -> "B2".equals(uncheckedCached("main/img/b.png")), 5000));
        // A local version equal to the latest gives status 3 and no download.
        assertEquals(3, playUntil("contrast 1.1 " + site.base, 1, 3, 5).get(0).getInt("status"));

        site.release("1.2", new String[]{"c.zip", "img/c.png", "C1"});
        shell.server.served.clear();
        got = playUntil("contrast 1.1 " + site.base, 1, 3, 5);
        assertEquals(1, got.get(got.size() - 1).getInt("status"));
        // The first path served is the latest manifest; the second is the newly added c.zip.
        assertEquals("/game/h5/res/assets/main/latest/c.zip", shell.server.served.get(1));
        assertTrue(Loop.until(() -> "C1".equals(uncheckedCached("main/img/c.png")), 5000));
    }

    @Test
    public void aZipThatTheServerLacksGivesStatusFive() throws Exception {
        Site site = new Site("main");
        site.release("1.0", new String[]{"a.zip", "img/a.png", "A1"}, new String[]{"b.zip", "img/b.png", "B1"});
        // Removing b.zip from latest/ makes the full download fail on it.
        assertTrue(new File(site.dir, "latest/b.zip").delete());
        List<JSONObject> got = playUntil("downResource {\"url\":\"" + site.base + "\",\"isComplete\":1}", 5);
        JSONObject failed = got.stream().filter(status -> status.optInt("status") == 5).findFirst().get();
        // The error message names the missing path, while a.zip is still extracted and cached.
        assertTrue(new JSONObject(failed.getString("errorDetail")).getString("errorMessage").contains("latest/b.zip"));
        assertTrue(Loop.until(() -> "A1".equals(uncheckedCached("main/img/a.png")), 5000));

        Site lone = new Site("lone");
        lone.release("1.0", new String[]{"c.zip", "img/c.png", "C1"});
        assertTrue(new File(lone.dir, "latest/c.zip").delete());
        // A site whose only zip is missing also reports status 5.
        List<JSONObject> lost = playUntil("downResource {\"url\":\"" + lone.base + "\",\"isComplete\":1}", 5);
        assertTrue(lost.stream().anyMatch(status -> status.optInt("status") == 5));
    }

    @Test
    public void aZipThatFailsToExtractGivesStatusTwoAndStopsReporting() throws Exception {
        Site site = new Site("main");
        StringBuilder text = new StringBuilder();
        Random random = new Random(1);
        // Random(1) yields the same hex text on every run; 4000 or more characters make a zip
        // large enough that cutting it in half leaves its entry incomplete.
        while (text.length() < 4000) {
            text.append(Long.toHexString(random.nextLong()));
        }
        site.release("1.0", new String[]{"a.zip", "img/a.png", text.toString()});
        File zip = new File(site.dir, "latest/a.zip");
        byte[] bytes = Files.readAllBytes(zip.toPath());
        // Only the file is cut to half its length; the manifest keeps the md5 and size of the
        // whole zip.
        Files.write(zip.toPath(), Arrays.copyOf(bytes, bytes.length / 2));
        int mark = shell.loaded().size();
        List<JSONObject> got = playUntil("downResource {\"url\":\"" + site.base + "\",\"isComplete\":1}", 5);
        assertTrue(got.stream().anyMatch(status -> status.optInt("status") == 2));
        Loop.idle(300);
        // The count is taken after a short pause; 600 ms later it must be the same, so no status
        // follows the failure.
        int reported = statuses(mark).size();
        Loop.idle(600);
        assertEquals(reported, statuses(mark).size());
    }
}
