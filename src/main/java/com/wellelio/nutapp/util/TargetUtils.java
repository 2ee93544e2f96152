/*
 * Works out, for each build, which brand features, links, contact details, share names and device
 * categories apply. It does this by matching brand flavor names against the one string inside
 * isFlavor. Each isEnable...Feature method groups the flavor names of one brand. The
 * isShow/isEnable helpers combine those brand checks with locale checks from GeneralUtil, user
 * state from MyUserManager and installed-app checks. The string and list getters walk if-else
 * chains over the brand checks, and the first brand that matches wins. No state is kept, so every
 * call evaluates again from scratch.
 */
package com.wellelio.nutapp.util;

import android.content.Context;

import com.wellelio.nutapp.Config;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.SdkBuildFlavorUtils;
import com.wellelio.nutapp.entity.ContactInfo;
import com.wellelio.nutapp.entity.DeviceCategory;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.share.WechatShareUtils;

import java.util.ArrayList;
import java.util.List;

public class TargetUtils {

    /**
     * Flavor names are only ever passed to isFlavor, so a brand counts as active exactly when its
     * name occurs inside the string held there.
     */
    private static final String FLAVOR_NAME_NUTAPP_GOOGLE = "nutappGoogle";
    private static final String FLAVOR_NAME_AIRCARD_GOOGLE = "aircardGoogle";
    private static final String FLAVOR_NAME_REEMARK_GOOGLE = "reemarkGoogle";
    private static final String FLAVOR_NAME_TARGUSFINDER_GOOGLE = "targusfinderGoogle";
    private static final String FLAVOR_NAME_HYUNDAIKEYFINDER_GOOGLE = "hyundaikeyfinderGoogle";

    private static final String FLAVOR_NAME_DEV = "nutDev";
    private static final String FLAVOR_NAME_NUT_GOOGLE = "nutGoogle";
    private static final String FLAVOR_NAME_NUT_WELLELIO = "nutWellelio";
    private static final String FLAVOR_NAME_NUT_BAIDU = "nutBaidu";
    private static final String FLAVOR_NAME_NUT_HUAWEI = "nutHuawei";
    private static final String FLAVOR_NAME_NUT_OPPO = "nutOppo";
    private static final String FLAVOR_NAME_NUT_VIVO = "nutVivo";
    private static final String FLAVOR_NAME_NUT_WDG = "nutWandoujia";
    private static final String FLAVOR_NAME_NUT_XIAOMI = "nutXiaomi";
    private static final String FLAVOR_NAME_NUT_YYB = "nutYingyongbao";

    private static final String FLAVOR_NAME_FINDTHING_GOOGLE = "findthingGoogle";
    private static final String FLAVOR_NAME_FINDTHING_WELLELIO = "findthingWellelio";

    private static final String FLAVOR_NAME_HONEST = "honest";

    private static final String FLAVOR_NAME_IMAGIC = "imagic";

    private static final String FLAVOR_NAME_MYSEEK_GOOGLE = "myseekGoogle";

    private static final String FLAVOR_NAME_MYSEEK_CHINA = "myseekChina";


    private static final String FLAVOR_NAME_FINDEASY_GOOGLE = "findeasyGoogle";


    private static final String FLAVOR_NAME_FINDEASY_CHINA = "findeasyChina";

    /**
     * Returns true when flavor is a substring of the literal, so an exact match also passes. Of
     * the constants here, only FLAVOR_NAME_FINDEASY_CHINA passes. "findeasyGoogle", for example,
     * is not contained in "findeasyChina". With this literal, isEnableFindEasyFeature is therefore
     * the only brand check that answers true. A null argument makes String.contains throw
     * NullPointerException.
     */
    public static boolean isFlavor(String flavor){
        // flavor of this build
        return "findeasyChina".contains(flavor);
    }


    /**
     * Tracker group of five brands; none of them passes isFlavor with the current literal, so this
     * returns false.
     */
    public static boolean isEnableTrackerFeature() {
        return isEnableNutFeature()
                || isEnableHonestFeature()
                || isEnableImagicFeature()
                || isEnableMySeekFeature()
                || isEnableTargusFinderFeature();
    }

    /**
     * Finder group; with the current literal it is true through isEnableFindEasyFeature.
     */
    public static boolean isEnableFinderFeature() {
        return isEnableFindthingFeature()
                || isEnableAirCardFeature()
                || isEnableReeMarkFeature()
                || isEnableFindEasyFeature()
                || isEnableHyundaiKeyFinderFeature();
    }

