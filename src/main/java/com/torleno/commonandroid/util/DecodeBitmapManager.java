package com.torleno.commonandroid.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.widget.ImageView;

/**
 * Decodes drawable resources into ImageViews, keeping each bitmap in a memory cache when one is
 * set.
 */
public class DecodeBitmapManager {

    LruCache<String, Bitmap> mMemoryCache;

    /**
     * The cache may be null; bitmaps are then decoded on every load.
     */
    @SuppressWarnings("unchecked")
    public void setmMemoryCache(LruCache memoryCache) {
        this.mMemoryCache = memoryCache;
    }

    public void loadBitmap(Context context, int resId, ImageView imageView) {
        String key = String.valueOf(resId);
        Bitmap bitmap = mMemoryCache == null ? null : mMemoryCache.get(key);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
            if (mMemoryCache != null && bitmap != null) {
                mMemoryCache.put(key, bitmap);
            }
        }
        imageView.setImageBitmap(bitmap);
    }
}
