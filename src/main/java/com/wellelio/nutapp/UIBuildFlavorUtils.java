/*
 * Returns fixed guide-page settings. Both version getters give the same activity name, and the
 * layout list holds three guide pages in display order.
 */
package com.wellelio.nutapp;

import java.util.ArrayList;
import java.util.List;

public class UIBuildFlavorUtils {
    public static String getGuidePageVersion() {
        return "GuidePageActivity2";
    }

    public static String getGuidePageOldVersion() {
        return "GuidePageActivity2";
    }

    public static List<Integer> getGuidePageViewResId() {
        List<Integer> guideResId = new ArrayList<>();
        guideResId.add(R.layout.guide_content01);
        guideResId.add(R.layout.guide_content02);
        guideResId.add(R.layout.guide_content03);
        return guideResId;
    }
}
