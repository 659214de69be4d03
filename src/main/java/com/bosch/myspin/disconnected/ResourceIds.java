/*
 * Gathers the generated R ids into nested classes by resource kind, with each field copying one R
 * value under the name the screens use. Callers pass a field to the Resources or View method for
 * its kind. Some groups hold entries of a different kind than their class name says; those are
 * noted where they occur. Several names differ only in case style and still point to separate
 * resources.
 */
package com.bosch.myspin.disconnected;

/**
 * Resource ids of the phone screens, under the names the code uses. Each field is the
 * generated {@link R} value.
 */
public final class ResourceIds {

    /**
     * Animation ids, for use wherever an anim resource is expected, such as
     * Activity.overridePendingTransition or fragment transaction animations.
     */
    public static final class AnimRes {
        /**
         * content_enter and content_exit have no ltr or rtl variant, unlike most of the entries
         * that follow.
         */
        public static final int content_enter = R.anim.content_enter;
        public static final int content_exit = R.anim.content_exit;
        /**
         * enterLtr, enterRtl, exitLtr and exitRtl are four distinct resources; choosing one for a
         * layout direction is left to the caller.
         */
        public static final int enterLtr = R.anim.enter_ltr;
        public static final int enterRtl = R.anim.enter_rtl;
        public static final int exitLtr = R.anim.exit_ltr;
        public static final int exitRtl = R.anim.exit_rtl;
        /**
         * The modal entries pair enter and exit with rtl variants, while modalHold and
         * modalSlideIn stand alone.
         */
        public static final int modalEnter = R.anim.modal_enter;
        public static final int modalEnterRtl = R.anim.modal_enter_rtl;
        public static final int modalExit = R.anim.modal_exit;
        public static final int modalExitRtl = R.anim.modal_exit_rtl;
        public static final int modalHold = R.anim.modal_hold;
        public static final int modalSlideIn = R.anim.modal_slide_in;
        /**
         * The slide_in and slide_out entries keep underscore names and are separate resources from
         * enterLtr and exitLtr above.
         */
        public static final int slide_in_ltr = R.anim.slide_in_ltr;
        public static final int slide_in_rtl = R.anim.slide_in_rtl;
        public static final int slide_out_ltr = R.anim.slide_out_ltr;
        public static final int slide_out_rtl = R.anim.slide_out_rtl;
    }

    /**
     * Array ids, read through the Resources array getters such as getStringArray or
     * obtainTypedArray, depending on what the array holds.
     */
    public static final class ArrayRes {
        public static final int nameOrders = R.array.nameOrders;
    }

    /**
     * Dimension ids, read with getDimension or getDimensionPixelSize; each field is its own
     * R.dimen entry.
     */
    public static final class DimenRes {
        /**
         * The same R.dimen value that FractionRes.dimmedAlpha holds.
         */
        public static final int dimmedAlpha = R.dimen.dimmedAlpha;
        public static final int disabledAlpha = R.dimen.disabledAlpha;
        /**
         * disabled_alpha and disabledAlpha are two different dimen resources, not aliases of each
         * other.
         */
        public static final int disabled_alpha = R.dimen.disabled_alpha;
        public static final int setupPageMargin = R.dimen.setupPageMargin;
        public static final int titleMarginStart = R.dimen.titleMarginStart;
    }

    /**
     * Drawable ids, for ContextCompat.getDrawable, ImageView.setImageResource or a view
     * background.
     */
    public static final class DrawableRes {
        /**
         * empty_app_slot and ic_vehicle_finder keep R's underscore names, while most others here
         * are camelCase forms of underscore R names.
         */
        public static final int empty_app_slot = R.drawable.empty_app_slot;
        public static final int ic_vehicle_finder = R.drawable.ic_vehicle_finder;
        public static final int iconBluetooth = R.drawable.icon_bluetooth;
        public static final int iconLocation = R.drawable.icon_location;
        public static final int iconSystemWindow = R.drawable.icon_system_window;
        public static final int iconWlan = R.drawable.icon_wlan;
        public static final int list_divider = R.drawable.list_divider;
        public static final int nameOrderIcon = R.drawable.name_order_icon;
        public static final int regionListBackground = R.drawable.region_list_background;
        public static final int statusDenied = R.drawable.status_denied;
        public static final int statusGranted = R.drawable.status_granted;
    }

