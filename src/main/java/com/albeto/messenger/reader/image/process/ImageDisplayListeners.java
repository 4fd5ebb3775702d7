/*
 * Supplies an image-loader listener that fades an image in the first time its URI finishes loading
 * and shows later loads of that URI without animation. It remembers URIs in one static list shared
 * by every listener instance.
 */
package com.albeto.messenger.reader.image.process;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class ImageDisplayListeners {
    // Runs the display animation only the first time a given image URI is loaded.
    public static final class DisplayOnceListener extends SimpleImageLoadingListener {
        /**
         * Shared across all listener instances and loader threads; entries are never removed, so
         * the list grows by one for each distinct URI.
         */
        static final List<String> displayedUris = Collections.synchronizedList(new LinkedList<>());

        @Override
        public final void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
            // A null bitmap records nothing, so a later successful load of that URI still
            // animates.
            if (bitmap != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedUris.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 0);
                    displayedUris.add(imageUri);
                }
            }
        }
    }
}
