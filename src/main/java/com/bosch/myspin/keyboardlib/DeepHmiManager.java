package com.bosch.myspin.keyboardlib;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Pair;

import com.bosch.myspin.serverimpl.service.ServiceLauncher;
import com.bosch.myspin.serverimpl.whitelist.PackageInfo;
import com.bosch.myspin.serverimpl.whitelist.PackageManagerExtension;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Deep hmi service-layer integration code
 */
public class DeepHmiManager {
    private static final MySpinLogger.LogCategory logCategory = MySpinLogger.LogCategory.DeepHMIIntegration;

    /**
     * Both fields are set together by initializeIconHandler and cleared together by
     * cancelDispatchedIconTasks. While they are null, dispatched tasks are refused.
     */
    private CompressionThread iconHandlerThread;
    private Handler iconHandler;

    private IconCompressor iconCompressor = new IconCompressor();
    private IconLoader iconLoader = new IconLoader();

    /**
     * Maps ISO 639-2 three-letter codes to ISO 639-1 two-letter codes. Languages with separate
     * bibliographic and terminology codes appear twice, so both "ger" and "deu" give "de". Keys
     * are lower case and lookups are exact, so "GER" finds nothing.
     */
    private static final Map<String,String> languageCodes = new HashMap<>();
    static {
        languageCodes.put("aar", "aa");
        languageCodes.put("abk", "ab");
        languageCodes.put("afr", "af");
        languageCodes.put("aka", "ak");
        languageCodes.put("alb", "sq");
        languageCodes.put("sqi", "sq");
        languageCodes.put("amh", "am");
        languageCodes.put("ara", "ar");
        languageCodes.put("arg", "an");
        languageCodes.put("arm", "hy");
        languageCodes.put("hye", "hy");
        languageCodes.put("asm", "as");
        languageCodes.put("ava", "av");
        languageCodes.put("ave", "ae");
        languageCodes.put("aym", "ay");
        languageCodes.put("aze", "az");
        languageCodes.put("bak", "ba");
        languageCodes.put("bam", "bm");
        languageCodes.put("baq", "eu");
        languageCodes.put("eus", "eu");
        languageCodes.put("bel", "be");
        languageCodes.put("ben", "bn");
        languageCodes.put("bih", "bh");
        languageCodes.put("bis", "bi");
        languageCodes.put("bos", "bs");
        languageCodes.put("bre", "br");
        languageCodes.put("bul", "bg");
        languageCodes.put("bur", "my");
        languageCodes.put("mya", "my");
        languageCodes.put("cat", "ca");
        languageCodes.put("cha", "ch");
        languageCodes.put("che", "ce");
        languageCodes.put("chi", "zh");
        languageCodes.put("zho", "zh");
        languageCodes.put("chu", "cu");
        languageCodes.put("chv", "cv");
        languageCodes.put("cor", "kw");
        languageCodes.put("cos", "co");
        languageCodes.put("cre", "cr");
        languageCodes.put("cze", "cs");
        languageCodes.put("ces", "cs");
        languageCodes.put("dan", "da");
        languageCodes.put("div", "dv");
        languageCodes.put("dut", "nl");
        languageCodes.put("nld", "nl");
        languageCodes.put("dzo", "dz");
        languageCodes.put("eng", "en");
        languageCodes.put("epo", "eo");
        languageCodes.put("est", "et");
        languageCodes.put("ewe", "ee");
        languageCodes.put("fao", "fo");
        languageCodes.put("fij", "fj");
        languageCodes.put("fin", "fi");
        languageCodes.put("fre", "fr");
        languageCodes.put("fra", "fr");
        languageCodes.put("fry", "fy");
        languageCodes.put("ful", "ff");
        languageCodes.put("geo", "ka");
        languageCodes.put("kat", "ka");
        languageCodes.put("ger", "de");
        languageCodes.put("deu", "de");
        languageCodes.put("gla", "gd");
        languageCodes.put("gle", "ga");
        languageCodes.put("glg", "gl");
        languageCodes.put("glv", "gv");
        languageCodes.put("gre", "el");
        languageCodes.put("ell", "el");
        languageCodes.put("grn", "gn");
        languageCodes.put("guj", "gu");
        languageCodes.put("hat", "ht");
        languageCodes.put("hau", "ha");
        languageCodes.put("heb", "he");
        languageCodes.put("her", "hz");
        languageCodes.put("hin", "hi");
        languageCodes.put("hmo", "ho");
        languageCodes.put("hrv", "hr");
        languageCodes.put("hun", "hu");
        languageCodes.put("ibo", "ig");
        languageCodes.put("ice", "is");
        languageCodes.put("isl", "is");
        languageCodes.put("ido", "io");
        languageCodes.put("iii", "ii");
        languageCodes.put("iku", "iu");
        languageCodes.put("ile", "ie");
        languageCodes.put("ina", "ia");
        languageCodes.put("ind", "id");
        languageCodes.put("ipk", "ik");
        languageCodes.put("ita", "it");
        languageCodes.put("jav", "jv");
        languageCodes.put("jpn", "ja");
        languageCodes.put("kal", "kl");
        languageCodes.put("kan", "kn");
        languageCodes.put("kas", "ks");
        languageCodes.put("kau", "kr");
        languageCodes.put("kaz", "kk");
        languageCodes.put("khm", "km");
        languageCodes.put("kik", "ki");
        languageCodes.put("kin", "rw");
        languageCodes.put("kir", "ky");
        languageCodes.put("kom", "kv");
        languageCodes.put("kon", "kg");
        languageCodes.put("kor", "ko");
        languageCodes.put("kua", "kj");
        languageCodes.put("kur", "ku");
        languageCodes.put("lao", "lo");
        languageCodes.put("lat", "la");
        languageCodes.put("lav", "lv");
        languageCodes.put("lim", "li");
        languageCodes.put("lin", "ln");
        languageCodes.put("lit", "lt");
        languageCodes.put("ltz", "lb");
        languageCodes.put("lub", "lu");
        languageCodes.put("lug", "lg");
        languageCodes.put("mac", "mk");
        languageCodes.put("mkd", "mk");
        languageCodes.put("mah", "mh");
        languageCodes.put("mal", "ml");
        languageCodes.put("mao", "mi");
        languageCodes.put("mri", "mi");
        languageCodes.put("mar", "mr");
        languageCodes.put("may", "ms");
        languageCodes.put("msa", "ms");
        languageCodes.put("mlg", "mg");
        languageCodes.put("mlt", "mt");
        languageCodes.put("mon", "mn");
        languageCodes.put("nau", "na");
        languageCodes.put("nav", "nv");
        languageCodes.put("nbl", "nr");
        languageCodes.put("nde", "nd");
        languageCodes.put("ndo", "ng");
        languageCodes.put("nep", "ne");
        languageCodes.put("nno", "nn");
        languageCodes.put("nob", "nb");
        languageCodes.put("nor", "no");
        languageCodes.put("nya", "ny");
        languageCodes.put("oci", "oc");
        languageCodes.put("oji", "oj");
        languageCodes.put("ori", "or");
        languageCodes.put("orm", "om");
        languageCodes.put("oss", "os");
        languageCodes.put("pan", "pa");
        languageCodes.put("per", "fa");
        languageCodes.put("fas", "fa");
        languageCodes.put("pli", "pi");
        languageCodes.put("pol", "pl");
        languageCodes.put("por", "pt");
        languageCodes.put("pus", "ps");
        languageCodes.put("que", "qu");
        languageCodes.put("roh", "rm");
        languageCodes.put("rum", "ro");
        languageCodes.put("ron", "ro");
        languageCodes.put("run", "rn");
        languageCodes.put("rus", "ru");
        languageCodes.put("sag", "sg");
        languageCodes.put("san", "sa");
        languageCodes.put("sin", "si");
        languageCodes.put("slo", "sk");
        languageCodes.put("slk", "sk");
        languageCodes.put("slv", "sl");
        languageCodes.put("sme", "se");
        languageCodes.put("smo", "sm");
        languageCodes.put("sna", "sn");
        languageCodes.put("snd", "sd");
        languageCodes.put("som", "so");
        languageCodes.put("sot", "st");
        languageCodes.put("spa", "es");
        languageCodes.put("srd", "sc");
        languageCodes.put("srp", "sr");
        languageCodes.put("ssw", "ss");
        languageCodes.put("sun", "su");
        languageCodes.put("swa", "sw");
        languageCodes.put("swe", "sv");
        languageCodes.put("tah", "ty");
        languageCodes.put("tam", "ta");
        languageCodes.put("tat", "tt");
        languageCodes.put("tel", "te");
        languageCodes.put("tgk", "tg");
        languageCodes.put("tgl", "tl");
        languageCodes.put("tha", "th");
        languageCodes.put("tib", "bo");
        languageCodes.put("bod", "bo");
        languageCodes.put("tir", "ti");
        languageCodes.put("ton", "to");
        languageCodes.put("tsn", "tn");
        languageCodes.put("tso", "ts");
        languageCodes.put("tuk", "tk");
        languageCodes.put("tur", "tr");
        languageCodes.put("twi", "tw");
        languageCodes.put("uig", "ug");
        languageCodes.put("ukr", "uk");
        languageCodes.put("urd", "ur");
        languageCodes.put("uzb", "uz");
        languageCodes.put("ven", "ve");
        languageCodes.put("vie", "vi");
        languageCodes.put("vol", "vo");
        languageCodes.put("wel", "cy");
        languageCodes.put("cym", "cy");
        languageCodes.put("wln", "wa");
        languageCodes.put("wol", "wo");
        languageCodes.put("xho", "xh");
        languageCodes.put("yid", "yi");
        languageCodes.put("yor", "yo");
        languageCodes.put("zha", "za");
        languageCodes.put("zul", "zu");
    }