    /**
     * Font ids, loaded with ResourcesCompat.getFont, or with Resources.getFont from Android 8.
     */
    public static final class FontRes {
        /**
         * ResourcesCompat.getFont throws Resources.NotFoundException if the font cannot be found.
         */
        public static final int app_name_font = R.font.app_name_font;
    }

    /**
     * Despite the class name, this holds an R.dimen id equal to DimenRes.dimmedAlpha, so it is
     * read with the dimension getters.
     */
    public static final class FractionRes {
        public static final int dimmedAlpha = R.dimen.dimmedAlpha;
    }

    /**
     * View ids for findViewById. An id finds a view only inside a layout that declares it, and one
     * id may be declared in several layouts.
     */
    public static final class IdRes {
        /**
         * actionButton and action_button are different ids, as are backButton and back_button
         * further down; the camelCase and underscore forms are not interchangeable.
         */
        public static final int actionButton = R.id.actionButton;
        public static final int action_button = R.id.action_button;
        public static final int action_layout = R.id.action_layout;
        public static final int address_text = R.id.address_text;
        public static final int app_icon = R.id.app_icon;
        public static final int arrow_image = R.id.arrow_image;
        public static final int backButton = R.id.backButton;
        public static final int back_button = R.id.back_button;
        public static final int back_text = R.id.back_text;
        public static final int banner_close = R.id.banner_close;
        public static final int banner_open_menu = R.id.banner_open_menu;
        public static final int banner_root = R.id.banner_root;
        public static final int banner_text = R.id.banner_text;
        /**
         * bluetoothHeader and bluetoothSection form a pair, like wifiHeader and wifiSection near
         * the end of the list.
         */
        public static final int bluetoothHeader = R.id.bluetoothHeader;
        public static final int bluetoothSection = R.id.bluetoothSection;
        /**
         * Listed alphabetically, so the four step ids do not appear in step order.
         */
        public static final int breadCrumbStepFour = R.id.breadCrumbStepFour;
        public static final int breadCrumbStepOne = R.id.breadCrumbStepOne;
        public static final int breadCrumbStepThree = R.id.breadCrumbStepThree;
        public static final int breadCrumbStepTwo = R.id.breadCrumbStepTwo;
        public static final int cancelButton = R.id.cancelButton;
        public static final int childContainer = R.id.childContainer;
        public static final int confirmButton = R.id.confirmButton;
        public static final int content_container = R.id.content_container;
        public static final int content_frame = R.id.content_frame;
        public static final int content_layout = R.id.content_layout;
        /**
         * descriptionId, permissionIconId, statusIconId and titleId keep the Id suffix as part of
         * their R names.
         */
        public static final int descriptionId = R.id.descriptionId;
        public static final int detailText = R.id.detailText;
        public static final int distance_text = R.id.distance_text;
        public static final int divider = R.id.divider;
        public static final int drawer_layout = R.id.drawer_layout;
        public static final int drawer_list = R.id.drawer_list;
        public static final int eulaContainer = R.id.eulaContainer;
        /**
         * fragmentContainer, content_container, content_frame and childContainer are four
         * different ids, so a fragment transaction must name the one its layout declares.
         */
        public static final int fragmentContainer = R.id.fragmentContainer;
        public static final int headerButton = R.id.headerButton;
        public static final int headerTitle = R.id.headerTitle;
        public static final int header_layout = R.id.header_layout;
        public static final int header_view = R.id.header_view;
        /**
         * hintText and hint_text are separate ids, as are statusText and status_text, and
         * subPageHeader and sub_page_header.
         */
        public static final int hintContainer = R.id.hintContainer;
        public static final int hintText = R.id.hintText;
        public static final int hint_text = R.id.hint_text;
        public static final int info_text = R.id.info_text;
        public static final int info_view = R.id.info_view;
        public static final int itemText = R.id.itemText;
        /**
         * left_scroll_area, left_scroll_arrow and their right_ counterparts are four distinct ids.
         */
        public static final int left_scroll_area = R.id.left_scroll_area;
        public static final int left_scroll_arrow = R.id.left_scroll_arrow;
        public static final int login_item = R.id.login_item;
        public static final int login_list = R.id.login_list;
        public static final int map_image = R.id.map_image;
        public static final int map_placeholder = R.id.map_placeholder;
        public static final int map_view = R.id.map_view;
        public static final int menu_button = R.id.menu_button;
        /**
         * Like every id here, these make findViewById return null when called on a layout that
         * does not declare them.
         */
        public static final int modalBackButton = R.id.modalBackButton;
        public static final int modalExportButton = R.id.modalExportButton;
        public static final int modalTitle = R.id.modalTitle;
        public static final int modalWebView = R.id.modalWebView;
        public static final int name_text = R.id.name_text;
        public static final int navigate_button = R.id.navigate_button;
        public static final int navigate_layout = R.id.navigate_layout;
        public static final int navigationBack = R.id.navigationBack;
        public static final int navigationNext = R.id.navigationNext;
        public static final int navigationTitle = R.id.navigationTitle;
        public static final int notes_edit = R.id.notes_edit;
        public static final int overlay_image = R.id.overlay_image;
        public static final int pageText = R.id.pageText;
        public static final int page_title = R.id.page_title;
        public static final int permissionIconId = R.id.permissionIconId;
        public static final int privacy_close = R.id.privacy_close;
        public static final int privacy_web_view = R.id.privacy_web_view;
        public static final int progress_bar = R.id.progress_bar;
        public static final int regionHeader = R.id.regionHeader;
        public static final int regionIcon = R.id.regionIcon;
        public static final int regionList = R.id.regionList;
        public static final int regionName = R.id.regionName;
        public static final int regionNote = R.id.regionNote;
        public static final int right_scroll_area = R.id.right_scroll_area;
        public static final int right_scroll_arrow = R.id.right_scroll_arrow;
        public static final int sectionArrow = R.id.sectionArrow;
        public static final int sectionTitle = R.id.sectionTitle;
        public static final int set_position_button = R.id.set_position_button;
        public static final int settingsButton = R.id.settingsButton;
        public static final int settingsLink = R.id.settingsLink;
        public static final int settingsList = R.id.settingsList;
        public static final int setupBottomOverlay = R.id.setupBottomOverlay;
        public static final int setupNavigationBar = R.id.setupNavigationBar;
        public static final int setupOverlay = R.id.setupOverlay;
        public static final int setupPager = R.id.setupPager;
        public static final int slideBackground = R.id.slideBackground;
        public static final int slideForeground = R.id.slideForeground;
        public static final int statusIconId = R.id.statusIconId;
        public static final int statusText = R.id.statusText;
        public static final int status_icon = R.id.status_icon;
        public static final int status_text = R.id.status_text;
        public static final int subPageHeader = R.id.subPageHeader;
        public static final int sub_page_header = R.id.sub_page_header;
        public static final int time_text = R.id.time_text;
        /**
         * title, titleId and titleText are three separate ids.
         */
        public static final int title = R.id.title;
        public static final int titleId = R.id.titleId;
        public static final int titleText = R.id.titleText;
        public static final int vehicle_app_icon = R.id.vehicle_app_icon;
        public static final int vehicle_app_item = R.id.vehicle_app_item;
        public static final int vehicle_app_name = R.id.vehicle_app_name;
        public static final int vehicle_apps_first_row = R.id.vehicle_apps_first_row;
        public static final int vehicle_apps_second_row = R.id.vehicle_apps_second_row;
        public static final int vehicle_layout_page_indicator = R.id.vehicle_layout_page_indicator;
        public static final int vehicle_layout_pager = R.id.vehicle_layout_pager;
        public static final int welcome_continue = R.id.welcome_continue;
        public static final int welcome_privacy = R.id.welcome_privacy;
        public static final int welcome_subtitle = R.id.welcome_subtitle;
        public static final int welcome_title = R.id.welcome_title;
        public static final int whitelistCheckBox = R.id.whitelistCheckBox;
        public static final int wifiHeader = R.id.wifiHeader;
        public static final int wifiSection = R.id.wifiSection;
        /**
         * notes_text sits after the alphabetical run; the order of fields in this class has no
         * effect on their values.
         */
        public static final int notes_text = R.id.notes_text;
    }

