/*
 * Shows one quick start guide page, chosen by the "qsg_page_id" argument that GuidePagerAdapter
 * sets. The text and the image come from two parallel resource arrays at that index, and the text
 * is formatted with one shared argument string. After layout, onGlobalLayout raises the static
 * maxLines to this text's line count, and onResume applies maxLines as the minimum line count, so
 * the pages' text areas keep a common height.
 */
package com.bosch.myspin.keyboardlib;

import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.myspin.disconnected.R;

/**
 * Pages of the quick start guide.
 */
public class QuickStartPageFragment extends Fragment
        implements ViewTreeObserver.OnGlobalLayoutListener {

    // shared by all pages, so every page reserves the line count of the longest text seen
    private static int maxLines;
    private TextView textView;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        // The arguments must be set, as GuidePagerAdapter does; otherwise getArguments returns
        // null and this call throws.
        int pageId = getArguments().getInt("qsg_page_id");
        View view = inflater.inflate(R.layout.fragment_guide_page, container, false);

        textView = (TextView) view.findViewById(R.id.guide_page_text);
        ImageView imageView = (ImageView) view.findViewById(R.id.guide_page_image);

        TypedArray images = getResources().obtainTypedArray(R.array.guide_page_images);
        String[] explanations = getResources().getStringArray(R.array.guide_page_texts);

        // Empty arrays, or an id past the end of either array, only log an error. The page keeps
        // its unfilled layout and no layout listener is added.
        if (images.length() <= 0 || explanations.length <= 0) {
            Log.e("mySPIN:QsgPageFragment", "onCreateView: Error during creating an QSG-page!");
        } else if (pageId < images.length() && pageId < explanations.length) {
            String explanationText = String.format(explanations[pageId],
                    getString(R.string.guide_page_text_argument));
            textView.setText(explanationText);
            // The default of -1 means there is no drawable at that index, and the image view is
            // then left as inflated.
            int imageId = images.getResourceId(pageId, -1);
            if (imageId != -1) {
                Drawable d = ContextCompat.getDrawable(getActivity(), imageId);
                imageView.setImageDrawable(d);
            }
            view.getViewTreeObserver().addOnGlobalLayoutListener(this);
        } else {
            Log.e("mySPIN:QsgPageFragment", "onCreateView: Error during creating an QSG-page!");
        }
        // Recycled in every branch after its last use.
        images.recycle();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Uses the largest line count measured so far by any page; for the first page resumed this
        // can still be 0.
        textView.setMinLines(maxLines);
    }

    @Override
    public void onGlobalLayout() {
        int lines = textView.getLineCount();
        if (maxLines < lines) {
            maxLines = lines;
        }
    }
}
