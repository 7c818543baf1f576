/*
 * Keeps one process-wide map from hashed cache paths to resource paths, plus a four-thread pool
 * for background downloads. Callers reach both through the single instance from getInstance, so
 * every part of the program shares the same map and the same pool.
 */
package com.elrebex.cache;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 缓存路径映射：哈希缓存路径 xx/<md5> 对应的资源路径（相对资源前缀），以及后台下载队列
 */
public class CacheManager {

    private static final CacheManager instance = new CacheManager();

    /**
     * Concurrent map, so pool threads and callers can read and write at once; getPath returns null
     * for a hash path that was never put or was removed.
     */
    private final ConcurrentHashMap<String, String> paths = new ConcurrentHashMap<>();
    /**
     * At most four downloads run at the same time; further tasks wait in the pool's queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(4);

    public static CacheManager getInstance() {
        return instance;
    }

    public void put(String hashPath, String path) {
        paths.put(hashPath, path);
    }

    public String getPath(String hashPath) {
        return paths.get(hashPath);
    }

    public void remove(String hashPath) {
        paths.remove(hashPath);
    }

    // 后台执行资源下载
    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