    /**
     * Initialize the thread that is used to process icon requests
     * @param thread thread used to process icon requests
     */
    public void initializeIconHandler(CompressionThread thread) {
        MySpinLogger.info(logCategory, "DeepHmiManager/initializeIconHandler called");
        // The thread is started before its handler is read, and tasks are then posted onto that
        // thread. A second call replaces both references without cancelling tasks on the earlier
        // thread.
        iconHandlerThread = thread;
        iconHandlerThread.start();
        iconHandler = iconHandlerThread.getHandler();
    }

    /**
     * dispose handler that is used for icon requests handling, that will cancel pending tasks
     */
    public void cancelDispatchedIconTasks() {
        MySpinLogger.info(logCategory, "DeepHmiManager/cancelDispatchedIconTasks called");
        // This may be called before initialization or more than once. The fields are cleared
        // either way, so later dispatches return false until initializeIconHandler runs again.
        if (iconHandlerThread != null) {
            MySpinLogger.info(logCategory, "DeepHmiManager/cancelDispatchedIconTasks will quit pending tasks");
            iconHandlerThread.cancelTasks();
        } else {
            MySpinLogger.info(logCategory, "DeepHmiManager/cancelDispatchedIconTasks not initialized, do nothing");
        }
        iconHandlerThread = null;
        iconHandler = null;
    }

