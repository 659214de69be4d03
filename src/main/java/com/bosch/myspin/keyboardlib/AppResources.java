/*
 * Gives the car screens, dialogs and virtual apps one place to look up generated resource ids,
 * grouped into nested holder classes by resource type and naming style. Every field is copied from
 * the matching R field when its holder class is first used, so the values always equal the
 * generated ids and follow them when resources are regenerated. Several holders give a second name
 * to the same resource, and some field names differ from the resource they point at, so the R
 * field on the right of each line, not the field name, decides what gets loaded.
 */
package com.bosch.myspin.keyboardlib;

import com.bosch.myspin.disconnected.R;

/**
 * Resource ids of the car screens, dialogs and virtual apps, under the names the code uses.
 * Each field is the generated {@link R} value.
 */
public final class AppResources {

    /**
     * Each value is an R.anim id and is passed to APIs such as AnimationUtils.loadAnimation, not
     * used as a duration or a flag. The ltr and rtl variants are four separate resources, and
     * nothing here chooses between them for the current layout direction.
     */
    public static final class anim {
        public static final int enter_ltr = R.anim.enter_ltr;
        public static final int enter_rtl = R.anim.enter_rtl;
        public static final int exit_ltr = R.anim.exit_ltr;
        public static final int exit_rtl = R.anim.exit_rtl;
    }

    /**
     * An R.array id; whether its entries are read as strings or as a typed array depends on what
     * the array resource holds, which this class does not fix.
     */
    public static final class array {
        public static final int sidebar_virtual_apps = R.array.sidebar_virtual_apps;
    }

    /**
     * These are color resource ids, not ARGB values: resolve them with Resources.getColor or
     * ContextCompat.getColor before handing them to a paint or a view, because the id itself is
     * not a color.
     */
    public static final class color {
        public static final int arrow_button = R.color.arrow_button;
        public static final int destination_text = R.color.destination_text;
        public static final int empty_text = R.color.empty_text;
        public static final int focus_highlight = R.color.focus_highlight;
        /**
         * initialsBackground and initials_background are two names for one id, and so are
         * initialsText and initials_text below. They compare equal, so either name works, but
         * pointing one at another resource does not move the other.
         */
        public static final int initialsBackground = R.color.initials_background;
        public static final int initialsText = R.color.initials_text;
        public static final int initials_background = R.color.initials_background;
        public static final int initials_text = R.color.initials_text;
        public static final int list_header = R.color.list_header;
        /**
         * primary and secondary are ordinary color ids; Colors.SECONDARY_TEXT further down is a
         * separate resource, R.color.secondary_text, not this secondary.
         */
        public static final int primary = R.color.primary;
        public static final int remove_button = R.color.remove_button;
        public static final int scrollbar_thumb = R.color.scrollbar_thumb;
        public static final int secondary = R.color.secondary;
        public static final int sidebar_background = R.color.sidebar_background;
        public static final int title_text = R.color.title_text;
    }

    /**
     * ColorIds holds more color ids in another naming style; ACCENT_COLOR here and Colors.ACCENT
     * below both hold R.color.accent, so they are the same int.
     */
    public static final class ColorIds {
        public static final int ACCENT_COLOR = R.color.accent;
        public static final int SELECTION_BACKGROUND = R.color.selection_background;
        public static final int arrow_color = R.color.arrow_color;
        public static final int maps_dialog_button_text = R.color.maps_dialog_button_text;
        public static final int maps_keyboard_button_background = R.color.maps_keyboard_button_background;
        public static final int maps_scroll_thumb = R.color.maps_scroll_thumb;
        public static final int maps_search_hint_text = R.color.maps_search_hint_text;
        public static final int maps_text = R.color.maps_text;
    }

    /**
     * Colors.EMPTY_TEXT and color.empty_text share R.color.empty_text, so changing that resource
     * affects every screen that uses either name.
     */
    public static final class Colors {
        public static final int ACCENT = R.color.accent;
        public static final int BACKGROUND = R.color.background;
        public static final int EMPTY_TEXT = R.color.empty_text;
        public static final int SECONDARY_TEXT = R.color.secondary_text;
        public static final int THUMB = R.color.thumb;
    }

