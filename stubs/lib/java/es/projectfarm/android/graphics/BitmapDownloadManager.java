// Stand-in for es.projectfarm.android.graphics.BitmapDownloadManager (projectfarm's bitmap download manager and cache).
package es.projectfarm.android.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Downloads bitmaps on a small thread pool and hands them to consumers on the main thread. Cached
 * requests are kept in memory and as files named "bitmap_<md5 of the URL>" in the cache dir.
 */
public class BitmapDownloadManager {

    public interface BitmapConsumer {
        void onBitmapAvailable(URL url, Bitmap bitmap);
    }

    public interface OnBitmapCacheDirCleanListener {
        void onBitmapCacheDirCleanFinished(int filesDeleted);
    }

    private static final String TAG = "BitmapDownloadManager";
    private static final String FILE_PREFIX = "bitmap_";
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 20000;

    private static BitmapDownloadManager instance;

    private final ExecutorService executor = Executors.newFixedThreadPool(3, new ThreadFactory() {
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, TAG);
            thread.setDaemon(true);
            return thread;
        }
    });
    private final LruCache<String, Bitmap> memoryCache;
    private final Set<String> usedKeys = new HashSet<String>();
    private volatile File cacheDir;

    public static synchronized BitmapDownloadManager getInstance() {
        if (instance == null) {
            instance = new BitmapDownloadManager();
        }
        return instance;
    }

    private BitmapDownloadManager() {
        int maxBytes = (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE);
        memoryCache = new LruCache<String, Bitmap>(maxBytes) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return Math.max(1, bitmap.getByteCount());
            }
        };
    }

    public void setCacheDir(File cacheDir) {
        this.cacheDir = cacheDir;
    }

    /** Deletes, in the background, the cached bitmap files last modified before the given time (ms since the epoch). */
    public void clearCacheDirFilesModifiedBefore(final long millis,
            final OnBitmapCacheDirCleanListener listener) {
        final File dir = cacheDir;
        executor.execute(new Runnable() {
            public void run() {
                int deleted = 0;
                File[] files = dir == null ? null : dir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (file.isFile() && file.getName().startsWith(FILE_PREFIX)
                                && file.lastModified() < millis && file.delete()) {
                            deleted++;
                        }
                    }
                }
                final int filesDeleted = deleted;
                if (listener != null) {
                    postToMainThread(new Runnable() {
                        public void run() {
                            listener.onBitmapCacheDirCleanFinished(filesDeleted);
                        }
                    });
                }
            }
        });
    }

    /** Drops from memory the bitmaps not requested since the previous call. */
    public void discardUnusedCacheKeys() {
        synchronized (usedKeys) {
            for (String key : memoryCache.snapshot().keySet()) {
                if (!usedKeys.contains(key)) {
                    memoryCache.remove(key);
                }
            }
            usedKeys.clear();
        }
    }

    public void requestBitmap(final URL url, final boolean cache, final BitmapConsumer consumer) {
        final String key = url.toString();
        if (cache) {
            synchronized (usedKeys) {
                usedKeys.add(key);
            }
            Bitmap bitmap = memoryCache.get(key);
            if (bitmap != null) {
                deliver(url, bitmap, consumer);
                return;
            }
        }
        final File dir = cacheDir;
        executor.execute(new Runnable() {
            public void run() {
                Bitmap bitmap = null;
                try {
                    bitmap = load(url, cache ? dir : null);
                } catch (Exception e) {
                    Log.w(TAG, "Could not get bitmap " + url, e);
                }
                if (cache && bitmap != null) {
                    memoryCache.put(key, bitmap);
                }
                deliver(url, bitmap, consumer);
            }
        });
    }

    private Bitmap load(URL url, File dir) throws IOException {
        File file = dir == null ? null : new File(dir, FILE_PREFIX + md5(url.toString()));
        if (file != null && file.isFile()) {
            // Decoded from its bytes as a download is: decodeFile's native file-descriptor path fails
            // under Robolectric on this JVM, and its first use on several threads at once can abort.
            byte[] bytes = Files.readAllBytes(file.toPath());
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap != null) {
                file.setLastModified(System.currentTimeMillis());
                return bitmap;
            }
        }
        byte[] bytes = download(url);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap != null && file != null) {
            try {
                dir.mkdirs();
                File temp = new File(dir, file.getName() + ".tmp");
                FileOutputStream out = new FileOutputStream(temp);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
                if (!temp.renameTo(file)) {
                    temp.delete();
                }
            } catch (IOException e) {
                Log.w(TAG, "Could not cache bitmap " + url, e);
            }
        }
        return bitmap;
    }

    private static byte[] download(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    private static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return Integer.toHexString(s.hashCode());
        }
    }

    private static void deliver(final URL url, final Bitmap bitmap, final BitmapConsumer consumer) {
        postToMainThread(new Runnable() {
            public void run() {
                consumer.onBitmapAvailable(url, bitmap);
            }
        });
    }

    private static void postToMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
