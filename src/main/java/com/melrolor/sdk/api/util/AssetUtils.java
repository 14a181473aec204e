package com.melrolor.sdk.api.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

public class AssetUtils {
    /**
     * Returns null only when opening or closing the asset throws IOException. An asset that opens
     * but is not an image still yields a drawable.
     */
    public static Drawable loadAssetDrawable(Context context, String path){
        try {
            InputStream is;
            is = context.getAssets().open(path);
            Bitmap bm  = BitmapFactory.decodeStream(is);
            is.close();
            return new BitmapDrawable(context.getResources(), bm);
        } catch (IOException e) {
            e.printStackTrace();
            LogUtils.logDebug("----getAssetsDrawble---空--"+path);
        }
        return null;
    }
}