    /**
     * Only the HyundaiKeyFinder brand switches lost-and-found off.
     */
    public static boolean isDisableLostAndFoundFeature(){
        return isEnableHyundaiKeyFinderFeature();
    }

    /**
     * Lists every nut channel flavor. Many getters below keep their nut default value whenever
     * this is true.
     */
    public static boolean isEnableNutFeature() {
        return isFlavor(FLAVOR_NAME_DEV)
                || isFlavor(FLAVOR_NAME_NUT_WELLELIO)
                || isFlavor(FLAVOR_NAME_NUT_GOOGLE)
                || isFlavor(FLAVOR_NAME_NUT_BAIDU)
                || isFlavor(FLAVOR_NAME_NUT_HUAWEI)
                || isFlavor(FLAVOR_NAME_NUT_OPPO)
                || isFlavor(FLAVOR_NAME_NUT_VIVO)
                || isFlavor(FLAVOR_NAME_NUT_WDG)
                || isFlavor(FLAVOR_NAME_NUT_XIAOMI)
                || isFlavor(FLAVOR_NAME_NUT_YYB)
                || isFlavor(FLAVOR_NAME_NUTAPP_GOOGLE);
    }

    public static boolean isEnableFindthingFeature() {
        return isFlavor(FLAVOR_NAME_FINDTHING_WELLELIO)
                || isFlavor(FLAVOR_NAME_FINDTHING_GOOGLE);
    }

    public static boolean isEnableHonestFeature() {
        return isFlavor(FLAVOR_NAME_HONEST);
    }

    public static boolean isEnableImagicFeature() {
        return isFlavor(FLAVOR_NAME_IMAGIC);
    }

    public static boolean isEnableMySeekFeature() {
        return isFlavor(FLAVOR_NAME_MYSEEK_CHINA)
                || isFlavor(FLAVOR_NAME_MYSEEK_GOOGLE);
    }

    public static boolean isEnableAirCardFeature() {
        return isFlavor(FLAVOR_NAME_AIRCARD_GOOGLE);
    }

    public static boolean isEnableReeMarkFeature() {
        return isFlavor(FLAVOR_NAME_REEMARK_GOOGLE);
    }

    public static boolean isEnableFindEasyFeature() {
        return isFlavor(FLAVOR_NAME_FINDEASY_GOOGLE)
                || isFlavor(FLAVOR_NAME_FINDEASY_CHINA);
    }

    public static boolean isEnableTargusFinderFeature() {
        return isFlavor(FLAVOR_NAME_TARGUSFINDER_GOOGLE);
    }

    public static boolean isEnableHyundaiKeyFinderFeature() {
        return isFlavor(FLAVOR_NAME_HYUNDAIKEYFINDER_GOOGLE);
    }

    /**
     * The "official app" means the nut or findthing brands. It gates phone accounts, the WeChat
     * mini program, store links, release notes and the free-nut entry.
     */
    public static boolean isShowOfficialApp() {
        return isEnableNutFeature() || isEnableFindthingFeature();
    }

    /**
     * Has no brand check at all; the answer depends only on China region or Chinese language.
     */
    public static boolean isShowChinaBetaFeature(Context context) {
        return (GeneralUtil.isChina(context) || GeneralUtil.isChinese(context));
    }

    public static boolean isShowThirdLogin() {
        return isEnableNutFeature();
    }

    public static boolean isEnablePhoneAccount(Context context) {
        // Official app only, and the device must be in English, in Chinese, or set to the China
        // region.
        return isShowOfficialApp() && (GeneralUtil.isEnglish(context) || GeneralUtil.isChina(context) || GeneralUtil.isChinese(context));
    }

    public static boolean isEnableThirdPush(){
        return isEnableNutFeature();
    }

    public static boolean isShowLoginWithCode(Context context) {
        return isEnableNutFeature() && GeneralUtil.isChinese(context);
    }

    public static boolean isShowMemberFeature(Context context){
        // The MyUserManager check comes last, so the && short-circuit skips the singleton for
        // non-nut builds or other languages.
        return isEnableNutFeature() && (GeneralUtil.isEnglish(context) || GeneralUtil.isChinese(context))
                && MyUserManager.getInstance().isSupportMemberOpen();
    }

    public static boolean isShowBeginnerGuide() {
        // FindEasy also gets the beginner guide, which makes this true for the current literal.
        return isShowOfficialApp() || isEnableFindEasyFeature();
    }

    /** 本地帮助中心 */
    public static boolean isShowNativeHelp(Context context) {
        return isEnableNutFeature() && isShowChinaBetaFeature(context);
    }

