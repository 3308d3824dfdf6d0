/*
 * An ImageView that shows an animated guide for a face-capture state: setGifKey maps a state code
 * to a key, and setUpAnimated's JSON maps that key to a URL. The animation is looked up first in a
 * static in-memory LruCache, then in a file cache on external storage, then over HTTP. Loading
 * runs on one static single-thread executor shared by all instances, and decoded drawables are
 * handed to the UI thread with post, which shows them only if their key is still current. The file
 * cache is pruned by age and total size, and the executor is shut down when the last attached view
 * detaches and rebuilt by the next constructor. setGifKey does nothing until
 * setNeedAnimation(true) has been called.
 */
package com.alipay.zoloz.zface.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;
import com.alipay.mobile.security.bio.service.BioServiceManager;
import com.alipay.mobile.security.bio.utils.BioLog;
import com.alipay.zoloz.zface.services.ZFaceRecordService;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class GuideAnimatedView extends ImageView {
    private static final boolean IS_LOLLIPOP_OR_ABOVE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    /**
     * Shared by every instance and keyed by the guide key, not the URL. LruCache's default sizeOf
     * counts each entry as 1, so with no override here the limit counts entries, not bytes.
     */
    private static final LruCache<String, BitmapDrawable> mAnimationCache = new LruCache<>(10 * 1024 * 1024);
    /**
     * The key last requested. An empty string means the image was cleared, and null is set only to
     * force setGifKey past its same-key check.
     */
    private String mCurrentKey;
    /**
     * Kept so the retry posted after a load can call setGifKey again with the latest state.
     */
    private int mCurrentState;
    /**
     * True from the moment a load task is submitted until it finishes, so a view has at most one
     * load of its own at a time.
     */
    private AtomicBoolean isLoading = new AtomicBoolean(false);
    /**
     * Maps guide keys to URLs. Stays empty until setUpAnimated gets a non-empty object, and until
     * then every lookup yields null and nothing loads.
     */
    private JSONObject mAnimationMap = new JSONObject();
    private boolean isNeedAnimation = false;

    private static final int CORE_POOL_SIZE = 1;
    private static final int MAX_POOL_SIZE = 1;
    private static final long KEEP_ALIVE_TIME = 0L;

    /**
     * Holds at most 10 waiting tasks. With CallerRunsPolicy, once the queue is full and the single
     * thread is busy, execute runs the task on the calling thread, which may be the UI thread.
     */
    private static final BlockingQueue<Runnable> WORK_QUEUE = new LinkedBlockingQueue<Runnable>(10);
    private static ExecutorService diskCacheExecutor = new ThreadPoolExecutor(
            CORE_POOL_SIZE,
            MAX_POOL_SIZE,
            KEEP_ALIVE_TIME,
            TimeUnit.MILLISECONDS,
            WORK_QUEUE,
            new ThreadPoolExecutor.CallerRunsPolicy()
    );

    /**
     * Set by the first instance constructed and kept for the life of the process.
     */
    private static File diskCacheDir;
    /**
     * Counts attached instances across the whole class. It is raised and lowered only in the
     * window attach and detach callbacks.
     */
    private static int attachedViewCount;
    /**
     * Upper bound for the file cache, 20,971,520 bytes. The size trim in cleanUpDiskCache cuts the
     * cache down to 90% of this.
     */
    private static final long DISK_CACHE_MAX_SIZE = 20 * 1024 * 1024;

    private static final String PREFS_NAME = "CacheCleanPrefs";
    private static final String KEY_LAST_CLEAN_TIME = "last_clean_time";

    public GuideAnimatedView(Context context) {
        super(context);
        init();
    }

    public GuideAnimatedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GuideAnimatedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public boolean isNeedAnimation() {
        return isNeedAnimation;
    }

    public void setNeedAnimation(boolean isNeedAnimation) {
        this.isNeedAnimation = isNeedAnimation;
    }

    /**
     * Called from every constructor. It sets the layer type, prepares the shared directory and
     * executor if needed, and may schedule a cache clean.
     */
    private void init() {
        if (IS_LOLLIPOP_OR_ABOVE) {
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        if (diskCacheDir == null) {
            diskCacheDir = new File(getContext().getExternalCacheDir(), "gif_cache");
            if (!diskCacheDir.exists()) {
                diskCacheDir.mkdirs();
            }
        }
        // onDetachedFromWindow of the last attached view shuts the shared executor down, so the
        // next view built replaces it.
        // The new pool reuses the same static WORK_QUEUE.
        if (diskCacheExecutor == null || diskCacheExecutor.isShutdown()) {
            diskCacheExecutor = new ThreadPoolExecutor(
                    CORE_POOL_SIZE,
                    MAX_POOL_SIZE,
                    KEEP_ALIVE_TIME,
                    TimeUnit.MILLISECONDS,
                    WORK_QUEUE,
                    new ThreadPoolExecutor.CallerRunsPolicy()
            );
        }
        // Runs on each construction, but it only submits work when a week has passed since the
        // last recorded clean.
        cleanUpDiskCachePeriodically();
    }

    /**
     * A parse error, a null result or an empty object leaves the current map untouched. For
     * example, passing "{}" after a valid map keeps the old URLs.
     */
    public void setUpAnimated(String animationJson) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject = JSONObject.parseObject(animationJson);
        } catch (Exception e) {
            BioLog.e(e.toString());
        }
        if (jsonObject != null && !jsonObject.isEmpty()) {
            mAnimationMap = jsonObject;
        }
    }

    /**
     * Runs on the executor thread. Every failure returns null: a missing URL returns quietly,
     * while a non-200 status or any exception also records key + "_cache_failure". Nothing reaches
     * the throws clause, because all exceptions are caught below.
     */
    private byte[] downloadGifData(String key) throws IOException {
        String url = mAnimationMap.getString(key);
        if (url == null || url.isEmpty()) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            URL targetUrl = new URL(url);
            // The connection is wrapped for network performance monitoring before use. Both
            // timeouts are 10 seconds.
            connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(targetUrl.openConnection());
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.connect();

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                record(key + "_cache_failure");
                return null;
            }

            // The body is read in 4 KB chunks into memory, so the whole file is held as one array.
            try (InputStream inputStream = connection.getInputStream()) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] data = new byte[4096];
                int nRead;
                while ((nRead = inputStream.read(data)) != -1) {
                    buffer.write(data, 0, nRead);
                }
                return buffer.toByteArray();
            }
        } catch (Exception e) {
            BioLog.e(e.toString());
            record(key + "_cache_failure");
            return null;
        }
    }

    /**
     * Static, so the drawable kept in the shared cache holds no reference to this view or its
     * context.
     */
    private static BitmapDrawable decodeGifToDrawable(Resources resources, byte[] gifData) {
        try {
            // Undecodable data gives a null Movie. The null return makes showGifData skip caching
            // and display.
            Movie movie = Movie.decodeByteArray(gifData, 0, gifData.length);
            if (movie == null) {
                return null;
            }
            final int movieWidth = movie.width();
            final int movieHeight = movie.height();
            // Below Lollipop each intrinsic side is capped at 1024. For example, a 1500x800 movie
            // reports 1024x800, while Lollipop and above report the movie's own size.
            final int maxSize = IS_LOLLIPOP_OR_ABOVE ? Integer.MAX_VALUE : 1024;
            final int scaledWidth = Math.min(movieWidth, maxSize);
            final int scaledHeight = Math.min(movieHeight, maxSize);

            BitmapDrawable drawable = new BitmapDrawable(resources, String.valueOf(createGifFrames(movie))) {
                @Override
                public int getIntrinsicWidth() {
                    return scaledWidth;
                }

                @Override
                public int getIntrinsicHeight() {
                    return scaledHeight;
                }

                @Override
                public void draw(Canvas canvas) {
                    if (movie != null) {
                        long now = SystemClock.uptimeMillis();
                        canvas.save();
                        // Scales movie pixels to the current bounds. For example, a 1024x1024
                        // movie drawn into 512x512 bounds gets a scale of 0.5 on each axis.
                        float scaleX = (float) getBounds().width() / (IS_LOLLIPOP_OR_ABOVE ? movieWidth : scaledWidth);
                        float scaleY = (float) getBounds().height() / (IS_LOLLIPOP_OR_ABOVE ? movieHeight : scaledHeight);
                        canvas.scale(scaleX, scaleY);
                        // Uptime modulo the duration makes the animation loop. A still image
                        // has a duration of 0 and stays at its one frame.
                        int duration = movie.duration();
                        movie.setTime(duration > 0 ? (int) (now % duration) : 0);
                        movie.draw(canvas, 0, 0);
                        canvas.restore();
                        // Every draw schedules the next frame.
                        invalidateSelf();
                    }
                }
            };
            // The initial bounds equal the intrinsic size. The host view may reset them when it
            // lays the drawable out.
            drawable.setBounds(0, 0, scaledWidth, scaledHeight);
            return drawable;
        } catch (OutOfMemoryError e) {
            BioLog.e("OutOfMemoryError in decodeGifToDrawable: " + e.toString());
            return null;
        } catch (Exception e) {
            BioLog.e("Error in decodeGifToDrawable: " + e.toString());
            return null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sizes the view to keep the drawable's aspect ratio under AT_MOST constraints.
        final Drawable drawable = getDrawable();
        if (drawable != null) {
            int originalWidth = drawable.getIntrinsicWidth();
            int originalHeight = drawable.getIntrinsicHeight();

            // A drawable with no intrinsic size leaves measuring to ImageView, which avoids
            // dividing by zero in the ratio.
            if (originalWidth <= 0 || originalHeight <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
            int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

            // Without an AT_MOST constraint the drawable's intrinsic size is used
            int finalWidth = originalWidth;
            int finalHeight = originalHeight;
            // Both sides are bounded, so the image is fitted inside them. For example, an
            // intrinsic 400x200 image (ratio 2) in a 300x300 parent gives fittedHeight 150, so
            // 300x150; in a 600x100 parent fittedHeight is 300, too tall, so 200x100.
            if (widthMode == MeasureSpec.AT_MOST && heightMode == MeasureSpec.AT_MOST) {
                float aspectRatio = (float) originalWidth / originalHeight;
                float fittedHeight = parentWidth / aspectRatio;
                if (fittedHeight <= parentHeight) {
                    finalWidth = parentWidth;
                    finalHeight = (int) fittedHeight;
                } else {
                    finalWidth = (int) (parentHeight * aspectRatio);
                    finalHeight = parentHeight;
                }
            } else if (widthMode == MeasureSpec.AT_MOST) {
                // The height is the exact one when given, else the intrinsic one, and the width
                // follows it; likewise the other way round.
                finalHeight = heightMode == MeasureSpec.EXACTLY ? parentHeight : originalHeight;
                finalWidth = (int) (finalHeight * ((float) originalWidth / originalHeight));
            } else if (heightMode == MeasureSpec.AT_MOST) {
                finalWidth = widthMode == MeasureSpec.EXACTLY ? parentWidth : originalWidth;
                // For example, width EXACTLY 300 with an intrinsic 400x200 image gives a height of
                // 300 / 2 = 150.
                finalHeight = (int) (finalWidth / ((float) originalWidth / originalHeight));
            }
            setMeasuredDimension(finalWidth, finalHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Renders one full ARGB_8888 bitmap for every 100 ms of movie time, each costing
     * width*height*4 bytes. A zero duration counts as 1000 ms, giving 10 frames. The count is
     * checked after it is raised, so at most 101 frames are made. For example, a 350 ms movie
     * gives frames at 0, 100, 200 and 300 ms, four in all.
     */
    private static Bitmap[] createGifFrames(Movie movie) {
        long duration = movie.duration();
        if (duration == 0) {
            duration = 1000;
        }
        List<Bitmap> frames = new ArrayList<>();
        int frameCount = 0;
        long time = 0;
        long frameInterval = 100;
        while (time < duration) {
            Bitmap frame = Bitmap.createBitmap(movie.width(), movie.height(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(frame);
            movie.setTime((int) time);
            movie.draw(canvas, 0, 0);
            frames.add(frame);
            time += frameInterval;
            frameCount++;
            if (frameCount > 100) {
                break;
            }
        }
        return frames.toArray(new Bitmap[0]);
    }

    /**
     * A null drawable clears the image without recording anything. Success is recorded only when a
     * BitmapDrawable is now set.
     */
    private void showDrawable(final String key, final Drawable drawable) {
        setImageDrawable(drawable);
        if (getDrawable() instanceof BitmapDrawable) {
            invalidate();
            record(key + "_show_success");
        }
    }

    /**
     * Called on the executor thread, so decoding stays off the UI thread. The drawable goes into
     * the memory cache before the current-key check, so a later request for this key hits memory
     * even if it is no longer current.
     */
    private void showGifData(final String key, byte[] gifData) {
        final BitmapDrawable gifDrawable = decodeGifToDrawable(getResources(), gifData);
        if (gifDrawable != null) {
            mAnimationCache.put(key, gifDrawable);
            post(new Runnable() {
                @Override
                public void run() {
                    if (key.equals(mCurrentKey)) {
                        showDrawable(key, gifDrawable);
                    }
                }
            });
        }
    }

    /**
     * A first run reads 0 as the last clean time, so the first view constructed always schedules a
     * clean. The timestamp is written only after cleaning finishes on the executor thread.
     */
    private void cleanUpDiskCachePeriodically() {
        long lastCleanTime = getLastCleanTime();
        long currentTime = System.currentTimeMillis();

        // Seven days is 604,800,000 ms.
        if ((currentTime - lastCleanTime) > 7 * 24 * 60 * 60 * 1000L) {
            diskCacheExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    cleanUpDiskCache();
                    updateLastCleanTime();
                }
            });
        }
    }

    private long getLastCleanTime() {
        return getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getLong(KEY_LAST_CLEAN_TIME, 0);
    }

    private void updateLastCleanTime() {
        getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putLong(KEY_LAST_CLEAN_TIME, System.currentTimeMillis())
                .apply();
    }

    /**
     * Calls view methods directly, so it has to run on the UI thread. The retry posted after each
     * load also calls it there.
     */
    public void setGifKey(int state) {
        if (isNeedAnimation) {
            mCurrentState = state;
            final String key = convertStateToKey(state);
            // Unmapped state codes give an empty key. Storing that key makes a later real key
            // differ from it, so that key is loaded.
            if (key.isEmpty()) {
                setImageDrawable(null);
                mCurrentKey = key;
                return;
            }

            // Asking again for the current key does nothing, whether it is shown or still loading.
            if (!key.equals(mCurrentKey)) {
                mCurrentKey = key;
                BitmapDrawable cachedDrawable = mAnimationCache.get(key);
                if (cachedDrawable != null) {
                    showDrawable(key, cachedDrawable);
                } else {
                    // Only one load runs at a time per view. A request for another uncached key
                    // made during a load starts nothing then; when the load ends, it starts the
                    // load of the key that is current by then.
                    if (!isLoading.getAndSet(true)) {
                        diskCacheExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The map is read on the worker thread. A missing URL makes
                                    // both loadFromDiskCache and downloadGifData return null, so
                                    // nothing is shown.
                                    String url = mAnimationMap.getString(key);
                                    byte[] gifData = loadFromDiskCache(url);
                                    // A disk hit is shown without touching the network and is not
                                    // written back.
                                    if (gifData != null) {
                                        showGifData(key, gifData);
                                    }
                                    if (gifData == null) {
                                        gifData = downloadGifData(key);
                                        if (gifData != null) {
                                            showGifData(key, gifData);
                                            // The download is shown first and saved to disk
                                            // afterwards, so the file write does not delay
                                            // display.
                                            saveToDiskCache(key, gifData);
                                        }
                                    }
                                } catch (Exception e) {
                                    BioLog.e(e.toString());
                                } finally {
                                    // The flag is cleared before the retry is posted, so the
                                    // retried setGifKey can start a new load.
                                    isLoading.set(false);
                                    post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A retry happens only for a non-empty current key
                                            // that differs from the finished one and is not in
                                            // memory. For example, while "blink" loads,
                                            // setGifKey(13) sets "headUp" without starting a load;
                                            // when blink ends, this sees headUp uncached, nulls
                                            // the key and calls setGifKey(13), which loads it.
                                            if (!key.equals(mCurrentKey) && !TextUtils.isEmpty(mCurrentKey)
                                                    && mAnimationCache.get(mCurrentKey) == null) {
                                                mCurrentKey = null;
                                                setGifKey(mCurrentState);
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Only these six state codes have guides. Every other code maps to an empty key, which clears
     * the image.
     */
    private String convertStateToKey(int state) {
        switch (state) {
            case 11:
                return "blink";
            case 13:
                return "headUp";
            case 15:
                return "headRight";
            case 17:
                return "headDown";
            case 19:
                return "headLeft";
            case 21:
                return "mouthOpen";
            default:
                return "";
        }
    }

    /**
     * Files are named url.hashCode() + ".gif", which saveToDiskCache reproduces from the same URL.
     * Touching lastModified on each read counts a read as recent use for both the 30-day age rule
     * and the oldest-first trim.
     */
    private byte[] loadFromDiskCache(String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }

        File cacheFile = new File(diskCacheDir, url.hashCode() + ".gif");
        if (!cacheFile.exists()) {
            return null;
        }

        try (FileInputStream inputStream = new FileInputStream(cacheFile)) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] data = new byte[4096];
            int nRead;
            while ((nRead = inputStream.read(data)) != -1) {
                buffer.write(data, 0, nRead);
            }
            cacheFile.setLastModified(System.currentTimeMillis());
            return buffer.toByteArray();
        } catch (IOException e) {
            BioLog.e(e.toString());
            return null;
        }
    }

    /**
     * Takes the key, not the URL, and looks the URL up again to build the same file name
     * loadFromDiskCache reads.
     */
    private void saveToDiskCache(String key, byte[] gifData) {
        String url = mAnimationMap.getString(key);
        if (url == null || url.isEmpty()) {
            return;
        }

        // Cleans first when usable space is below the data size plus 2,097,152 bytes, a tenth of
        // the cap.
        if (diskCacheDir.getUsableSpace() < gifData.length + DISK_CACHE_MAX_SIZE / 10) {
            cleanUpDiskCache();
        }

        File cacheFile = new File(diskCacheDir, url.hashCode() + ".gif");
        try (FileOutputStream outputStream = new FileOutputStream(cacheFile)) {
            outputStream.write(gifData);
            // Recorded only after the whole array has been written without an IOException.
            record(key + "_cache_success");
        } catch (IOException e) {
            BioLog.e(e.toString());
        }
    }

    /**
     * Works in two passes. It first deletes files untouched for 30 days, then, if the rest still
     * exceed 20 MB, deletes the least recently modified files until at most 18,874,368 bytes
     * remain. For example, 25 MB of files lose their oldest entries until 18 MB or less is left. A
     * directory that cannot be listed ends the clean early.
     */
    private void cleanUpDiskCache() {
        try {
            File[] files = diskCacheDir.listFiles();
            if (files != null) {
                long currentTime = System.currentTimeMillis();
                for (File file : files) {
                    if (currentTime - file.lastModified() > 30 * 24 * 60 * 60 * 1000L) {
                        file.delete();
                    }
                }
            } else {
                return;
            }

            // The directory is listed again so that files deleted by the age pass are not counted
            // in the size total.
            files = diskCacheDir.listFiles();
            if (files == null) {
                return;
            }

            long totalSize = 0;
            for (File file : files) {
                totalSize += file.length();
            }

            if (totalSize > DISK_CACHE_MAX_SIZE) {
                List<File> fileList = new ArrayList<>(Arrays.asList(files));
                // Sorts in ascending modification time, so the loop below deletes the oldest files
                // first.
                Collections.sort(fileList, new Comparator<File>() {
                    @Override
                    public int compare(File f1, File f2) {
                        long time1 = f1.lastModified();
                        long time2 = f2.lastModified();
                        if (time1 < time2) {
                            return -1;
                        } else if (time1 == time2) {
                            return 0;
                        } else {
                            return 1;
                        }
                    }
                });

                for (File file : fileList) {
                    totalSize -= file.length();
                    file.delete();
                    if (totalSize <= DISK_CACHE_MAX_SIZE * 0.9) {
                        break;
                    }
                }
            } else {
                return;
            }
        } catch (Exception e) {
            BioLog.e(e.toString());
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The shared executor outlives any one view, and this count lets onDetachedFromWindow tell
        // when the last one leaves.
        attachedViewCount++;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The executor is static and shutting it down drops queued loads for every instance, so
        // it is shut down only when no other guide view stays attached.
        if (--attachedViewCount == 0) {
            diskCacheExecutor.shutdownNow();
        }
    }

    private void record(String event) {
        record(event, null);
    }

    /**
     * Does nothing when there is no service manager or no record service. A null map writes the
     * event alone.
     */
    private void record(String event, Map<String, String> map) {
        BioServiceManager bioServiceManager = BioServiceManager.getCurrentInstance();
        if (bioServiceManager != null) {
            ZFaceRecordService recordService = bioServiceManager.getBioService(ZFaceRecordService.class);
            if (recordService != null) {
                if (map == null) {
                    recordService.write(event);
                } else {
                    recordService.write(event, map);
                }
            }
        }
    }
}
