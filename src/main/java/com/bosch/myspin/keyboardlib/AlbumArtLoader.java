/*
 * Shows a media item's album art in an ImageView, falling back to a bundled default image.
 */
package com.bosch.myspin.keyboardlib;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

/**
 * Shows the album art of a media item.
 */
public final class AlbumArtLoader {

    private AlbumArtLoader() {
    }

    /**
     * Shows the image at the uri, or the default album art when there is none.
     */
    public static void load(Resources resources, Uri uri, ImageView imageView) {
        if (uri != null) {
            imageView.setImageURI(uri);
            // setImageURI leaves no drawable when the uri cannot be loaded, and that case falls
            // through to the default image.
            if (imageView.getDrawable() != null) {
                return;
            }
        }
        imageView.setImageBitmap(BitmapFactory.decodeResource(resources, AppResources.DrawableIds.default_album_art));
    }
}
