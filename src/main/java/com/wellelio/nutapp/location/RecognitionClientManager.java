package com.wellelio.nutapp.location;

import android.content.Context;

import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.location.recognition.RecognitionClientApi;
import com.wellelio.nutapp.location.recognition.client.GMSActivityRecognition;
import com.wellelio.nutapp.util.GeneralUtil;

public class RecognitionClientManager {
    /**
     * GMS applies for the Google Play channel or for foreign wellelio users. Otherwise the factory
     * result is returned, which can be null on non-HUAWEI phones.
     */
    public static RecognitionClientApi createClient(Context context) {
        if (GeneralUtil.isUMChannel(context, "googleplay") ||
                (GeneralUtil.isUMChannel(context, "wellelio") && MyUserManager.getInstance().isForeignUser())) {
            return new GMSActivityRecognition();
        }
        return RecognitionClientFactory.getRecognitionClient();
    }
}
