/*
 * Reads a raw resource completely into memory and decodes it as UTF-8 text; Android picks the
 * locale variant when the resource is opened.
 */
package com.bosch.myspin.keyboardlib;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads an HTML document from a raw resource, in the variant for the current locale.
 */
public class HtmlLoader {

    private final Context context;
    private final int rawResId;

    /**
     * @param context context to read the resource with
     * @param rawResId id of the raw HTML resource
     */
    public HtmlLoader(Context context, int rawResId) {
        this.context = context;
        this.rawResId = rawResId;
    }

    /**
     * @return the HTML text of the resource, read as UTF-8.
     * @throws IOException if the resource cannot be read
     */
    public String load() throws IOException {
        // try-with-resources closes the stream even when reading or decoding throws.
        try (InputStream in = context.getResources().openRawResource(rawResId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // read returns -1 at the end; each chunk of up to 4096 bytes is appended, so a
            // 10000-byte file takes three reads.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Decoding after all bytes are collected keeps multi-byte characters intact across
            // chunk borders.
            return out.toString("UTF-8");
        }
    }
}
