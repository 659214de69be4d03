/*
 * Loads an HTML document, preferring a raw resource for the user's region, and remembers both its
 * name and its text. Later, createExportIntent turns the remembered text into a PDF in the cache
 * directory and wraps it in a share intent. The two static fields are the only link between the
 * calls, so loadHtml must run before an export is possible. writePdf lays the text out once and
 * cuts it into pages made of whole lines.
 */
package com.bosch.myspin.keyboardlib;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.bosch.myspin.launcherlib.Region;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Loads the app's HTML documents (in the variant of the region, if there is one) and exports the
 * last loaded document as PDF to share it.
 */
public final class PdfExportHelper {

    /**
     * 595 × 842 points is the A4 page size in the 1/72-inch units of PdfDocument.
     */
    private static final int PAGE_WIDTH = 595;
    private static final int PAGE_HEIGHT = 842;
    /**
     * With this margin on every side, the text area is 499 wide and 746 high.
     */
    private static final int MARGIN = 48;

    /**
     * Written and read only together under the class lock, so an export never pairs one document's
     * name with another document's text.
     */
    private static String lastName;
    private static String lastHtml;

    private PdfExportHelper() {
    }

    /**
     * Loads an HTML document. A raw resource named {@code <name>_<country code>} replaces the
     * loader's document for that region.
     *
     * @param loader   loader of the document
     * @param name     name of the document, also the name of the exported file
     * @param notFound text shown when the document can't be read
     * @param region   the region, or null
     * @return the HTML text
     */
    public static String loadHtml(final HtmlLoader loader, final String name, final String notFound,
                                  final Region region, final Context context) {
        String html;
        try {
            // The loader passed in is used unless a regional resource exists.
            HtmlLoader documentLoader = loader;
            if (region != null && region.getCountryCode() != null) {
                // Example: name "terms" and country code "DE" look up the raw resource "terms_de".
                // getIdentifier returns 0 when no such resource exists, and the passed loader
                // stays in use.
                final int regionalId = context.getResources().getIdentifier(
                        name + "_" + region.getCountryCode().toLowerCase(Locale.ROOT), "raw", context.getPackageName());
                if (regionalId != 0) {
                    documentLoader = new HtmlLoader(context, regionalId);
                }
            }
            html = documentLoader.load();
        } catch (final IOException | RuntimeException e) {
            MySpinLogger.logWarning(MySpinLogger.LogCategory.UI, "PdfExportHelper: " + name + " can't be read", e);
            html = notFound;
        }
        synchronized (PdfExportHelper.class) {
            lastName = name;
            lastHtml = html;
        }
        return html;
    }

    /**
     * Writes the last loaded document as PDF and builds an intent that shares it.
     *
     * @param packageName the app's package, whose file provider shares the file
     * @return the share intent, or null if there is no document or it can't be written
     */
    public static Intent createExportIntent(final Context context, final String packageName) {
        // Copy the pair under the lock, then work on the local copies without holding it.
        final String name;
        final String html;
        synchronized (PdfExportHelper.class) {
            name = lastName;
            html = lastHtml;
        }
        // Both stay null until loadHtml has run once.
        if (name == null || html == null) {
            return null;
        }
        // The document name becomes the file name, so exporting the same document again overwrites
        // its earlier PDF.
        final File directory = new File(context.getCacheDir(), "export");
        final File file = new File(directory, name + ".pdf");
        // Stops only if the directory is missing and can't be created.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            return null;
        }
        // try-with-resources closes the stream even when writing fails.
        try (OutputStream out = new FileOutputStream(file)) {
            writePdf(html, out);
        } catch (final IOException e) {
            MySpinLogger.logWarning(MySpinLogger.LogCategory.UI, "PdfExportHelper: export failed", e);
            return null;
        }
        // The authority has to match a FileProvider declared by the app whose paths cover the
        // cache export directory; otherwise getUriForFile throws.
        final Uri uri = FileProvider.getUriForFile(context, packageName + ".fileprovider", file);
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/pdf");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_SUBJECT, name);
        // Without this flag, the app receiving the intent could not open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * Lays out all the text once in a StaticLayout as wide as the text area, then draws a window
     * of that layout onto each page.
     */
    private static void writePdf(final String html, final OutputStream out) throws IOException {
        final TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        paint.setTextSize(11);
        final CharSequence text = Html.fromHtml(html);
        final int width = PAGE_WIDTH - 2 * MARGIN;
        final StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        final int pageTextHeight = PAGE_HEIGHT - 2 * MARGIN;
        final PdfDocument document = new PdfDocument();
        try {
            // top is the layout's y coordinate at which the current page's text begins.
            int top = 0;
            int pageNumber = 1;
            do {
                final PdfDocument.Page page = document.startPage(
                        new PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNumber++).create());
                final Canvas canvas = page.getCanvas();
                // Whole lines per page: the page ends before the first line that doesn't fit.
                final int firstLine = layout.getLineForVertical(top);
                int lastLine = layout.getLineForVertical(top + pageTextHeight);
                if (layout.getLineBottom(lastLine) > top + pageTextHeight && lastLine > firstLine) {
                    lastLine--;
                }
                final int bottom = layout.getLineBottom(lastLine);
                // Moves layout y = top to page y = MARGIN, and the clip hides every line outside
                // top to bottom that draw would paint too.
                canvas.translate(MARGIN, MARGIN - top);
                canvas.clipRect(0, top, width, bottom);
                layout.draw(canvas);
                document.finishPage(page);
                top = bottom;
            } while (top < layout.getHeight());
            document.writeTo(out);
        } finally {
            // Closing in finally frees the document even when writeTo fails.
            document.close();
        }
    }
}