    public static boolean isShowGetFreeNut(Context context) {
        return isShowOfficialApp() && isShowChinaBetaFeature(context);
    }

    public static boolean isShowReleaseNotes() {
        return isShowOfficialApp();
    }

    public static boolean isShowContactUs() {
        // Contact us follows the same rule as the beginner guide: official app or FindEasy.
        return isShowOfficialApp() || isEnableFindEasyFeature();
    }

    /** 检查新版本 */
    public static boolean isEnableCheckUpdate() {
        // Needs both the build-level switch from SdkBuildFlavorUtils and the nut brand.
        return SdkBuildFlavorUtils.enableCheckNewVersion() && isEnableNutFeature();
    }

    public static boolean isEnableWXMiniProgram(Context context) {
        // The WeChat install lookup only runs once isShowOfficialApp has passed.
        return isShowOfficialApp() && WechatShareUtils.isAppInstalled(context);
    }

    public static boolean isLazadaOfficialStore(Context context) {
        // These six countries match the ones that the Lazada branch of getOfficialStoreUrl can map
        // to a shop URL.
        return GeneralUtil.isIndonesia(context) || GeneralUtil.isSingapore(context)
                || GeneralUtil.isPhilippines(context) || GeneralUtil.isMalaysia(context)
                || GeneralUtil.isThailand(context) || GeneralUtil.isVietnam(context);
    }

    public static boolean isShowOfficialStore(Context context) {
        // Official app only, then either China region or Chinese language, or one of the six
        // Lazada countries.
        return isShowOfficialApp() && (isShowChinaBetaFeature(context) || isLazadaOfficialStore(context));
    }


    /**
     * Tries installed apps in a fixed order: com.taobao.taobao first, then com.tmall.wireless,
     * then com.lazada.android. The first one found decides the URL. Non-official builds skip all
     * of this and get the vendor homepage at the end.
     */
    public static String getOfficialStoreUrl(Context context) {
        if (isShowOfficialApp()) {
            if (GeneralUtil.isPkgInstalled(context, "com.taobao.taobao")) {
                // 跳转到淘宝
                return "taobao://shop.m.taobao.com/shop/shop_index.htm?shop_id=100000000";
            } else if (GeneralUtil.isPkgInstalled(context, "com.tmall.wireless")) {
                // 跳转到天猫
                return "tmall://page.tm/shop?shopId=100000000";
            } else if (GeneralUtil.isPkgInstalled(context, "com.lazada.android")) {
                // If the Lazada app is installed but the region is none of the six, the chain
                // falls through to the homepage return at the end. For example, Lazada installed
                // with region Japan returns the vendor homepage.
                if (GeneralUtil.isIndonesia(context)) {
                    return "lazada://www.lazada.co.id/shop/example-store";
                } else if (GeneralUtil.isMalaysia(context)) {
                    return "lazada://www.lazada.com.my/shop/example-store";
                } else if (GeneralUtil.isPhilippines(context)) {
                    return "lazada://www.lazada.com.ph/shop/example-store";
                } else if (GeneralUtil.isSingapore(context)) {
                    return "lazada://www.lazada.sg/shop/example-store";
                } else if (GeneralUtil.isThailand(context)) {
                    return "lazada://www.lazada.co.th/shop/example-store";
                } else if (GeneralUtil.isVietnam(context)) {
                    return "lazada://www.lazada.vn/shop/example-store";
                }
            } else {
                // No store app is installed here. China region or Chinese language opens the
                // Taobao shop in a browser; anything else gets the vendor site.
                if (GeneralUtil.isChina(context) || GeneralUtil.isChinese(context)) {
                    // 打开网页版淘宝
                    return "https://shop.m.taobao.com/shop/shop_index.htm?shop_id=100000000";
                } else {
                    return "http://www.vendor.example/";
                }
            }
        }
        return "http://www.vendor.example/";
    }

    /**
     * 用于userAgent的目标app名称
     *
     * @return 目标app名称
     */
    public static String userAgentTargetName(){
        // The default is kept for nut builds. The chain only names six other brands, so FindEasy,
        // TargusFinder and HyundaiKeyFinder builds also keep "NutForNutale", as the current
        // literal does.
        String targetName = "NutForNutale";
        if(!isEnableNutFeature()){
            if(isEnableFindthingFeature()){
                targetName = "NutForFindthing";
            } else if (isEnableHonestFeature()) {
                targetName = "NutForHonest";
            } else if (isEnableImagicFeature()) {
                targetName = "NutForiMagic";
            } else if (isEnableMySeekFeature()) {
                targetName = "NutForMySeek";
            } else if (isEnableAirCardFeature()) {
                targetName = "NutForAirCard";
            } else if (isEnableReeMarkFeature()) {
                targetName = "NutForReeMark";
            }
        }
        return targetName;
    }