    /**
     * Posts the task on MessageQueue used for deep hmi related icon handling
     *
     * @param taskToRun   runnable to post to MessageQueue
     * @return {@code true} if task handled ok, {@code false} in case of fault
     */
    public boolean dispatchTaskOnIconRequestHandler(Runnable taskToRun) {
        MySpinLogger.info(logCategory, "DeepHmiManager/dispatchTaskOnIconRequestHandler called");
        // The field is read once into a local, so the null check and the post use the same handler
        // even if cancelDispatchedIconTasks clears the field in between.
        Handler handler = iconHandler;
        boolean result;
        if (handler != null) {
            // Handler.post returns false when its looper is exiting, and that is passed on to the
            // caller as a failure.
            result = handler.post(taskToRun);
        } else {
            MySpinLogger.info(logCategory, "DeepHmiManager/dispatchTaskOnIconRequestHandler could not dispatch, handler is not initialized");
            result = false;
        }
        return result;
    }

    /**
     * Convert list of accepted by whitelist packages to the list of records that should be sent to IVI
     * @param whitelist whitelist object
     * @param languageHeadUnit   head unit language
     * @param deviceLanguage     language configured for the device
     * @return list of whitelist data prepared to be transferred to IVI
     */
    public List<WhitelistItem> prepareWhitelistForHmi(List<PackageInfo> whitelist, String languageHeadUnit, String deviceLanguage) {
        MySpinLogger.info(logCategory, "DeepHmiManager/prepareWhitelistForHMI");
        // This is converted once for all packages. It is null when the head unit code is empty or
        // not in the table, and then only the device language and the defaults are used.
        String languageHeadUnit2Char = convertIviLanguageToStandardCode(languageHeadUnit);

        List<WhitelistItem> resultingWhitelist = new ArrayList<>();
        // A null whitelist gives an empty result rather than an error.
        if (whitelist != null) {
            for (PackageInfo pack : whitelist) {
                // Both filters must pass, so an entry is sent only when it does not skip
                // validation and its priority is zero or more.
                if (!pack.isSkipValidation()) { //Apps that skip validation are excluded from the IVI list
                    if (pack.getPriority() >= 0) { //Items with negative priority are not sent to IVI
                        // The argument order follows findBestTranslation: default name, name
                        // translations, default description, description translations.
                        Pair<String,String> translationInfo = findBestTranslation(
                                languageHeadUnit2Char, deviceLanguage, pack.getPackageName(),
                                pack.getParameters(), pack.getActivityName(), pack.getMetadata());

                        String finalAppNameTranslation = translationInfo.first;
                        String finalAppDescriptionTranslation = translationInfo.second;

                        // The ids are copied into a new list, so the entry does not share the list
                        // object returned by getAllowedIds.
                        List<Integer> allowedIds = new ArrayList<>(pack.getAllowedIds().size());
                        allowedIds.addAll(pack.getAllowedIds());
                        int appType = pack.isSkipCheck() ? 3 : 1;
                        // This uses the same head-unit-then-device order as findBestTranslation,
                        // so the reported language matches the chosen name.
                        String translationLang = resolveTranslationLanguage(languageHeadUnit,
                                languageHeadUnit2Char, deviceLanguage, pack.getParameters());
                        resultingWhitelist.add(new WhitelistItem(pack.getPackageId(), finalAppNameTranslation, pack.getDisplayMode(),
                                pack.getIconPath(), finalAppDescriptionTranslation, allowedIds,
                                appType, 1, translationLang, pack.getPriority()));
                    }
                }
            }
        }

        MySpinLogger.info(logCategory, "DeepHmiManager/prepareWhitelistForHMI return packet with: " + resultingWhitelist.size() + " elements");
        // Entries are sorted by ascending priority, lowest value first. Collections.sort is
        // stable, so entries with equal priority keep their whitelist order.
        Collections.sort(resultingWhitelist, new Comparator<WhitelistItem>() {
            public int comparePriority(WhitelistItem a, WhitelistItem b)
            {
                return Integer.compare(a.getPriority(), b.getPriority());
            }

            @Override
            public int compare(WhitelistItem a, WhitelistItem b) {
                return comparePriority(a, b);
            }
        });
        return resultingWhitelist;
    }

