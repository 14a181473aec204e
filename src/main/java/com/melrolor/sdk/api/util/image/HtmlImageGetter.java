package com.melrolor.sdk.api.util.image;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.widget.TextView;

/**
 * Supplies the images of an HTML text shown in a TextView: each &lt;img src&gt; first gets an empty
 * drawable, which is filled when ImageLoader has fetched the picture; the text is then set again
 * so the TextView makes room for it.
 */
public class HtmlImageGetter implements Html.ImageGetter {
    private final TextView textView;

    public HtmlImageGetter(TextView textView) {
        this.textView = textView;
    }

    @Override
    public Drawable getDrawable(String source) {
        final UrlDrawable holder = new UrlDrawable();
        holder.setBounds(0, 0, 0, 0);
        ImageLoader.DISK.fetch(textView.getContext(), source, true, new ImageLoader.Callback() {
            @Override
            public void onLoaded(Bitmap bitmap) {
                if (bitmap == null) return;
                Drawable drawable = new BitmapDrawable(textView.getResources(), bitmap);
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                int max = textView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight();
                if (max > 0 && width > max) {
                    height = height * max / width;
                    width = max;
                }
                drawable.setBounds(0, 0, width, height);
                holder.drawable = drawable;
                holder.setBounds(0, 0, width, height);
                textView.setText(textView.getText());
            }
        });
        return holder;
    }

    /** Draws the fetched picture once there is one. */
    static class UrlDrawable extends Drawable {
        Drawable drawable;

        @Override
        public void draw(Canvas canvas) {
            if (drawable != null) drawable.draw(canvas);
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