    /**
     * 用于HTTP请求header的客户端类型
     *
     * @return 目标app名称
     */
    public static String headerAppClientType() {
        // Unlike userAgentTargetName, this chain covers all nine non-nut brands; with the current
        // literal it returns "findeasy".
        String targetName = "nut";
        if (!isEnableNutFeature()) {
            if (isEnableFindthingFeature()) {
                targetName = "findthing";
            } else if (isEnableHonestFeature()) {
                targetName = "honest";
            } else if (isEnableImagicFeature()) {
                targetName = "imagic";
            } else if (isEnableMySeekFeature()) {
                targetName = "myseek";
            } else if (isEnableAirCardFeature()) {
                targetName = "aircard";
            } else if (isEnableReeMarkFeature()) {
                targetName = "reemark";
            } else if (isEnableFindEasyFeature()) {
                targetName = "findeasy";
            } else if (isEnableTargusFinderFeature()) {
                targetName = "targusfinder";
            } else if (isEnableHyundaiKeyFinderFeature()) {
                targetName = "hyundaikeyfinder";
            }
        }
        return targetName;
    }

    public static String introductionUrl(){
        // TargusFinder gets an empty string instead of Config.URL_INTRODUCTION, so callers must be
        // ready for "".
        if(isEnableTargusFinderFeature()){
            return "";
        }else{
            return Config.URL_INTRODUCTION;
        }
    }

    public static String privacyPolicyUrl(){
        // The first matching brand wins. Nut, findthing, honest and aircard builds fall through to
        // Config.URL_PRIVACY_AGREEMENT. TargusFinder gets "". With the current literal the
        // FindEasy URL is returned.
        if(isEnableImagicFeature()){
            return "https://app.tracker-partner.example:8090/tracker/policy/index.html";
        }else if(isEnableMySeekFeature()){
            return "http://t.vendor.example/Rzu678";
        }else if(isEnableFindEasyFeature()){
            return "https://partner.example/privacy-policy";
        }else if(isEnableTargusFinderFeature()){
            return "";
        }else if(isEnableReeMarkFeature()){
            return "https://html.vendor.example/app-client/tag/news/info/27";
        }else if(isEnableHyundaiKeyFinderFeature()){
            return "https://html.vendor.example/app-client/tag/news/info/33";
        }
        return Config.URL_PRIVACY_AGREEMENT;
    }

    public static String serviceTermsUrl(){
        // Uses the same brand order and fallbacks as privacyPolicyUrl, ending at
        // Config.URL_USE_CLAUSE; TargusFinder again gets "".
        if(isEnableImagicFeature()){
            return "https://app.tracker-partner.example:8090/tracker/service/index.html";
        }else if(isEnableMySeekFeature()){
            return "http://t.vendor.example/Rzu710";
        }else if(isEnableFindEasyFeature()){
            return "https://partner.example/terms-of-service-s2";
        }else if(isEnableTargusFinderFeature()){
            return "";
        }else if(isEnableReeMarkFeature()){
            return "https://html.vendor.example/app-client/tag/news/info/28";
        }else if(isEnableHyundaiKeyFinderFeature()){
            return "https://html.vendor.example/app-client/tag/news/info/34";
        }
        return Config.URL_USE_CLAUSE;
    }



