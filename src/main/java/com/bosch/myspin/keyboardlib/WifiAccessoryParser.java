/*
 * Reads wifi-accessory elements from an XML pull parser into a Whitelist of filters. The parser is
 * advanced until END_DOCUMENT. Each matching start tag with non-empty manufacturer, model, version
 * or vendor attributes becomes one filter map, with every key holding a single-value list. A null
 * parser yields an empty Whitelist, and any I/O or XML error replaces everything collected with a
 * fresh empty one.
 */
package com.bosch.myspin.keyboardlib;

import android.util.Log;

import com.bosch.myspin.serverimpl.connection.detector.Whitelist;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Helper class for parsing whitelist-entries for WiFi-Accessories.
 */
public class WifiAccessoryParser {

    /**
     * Parses the filter information for Wifi-Accessories from within a parser.
     * @param parser The parser object.
     * @return A WhiteList object with the filtered information.
     */
    public static Whitelist parseWifiAccessoryFilter(XmlPullParser parser) {
        Whitelist result = new Whitelist();
        if (parser == null) {
            Log.e("MS-LL:WAccessoryParser", "Problem with parsing the Wifi-Accessory filter information. "
                    + "The given parser object is null.");
            return result;
        }
        try {
            int event;
            do {
                // next() is called before the check, so the event the parser is on at entry is
                // never examined, and tag names are matched ignoring case.
                event = parser.next();
                if (XmlPullParser.START_TAG == event && "wifi-accessory".equalsIgnoreCase(parser.getName())) {
                    // A fresh map for each element keeps attributes of different elements from
                    // merging into one filter.
                    Map<Whitelist.FilterKey, List<String>> keys = new HashMap<Whitelist.FilterKey, List<String>>();
                    int attributesCount = parser.getAttributeCount();
                    for (int i = 0; i < attributesCount; i++) {
                        String attributeName = parser.getAttributeName(i);
                        String attributeValue = parser.getAttributeValue(i);
                        //get the attribute-values to add to the result object
                        if (attributeName != null && !attributeName.isEmpty()
                                && attributeValue != null && !attributeValue.isEmpty()) {
                            // Attribute names are compared ignoring case. If a name repeats, the
                            // later put replaces the list, so only the last value is kept. For
                            // manufacturer="A" model="", model is skipped as empty and the filter
                            // holds MANUFACTURER only.
                            if ("manufacturer".equalsIgnoreCase(attributeName)) {
                                List<String> values = new ArrayList<String>();
                                values.add(attributeValue);
                                keys.put(Whitelist.FilterKey.MANUFACTURER, values);
                            } else if ("model".equalsIgnoreCase(attributeName)) {
                                List<String> values = new ArrayList<String>();
                                values.add(attributeValue);
                                keys.put(Whitelist.FilterKey.MODEL, values);
                            } else if ("version".equalsIgnoreCase(attributeName)) {
                                List<String> values = new ArrayList<String>();
                                values.add(attributeValue);
                                keys.put(Whitelist.FilterKey.VERSION, values);
                            } else if ("vendor".equalsIgnoreCase(attributeName)) {
                                List<String> values = new ArrayList<String>();
                                values.add(attributeValue);
                                keys.put(Whitelist.FilterKey.VENDOR, values);
                            }
                        }
                    }
                    //if we found some valid attributes, then add them to the result object
                    if (!keys.isEmpty()) {
                        // An element carrying none of the four attributes, for example only an id,
                        // adds no filter.
                        result.addFilter(keys);
                    }
                }
            } while (XmlPullParser.END_DOCUMENT != event);
        } catch (IOException | XmlPullParserException e) {

            // Filters added before the failure are dropped, because the return below discards
            // result.
            Log.e("MS-LL:WAccessoryParser", "Exception during parsing the Wifi-Accessory filter information.", e);
            //Return a new WhiteList object in case of error, as the parsed information is not reliable.
            return new Whitelist();
        }
        return result;
    }
}
