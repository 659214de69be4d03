/*
 * Main menu news page that is both the menu item and the fragment it opens, since createFragment
 * returns this very instance. While resumed it listens to the FileQueue from getNews. Each file
 * list it gets is filtered to unlocked items and pushed into the adapter on the main thread, which
 * also tells menuListener to redraw the badge. The cached flag stands for read: it sets the row's
 * weight and feeds hasBadge, and a tap sets it before opening NewsPageFragment on the item's local
 * file. Without a region getNews yields null and the page stays empty.
 */
package com.bosch.myspin.disconnected.launcher.mainmenu.news;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bosch.myspin.disconnected.R;
import com.bosch.myspin.disconnected.launcher.common.LauncherBaseFragment;
import com.bosch.myspin.disconnected.launcher.common.MainPageHeaderView;
import com.bosch.myspin.keyboardlib.MenuItem;
import com.bosch.myspin.keyboardlib.MenuUpdateNotifier;
import com.bosch.myspin.keyboardlib.MySpinLogger;
import com.bosch.myspin.keyboardlib.WebPageFragment;
import com.bosch.myspin.keyboardlib.WrappedKeyboardException;
import com.bosch.myspin.launcherlib.FileQueue;
import com.bosch.myspin.launcherlib.LauncherManager;
import com.bosch.myspin.launcherlib.PrioritizedFile;

import java.util.ArrayList;
import java.util.List;

/**
 * Main menu page "News": the news of the cloud. Unread news are bold and give the menu item a
 * badge; a tap marks the news as read and shows its content, a long tap deletes it.
 */