    /**
     * Dimension resource ids; the pixel size comes from Resources.getDimensionPixelSize or
     * getDimension at the current density, so none of these field values is a size in itself.
     */
    public static final class dimen {
        public static final int arrow_button_diameter = R.dimen.arrow_button_diameter;
        public static final int arrow_button_margin = R.dimen.arrow_button_margin;
        /**
         * dialogWidth keeps the resource's camelCase name, while initialsTextSize and
         * initials_text_size below both map to R.dimen.initials_text_size.
         */
        public static final int dialogWidth = R.dimen.dialogWidth;
        public static final int header_padding = R.dimen.header_padding;
        public static final int initialsTextSize = R.dimen.initials_text_size;
        public static final int initials_text_size = R.dimen.initials_text_size;
        public static final int pager_page_margin = R.dimen.pager_page_margin;
        public static final int search_margin_end = R.dimen.search_margin_end;
        public static final int seek_bar_padding = R.dimen.seek_bar_padding;
        public static final int seek_bar_thumb_size = R.dimen.seek_bar_thumb_size;
        public static final int sidebar_icon_padding = R.dimen.sidebar_icon_padding;
        public static final int text_size = R.dimen.text_size;
    }

    /**
     * DimenIds.empty_text_size and Dimens.EMPTY_TEXT_SIZE both hold R.dimen.empty_text_size, so
     * the two holders resolve to the same size.
     */
    public static final class DimenIds {
        public static final int ENTRY_PADDING = R.dimen.entry_padding;
        public static final int IMAGE_PADDING_END = R.dimen.image_padding_end;
        public static final int arrow_inset = R.dimen.arrow_inset;
        public static final int arrow_size = R.dimen.arrow_size;
        public static final int artist_text_size = R.dimen.artist_text_size;
        public static final int empty_text_size = R.dimen.empty_text_size;
        public static final int seek_bar_padding_top = R.dimen.seek_bar_padding_top;
        public static final int title_text_size = R.dimen.title_text_size;
    }

    /**
     * ARROW_HEIGHT and ARROW_WIDTH are separate resources that are read independently;
     * DimenIds.arrow_size is yet another id and is not derived from them.
     */
    public static final class Dimens {
        public static final int ARROW_HEIGHT = R.dimen.arrow_height;
        public static final int ARROW_WIDTH = R.dimen.arrow_width;
        public static final int EMPTY_TEXT_SIZE = R.dimen.empty_text_size;
    }

    /**
     * Drawable resource ids, loaded with ContextCompat.getDrawable or set through
     * ImageView.setImageResource.
     */
    public static final class drawable {
        public static final int contacts_icon = R.drawable.contacts_icon;
        public static final int contacts_icon_background = R.drawable.contacts_icon_background;
        /**
         * defaultContactPhoto is the one name here that differs from its resource; it and
         * default_avatar are the same id.
         */
        public static final int defaultContactPhoto = R.drawable.default_avatar;
        public static final int default_avatar = R.drawable.default_avatar;
        public static final int home_background = R.drawable.home_background;
        public static final int menu_arrow_background = R.drawable.menu_arrow_background;
        public static final int sidebar_empty_slot = R.drawable.sidebar_empty_slot;
        public static final int sidebar_placeholder = R.drawable.sidebar_placeholder;
    }

