/*
 * Returns a new HUAWEI activity-recognition client on HUAWEI phones and null on any other brand,
 * so callers must check the result for null.
 */
package com.wellelio.nutapp.location;

import com.wellelio.nutapp.location.recognition.RecognitionClientApi;
import com.wellelio.nutapp.location.recognition.client.HWActivityRecognition;
import com.wellelio.nutapp.util.GeneralUtil;

public class RecognitionClientFactory {
    private static boolean isHuawei() {
        return GeneralUtil.isPhoneBrand("HUAWEI");
    }

    public static RecognitionClientApi getRecognitionClient() {
        if (isHuawei()) {
            return new HWActivityRecognition();
        } else {
            return null;
        }
    }
}