public class NewsFragment extends LauncherBaseFragment implements MenuItem, FileQueue.FileListListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Set by init and null until then; onFilesChanged then skips the badge update.
     */
    private MenuUpdateNotifier.Listener menuListener;
    /**
     * Created in onCreateView. onFilesChanged checks it for null because files may arrive before
     * the view exists.
     */
    private ArrayAdapter<PrioritizedFile> adapter;
    private TextView emptyView;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final LinearLayout page = new LinearLayout(getContext());
        page.setOrientation(LinearLayout.VERTICAL);
        final MainPageHeaderView header = new MainPageHeaderView(getContext(), null);
        header.setNavigationHost(navigationHost);
        page.addView(header);
        emptyView = new TextView(getContext());
        emptyView.setText(R.string.newsEmpty);
        page.addView(emptyView);
        final ListView list = new ListView(getContext());
        // simple_list_item_1 is a single TextView, which makes the cast in getView hold. The row
        // text comes from getName, not from the item's toString.
        adapter = new ArrayAdapter<PrioritizedFile>(getContext(), android.R.layout.simple_list_item_1) {
            @Override
            public View getView(final int position, final View convertView, final ViewGroup parent) {
                final TextView row = (TextView) super.getView(position, convertView, parent);
                final PrioritizedFile news = getItem(position);
                row.setText(news.getName());
                // Unread (not cached) news are bold and read ones normal. The weight is set on
                // every call, so a recycled row carries no bold over from an earlier item.
                row.setTypeface(null, news.isCached() ? Typeface.NORMAL : Typeface.BOLD);
                return row;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        list.setOnItemLongClickListener(this);
        page.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        return page;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is added here and removed in onPause, so the list only changes while the
        // page is visible. onFilesChanged is called at once, so the current files show without
        // waiting for a change.
        final FileQueue news = getNews();
        if (news != null) {
            news.addFilesListener(this);
            onFilesChanged(news.getFiles());
            // Asks the cloud for new news; they reach the list through the files listener.
            news.addStateListener(new FileQueue.BooleanListener() {
                @Override
                public void onStateChanged(final boolean loaded) {
                    if (!loaded) {
                        MySpinLogger.logWarning(MySpinLogger.LogCategory.UI, "NewsFragment: news could not be loaded");
                    }
                }
            });
        }
    }

    @Override
    public void onPause() {
        final FileQueue news = getNews();
        if (news != null) {
            news.removeFilesListener(this);
        }
        super.onPause();
    }

    @Override
    public void onFilesChanged(final List<PrioritizedFile> newPrioritizedFileList) {
        // Locked items are those a long tap removed: they are left out of the list here and out of
        // the badge in hasBadge. Example: three files with one locked show two rows.
        final List<PrioritizedFile> shown = new ArrayList<>();
        for (final PrioritizedFile news : newPrioritizedFileList) {
            if (!news.isLocked()) {
                shown.add(news);
            }
        }
        // The adapter and the empty text are only touched on the main thread, whatever thread
        // delivered the files. The filtered list is built first, so the posted task works on a
        // list of its own.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    adapter.clear();
                    adapter.addAll(shown);
                    emptyView.setVisibility(shown.isEmpty() ? View.VISIBLE : View.GONE);
                }
                if (menuListener != null) {
                    menuListener.onMenuUpdated();
                }
            }
        });
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // Marking the item cached makes it read. After the next list refresh it is drawn in normal
        // weight, and it no longer counts for the badge.
        final PrioritizedFile news = adapter.getItem(position);
        news.setCached(true);
        news.setDirty(false);
        final NewsPageFragment page = new NewsPageFragment();
        final Bundle arguments = new Bundle();
        arguments.putString(NewsPageFragment.TITLE, news.getName());
        // The content is passed as a file URI of the item's temp file, which NewsPageFragment
        // loads into its web view.
        arguments.putString(NewsPageFragment.CONTENT, Uri.fromFile(news.getTempFile()).toString());
        page.setArguments(arguments);
        page.setNavigationHost(navigationHost);
        navigationHost.showSubPage(page, true);
    }

    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // Returning true consumes the long tap, so no item click follows. The item is only flagged
        // here; it leaves the list once onFilesChanged runs again.
        adapter.getItem(position).setLocked(true);
        return true;
    }

    /**
     * @param listener receiver of menu updates (the badge)
     * @param context  a context
     */
    public void init(final MenuUpdateNotifier.Listener listener, final Context context) {
        menuListener = listener;
    }

    /**
     * @return the deep link action of the page, null as it has none
     */
    public String getLauncherAction() {
        return null;
    }

    @Override
    public boolean hasBadge(final Context context) {
        // An item counts as new when it is neither read nor locked. No queue means no badge.
        final FileQueue news = getNews();
        if (news != null) {
            for (final PrioritizedFile item : news.getFiles()) {
                if (!item.isCached() && !item.isLocked()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public Intent createIntent(final Context context) {
        return null;
    }

    @Override
    public String getTitle(final Context context) {
        return context.getString(R.string.newsTitle);
    }

    @Override
    public int getMenuId() {
        return 47806;
    }

    @Override
    public Fragment createFragment(final Context context) {
        // Returns the same instance, so the menu entry and the shown page share the adapter, the
        // listener and the state.
        return this;
    }

    @Override
    public Drawable getIcon(final Context context) {
        return ContextCompat.getDrawable(context, R.drawable.ic_guide);
    }

    /**
     * Sub page that shows the content of one news item: its downloaded index.html.
     */
    public static class NewsPageFragment extends WebPageFragment {

        static final String TITLE = "title";
        static final String CONTENT = "content";

        @Override
        protected void loadContent() {
            webView.loadUrl(getArguments().getString(CONTENT));
            // A local file needs no loading view.
            loadingView.setVisibility(View.GONE);
        }

        @Override
        protected void setupHeader() {
            headerView.setTitle(getArguments().getString(TITLE));
        }
    }

    /**
     * Any WrappedKeyboardException from the launcher is taken as no region yet and ends in null,
     * which every caller checks.
     */
    private static FileQueue getNews() {
        try {
            return LauncherManager.getInstance().getLauncher().getConnectionInfo();
        } catch (final WrappedKeyboardException e) {
            MySpinLogger.logDebug(MySpinLogger.LogCategory.UI, "NewsFragment: no news without a region");
            return null;
        }
    }
}