    /**
     * The upper-case names point at media_* drawables: ALBUMS_ICON equals media_albums,
     * ARTISTS_ICON equals media_artists, and the same holds for FOLDER, PLAYLISTS and SONGS. A
     * view given one name therefore matches a check made against the other.
     */
    public static final class DrawableIds {
        public static final int ALBUMS_ICON = R.drawable.media_albums;
        public static final int ARROW_ICON = R.drawable.arrow_icon;
        public static final int ARTISTS_ICON = R.drawable.media_artists;
        public static final int FOLDER_ICON = R.drawable.media_folder;
        public static final int PLAYLISTS_ICON = R.drawable.media_playlists;
        public static final int POPUP_BACKGROUND = R.drawable.popup_background;
        public static final int RECENTS_BACKGROUND = R.drawable.recents_background;
        public static final int RECENTS_ICON = R.drawable.recents_icon;
        public static final int SONGS_ICON = R.drawable.media_songs;
        /**
         * The default* and virtual* icons are separate drawables for each app type, so replacing a
         * default icon leaves the matching virtual one untouched.
         */
        public static final int defaultCalendarIcon = R.drawable.default_calendar_icon;
        public static final int defaultContactsIcon = R.drawable.default_contacts_icon;
        public static final int defaultMapsIcon = R.drawable.default_maps_icon;
        public static final int defaultMusicIcon = R.drawable.default_music_icon;
        public static final int default_album_art = R.drawable.default_album_art;
        /**
         * The two clear-button backgrounds are distinct resources; which one a view gets is
         * decided by the caller, not here.
         */
        public static final int maps_clear_button_background = R.drawable.maps_clear_button_background;
        public static final int maps_clear_button_background_alt = R.drawable.maps_clear_button_background_alt;
        public static final int maps_focus_background = R.drawable.maps_focus_background;
        public static final int maps_header_icon = R.drawable.maps_header_icon;
        public static final int maps_header_icon_background = R.drawable.maps_header_icon_background;
        public static final int maps_keyboard_button = R.drawable.maps_keyboard_button;
        public static final int media_albums = R.drawable.media_albums;
        public static final int media_artists = R.drawable.media_artists;
        public static final int media_folder = R.drawable.media_folder;
        public static final int media_now_playing = R.drawable.media_now_playing;
        public static final int media_playlists = R.drawable.media_playlists;
        public static final int media_songs = R.drawable.media_songs;
        public static final int nextIcon = R.drawable.next_icon;
        public static final int notificationIcon = R.drawable.notification_icon;
        public static final int pauseIcon = R.drawable.pause_icon;
        public static final int playIcon = R.drawable.play_icon;
        public static final int previousIcon = R.drawable.previous_icon;
        public static final int virtualCalendarIcon = R.drawable.virtual_calendar_icon;
        public static final int virtualContactsIcon = R.drawable.virtual_contacts_icon;
        public static final int virtualDialerIcon = R.drawable.virtual_dialer_icon;
        public static final int virtualMapsIcon = R.drawable.virtual_maps_icon;
        public static final int virtualMusicIcon = R.drawable.virtual_music_icon;
    }

    /**
     * Font resource ids, resolved to a Typeface with ResourcesCompat.getFont, or with
     * Resources.getFont from API 26 on; initialsFont maps to R.font.initials_font.
     */
    public static final class font {
        public static final int initialsFont = R.font.initials_font;
    }

    /**
     * Fonts.MAIN refers to R.font.main and has no tie to font.initialsFont.
     */
    public static final class Fonts {
        public static final int MAIN = R.font.main;
    }

