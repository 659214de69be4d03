/*
 * Collects Android resource IDs for the launcher library as int constants, grouped by resource
 * kind in static nested holder classes. Some constants are fixed integer literals, and others
 * alias fields of the R class of the com.bosch.myspin.disconnected package. Either kind can be
 * passed wherever an Android resource ID is expected. BlockScreenBuilder.build reads
 * MenuIds.menuId1 and ViewIds.viewId1 to inflate RemoteViews for the block screen icons.
 */
package com.bosch.myspin.launcherlib;

import com.bosch.myspin.disconnected.R;

/**
 * Callers reach each value as ResourceIds.Holder.name, for example ResourceIds.ViewIds.viewId1.
 */
public final class ResourceIds {

    public static final class StyleIds {

        public static final int styleId1 = 2131951620;
    }

    public static final class StringIds {

        /**
         * Literal IDs are fixed at compile time, while the R aliases below take whatever number
         * the build's R class defines. A literal therefore stays correct only while the build
         * assigns that same number to its resource.
         */
        public static final int resId1 = 2131755083;
        public static final int resId2 = 2131755084;
        public static final int resId3 = 2131755085;
        public static final int resId4 = 2131755086;
        public static final int resId5 = 2131755087;
        public static final int resId6 = 2131755088;
        public static final int resId7 = 2131755089;
        public static final int resId8 = 2131755090;
        public static final int resId9 = 2131755091;
        public static final int resId10 = 2131755092;
        public static final int resId11 = 2131755093;
        public static final int resId12 = 2131755138;
        public static final int resId13 = 2131755142;
        public static final int resId14 = 2131755143;
        public static final int resId15 = 2131755236;
        public static final int resId16 = 2131755349;
        public static final int resId17 = 2131755408;
        public static final int resId18 = 2131755444;
        public static final int resId19 = 2131755471;
        /**
         * These aliases track the R class, so renaming a string resource means updating the
         * matching alias here.
         */
        public static final int clientId = R.string.clientId;
        public static final int clientSecret = R.string.clientSecret;
        public static final int cloudUrl = R.string.cloudUrl;
        public static final int encoderPath = R.string.encoderPath;
        public static final int endpoint = R.string.endpoint;
        public static final int whitelistChecksums = R.string.whitelistChecksums;

    }

    public static final class ColorIds {

        public static final int colorId1 = 2131689481;
        public static final int cloudColor = R.color.cloudColor;

    }

    /**
     * Its constant is passed as the layout argument of RemoteViews in BlockScreenBuilder.build, so
     * the holder's name does not match the resource kind.
     */
    public static final class MenuIds {

        /** Layout used for the block screen icons. */
        public static final int menuId1 = 2131558565;
    }

    public static final class LayoutIds {
        public static final int layoutId1 = 2131427339;
        public static final int layoutId2 = 2131427340;
        public static final int layoutId3 = 2131427341;
        public static final int layoutId4 = 2131427342;
    }

    public static final class ViewIds {
        /**
         * The view this names must be an image view inside the menuId1 layout, because
         * BlockScreenBuilder passes it to setImageViewResource along with the chosen icon.
         */
        public static final int viewId1 = 2131361855;

    }

    public static final class DrawableIds {
        public static final int drawableId1 = 2131230928;

    }

    public static final class BoolIds {
        public static final int boolId1 = 2131034115;
        public static final int boolId2 = 2131034117;

        public static final int cloudEnabled = R.bool.cloudEnabled;
        public static final int loadEncoder = R.bool.loadEncoder;

    }

    public static final class ArrayIds {
        public static final int arrayId1 = 2130903041;
        public static final int arrayId2 = 2130903042;
        public static final int arrayId3 = 2130903059;

        public static final int regionUrls = R.array.regionUrls;
        public static final int chinaRegionUrls = R.array.chinaRegionUrls;
        public static final int whitelists = R.array.whitelists;

    }
    /**
     * Inside ResourceIds, the simple name String refers to this nested class rather than
     * java.lang.String. Code added to this file that needs text values must use the fully
     * qualified java.lang.String.
     */
    public static final class String {
        public static final int MYSPINKEYBOARD_LANGUAGES = R.string.MYSPINKEYBOARD_LANGUAGES;
        public static final int kbn_ar = R.string.kbn_ar;
        public static final int kbn_de = R.string.kbn_de;
        public static final int kbn_en = R.string.kbn_en;
        public static final int kbn_es = R.string.kbn_es;
        public static final int kbn_fr = R.string.kbn_fr;
        public static final int kbn_ja = R.string.kbn_ja;
        public static final int kbn_ko = R.string.kbn_ko;
        public static final int kbn_nl = R.string.kbn_nl;
        public static final int kbn_pinyin = R.string.kbn_pinyin;
        public static final int kbn_pt = R.string.kbn_pt;
        public static final int kbn_ru = R.string.kbn_ru;
    }

    public static final class Menu {
        /**
         * The alias points at a layout resource (R.layout), not a menu resource.
         */
        public static final int bett_menu = R.layout.bett_menu;
    }

    public static final class id {
        public static final int menu_exit = R.id.menu_exit;
    }

    /**
     * Likewise, this name shadows android.graphics.drawable.Drawable for code inside ResourceIds
     * and for callers that import this nested class.
     */
    public static final class Drawable {
        public static final int btc_power = R.drawable.btc_power;
    }

    public static final class Xml {
        /**
         * The constant name differs from the XML resource it points to, wifi_accessory_filter.
         */
        public static final int wifiAccessoryFilter = R.xml.wifi_accessory_filter;
    }
}