    /**
     * Layout ids for setContentView or LayoutInflater.inflate.
     */
    public static final class LayoutRes {
        /**
         * The activity layouts carry an activity_ prefix in R and a camelCase name here.
         */
        public static final int activityInitialSetup = R.layout.activity_initial_setup;
        public static final int activityModalHtml = R.layout.activity_modal_html;
        public static final int activityModalRegionChange = R.layout.activity_modal_region_change;
        public static final int activityServiceControl = R.layout.activity_service_control;
        public static final int activitySplashScreen = R.layout.activity_splash_screen;
        public static final int checkableListItem = R.layout.checkable_list_item;
        public static final int fragmentAppSettings = R.layout.fragment_app_settings;
        public static final int fragmentDisconnected = R.layout.fragment_disconnected;
        public static final int fragmentHelp = R.layout.fragment_help;
        public static final int fragmentKeyboards = R.layout.fragment_keyboards;
        public static final int fragmentNameOrder = R.layout.fragment_name_order;
        public static final int fragmentRegionList = R.layout.fragment_region_list;
        public static final int fragmentRegionListWithSwitch = R.layout.fragment_region_list_with_switch;
        /**
         * fragment_launcher, fragment_vehicle_finder and fragment_vehicle_layout keep underscore
         * names, unlike the camelCase fragment entries above.
         */
        public static final int fragment_launcher = R.layout.fragment_launcher;
        public static final int fragment_vehicle_finder = R.layout.fragment_vehicle_finder;
        public static final int fragment_vehicle_layout = R.layout.fragment_vehicle_layout;
        public static final int itemRegion = R.layout.item_region;
        public static final int item_vehicle_app = R.layout.item_vehicle_app;
        public static final int launcher_banner = R.layout.launcher_banner;
        public static final int launcher_privacy = R.layout.launcher_privacy;
        public static final int launcher_welcome = R.layout.launcher_welcome;
        public static final int navigationBar = R.layout.navigation_bar;
        public static final int permissionRequestLayout = R.layout.permission_request_layout;
        public static final int settingsListItem = R.layout.settings_list_item;
        public static final int vehicle_finder_info = R.layout.vehicle_finder_info;
        public static final int vehicle_layout_page = R.layout.vehicle_layout_page;
        public static final int vehicle_notes_fragment = R.layout.vehicle_notes_fragment;
        /**
         * The three web_app_login entries are distinct layouts.
         */
        public static final int web_app_login_item_view = R.layout.web_app_login_item_view;
        public static final int web_app_login_list_item = R.layout.web_app_login_list_item;
        public static final int web_app_login_page = R.layout.web_app_login_page;
    }