    /**
     * View ids for findViewById on inflated layouts. A lookup returns null when no view with that
     * id is in the hierarchy searched, so an id listed here does not promise the view exists on
     * every screen.
     */
    public static final class id {
        public static final int app_grid = R.id.app_grid;
        public static final int app_icon = R.id.app_icon;
        public static final int app_name = R.id.app_name;
        public static final int artist_text = R.id.artist_text;
        public static final int avatar = R.id.avatar;
        public static final int back_button = R.id.back_button;
        public static final int back_button_spacer = R.id.back_button_spacer;
        /**
         * buttonBar, firstButton and secondButton keep camelCase resource names; because each
         * right-hand side must match an R field exactly, renaming a resource breaks compilation
         * here until the reference is updated.
         */
        public static final int buttonBar = R.id.buttonBar;
        public static final int clear_button = R.id.clear_button;
        public static final int contacts_list = R.id.contacts_list;
        public static final int content = R.id.content;
        /**
         * contentStub and content_stub are two different ids, not aliases; a lookup for one will
         * not find a view that carries the other.
         */
        public static final int contentStub = R.id.contentStub;
        public static final int content_stub = R.id.content_stub;
        public static final int cover_image = R.id.cover_image;
        public static final int destination_label = R.id.destination_label;
        public static final int details_list = R.id.details_list;
        public static final int dummy_lane = R.id.dummy_lane;
        public static final int elapsed_time_text = R.id.elapsed_time_text;
        public static final int empty_view = R.id.empty_view;
        public static final int favorite_button = R.id.favorite_button;
        public static final int firstButton = R.id.firstButton;
        public static final int follow_button = R.id.follow_button;
        public static final int fragment_container = R.id.fragment_container;
        public static final int happy_progress_bar = R.id.happy_progress_bar;
        public static final int header = R.id.header;
        public static final int header_description = R.id.header_description;
        public static final int header_title = R.id.header_title;
        public static final int hint = R.id.hint;
        public static final int hint_button = R.id.hint_button;
        public static final int icon = R.id.icon;
        public static final int info_panel = R.id.info_panel;
        public static final int keyboard_button = R.id.keyboard_button;
        public static final int list = R.id.list;
        public static final int listWrapper = R.id.listWrapper;
        public static final int loading_indicator = R.id.loading_indicator;
        public static final int locate_button = R.id.locate_button;
        public static final int main_container = R.id.main_container;
        public static final int map_container = R.id.map_container;
        public static final int map_type_button = R.id.map_type_button;
        public static final int menu_arrow = R.id.menu_arrow;
        public static final int next_button = R.id.next_button;
        public static final int overlay_view = R.id.overlay_view;
        public static final int page_indicator = R.id.page_indicator;
        public static final int pager = R.id.pager;
        public static final int play_pause_button = R.id.play_pause_button;
        public static final int popup_menu = R.id.popup_menu;
        public static final int previous_button = R.id.previous_button;
        public static final int progress_bar_album_art = R.id.progress_bar_album_art;
        public static final int progress_bar_progress = R.id.progress_bar_progress;
        public static final int progress_bar_text = R.id.progress_bar_text;
        public static final int queue_button = R.id.queue_button;
        public static final int row_accessory = R.id.row_accessory;
        public static final int row_description = R.id.row_description;
        public static final int row_title = R.id.row_title;
        /**
         * scrollBar and scroll_bar are likewise two distinct ids.
         */
        public static final int scrollBar = R.id.scrollBar;
        public static final int scroll_bar = R.id.scroll_bar;
        public static final int search_button = R.id.search_button;
        public static final int search_container = R.id.search_container;
        public static final int search_edit = R.id.search_edit;
        public static final int search_focus_frame = R.id.search_focus_frame;
        public static final int secondButton = R.id.secondButton;
        public static final int seek_bar = R.id.seek_bar;
        public static final int selected_menu_entry = R.id.selected_menu_entry;
        public static final int shuffle_button = R.id.shuffle_button;
        public static final int sidebar = R.id.sidebar;
        public static final int text = R.id.text;
        public static final int title = R.id.title;
        public static final int title_text = R.id.title_text;
        public static final int total_time_text = R.id.total_time_text;
        public static final int view_pager = R.id.view_pager;
        public static final int zoom_in_button = R.id.zoom_in_button;
        public static final int zoom_out_button = R.id.zoom_out_button;
        public static final int header_icon = R.id.header_icon;
        public static final int header_extra = R.id.header_extra;
        public static final int anchor_view = R.id.anchor_view;
        public static final int voice_button = R.id.voice_button;
    }

    /**
     * Ids repeats some view ids under upper-case names: LIST, LOADING_INDICATOR and NEXT_BUTTON
     * equal id.list, id.loading_indicator and id.next_button, while PREV_BUTTON is
     * R.id.prev_button and differs from id.previous_button.
     */
    public static final class Ids {
        public static final int DIALER_STUB = R.id.dialer_stub;
        public static final int EMPTY_SPACER = R.id.empty_spacer;
        public static final int EMPTY_TEXT = R.id.empty_text;
        public static final int LIST = R.id.list;
        public static final int LOADING_INDICATOR = R.id.loading_indicator;
        public static final int MODE_TEXT = R.id.mode_text;
        public static final int NEXT_BUTTON = R.id.next_button;
        public static final int PREV_BUTTON = R.id.prev_button;
        public static final int SEARCH_TEXT = R.id.search_text;
    }

    /**
     * Integer resource ids read with Resources.getInteger; Integers.GRID_COLUMNS and GRID_ROWS
     * below hold the same two ids, so both holders give the same grid size for a given
     * configuration.
     */
    public static final class integer {
        public static final int grid_columns = R.integer.grid_columns;
        public static final int grid_rows = R.integer.grid_rows;
    }

    public static final class Integers {
        public static final int GRID_COLUMNS = R.integer.grid_columns;
        public static final int GRID_ROWS = R.integer.grid_rows;
    }

