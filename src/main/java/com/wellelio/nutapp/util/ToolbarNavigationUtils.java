package com.wellelio.nutapp.util;

import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

/**
 * @Description: 返回图标setContentDesc
 */
public class ToolbarNavigationUtils {

    /**
     * The navigation button has no id to find it by. So it is located by its content description,
     * using a placeholder when none is set. Returns null if nothing matches. The toolbar must not
     * be null.
     */
    public static View getToolbarNavigationIcon(Toolbar toolbar) {
        //check if contentDescription previously was set
        boolean hadContentDescription = !TextUtils.isEmpty(toolbar.getNavigationContentDescription());
        String contentDescription = hadContentDescription ? toolbar.getNavigationContentDescription().toString() : "navigationIcon";
        toolbar.setNavigationContentDescription(contentDescription);
        final ArrayList<View> potentialViews = new ArrayList<View>();
        //find the view based on it's content description, set programatically
        toolbar.findViewsWithText(potentialViews, contentDescription, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        View navIcon = null;
        if (potentialViews.size() > 0) {
            // If another view shares the description, the first match is taken.
            navIcon = potentialViews.get(0);
        }
        //Restore the empty navigation content description
        if (!hadContentDescription) {
            // The placeholder is only needed for the search, so the empty description is put back.
            toolbar.setNavigationContentDescription(null);
        }

        return navIcon;
    }
}
