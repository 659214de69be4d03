/*
 * Builds the tile view for one launcher app and splits an app list into fixed-size pages for the
 * launch grid. createAppView inflates the tile and sizes its icon from the display scale factor.
 * It shows a label from getLocalizedLabel, which walks the user's locales and falls back to the
 * package name. pageItems cuts one page out of the full list and pads it with nulls, so a non-null
 * list always yields exactly itemsPerPage slots.
 */
package com.bosch.myspin.homescreen;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.LocaleList;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.myspin.keyboardlib.AppIconProvider;
import com.bosch.myspin.keyboardlib.AppResources;
import com.bosch.myspin.keyboardlib.DisplayUtils;
import com.bosch.myspin.keyboardlib.LanguageCodes;
import com.bosch.myspin.keyboardlib.TextFormatter;
import com.bosch.myspin.launcherlib.AppInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AppItemUtils {

    public static View createAppView(Activity activity, AppInfo app, Context context) {
        // Returns null without inflating anything when the activity or the app is missing; context
        // is only handed to the icon provider.
        if (activity == null || app == null) {
            return null;
        }
        float scale = DisplayUtils.getScaleFactor();
        View appView = View.inflate(activity, AppResources.layout.app_item, null);
        appView.setId(View.generateViewId());
        ImageView icon = (ImageView) appView.findViewById(AppResources.id.app_icon);
        Drawable drawable = AppIconProvider.getAppIcon(app, context);
        // Width and height get the same integer size, 1.5 times the scale factor truncated; for a
        // factor of 80 that is 120.
        icon.getLayoutParams().width = icon.getLayoutParams().height = (int) (1.5f * scale);
        icon.setImageDrawable(drawable);
        TextFormatter textFormatter = TextFormatter.getInstance();
        TextView text = (TextView) appView.findViewById(AppResources.id.app_name);
        text.setText(textFormatter.format(getLocalizedLabel(app)));
        return appView;
    }

    private static String getLocalizedLabel(AppInfo app) {
        List<Locale> localeToCheckList = new ArrayList<>();
        // From API 24 every configured locale is checked in the user's preference order; older
        // releases only offer the single default locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList allLocales = LocaleList.getDefault();
            for (int localeIndex = 0; localeIndex < allLocales.size(); localeIndex++) {
                localeToCheckList.add(allLocales.get(localeIndex));
            }
        } else {
            localeToCheckList.add(Locale.getDefault());
        }
        Map<String, String> labelMap = app.getMetadata();
        for (Locale localeToCheck : localeToCheckList) {
            String localeKey = LanguageCodes.getNormalizedLanguage(localeToCheck);
            // The first locale whose normalized key maps to a non-null label wins; a key that is
            // present with a null value is skipped like a missing one.
            if (labelMap.containsKey(localeKey)) {
                String label = labelMap.get(localeKey);
                if (label != null) {
                    return label;
                }
            }
        }
        return app.getPackageName();
    }

    static ArrayList<AppInfo> pageItems(List<AppInfo> apps, int pageIndex, int itemsPerPage) {
        if (apps == null) {
            return null;
        }
        ArrayList<AppInfo> items = new ArrayList<>();
        // Example: 10 apps, pageIndex 1 and itemsPerPage 8 give indexes 8 and 9 followed by six
        // nulls; a page past the end of the list is all nulls.
        int firstItemIndex = pageIndex * itemsPerPage;
        for (int index = 0; index < itemsPerPage; index++) {
            if (firstItemIndex + index < apps.size()) {
                items.add(apps.get(firstItemIndex + index));
            } else {
                items.add(null);
            }
        }
        return items;
    }

}