    /**
     * Layout ids for LayoutInflater.inflate or setContentView; the camelCase fields map to
     * snake_case resources, for example customContent to R.layout.custom_content and
     * oneButtonDialog to R.layout.one_button_dialog.
     */
    public static final class layout {
        public static final int activity_music = R.layout.activity_music;
        public static final int app_item = R.layout.app_item;
        public static final int connected_mode = R.layout.connected_mode;
        public static final int contact_detail_header = R.layout.contact_detail_header;
        public static final int contact_detail_item = R.layout.contact_detail_item;
        public static final int contacts_moving_content = R.layout.contacts_moving_content;
        public static final int customContent = R.layout.custom_content;
        public static final int favorites_button = R.layout.favorites_button;
        public static final int fragment_maps_main = R.layout.fragment_maps_main;
        public static final int fragment_playback_controls = R.layout.fragment_playback_controls;
        public static final int home_fragment = R.layout.home_fragment;
        public static final int launch_page = R.layout.launch_page;
        public static final int listContent = R.layout.list_content;
        public static final int oneButtonDialog = R.layout.one_button_dialog;
        public static final int search_button = R.layout.search_button;
        public static final int search_header = R.layout.search_header;
        public static final int sidebar_narrow = R.layout.sidebar_narrow;
        public static final int sidebar_wide = R.layout.sidebar_wide;
        public static final int textContent = R.layout.text_content;
        public static final int titleDialog = R.layout.title_dialog;
        public static final int twoButtonDialog = R.layout.two_button_dialog;
        public static final int view_happy_progress_bar = R.layout.view_happy_progress_bar;
        public static final int list_fragment = R.layout.list_fragment;
        public static final int scrollable_list_fragment = R.layout.scrollable_list_fragment;
        public static final int music_list_fragment = R.layout.music_list_fragment;
        public static final int music_list_item = R.layout.music_list_item;
    }

    /**
     * LayoutIds mixes an upper-case alias, MENU_ENTRY_LAYOUT for R.layout.menu_entry, with two
     * fields named exactly like their resources.
     */
    public static final class LayoutIds {
        public static final int MENU_ENTRY_LAYOUT = R.layout.menu_entry;
        public static final int compact_now_playing = R.layout.compact_now_playing;
        public static final int full_now_playing = R.layout.full_now_playing;
    }

    /**
     * Layouts.DIALER_STUB is a layout id, while Ids.DIALER_STUB is R.id.dialer_stub, a view id;
     * they share a name but are different resource types and cannot stand in for each other.
     */
    public static final class Layouts {
        public static final int ADDRESS_COMPACT_ITEM = R.layout.address_compact_item;
        public static final int ADDRESS_ITEM = R.layout.address_item;
        public static final int DIALER_STUB = R.layout.dialer_stub;
        public static final int MODE_ITEM = R.layout.mode_item;
        public static final int SEARCH_ITEM = R.layout.search_item;
        public static final int SEARCH_ITEM_ACTIVE = R.layout.search_item_active;
    }

    /**
     * String resource ids resolved with Context.getString or set through TextView.setText(int);
     * each field holds the id, so concatenating it into text shows a number rather than the
     * string.
     */
    public static final class string {
        public static final int app_name = R.string.app_name;
        public static final int app_priority_not_supported = R.string.app_priority_not_supported;
        public static final int button_cancel = R.string.button_cancel;
        public static final int button_ok = R.string.button_ok;
        public static final int contacts_favorites_details_title = R.string.contacts_favorites_details_title;
        public static final int contacts_favorites_remove_button = R.string.contacts_favorites_remove_button;
        public static final int contacts_favorites_remove_message = R.string.contacts_favorites_remove_message;
        public static final int contacts_favorites_remove_title = R.string.contacts_favorites_remove_title;
        public static final int contacts_favorites_select_title = R.string.contacts_favorites_select_title;
        public static final int contacts_favorites_title = R.string.contacts_favorites_title;
        public static final int contacts_list_hint = R.string.contacts_list_hint;
        public static final int contacts_list_title = R.string.contacts_list_title;
        public static final int contacts_title = R.string.contacts_title;
        public static final int dialog_cancel = R.string.dialog_cancel;
        public static final int error_generic = R.string.error_generic;
        public static final int error_http = R.string.error_http;
        public static final int error_webview = R.string.error_webview;
        public static final int geocoding_failed = R.string.geocoding_failed;
        public static final int geocoding_in_progress = R.string.geocoding_in_progress;
        public static final int geocoding_wait = R.string.geocoding_wait;
        public static final int login_request_optional_button = R.string.login_request_optional_button;
        public static final int login_request_optional_message = R.string.login_request_optional_message;
        public static final int login_request_required_button = R.string.login_request_required_button;
        public static final int login_request_required_message = R.string.login_request_required_message;
        public static final int maloperation_confirm = R.string.maloperation_confirm;
        public static final int maloperation_message = R.string.maloperation_message;
        public static final int no_contacts = R.string.no_contacts;
        public static final int no_location_for_address = R.string.no_location_for_address;
        public static final int select_address = R.string.select_address;
        public static final int server_priority_not_supported = R.string.server_priority_not_supported;
        public static final int url_loaded_format = R.string.url_loaded_format;
        public static final int waiting_for_location = R.string.waiting_for_location;
    }

