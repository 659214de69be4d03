package com.bosch.myspin.homescreen;

/**
 * Callback of the home screen activity, through which the home screen fragments report the
 * shown page and the chosen app.
 */
public interface HomeActivityCallback {

    /**
     * Returns the page the home pager shows when it resumes.
     */
    int getStartPage();

    /**
     * Called when the home pager has resumed on the start page.
     */
    void onPagerResumed();

    /**
     * Called when a page of the home pager was selected.
     */
    void onPageSelected(int page);

    /**
     * Called with the index of the app chosen on the current page.
     */
    void onAppSelected(int index);
}