    /**
     * Load icon based on provided package info and compress it to the provided parameters
     * @param packageInfo package information
     * @param iconData description for the icon request
     * @param frameCompression type of compression to use; JPEG is not supported for icons and is replaced by uncompressed
     * @return packet with the icon prepared to be sent to the IVI for the provided package name
     */
    public IconPayload prepareIconForHmi(PackageInfo packageInfo, IconData iconData, int frameCompression) {
        MySpinLogger.info(logCategory, "DeepHmiManager/prepareIconForHMI for app: " + iconData.getAppName());
        // Compression is resolved before the format check, so the packet reports the final
        // compression even when no icon data is produced. For example, JPEG (1) becomes
        // uncompressed (4).
        int finalCompression = resolveCompression(frameCompression);
        int pixelEndianness = iconData.getPixelEndianness();
        int pixelFormat = iconData.getPixelFormat();
        String appName = iconData.getAppName();
        // The icon stays empty, giving a packet of length 0, when the format is unsupported, the
        // icon cannot be loaded, or the compressor rejects the size.
        byte[] compressedIcon = new byte[0];
        // Only ARGB8888 (3) and RGBA8888 (4) are compressed. Any other format, such as RGB565 (2),
        // is answered with an empty icon.
        if ((pixelFormat == 3) || (pixelFormat == 4)) {
            Bitmap unscaledIcon = iconLoader.loadIcon(packageInfo.getIconPath());
            if (unscaledIcon != null) {
                compressedIcon = iconCompressor.compressIcon(unscaledIcon, iconData.getWidth(), iconData.getHeight(),
                        finalCompression, pixelFormat, pixelEndianness);
            } else {
                MySpinLogger.warn(logCategory, "DeepHmiManager/prepareIconForHMI icon could not be retrieved");
            }
        } else {
            MySpinLogger.warn(logCategory, "DeepHmiManager/prepareIconForHMI Detected usage of unsupported pixel format: " + pixelFormat +
                    " RGBA8888(4) and ARGB8888(3) should be used, will try to proceed with requested values");
        }

        return new IconPayload(appName, packageInfo.getDisplayMode(), finalCompression, compressedIcon.length, compressedIcon);
    }

