/*
 * Shows the app's preferences inside a toolbar-framed screen. onCreate applies the smart-glasses
 * theme on supported devices, places a SettingsFragment in the container, tints the toolbar from
 * the app theme and routes logo taps to back navigation. On M300 devices or in headset mode it
 * also attaches a voice receiver. The fragment loads the preference XML, listens for shared
 * preference changes and keeps summaries current: all of them on resume, a single one per change.
 * onDestroy unregisters that listener and releases the voice receiver.
 */
package io.s2.passerelle.zaltaro.app.android.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.view.View;
import android.widget.ListView;

import androidx.annotation.Nullable;

import app.util.DeviceInfo;

import io.s2.passerelle.zaltaro.app.android.application.ZaltaRoApplication;
import io.s2.passerelle.zaltaro.app.android.bean.Theme;
import io.s2.passerelle.zaltaro.app.android.preference.ServerPreference;
import io.supportsquare.passerelle.zaltaro.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class SettingsActivity extends AbstractBaseActivity {

    public static final String TAG = "SettingsActivity";

    /**
     * Keys of info-only entries whose summaries come from code rather than from stored values.
     */
    private static final String MAC_ADDRESS_KEY = "mac_address";
    private static final String VERSION_KEY = "version";
    private static final String BUILD_TIMESTAMP_KEY = "build_timestamp";
    private static final String COPYRIGHT_KEY = "copyright";

    private SettingsFragment preferenceFragment;

    private SettingsVoiceCmdReceiver voiceCmdReceiver;

    /**
     * Event handler for the tap on the logo
     */
    private void onBackClicked(View view) {
        onBackPressed();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        // enable smart glasses
        if (DeviceInfo.isSupportedDevice()) {
            // Set before super.onCreate and setContentView so the inflated layout picks up the
            // glasses style.
            setTheme(R.style.PasserelleZaltaRo_SmartGlasses);
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings);

        // Display the fragment as the main content.
        preferenceFragment = new SettingsFragment();
        getFragmentManager().beginTransaction().replace(R.id.settings_container, preferenceFragment).commit();

        View settingsLayout = findViewById(R.id.settings_toolbar);
        // The null check lets layouts without a settings toolbar still work.
        if (settingsLayout != null) {
            // apply theme colors, if a theme is set
            Theme theme = ZaltaRoApplication.getInstance().getAppTheme();
            if (theme != null) {
                theme.applyPrimaryBackground(settingsLayout);
            }
        }

        View logoView = findViewById(R.id.settings_logo);
        logoView.setOnClickListener(view -> onBackClicked(view));

        // On other devices voiceCmdReceiver stays null, which is why onDestroy checks it before
        // calling release.
        if ((DeviceInfo.isM300Device() || DeviceInfo.isHeadsetMode())) {
            voiceCmdReceiver = new SettingsVoiceCmdReceiver(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (preferenceFragment != null) {
            // Undoes the registration made in SettingsFragment.onCreate on the same
            // SharedPreferences, so the listener is not kept after the screen closes.
            preferenceFragment.getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(preferenceFragment);
            preferenceFragment = null;
        }

        if (voiceCmdReceiver != null) {
            voiceCmdReceiver.release();
        }
    }

    // inner class: fragment to display this activities contents
    public static class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.preferences);

            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Visits two levels only: top-level preferences and the direct children of groups such
            // as categories. A group nested inside another group is passed to updateSummary
            // itself, where no branch matches it.
            for (int i = 0; i < this.getPreferenceScreen().getPreferenceCount(); ++i) {
                Preference preference = this.getPreferenceScreen().getPreference(i);
                if (preference instanceof PreferenceGroup) { // PreferenceCategories too
                    PreferenceGroup preferenceGroup = (PreferenceGroup) preference;
                    for (int j = 0; j < preferenceGroup.getPreferenceCount(); ++j) {
                        Preference singlePref = preferenceGroup.getPreference(j);
                        updateSummary(singlePref, singlePref.getKey());
                    }
                } else {
                    updateSummary(preference, preference.getKey());
                }
            }
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // findPreference returns null for keys not on this screen, and updateSummary ignores
            // those.
            Preference preference = findPreference(key);
            updateSummary(preference, key);
        }

        private void updateSummary(Preference preference, String key) {
            // isAdded guards against change callbacks that arrive while the fragment is detached,
            // when getActivity and the resources are unavailable.
            if (preference != null && isAdded()) {
                Integer descriptionResId = null;
                CharSequence value = null;
                // The info keys are checked before the type-based branches. They set the summary
                // directly and leave descriptionResId null, so the combining step below is skipped
                // for them.
                if (MAC_ADDRESS_KEY.equals(preference.getKey())) {
                    String mac = DeviceInfo.getMacAddress(getActivity());
                    preference.setSummary(mac);
                } else if (VERSION_KEY.equals(preference.getKey())) {
                    String version = "v2.11.0";
                    preference.setSummary(version);
                } else if (BUILD_TIMESTAMP_KEY.equals(preference.getKey())) {
                    // Formats a fixed epoch-millisecond value with the default locale's date-time
                    // format.
                    String time = SimpleDateFormat.getInstance().format(new Date(1632844856771L));
                    preference.setSummary(time);
                } else if (COPYRIGHT_KEY.equals(preference.getKey())) {
                    preference.setSummary(this.getResources().getString(R.string.copyright_summary));
                } else if (preference instanceof EditTextPreference) {
                    // Looks up a string resource named after the key plus "_summary"; for example,
                    // key "theme" looks up "theme_summary".
                    descriptionResId = this.getResources()
                            .getIdentifier(key + "_summary", "string", this.getActivity().getPackageName());
                    value = ((EditTextPreference) preference).getText();
                } else if (preference instanceof ListPreference) {
                    descriptionResId = this.getResources()
                            .getIdentifier(key + "_summary", "string", this.getActivity().getPackageName());
                    // getEntry yields the label shown to the user, not the stored entry value.
                    value = ((ListPreference) preference).getEntry();
                } else if (preference instanceof ServerPreference) {
                    descriptionResId = this.getResources()
                            .getIdentifier(key + "_summary", "string", this.getActivity().getPackageName());
                    value = ((ServerPreference) preference).getPrimaryServer();
                }

                // Puts the description and the current value on two lines. Description "Pick a
                // color" with value "Blue" gives "Pick a color\nBlue"; a null or empty value
                // leaves just "Pick a color".
                if (descriptionResId != null) {
                    String summary = !StringUtils.isEmpty(value)
                            ? this.getString(descriptionResId) + "\n" + value
                            : this.getString(descriptionResId);
                    preference.setSummary(summary);
                }
            }
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            View view = this.getView();
            // getView is null if the fragment created no view, so the list setup is skipped then.
            if (view != null) {

                ListView listView = view.findViewById(android.R.id.list);
                // Gives the list a description used for hands-free vertical scrolling.
                listView.setContentDescription(getResources().getString(R.string.hf_scroll_vertical));
                listView.setDivider(null);
            }
        }
    }

}
