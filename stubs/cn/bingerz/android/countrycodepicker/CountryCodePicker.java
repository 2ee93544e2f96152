// Stand-in for cn.bingerz.android.countrycodepicker (not served): opens the country picker for a
// result; the chosen CountryCode comes back under EXTRA_CODE with request code 604.
package cn.bingerz.android.countrycodepicker;

import android.app.Activity;
import android.content.Intent;

public class CountryCodePicker {
    public static final String EXTRA_CODE = "cn.bingerz.android.countrycodepicker.EXTRA_CODE";
    static final int REQUEST_CODE = 604;

    public void start(Activity activity) {
        activity.startActivityForResult(new Intent(activity, CountryCodeActivity.class), REQUEST_CODE);
    }
}