    /**
     * Start the application based on provided java package name, and define the launch status instance of {@link AppLaunchStatus}
     * provide the proper status code
     *
     * @param packageName               Java package name of the application to be started
     * @param whitelist                 HMI whitelist, that used for validation of the application
     * @param launcher                  service launcher
     * @param packageManagerExtension   extension to the Android package manager that should be used to get Android-specific info about the app
     * @param currentlyActiveAppPkg     currently active app package settings
     * @param serviceRootActivityName   class name of the activity that is used to handle html apps (required only to start html apps)
     */
    public static AppLaunchStatus startDeepHmiLaunchedApp(String packageName, List<PackageInfo> whitelist,
                                                          ServiceLauncher launcher, PackageManagerExtension packageManagerExtension,
                                                          PackageName currentlyActiveAppPkg, String serviceRootActivityName) {

        MySpinLogger.info(logCategory, "DeepHmiManager/startDeepHMILaunchedApp called for " + packageName);
        boolean packageFound = false;
        boolean isVirtualApp = false;
        boolean isHtmlApp = false;

        // The first whitelist entry whose package id equals packageName decides the app type;
        // later duplicates are ignored.
        for (PackageInfo pack : whitelist) {
            if (pack.getPackageId().equals(packageName)) {
                packageFound = true;
                isVirtualApp = pack.isVirtualApp();
                isHtmlApp = pack.isFullscreen();
                break;
            }
        }
        //determine type of the app, start with required class mapping it or sends status based on the found mapping
        AppLaunchStatus status;
        if (!packageFound) {
            MySpinLogger.info(logCategory, "DeepHmiManager/onAppStartRequest App is not available on the whitelist, send NotAllowed status");
            status = AppLaunchStatus.NotAllowed;
        } else {
            // The virtual flag takes precedence over the fullscreen (html) flag when both are set.
            if (isVirtualApp) {
                MySpinLogger.info(logCategory, "DeepHmiManager/onAppStartRequest for the virtual app");
                // The app counts as already running when the active virtual app class name equals
                // packageName. Success is then returned without launching again.
                String virtualAppId = currentlyActiveAppPkg != null ? currentlyActiveAppPkg.getVirtualAppClassName() : null;
                if (virtualAppId != null && virtualAppId.equals(packageName)) {
                    MySpinLogger.info(logCategory, "DeepHmiManager/startDeepHMILaunchedApp App is already started, Success");
                    return AppLaunchStatus.Success;
                } else {
                    Intent startAppIntent = packageManagerExtension.getLaunchIntentForActivity(packageName);
                    // The status is set before launching and does not depend on what launch does,
                    // unless it throws.
                    status = AppLaunchStatus.Success;
                    launcher.onOpenAppRequest(startAppIntent);
                }
            } else if (isHtmlApp) {
                MySpinLogger.info(logCategory, "DeepHmiManager/onAppStartRequest for the html app");
                // Without the container activity name an html app cannot be started. This throws
                // even when that app is already the active one.
                if (serviceRootActivityName != null) {
                    String htmlAppId = currentlyActiveAppPkg != null ? currentlyActiveAppPkg.getHtmlContainerAppClassName() : null;
                    // The app counts as already running when the active package has an html
                    // container class name and its display name equals packageName.
                    if (htmlAppId != null && currentlyActiveAppPkg.getDisplayName().equals(packageName)) {
                        MySpinLogger.info(logCategory, "DeepHmiManager/startDeepHMILaunchedApp App is already started, Success");
                        return AppLaunchStatus.Success;
                    } else {
                        Intent htmlAppIntent = packageManagerExtension.getHtmlContainerAppIntent(serviceRootActivityName, packageName);
                        status = AppLaunchStatus.Success;
                        launcher.onOpenAppRequest(htmlAppIntent);
                    }
                } else {
                    throw new IllegalStateException("In order to start HMI apps from deep hmi, launcher app must provide class name of the html" +
                            " container activity to the mySPIN.Service");
                }
            } else {
                // A regular app counts as running only when the active package is neither virtual
                // nor an html container and its package name matches.
                if (currentlyActiveAppPkg != null && !currentlyActiveAppPkg.isVirtualApp() &&
                        !currentlyActiveAppPkg.isHtmlContainerApp() && packageName.equals(currentlyActiveAppPkg.getPackageName())) {
                    MySpinLogger.info(logCategory, "DeepHmiManager/startDeepHMILaunchedApp App is already started, Success status");
                    status = AppLaunchStatus.Success;
                } else {
                    Intent startAppIntent = packageManagerExtension.getMySpinLaunchIntentForPackage(packageName);
                    // A null launch intent is reported as not installed, and nothing is launched.
                    if (startAppIntent == null) {
                        MySpinLogger.info(logCategory, "DeepHmiManager/onAppStartRequest App could not be found, sendNotInstalled status");
                        status = AppLaunchStatus.NotInstalled;
                    } else {
                        MySpinLogger.info(logCategory, "DeepHmiManager/onAppStartRequest starting the app, send the Success Status to IVI");
                        status = AppLaunchStatus.Success;
                        launcher.onOpenAppRequest(startAppIntent);
                    }
                }
            }
        }
        return status;
    }

