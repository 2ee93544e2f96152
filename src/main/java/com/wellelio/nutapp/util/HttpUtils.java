/*
 * Splits a URL string at '?' and parses its query into a key-value map, which getUrlParams uses to
 * look up a single key.
 */
package com.wellelio.nutapp.util;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class HttpUtils {
    public static String UrlPage(String strURL) {
        String strPage = null;
        String[] arrSplit;

        strURL = strURL.trim();
        arrSplit = strURL.split("[?]");
        if (strURL.length() > 0) {
            if (arrSplit.length > 1) {
                if (arrSplit[0] != null) {
                    strPage = arrSplit[0];
                }
            }
        }

        return strPage;
    }

    private static String TruncateUrlPage(String strURL) {
        String strAllParam = null;
        String[] arrSplit = null;

        strURL = strURL.trim();

        // Only the text between the first '?' and any second one is taken as the query, so
        // 'p?a=1?b=2' yields 'a=1'.
        arrSplit = strURL.split("[?]");
        if (strURL.length() > 1) {
            if (arrSplit.length > 1) {
                if (arrSplit[1] != null) {
                    strAllParam = arrSplit[1];
                }
            }
        }

        return strAllParam;
    }

    public static Map<String, String> URLRequest(String URL) {
        Map<String, String> mapRequest = new HashMap<String, String>();

        String[] arrSplit = null;

        String strUrlParam = TruncateUrlPage(URL);
        if (strUrlParam == null) {
            return mapRequest;
        }
        //每个键值为一组
        arrSplit = strUrlParam.split("[&]");
        for (String strSplit : arrSplit) {
            String[] arrSplitEqual = null;
            // Each pair is split at every '=' and only the first two parts are kept:
            // 'a=1&b&=c&a=2' maps a to 2 (later duplicates win), b to an empty string and the
            // empty key to 'c'; empty segments are skipped and no URL decoding is done.
            arrSplitEqual = strSplit.split("[=]");

            //解析出键值
            if (arrSplitEqual.length > 1) {
                //正确解析
                mapRequest.put(arrSplitEqual[0], arrSplitEqual[1]);

            } else {
                if (arrSplitEqual.length > 0 && !"".equals(arrSplitEqual[0])) {
                    //只有参数没有值，值记为空串
                    mapRequest.put(arrSplitEqual[0], "");
                }
            }
        }
        return mapRequest;
    }

    public static String getUrlParams(String key, String url) {
        // Empty input returns null, and a key absent from the query also returns null.
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Map<String, String> map = URLRequest(url);
        if (map == null) {
            return null;
        }
        return map.get(key);
    }
}
