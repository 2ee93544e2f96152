// Stand-in for cn.bingerz.android.countrycodepicker (not served): the picker screen, a plain list of
// countries by name with their dialling codes from libphonenumber. A tap returns that CountryCode.
package cn.bingerz.android.countrycodepicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class CountryCodeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        final List<CountryCode> countries = new ArrayList<>();
        for (String region : phoneNumberUtil.getSupportedRegions()) {
            countries.add(new CountryCode(region, new Locale("", region).getDisplayCountry(),
                    phoneNumberUtil.getCountryCodeForRegion(region)));
        }
        Collections.sort(countries, (a, b) -> a.toString().compareTo(b.toString()));
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, countries));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            setResult(RESULT_OK, new Intent().putExtra(CountryCodePicker.EXTRA_CODE, countries.get(position)));
            finish();
        });
        setContentView(listView);
    }
}