    /**
     * Find translations of the app name and description that should be used for the provided parameters
     * @param languageHeadUnit2Char iso single language code for the headunit
     * @param deviceLanguage      iso single language code for the device
     * @param appName             default name of the app, it is used only if it is not possible to find any meaningful translation
     * @param appNameTranslations translations intended for the application name
     * @param appDescription      default description of the app, it is used only if it is not possible to find any meaningful translation
     * @param appDescriptionTranslations translations intended for the application description
     * @return pair filled with the app name and app description to be sent to the IVI part of the HMI
     */
    static Pair<String, String> findBestTranslation(String languageHeadUnit2Char, String deviceLanguage, String appName, Map<String, String> appNameTranslations, String appDescription, Map<String, String> appDescriptionTranslations) {
        MySpinLogger.info(logCategory, "DeepHmiManager/findBestTranslation " +
                        "languageHeadUnit: " + languageHeadUnit2Char + " " +
                        "deviceLanguage " + deviceLanguage + " " +
                        "app default value: " + appName +
                        " app description default value: " + appDescription);
        // The lookup order is head unit language, then device language, then the defaults. A
        // language matches only through its name translation. The description comes from the same
        // language if present; otherwise it is left empty rather than falling back to the default.
        // Example: head unit "de", names {de: "N"}, descriptions {} gives ("N", ""). Both maps
        // must be non-null, because they are queried without checks.
        boolean translationFound = false;

        String finalAppNameTranslation = "";
        String finalAppDescriptionTranslation = "";
        //First check for the exact match with head unit language
        if (languageHeadUnit2Char != null && !languageHeadUnit2Char.isEmpty()) {
            if (appNameTranslations.containsKey(languageHeadUnit2Char)) {
                finalAppNameTranslation = appNameTranslations.get(languageHeadUnit2Char);
                if (appDescriptionTranslations.containsKey(languageHeadUnit2Char)) {
                    finalAppDescriptionTranslation = appDescriptionTranslations.get(languageHeadUnit2Char);
                }
                translationFound = true;
            }
        }

        if (!translationFound)
        {
            if (appNameTranslations.containsKey(deviceLanguage)) {
                finalAppNameTranslation = appNameTranslations.get(deviceLanguage);
                if (appDescriptionTranslations.containsKey(deviceLanguage)) {
                    finalAppDescriptionTranslation = appDescriptionTranslations.get(deviceLanguage);
                }
            }
            else {
                // The defaults are used only when neither language has a name translation, and
                // then name and description both come from the defaults.
                finalAppNameTranslation = appName;
                finalAppDescriptionTranslation = appDescription;
            }
        }

        MySpinLogger.info(logCategory, "DeepHmiManager/findBestTranslation final app name translation: " + finalAppNameTranslation);
        return new Pair<>(finalAppNameTranslation, finalAppDescriptionTranslation);
    }

