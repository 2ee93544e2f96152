package com.wellelio.nutapp;

/**
 * Addresses the app talks to. The REST base URL is a setting, so that runs and tests can point it
 * at a server on this machine; the web pages are placeholder hosts.
 */
public class Config {

    /**
     * Prefix of the shared web pages ("joinGroup?...", "articleShare?..."), so it ends with "/".
     */
    public static final String H5_HOSTS = "https://h5.vendor.example/";

    /**
     * JumpWebViewActivity picks its title by testing these with contains() in turn, so none of
     * them may contain another.
     */
    public static final String URL_INTRODUCTION = H5_HOSTS + "introduction";
    public static final String URL_BIND_INTRODUCTION = H5_HOSTS + "bind-guide";
    public static final String URL_USE_CLAUSE = "https://html.vendor.example/app-client/use-clause";
    public static final String URL_PRIVACY_AGREEMENT = "https://html.vendor.example/app-client/privacy-agreement";
    public static final String URL_OPEN_PERMISSION = H5_HOSTS + "open-permission";

    /**
     * The access token is appended directly.
     */
    public static final String URL_FEEDBACK = H5_HOSTS + "feedback?token=";
    public static final String URL_NEW_FEEDBACK = H5_HOSTS + "app/feedback?token=";

    /**
     * Formatted with the connection doctor's JSON report and the access token.
     */
    public static final String URL_NEW_CSDOCTOR = H5_HOSTS + "app/doctor?content=%s&token=%s";

    /**
     * Account name that MyUserManager.isTestUser() recognises.
     */
    public static final String TEST_USER_NAME = "test_user";

    /**
     * REST base URL ending in "/": the system property nutapp.server.url when set, else the
     * default host.
     */
    public static String getServerUrl() {
        return System.getProperty("nutapp.server.url", "https://api.vendor.example/");
    }
}
