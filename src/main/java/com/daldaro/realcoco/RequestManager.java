/*
 * Keeps one process-wide Volley RequestQueue, with a disk cache in the app cache directory, and an
 * ImageLoader that shares the queue. The first call to getInstance builds and starts both. Later
 * callers get the same objects no matter which Context they pass.
 */
package com.daldaro.realcoco;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;

import java.io.File;

/**
 * Volley 요청큐 & 이미지로더 (싱글톤)
 */
public class RequestManager {
    /**
     * Created on the first call to getInstance and never cleared afterwards.
     */
    private static RequestManager instance;
    private final RequestQueue requestQueue;
    private final ImageLoader imageLoader;

    /**
     * Only the application context is used here, for the cache directory, so the activity or
     * service passed on the first call is not held.
     */
    private RequestManager(Context ctx) {
        // Volley.newRequestQueue는 구형 AndroidHttpClient를 참조하므로 HurlStack으로 직접 구성
        requestQueue = new RequestQueue(new DiskBasedCache(new File(ctx.getApplicationContext().getCacheDir(), "volley")),
                new BasicNetwork(new HurlStack()));
        // A queue built by hand does not run until start is called, so without this line no
        // request in the app would ever be sent.
        requestQueue.start();
        // The ImageLoader checks this memory cache before it queues a network request for a URL.
        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            // LruCache with the default sizeOf counts entries, so it holds at most 20 bitmaps,
            // whatever their byte size. The least recently used bitmap is evicted first.
            private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    /**
     * Synchronized so that two threads calling it at the same time cannot each build a queue. The
     * ctx argument matters only on the first call.
     */
    public static synchronized RequestManager getInstance(Context ctx) {
        if (instance == null) instance = new RequestManager(ctx);
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }
}
