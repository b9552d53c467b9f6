/*
 * Shows the settings screen built from R.xml.preferences and applies a new app language as soon as
 * the "language" list preference changes; SplashActivity fills the same key with the device
 * language. The change listener sets the locale, raises MainActivity.openConfiguration and
 * recreates the host activity so the new language takes effect.
 */
package com.telsario.jemmel.menus;

import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telsario.jemmel.MainActivity;
import com.telsario.jemmel.R;
import com.telsario.jemmel.utils.Helper;

public class ConfigurationsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferences);
        // findPreference only finds the key after addPreferencesFromResource has loaded it; called
        // earlier it returns null.
        ListPreference language = (ListPreference)findPreference("language");
        language.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Helper.setLocale(getContext(),(String)newValue);
                MainActivity.openConfiguration = true;
                getActivity().recreate();
                // Returning true lets the preference store newValue; false would reject the
                // change.
                return true;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity) getActivity()).setTitle(getString(R.string.settings));
        return super.onCreateView(inflater, container, savedInstanceState);
    }


}