    /**
     * Always returns four entries in this order: phone, email, WeChat, WhatsApp. FindEasy builds
     * get one set of details and every other build gets the default set. A null context returns an
     * empty ArrayList, so callers can add to the list without a null check.
     */
    public static List<ContactInfo> contactInfoList(Context context){
        List<ContactInfo> contactInfoList = new ArrayList<>();
        if(context == null){
            return contactInfoList;
        }

        // In the FindEasy set, the phone, WeChat and WhatsApp entries all carry the same number.
        // Labels come from string resources, except the literal "WhatsApp".
        if(isEnableFindEasyFeature()){
            ContactInfo phone = new ContactInfo();
            phone.name = context.getString(R.string.login_with_phone_number);
            phone.info =  "+8610000000001";
            contactInfoList.add(phone);

            ContactInfo email = new ContactInfo();
            email.name = context.getString(R.string.login_with_email);
            email.info =  "support@partner.example";
            contactInfoList.add(email);

            ContactInfo wechat = new ContactInfo();
            wechat.name = context.getString(R.string.me_edit_bind_wechat);
            wechat.info =  "+8610000000001";
            contactInfoList.add(wechat);

            ContactInfo whatsApp = new ContactInfo();
            whatsApp.name =  "WhatsApp";
            whatsApp.info =  "+8610000000001";
            contactInfoList.add(whatsApp);
        }else{
            // The default set is shared by every non-FindEasy brand, including nut, findthing and
            // the tracker brands.
            ContactInfo phone = new ContactInfo();
            phone.name = context.getString(R.string.login_with_phone_number);
            phone.info =  "400-000-0000";
            contactInfoList.add(phone);

            ContactInfo email = new ContactInfo();
            email.name = context.getString(R.string.login_with_email);
            email.info =  "service@vendor.example";
            contactInfoList.add(email);

            ContactInfo wechat = new ContactInfo();
            wechat.name = context.getString(R.string.me_edit_bind_wechat);
            wechat.info =  "13000000002";
            contactInfoList.add(wechat);

            ContactInfo whatsApp = new ContactInfo();
            whatsApp.name =  "WhatsApp";
            whatsApp.info =  "+8613000000003";
            contactInfoList.add(whatsApp);
        }
        return contactInfoList;
    }

    /**
     * Only five non-nut brands get their own name. AirCard, FindEasy, TargusFinder and
     * HyundaiKeyFinder fall back to "nut", which is what the current literal yields.
     */
    public static String shareLinkAppName(){
        String name = "nut";
        if(!isEnableNutFeature()){
            if(isEnableFindthingFeature()){
                name = "findthing";
            } else if (isEnableHonestFeature()) {
                name = "honest";
            } else if (isEnableImagicFeature()) {
                name = "imagic";
            } else if (isEnableMySeekFeature()) {
                name = "myseek";
            } else if (isEnableReeMarkFeature()) {
                name = "reemark";
            }
        }
        return name;
    }

    /**
     * Only findthing and honest get their own download page. HyundaiKeyFinder gets "", and every
     * other brand, FindEasy included, keeps the nut URL.
     */
    public static String shareLinkAppDownloadUrl(){
        String url = "https://h5.vendor.example/app/download?app=nut";
        if(!isEnableNutFeature()){
            if(isEnableFindthingFeature()){
                url = "https://h5.vendor.example/app/download?app=findthing";
            } else if (isEnableHonestFeature()) {
                url = "https://h5.vendor.example/app/download?app=honest";
            } else if (isEnableHyundaiKeyFinderFeature()) {
                url = "";
            }
        }
        return url;
    }

    public static String defaultDeviceCategory(){
        // Returns a category name string, not the enum: WALLET for MySeek or AirCard builds and
        // KEY for all others, so KEY for the current literal.
        return isEnableMySeekFeature() || isEnableAirCardFeature() ? DeviceCategory.WALLET.getCategoryName() : DeviceCategory.KEY.getCategoryName();
    }


    /**
     * Builds a new list on every call, in insertion order. MySeek gets 7 categories and every
     * other brand gets 12. Both lists start with KEY and end with OTHERS.
     */
    public static List<DeviceCategory> devicePickerCategory(){
        List<DeviceCategory> categoryList = new ArrayList<>();
        if(isEnableMySeekFeature()){
            categoryList.add(DeviceCategory.KEY);
            categoryList.add(DeviceCategory.WALLET);
            categoryList.add(DeviceCategory.LAPTOP);
            categoryList.add(DeviceCategory.SUITCASE);
            categoryList.add(DeviceCategory.SATCHEL);
            categoryList.add(DeviceCategory.PET);
            categoryList.add(DeviceCategory.OTHERS);
        }else {
            categoryList.add(DeviceCategory.KEY);
            categoryList.add(DeviceCategory.WALLET);
            categoryList.add(DeviceCategory.LAPTOP);
            categoryList.add(DeviceCategory.SUITCASE);
            categoryList.add(DeviceCategory.SATCHEL);
            categoryList.add(DeviceCategory.PET);
            categoryList.add(DeviceCategory.UMBRELLA);
            categoryList.add(DeviceCategory.CAMERA);
            categoryList.add(DeviceCategory.REMOTE);
            categoryList.add(DeviceCategory.TOY);
            categoryList.add(DeviceCategory.PASSPORT);
            categoryList.add(DeviceCategory.OTHERS);
        }
        return categoryList;
    }

}