    /**
     * Resolve the language that corresponds to the application name translation for the sent whitelist
     * @param languageHeadUnit ISO 639-1 or ISO 639-2 language code for the head unit used for the IDF language negotiation
     * @param languageHeadUnit2Char two-char equivalent for languageHeadUnit
     * @param deviceLanguage language configured in the device
     * @param appNameTranslations translations intended for the application name
     * @return languageHeadUnit if a head unit translation exists, else the ISO3 code of the device language if a translation for it exists, else the ISO3 code of English
     */
    static String resolveTranslationLanguage(String languageHeadUnit, String languageHeadUnit2Char, String deviceLanguage, Map<String,String> appNameTranslations) {
        MySpinLogger.info(logCategory, "DeepHmiManager/resolveTranslationLanguage " +
                        "languageHeadUnit2Char: " + languageHeadUnit2Char +
                        " deviceLanguage" + deviceLanguage);
        // This mirrors the conditions of findBestTranslation, so the language tag matches the
        // chosen name. A head unit match returns languageHeadUnit as given, not its two-letter
        // form, so "ger" stays "ger". A device match returns the three-letter code from Locale, so
        // "de" gives "deu".
        boolean found = false;
        final String ISO3languageEN = Locale.ENGLISH.getISO3Language();
        // Locale.ENGLISH gives "eng". It is returned whenever neither language has a name
        // translation, including when the default name is sent.
        String languageResult = ISO3languageEN; // EN at the end if no translation found

        if (languageHeadUnit != null && !languageHeadUnit.isEmpty()) {
            if (languageHeadUnit2Char != null && !languageHeadUnit2Char.isEmpty()) {
                if (appNameTranslations.containsKey(languageHeadUnit2Char)) {
                    languageResult = languageHeadUnit;
                    found = true;
                }
            }
        }

        if (!found) {
            if (appNameTranslations.containsKey(deviceLanguage)) {
                Locale localeForDevice = new Locale(deviceLanguage);
                languageResult = localeForDevice.getISO3Language();
            }
        }

        MySpinLogger.info(logCategory, "DeepHmiManager/resolveTranslationLanguage final language: " + languageResult);
        return languageResult;
    }