    /**
     * Raw resource ids, opened as byte streams with Resources.openRawResource; decoding the
     * content is left to the reader.
     */
    public static final class RawRes {
        public static final int appDescription = R.raw.app_description;
        public static final int dataProtection = R.raw.data_protection;
        public static final int eula = R.raw.eula;
        public static final int legalNotices = R.raw.legal_notices;
        public static final int oss = R.raw.oss;
        /**
         * privacy_content keeps R's underscore name, unlike the other raw entries.
         */
        public static final int privacy_content = R.raw.privacy_content;
        public static final int thirdPartyContent = R.raw.third_party_content;
    }

    /**
     * String ids for getString. Where a string has format arguments, they are passed as extra
     * getString arguments, as MySpinApplication does with statusConnected.
     */
    public static final class StringRes {
        public static final int activityTitle = R.string.activityTitle;
        public static final int address_not_available = R.string.address_not_available;
        public static final int appDescriptionTitle = R.string.appDescriptionTitle;
        public static final int appName = R.string.appName;
        public static final int appSettingsTitle = R.string.appSettingsTitle;
        public static final int back_message = R.string.back_message;
        public static final int back_title = R.string.back_title;
        public static final int banner_text_argument = R.string.banner_text_argument;
        public static final int banner_text_format = R.string.banner_text_format;
        public static final int bluetoothHeaderText = R.string.bluetoothHeaderText;
        public static final int bluetoothSectionLauncherText = R.string.bluetoothSectionLauncherText;
        public static final int bluetoothSectionText = R.string.bluetoothSectionText;
        public static final int cancel = R.string.cancel;
        public static final int chinaRegionNote = R.string.chinaRegionNote;
        public static final int connectionTitle = R.string.connectionTitle;
        /**
         * The connectivityState entries are separate strings; choosing one for a given state is
         * left to the caller.
         */
        public static final int connectivityStateBtConnected = R.string.connectivityStateBtConnected;
        public static final int connectivityStateBtDisabled = R.string.connectivityStateBtDisabled;
        public static final int connectivityStateBtDisconnected = R.string.connectivityStateBtDisconnected;
        public static final int connectivityStateBtNotPaired = R.string.connectivityStateBtNotPaired;
        public static final int connectivityStateConnected = R.string.connectivityStateConnected;
        public static final int connectivityStateConnectedDetail = R.string.connectivityStateConnectedDetail;
        public static final int connectivityStateError = R.string.connectivityStateError;
        public static final int connectivityStateLocationAccessDisabled = R.string.connectivityStateLocationAccessDisabled;
        public static final int connectivityStateLocationPermissionMissing = R.string.connectivityStateLocationPermissionMissing;
        public static final int connectivityStateSystemWindowPermissionMissing = R.string.connectivityStateSystemWindowPermissionMissing;
        public static final int connectivityStateWlanConnecting = R.string.connectivityStateWlanConnecting;
        public static final int connectivityStateWlanDisabled = R.string.connectivityStateWlanDisabled;
        public static final int countryAppsTitle = R.string.countryAppsTitle;
        public static final int dataProtectionTitle = R.string.dataProtectionTitle;
        public static final int defaultAppTitle = R.string.defaultAppTitle;
        public static final int defaultAutoStartDeviceName = R.string.defaultAutoStartDeviceName;
        public static final int defaultDeviceName = R.string.defaultDeviceName;
        public static final int dialog_cancel = R.string.dialog_cancel;
        public static final int eulaTitle = R.string.eulaTitle;
        public static final int exitDialogMessage = R.string.exitDialogMessage;
        public static final int exitDialogTitle = R.string.exitDialogTitle;
        public static final int finishTitle = R.string.finishTitle;
        public static final int finishVehicleModeTitle = R.string.finishVehicleModeTitle;
        public static final int fossInformationTitle = R.string.fossInformationTitle;
        public static final int gps_disabled_message = R.string.gps_disabled_message;
        public static final int gps_disabled_title = R.string.gps_disabled_title;
        public static final int helpPageText = R.string.helpPageText;
        public static final int helpTargetName = R.string.helpTargetName;
        public static final int helpTitle = R.string.helpTitle;
        public static final int keyboardNotInstalled = R.string.keyboardNotInstalled;
        public static final int launcherName = R.string.launcherName;
        public static final int legalNoticeTitle = R.string.legalNoticeTitle;
        /**
         * locationPermissionMessage and location_permission_message are separate strings, as are
         * the two title entries that follow.
         */
        public static final int locationPermissionMessage = R.string.locationPermissionMessage;
        public static final int locationPermissionTitle = R.string.locationPermissionTitle;
        public static final int location_permission_message = R.string.location_permission_message;
        public static final int location_permission_title = R.string.location_permission_title;
        public static final int logout_dialog_confirm = R.string.logout_dialog_confirm;
        public static final int logout_dialog_message = R.string.logout_dialog_message;
        public static final int logout_dialog_title = R.string.logout_dialog_title;
        public static final int nameOrderHelper = R.string.nameOrderHelper;
        public static final int nameOrderTitle = R.string.nameOrderTitle;
        public static final int newAppsDialogCancel = R.string.newAppsDialogCancel;
        public static final int newAppsDialogConfirm = R.string.newAppsDialogConfirm;
        public static final int newAppsDialogMessage = R.string.newAppsDialogMessage;
        public static final int newAppsDialogTitle = R.string.newAppsDialogTitle;
        public static final int noDefaultApp = R.string.noDefaultApp;
        public static final int okButton = R.string.okButton;
        public static final int open_settings = R.string.open_settings;
        public static final int overlayMessage = R.string.overlayMessage;
        public static final int overlayTitle = R.string.overlayTitle;
        public static final int regionNotSupportedMessage = R.string.regionNotSupportedMessage;
        public static final int regionNotSupportedTitle = R.string.regionNotSupportedTitle;
        public static final int regionTitle = R.string.regionTitle;
        public static final int relocate_vehicle_cancel = R.string.relocate_vehicle_cancel;
        public static final int relocate_vehicle_confirm = R.string.relocate_vehicle_confirm;
        public static final int relocate_vehicle_message = R.string.relocate_vehicle_message;
        public static final int relocate_vehicle_title = R.string.relocate_vehicle_title;
        public static final int retry = R.string.retry;
        public static final int settingsButton = R.string.settingsButton;
        public static final int settingsMessage = R.string.settingsMessage;
        public static final int settingsTitle = R.string.settingsTitle;
        public static final int statusActionRequired = R.string.statusActionRequired;
        /**
         * Takes one argument, which is filled with the app name when the launcher notification is
         * built.
         */
        public static final int statusConnected = R.string.statusConnected;
        public static final int statusError = R.string.statusError;
        public static final int statusInitial = R.string.statusInitial;
        public static final int status_logged_in_partially = R.string.status_logged_in_partially;
        public static final int status_logged_out = R.string.status_logged_out;
        public static final int status_login_recommended = R.string.status_login_recommended;
        public static final int status_login_required = R.string.status_login_required;
        public static final int status_refresh_needed = R.string.status_refresh_needed;
        public static final int termsOfUseTitle = R.string.termsOfUseTitle;
        public static final int thirdPartyContentTitle = R.string.thirdPartyContentTitle;
        /**
         * unknownVehicleAddress and unknown_address are two different strings, and
         * address_not_available is a third.
         */
        public static final int unknownVehicleAddress = R.string.unknownVehicleAddress;
        public static final int unknown_address = R.string.unknown_address;
        public static final int updateErrorMessage = R.string.updateErrorMessage;
        public static final int updateErrorTitle = R.string.updateErrorTitle;
        public static final int usageExpiredMessage = R.string.usageExpiredMessage;
        public static final int usageExpiredTitle = R.string.usageExpiredTitle;
        public static final int vehicle_finder_title = R.string.vehicle_finder_title;
        public static final int vehicle_notes_title = R.string.vehicle_notes_title;
        public static final int web_app_login_info = R.string.web_app_login_info;
        public static final int web_app_login_title = R.string.web_app_login_title;
        public static final int welcome_subtitle = R.string.welcome_subtitle;
        public static final int welcome_title = R.string.welcome_title;
        public static final int wifiHeaderText = R.string.wifiHeaderText;
        public static final int wifiSectionText = R.string.wifiSectionText;
    }

