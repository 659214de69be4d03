package com.bosch.myspin.htmlcontainer;

import android.location.Location;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import com.bosch.myspin.serversdk.focuscontrol.MySpinFocusControlEvent;
import com.bosch.myspin.serversdk.vehicledata.VehicleDataBundle;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Helper class to ease certain conversions.
 * For example to map between action codes and JavaScript "magic numbers" used for events.
 * Also provides functions for parsing certain data to JSON.
 */
class HtmlBridgeUtils {

    /**
     * Takes an IME action String and maps it to the corresponding Android constant.
     * If no matching IME action was found, the IME_ACTION_DONE is returned
     * @param imeAction the IME action to map
     * @return an IME action from {@link android.view.inputmethod.EditorInfo}
     */
    static int parseImeAction(final String imeAction) {
        int result = EditorInfo.IME_ACTION_DONE;
        // Null, empty or blank input gives IME_ACTION_DONE. Only "done" ignores case, so "Go" or
        // "SEND" fall back to DONE as unknown values.
        if (imeAction != null && !imeAction.isEmpty() && !imeAction.trim().isEmpty()) {
            String trimmed = imeAction.trim();
            if ("done".equalsIgnoreCase(trimmed)) {
                result = EditorInfo.IME_ACTION_DONE;
            } else if ("go".equals(trimmed)) {
                result = EditorInfo.IME_ACTION_GO;
            } else if ("next".equals(trimmed)) {
                result = EditorInfo.IME_ACTION_NEXT;
            } else if ("search".equals(trimmed)) {
                result = EditorInfo.IME_ACTION_SEARCH;
            } else if ("send".equals(trimmed)) {
                result = EditorInfo.IME_ACTION_SEND;
            }
        }
        return result;
    }

    /**
     * Calculates the diagonal scale factor of a screen.
     * @param hor the resolution in horizontal pixels
     * @param vert the resolution in vertical pixels
     * @param horSize the horizontal size in mm
     * @param vertSize the vertical size in mm
     * @return the diagonal scale factor
     */
    static double calculateDiagonalScale(int hor, int vert, int horSize, int vertSize) {
        // Any zero dimension returns 0, which also avoids dividing by a zero diagonal.
        if (vert == 0 || hor == 0 || vertSize == 0 || horSize == 0) {
            return 0.;
        }
        // 0.0393701 converts millimetres to inches. Example: 800x480 px on 154x86 mm gives a 6.94
        // inch diagonal; 933 px / 6.94 is 134 px per inch, / 150 gives about 0.90.
        double verticalInch = vertSize * 0.0393701;
        double horizontalInch = horSize * 0.0393701;
        double diagonal = Math.sqrt((horizontalInch * horizontalInch) + (verticalInch * verticalInch));
        return Math.sqrt(((double) hor * hor) + ((double) vert * vert)) / diagonal / 150;
    }

    /**
     * Converts a VehicleDataBundle to JSON
     * @param vdb the VehicleDataBundle to parse
     * @param platform the target platform; for 1, line breaks are removed from string values
     * @return the VehicleDataBundle as JSON string
     */
    static String vehicleDataToJson(final VehicleDataBundle vdb, long platform) {
        Map<String, Object> values = new HashMap<>();
        // The timestamp is stored under "key" first, so a bundle entry named "key" replaces it.
        values.put("key", vdb.getTimestamp());
        for (String key : vdb.getKeys()) {
            Object val = vdb.get(key);
            if (platform == 1 && val instanceof String) {
                // replaceAll takes a regex here. Only CR LF pairs are removed; a lone \n or \r
                // remains.
                val = ((String) val).replaceAll("\r\n", "");
            }
            values.put(key, val);
        }
        return new JSONObject(values).toString();
    }

    /**
     * Converts a MySpinFocusControlEvent to JSON
     * @param mySpinFocusControlEvent the focus control event to be parsed to a JSON string
     * @return the JSON string
     */
    static String focusEventToJson(MySpinFocusControlEvent mySpinFocusControlEvent) {
        Map<String, Object> values = new HashMap<>();
        // Action and key code are translated. Unknown values reach the web app as -1.
        values.put("action", HtmlBridgeUtils.mapResultCode(mySpinFocusControlEvent.getAction()));
        values.put("keyCode", HtmlBridgeUtils.mapAndroidKeyCodeToJs(mySpinFocusControlEvent.getKeyCode()));
        values.put("eventTime", mySpinFocusControlEvent.getEventTime());

        return new JSONObject(values).toString();
    }
    /**
     * Converts an Android Location to JSON
     * @param location the Android location to be parsed to a JSON string
     * @return the JSONObject string representing the location
     */
    static JSONObject locationToJson(Location location) {
        // A null location gives an empty object, never null.
        if (location == null) {
            return new JSONObject();
        }
        Map<String, Object> values = new HashMap<>();
        Map<String, Object> coordsMap = new HashMap<>();
        coordsMap.put("latitude", location.getLatitude());
        coordsMap.put("longitude", location.getLongitude());
        coordsMap.put("accuracy", location.getAccuracy());
        coordsMap.put("altitude", location.getAltitude());
        coordsMap.put("bearing", location.getBearing());
        coordsMap.put("speed", location.getSpeed());

        values.put("coords", coordsMap);
        values.put("timestamp", location.getTime());

        return new JSONObject(values);
    }

    /**
     * Maps an SDK action code to the code sent to the web app.
     * @param sdkResultCode the SDK code to be mapped
     * @return the mapped code, -1 if the code is unknown
     */
    static int mapResultCode(int sdkResultCode) {
        int mapResult;
        switch (sdkResultCode) {
            // 0 and 1 become 1 and 2; 1010, 1011 and 2000 become 3, 4 and 5. Any other code gives
            // -1.
            case 0:
                mapResult = 1;
                break;
            case 1:
                mapResult = 2;
                break;
            case 1010:
                mapResult = 3;
                break;
            case 1011:
                mapResult = 4;
                break;
            case 2000:
                mapResult = 5;
                break;
            default:
                mapResult = -1;
                break;
        }
        return mapResult;
    }

    /**
     * Helper function to map Android KeyCodes to the key code values used in the MySpinKey event
     * @param mappingCode the Android key code to be mapped to js key code
     * @return the key code used in the MySpinKey event,
     *         -1 if no matching key code could be found.
     */
    static int mapAndroidKeyCodeToJs(int mappingCode) {
        int result;
        switch (mappingCode) {
            // D-pad, back and enter map to the DOM keyCodes for the arrow keys, Escape and Enter.
            // 1000 to 1003 pass through unchanged.
            case KeyEvent.KEYCODE_DPAD_DOWN:
                result = 40;
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                result = 38;
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                result = 37;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                result = 39;
                break;
            case KeyEvent.KEYCODE_BACK:
                result = 27;
                break;
            case KeyEvent.KEYCODE_ENTER:
                result = 13;
                break;
            case 1000:
                result = 1000;
                break;
            case 1001:
                result = 1001;
                break;
            case 1002:
                result = 1002;
                break;
            case 1003:
                result = 1003;
                break;
            default:
                result = -1;
                break;
        }
        return result;
    }
}
