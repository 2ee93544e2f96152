/*
 * Languages offered by the app, each with a display name, a language code and a country code.
 */
package com.wellelio.nutapp.entity;

public enum  MultiLanguage {
    /**
     * FOLLOW_SYSTEM uses the string "Default" in place of real codes, so callers must check for it
     * before building a Locale.
     */
    FOLLOW_SYSTEM("Follow System","Default","Default"),
    ARABIC("عربي","ar","AR"),
    /**
     * The two Chinese entries share the language code "zh" and differ only by country code, "ZH"
     * or "TW".
     */
    CHINESE_SIMPLIFY("简体中文","zh", "ZH"),
    CHINESE_TRADITIONAL("繁體中文","zh","TW"),
    ENGLISH("English","en","US"),
    FRENCH("Français","fr","FR"),
    GERMAN("Deutsch","de","DE"),
    /**
     * "iw" and "in" are the older codes that java.util.Locale has historically used for Hebrew and
     * Indonesian.
     */
    HEBREW("\u05e2\u05b4\u05d1\u05e8\u05b4\u05d9\u05ea","iw","IW"),
    INDONESIAN("Bahasa Indonesia","in","IN"),
    ITALIAN("Italiano","it","IT"),
    JAPANESE("日本語","ja","JP"),
    KOREAN("한국인","ko","KR"),
    PORTUGUESE("Português","pt","PT"),
    RUSSIAN("P\u0443\u0441\u0441\u043a\u0438\u0439","ru","RU"),
    SPANISH("Español","es","ES"),
    TURKISH("Türkçe","tr","TR");

    private String name;
    private String language;
    private String country;

    MultiLanguage(String name, String language, String country) {
        this.name= name;
        this.language= language;
        this.country= country;
    }

    public String getCountry() {
        return country;
    }

    public String getLanguage() {
        return language;
    }

    public String getName() {
        return name;
    }

    /**
     * Enum constants are single shared instances, so this rename is visible to every user of the
     * constant for the rest of the process.
     */
    public MultiLanguage setName(String name) {
        this.name = name;
        return this;
    }
}
