/*
 * Counts a string's width code point by code point, weighting Latin-1 characters as one and all
 * others as two.
 */
package com.wellelio.nutapp.util;

import android.text.TextUtils;

import timber.log.Timber;

public class WordCountUtils {
    /**
     * 获取word的个数，规则为：码点0~255的字符计1，其他计2
     * @param word 字符串
     * @return 计算后的长度
     */
    public static int getCount(String word) {
        if (TextUtils.isEmpty(word)) {
            return 0;
        }
        int count = 0;
        int ascll;
        for (int i = 0; i < word.length(); i++) {
            ascll = Character.codePointAt(word, i);
            if (ascll >= 0 && ascll <= 255) {
                count++;
            } else {
                count += 2;
            }
            // Skips the second half of a surrogate pair. For example, "a中😀" is four chars but
            // three code points and counts 1+2+2=5.
            i += Character.charCount(ascll) - 1;
        }
        // Logs the result through Timber on every non-empty call.
        Timber.i("计算混合字符串长度＝" + count);
        return count;
    }
}
