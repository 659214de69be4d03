/*
 * Helpers for the micro service login. One checks whether an expiry string lies far enough in the
 * future; the other derives a device id from IMEI and serial number, hashed and printed as hex.
 */
package com.bosch.myspin.keyboardlib;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

/**
 * Helper functions for the micro service login.
 * This class also used by {@link LoginManager}
 */
public class MicroServiceUtil {
    /**
     * Serials in this list, compared ignoring case, do not count as a device serial and make
     * computeDeviceId fall back to a random UUID.
     */
    private static final String[] INVALID_SERIALS = {
            "0123456789abcdef", "0000000000000000", "1111111111111111", "2222222222222222",
            "3333333333333333", "4444444444444444", "5555555555555555", "6666666666666666",
            "7777777777777777", "8888888888888888", "9999999999999999", "aaaaaaaaaaaaaaaa",
            "bbbbbbbbbbbbbbbb", "cccccccccccccccc", "dddddddddddddddd", "eeeeeeeeeeeeeeee",
            "ffffffffffffffff"
    };

    /**
     * This function checks if the passed date is still considered valid, that is if it lies
     * more than 5 minutes after the current time.
     * @param date the date that we want to check
     * @return true if the passed date is valid and false if it is outdated or cannot be parsed
     */
    public static boolean isDateValid(final String date) {
        try {
            // The Z pattern expects a numeric offset such as +0100. An expiry six minutes from now
            // gives true, one four minutes away gives false, and so does any string that does not
            // parse.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
            Date expectedDate = simpleDateFormat.parse(date);
            //check the phone date plus 5 minutes against the expected date
            return new Date(System.currentTimeMillis() + 5 * 60 * 1000).before(expectedDate);
        } catch (ParseException e) {
            Log.e("MicroServiceUtil", "isDateValid: ", e);
            return false;
        }
    }



    private static boolean isInvalidSerial(String serial) {
        for (String invalidSerial : INVALID_SERIALS) {
            if (invalidSerial.equalsIgnoreCase(serial)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The IMEI is read only with READ_PHONE_STATE. The serial comes from Build.getSerial() on SDK
     * 26 and later, only with that permission, and from Build.SERIAL below 26 regardless. If
     * either is missing, empty or listed as invalid, a random UUID is hashed instead, so the id
     * then differs on every call.
     */
    public static String computeDeviceId(Context context) {
        String imei = null, serial;

        if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager telephonyManager = (TelephonyManager) Objects.requireNonNull(context.getSystemService(Context.TELEPHONY_SERVICE));
            imei = telephonyManager.getDeviceId();
            if (Build.VERSION.SDK_INT >= 26) {
                serial = Build.getSerial();
            } else {
                serial = null;
            }
        } else {
            serial = null;
        }

        if (Build.VERSION.SDK_INT < 26) {
            serial = Build.SERIAL;
        }

        String id;
        if (imei == null || imei.isEmpty() || serial == null || serial.isEmpty() || isInvalidSerial(serial)) {
            id = UUID.randomUUID().toString();
        } else {
            id = imei + serial;
        }
        // BigInteger(1, ...) reads the hash bytes as a positive number, and %064x prints it in
        // lowercase hex padded with zeros to at least 64 digits.
        return String.format("%064x", new BigInteger(1, Hasher.hash(id)));
    }

}