    /**
     * StringIds.dialog_cancel and string.dialog_cancel are the same id, while string.button_cancel
     * is a separate resource.
     */
    public static final class StringIds {
        public static final int dialog_cancel = R.string.dialog_cancel;
        public static final int favoritesPrefix = R.string.favoritesPrefix;
        public static final int maps_search_default_entry = R.string.maps_search_default_entry;
        public static final int maps_search_dialog_button = R.string.maps_search_dialog_button;
        public static final int maps_search_dialog_message = R.string.maps_search_dialog_message;
        public static final int maps_search_hint = R.string.maps_search_hint;
        public static final int maps_search_no_results = R.string.maps_search_no_results;
        public static final int maps_search_no_results_button = R.string.maps_search_no_results_button;
        public static final int maps_search_progress = R.string.maps_search_progress;
        public static final int maps_settings_title = R.string.maps_settings_title;
        public static final int media_category_albums = R.string.media_category_albums;
        public static final int media_category_artists = R.string.media_category_artists;
        public static final int media_category_playlists = R.string.media_category_playlists;
        public static final int media_category_songs = R.string.media_category_songs;
        public static final int nextLabel = R.string.nextLabel;
        public static final int pauseLabel = R.string.pauseLabel;
        public static final int playLabel = R.string.playLabel;
        public static final int previousLabel = R.string.previousLabel;
        public static final int music_notification_channel = R.string.music_notification_channel;
        public static final int music_action_shuffle = R.string.music_action_shuffle;
        public static final int music_action_favorite = R.string.music_action_favorite;
    }

    public static final class Strings {
        public static final int MODE_FOUR = R.string.mode_four;
        public static final int MODE_ONE = R.string.mode_one;
        public static final int MODE_TWO = R.string.mode_two;
        public static final int NO_CALLS_HINT = R.string.no_calls_hint;
        public static final int NO_RECENT_CALLS = R.string.no_recent_calls;
    }

    /**
     * Style resource ids, usable for example as the theme argument of a Dialog constructor;
     * StyleIds.maps_dialog below is one more style kept in its own class.
     */
    public static final class style {
        public static final int FramedTextDialog = R.style.FramedTextDialog;
        public static final int MessageDialog = R.style.MessageDialog;
        public static final int dialog = R.style.dialog;
    }

    /**
     * The int[] fields refer to the same array objects as R.styleable, not copies, and are passed
     * to obtainStyledAttributes; the int fields are positions in one of those arrays, used to read
     * the returned TypedArray. Both are regenerated together, so they stay consistent when
     * attributes are added or reordered.
     */
    public static final class Styleable {
        public static final int[] ScrollBar = R.styleable.ScrollBar;
        public static final int[] ScrollbarIndex = R.styleable.ScrollbarIndex;
        public static final int indexBackgroundColor = R.styleable.ScrollbarIndex_indexBackgroundColor;
        public static final int indexHeight = R.styleable.ScrollbarIndex_indexHeight;
        public static final int indexWidth = R.styleable.ScrollbarIndex_indexWidth;
        /**
         * minThumbLength, thumbColor and trackColor index the ScrollBar array, while
         * indexBackgroundColor, indexHeight, indexWidth and rtlSupported index ScrollbarIndex;
         * each index only has meaning against a TypedArray obtained from its own array.
         */
        public static final int minThumbLength = R.styleable.ScrollBar_minThumbLength;
        public static final int rtlSupported = R.styleable.ScrollbarIndex_rtlSupported;
        public static final int thumbColor = R.styleable.ScrollBar_thumbColor;
        public static final int trackColor = R.styleable.ScrollBar_trackColor;
    }

