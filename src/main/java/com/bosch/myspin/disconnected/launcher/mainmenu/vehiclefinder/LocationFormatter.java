/*
 * Static helpers for the vehicle finder. getAddress turns a location into one address line with
 * the platform Geocoder, and getZoomLevel picks the map zoom that fits a distance into the map
 * width. The photo lives in the files dir under vehicle. The camera intent writes vehicle_new.jpg
 * through a FileProvider URI, deleteTempPicture afterwards turns a non-empty temp file into
 * vehicle.jpg, and loadVehicleImage and the show intent read vehicle.jpg.
 */
package com.bosch.myspin.disconnected.launcher.mainmenu.vehiclefinder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.bosch.myspin.keyboardlib.MySpinLogger;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Helpers of the vehicle finder: the address of a location, the zoom level for a distance, and
 * the photo of the parking spot (taken with the camera app into the app's files).
 */
public final class LocationFormatter {

    private static final String PICTURE_DIRECTORY = "vehicle";
    private static final String PICTURE_FILE = "vehicle.jpg";
    private static final String TEMP_PICTURE_FILE = "vehicle_new.jpg";
    /** Meters around the earth at the equator. */
    private static final double EARTH_CIRCUMFERENCE = 40075016.686;
    /** Width of a map tile in density independent pixels. */
    private static final double TILE_SIZE = 256;
    /** Width of the map on the phone in density independent pixels. */
    private static final double MAP_WIDTH = 360;
    private static final int MAX_IMAGE_SIZE = 1024;

    private LocationFormatter() {
    }

    /**
     * @return the address of the location in one line, or null if the geocoder has none
     */
    public static String getAddress(final Location location, final Context context) {
        if (location == null || context == null || !Geocoder.isPresent()) {
            return null;
        }
        try {
            // Asks for one result, since only the first address is used. A latitude or longitude
            // out of range ends in the IllegalArgumentException caught below, and a network or
            // service failure ends in the IOException.
            final List<Address> addresses = new Geocoder(context).getFromLocation(location.getLatitude(),
                    location.getLongitude(), 1);
            if (addresses == null || addresses.isEmpty()) {
                return null;
            }
            final Address address = addresses.get(0);
            final StringBuilder text = new StringBuilder();
            // Joins all address lines with a comma and a space. An address with no lines has a
            // bound of -1, so the loop adds nothing and null is returned.
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                if (i > 0) {
                    text.append(", ");
                }
                text.append(address.getAddressLine(i));
            }
            return text.length() > 0 ? text.toString() : null;
        } catch (final IOException | IllegalArgumentException e) {
            MySpinLogger.logWarning(MySpinLogger.LogCategory.UI, "LocationFormatter: no address", e);
            return null;
        }
    }

    /**
     * @param meters the distance the map shall show across its width
     * @return the map zoom level that shows the distance
     */
    public static float getZoomLevel(final float meters) {
        // A distance of zero would put infinity into the logarithm, and a negative one would give
        // NaN, so both get the largest float.
        if (meters <= 0) {
            return Float.MAX_VALUE;
        }
        // Zoom z shows EARTH_CIRCUMFERENCE * MAP_WIDTH / (TILE_SIZE * 2^z) meters across the map,
        // and this solves that for z with a base 2 logarithm. Example: 1000 m gives 40075016.686 *
        // 360 / 256000 ≈ 56355, whose log2 is about 15.78.
        return (float) (Math.log(EARTH_CIRCUMFERENCE * MAP_WIDTH / (TILE_SIZE * meters)) / Math.log(2));
    }

    /**
     * @return the camera intent that takes the photo of the parking spot into a temporary file
     */
    public static Intent createTakePictureIntent(final Activity activity) {
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes into the temp file, not into vehicle.jpg, so a cancelled shot leaves
        // the old photo in place. The grant flags let the camera app write through the content
        // URI.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getUri(activity, getFile(activity, TEMP_PICTURE_FILE)));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * @return the intent that shows the photo of the parking spot
     */
    public static Intent createShowPictureIntent(final Activity activity) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(getUri(activity, getFile(activity, PICTURE_FILE)), "image/jpeg");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * Removes the temporary file of the camera. A photo the camera wrote into it becomes the photo
     * of the parking spot.
     */
    public static void deleteTempPicture(final Context context) {
        final File temp = getFile(context, TEMP_PICTURE_FILE);
        // A temp file with content counts as a finished photo and is renamed to vehicle.jpg. An
        // empty file or a failed rename falls through to deleting the temp file.
        if (temp.length() > 0 && temp.renameTo(getFile(context, PICTURE_FILE))) {
            return;
        }
        if (temp.exists() && !temp.delete()) {
            MySpinLogger.logWarning(MySpinLogger.LogCategory.UI, "LocationFormatter: temporary picture not deleted");
        }
    }

    /**
     * @return the photo of the parking spot, scaled down to at most 1024 pixels, or null
     */
    public static Bitmap loadVehicleImage(final Context context) {
        final File file = getFile(context, PICTURE_FILE);
        if (!file.isFile()) {
            return null;
        }
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        int sampleSize = 1;
        // Doubles the sample size until the longer side, divided as integers, fits 1024 pixels.
        // Example: for 4000 x 3000, 4000 and 2000 are too big and 1000 fits, so sampleSize is 4
        // and the bitmap decodes at 1000 x 750.
        while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_IMAGE_SIZE) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }

    private static File getFile(final Context context, final String name) {
        final File directory = new File(context.getFilesDir(), PICTURE_DIRECTORY);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            MySpinLogger.logWarning(MySpinLogger.LogCategory.UI, "LocationFormatter: no picture directory");
        }
        return new File(directory, name);
    }

    private static Uri getUri(final Context context, final File file) {
        // The authority is the package name plus .fileprovider, so it must match the provider the
        // app declares. The vehicle directory must be one of that provider's paths, or
        // getUriForFile throws IllegalArgumentException.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }
}