    /**
     *
     * @param languageHeadUnit iso ISO 639-1 or ISO 639-2 single language code
     * @return iso ISO 639-1 language code for the provided input (or null if it is not possible to obtain it)
     */
    static String convertIviLanguageToStandardCode(String languageHeadUnit) {
        MySpinLogger.info(logCategory, "DeepHmiManager/convertIVILanguageToStandardCode headUnitLanguage: " + languageHeadUnit);

        // Exact three-letter keys from the table convert. A two-letter code found in the table,
        // such as "en", is returned as given. A null, empty or unknown code yields null.
        if (languageHeadUnit != null && !languageHeadUnit.isEmpty()) {
            String resultingLanguage = languageCodes.get(languageHeadUnit);
            if (resultingLanguage == null && languageCodes.containsValue(languageHeadUnit)) {
                resultingLanguage = languageHeadUnit;
            }
            if (resultingLanguage != null && !resultingLanguage.isEmpty()) {
                MySpinLogger.info(logCategory, "DeepHmiManager/convertIVILanguageToStandardCode conversion result: " + resultingLanguage);
                return resultingLanguage;
            } else {
                MySpinLogger.info(logCategory, "DeepHmiManager/convertIVILanguageToStandardCode Could not convert the IVI language: " + languageHeadUnit);
                return null;
            }
        } else {
            MySpinLogger.info(logCategory, "DeepHmiManager/convertIVILanguageToStandardCode Invoked for empty input value, return empty string");
            return null;
        }
    }

    /**
     * Resolve the compression type that should be used for the icons, take the IDF_FRAME_UNCOMPRESSED as default
     * @param frameCompression requested compression type
     * @return compression type which one could use for the icons
     */
    static int resolveCompression(int frameCompression) {
        MySpinLogger.info(logCategory, "DeepHmiManager/resolveCompression frameCompression (deprecated): " + frameCompression);
        final int IDF_FRAME_JPEG = 1;
        final int IDF_FRAME_NONE = 0;
        final int IDF_FRAME_UNCOMPRESSED = 4;
        final int IDF_FRAME_ZLIB = 2;

        // The values 0, 2 and 4 pass through unchanged. JPEG (1) and any other value become 4; for
        // example, 7 gives 4. The input is logged as deprecated but is still honored.
        int finalCompression;
        if (frameCompression == IDF_FRAME_JPEG) {
            MySpinLogger.info(logCategory, "DeepHmiManager/resolveCompression replace JPEG with Uncompressed, as JPEG is not supported for the icons");
            finalCompression = IDF_FRAME_UNCOMPRESSED;
        } else if (frameCompression == IDF_FRAME_NONE || frameCompression == IDF_FRAME_UNCOMPRESSED ||
                frameCompression == IDF_FRAME_ZLIB) {
            finalCompression = frameCompression;
        } else {
            MySpinLogger.info(logCategory, "DeepHmiManager/resolveCompression unknown type, will use "
                    + "Uncompressed");
            finalCompression = IDF_FRAME_UNCOMPRESSED;
        }

        MySpinLogger.info(logCategory, "DeepHmiManager/resolveCompression finalCompression: " + finalCompression);
        return finalCompression;
    }

    /**
     * This wraps the static PackageInfo.getAppIcon in an instance method. prepareIconForHmi treats
     * a null bitmap as a missing icon.
     */
    class IconLoader {
        Bitmap loadIcon(String launchParameters) {
            return PackageInfo.getAppIcon(launchParameters);
        }
    }
}