    /**
     * Same scheme as Styleable under R's own names: AppGridLayout_columns and AppGridLayout_rows
     * are indexes into the AppGridLayout array, and likewise for the other three attribute sets.
     */
    public static final class styleable {
        public static final int[] AppGridLayout = R.styleable.AppGridLayout;
        public static final int AppGridLayout_columns = R.styleable.AppGridLayout_columns;
        public static final int AppGridLayout_rows = R.styleable.AppGridLayout_rows;
        public static final int[] SidebarContainer = R.styleable.SidebarContainer;
        public static final int SidebarContainer_width = R.styleable.SidebarContainer_width;
        public static final int[] SidebarRecentAppsFragment = R.styleable.SidebarRecentAppsFragment;
        public static final int SidebarRecentAppsFragment_columns = R.styleable.SidebarRecentAppsFragment_columns;
        public static final int SidebarRecentAppsFragment_rows = R.styleable.SidebarRecentAppsFragment_rows;
        public static final int[] VehicleLayoutPageIndicator = R.styleable.VehicleLayoutPageIndicator;
        public static final int VehicleLayoutPageIndicator_activeColor = R.styleable.VehicleLayoutPageIndicator_activeColor;
        public static final int VehicleLayoutPageIndicator_fillInactive = R.styleable.VehicleLayoutPageIndicator_fillInactive;
        public static final int VehicleLayoutPageIndicator_inactiveColor = R.styleable.VehicleLayoutPageIndicator_inactiveColor;
        public static final int VehicleLayoutPageIndicator_indicatorSize = R.styleable.VehicleLayoutPageIndicator_indicatorSize;
        public static final int VehicleLayoutPageIndicator_indicatorSpace = R.styleable.VehicleLayoutPageIndicator_indicatorSpace;
        public static final int VehicleLayoutPageIndicator_shape = R.styleable.VehicleLayoutPageIndicator_shape;
        public static final int VehicleLayoutPageIndicator_showWidgetIndicator = R.styleable.VehicleLayoutPageIndicator_showWidgetIndicator;
    }

    /**
     * PROGRESS_VIEW is the attribute array and the other three are indexes into it; obtain the
     * TypedArray with PROGRESS_VIEW and recycle it after reading, as TypedArray requires.
     */
    public static final class StyleableIds {
        public static final int PROGRESS_COLOR = R.styleable.ProgressView_progressColor;
        public static final int PROGRESS_HEIGHT = R.styleable.ProgressView_progressHeight;
        public static final int PROGRESS_TRACK_COLOR = R.styleable.ProgressView_progressTrackColor;
        public static final int[] PROGRESS_VIEW = R.styleable.ProgressView;
    }

    public static final class StyleIds {
        public static final int maps_dialog = R.style.maps_dialog;
    }

    /**
     * The compact_ and full_ ids are separate resources even where the rest of the name matches,
     * such as compact_title and full_title, so a lookup for one never finds a view tagged with the
     * other.
     */
    public static final class ViewIds {
        public static final int ICON_VIEW = R.id.icon_view;
        public static final int TITLE_VIEW = R.id.title_view;
        public static final int compact_album_art = R.id.compact_album_art;
        public static final int compact_artist = R.id.compact_artist;
        public static final int compact_controls = R.id.compact_controls;
        public static final int compact_empty_text = R.id.compact_empty_text;
        public static final int compact_next = R.id.compact_next;
        public static final int compact_placeholder_slider = R.id.compact_placeholder_slider;
        public static final int compact_play_pause = R.id.compact_play_pause;
        public static final int compact_previous = R.id.compact_previous;
        public static final int compact_seek_bar = R.id.compact_seek_bar;
        public static final int compact_title = R.id.compact_title;
        public static final int full_album_art = R.id.full_album_art;
        public static final int full_artist = R.id.full_artist;
        public static final int full_duration = R.id.full_duration;
        public static final int full_elapsed = R.id.full_elapsed;
        public static final int full_play_pause = R.id.full_play_pause;
        public static final int full_queue = R.id.full_queue;
        public static final int full_seek_bar = R.id.full_seek_bar;
        public static final int full_skip_next = R.id.full_skip_next;
        public static final int full_skip_previous = R.id.full_skip_previous;
        public static final int full_title = R.id.full_title;
    }
}