    /**
     * Styleable data: permissionRequestStyleable is the attribute array passed to
     * obtainStyledAttributes, and the three int fields are indices into the TypedArray that call
     * returns, not attribute ids.
     */
    public static final class StyleableRes {
        /**
         * descriptionAttr, rationaleAttr and titleAttr map to the PermissionRequestView attributes
         * with the same suffixes.
         */
        public static final int descriptionAttr = R.styleable.PermissionRequestView_descriptionAttr;
        /**
         * The field holds a reference to R's array itself, so writing into it changes R's copy
         * too.
         */
        public static final int[] permissionRequestStyleable = R.styleable.PermissionRequestView;
        public static final int rationaleAttr = R.styleable.PermissionRequestView_rationaleAttr;
        public static final int titleAttr = R.styleable.PermissionRequestView_titleAttr;
    }

    /**
     * Despite the class name, most entries are R.color ids, read with ContextCompat.getColor. Only
     * introPageStyle, launcherTheme, modalActivity and setupPageStyle are R.style ids.
     */
    public static final class StyleRes {
        /**
         * breadCrumbActiveAlpha and breadCrumbInactiveAlpha are color resources, so they are read
         * as colors, not as floats.
         */
        public static final int breadCrumbActiveAlpha = R.color.breadCrumbActiveAlpha;
        public static final int breadCrumbHighlight = R.color.breadCrumbHighlight;
        public static final int breadCrumbInactiveAlpha = R.color.breadCrumbInactiveAlpha;
        public static final int drawer_scrim = R.color.drawer_scrim;
        /**
         * These style ids go to setTheme, a ContextThemeWrapper or a view's style.
         */
        public static final int introPageStyle = R.style.introPageStyle;
        public static final int launcherTheme = R.style.launcherTheme;
        public static final int modalActivity = R.style.modalActivity;
        public static final int navigationBarBackground = R.color.navigationBarBackground;
        public static final int privacy_background = R.color.privacy_background;
        public static final int progress_color = R.color.progress_color;
        public static final int setupPageStyle = R.style.setupPageStyle;
    }
}
