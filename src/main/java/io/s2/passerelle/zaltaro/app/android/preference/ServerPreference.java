/*
 * Provides a dialog preference for choosing a server and keeping a list of known servers, stored
 * as one string "current||server1||server2". showDialog binds the input and list views, then
 * loadServers splits the stored string into the input text and a sorted adapter. onDialogClosed
 * rebuilds the string from the input and the adapter's servers and persists it. lastValue holds
 * the stored string across these calls. pendingValue carries it through instance-state saving when
 * the preference is not persistent. showDialog must run before loadServers or refreshAdapter,
 * since both use serverInput and serverList.
 */
package io.s2.passerelle.zaltaro.app.android.preference;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import app.zaltaro.contacts.ServerListAdapter;
import app.util.DeviceInfo;
import app.util.NaturalOrderComparators;

import io.supportsquare.passerelle.zaltaro.R;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class ServerPreference extends DialogPreference {
    private String[] servers;

    // on orientation change or pause/resume, we need to keep graphical state.
    // the pendingValue field do this for a non-persistent cases.
    // For persistent cases, android take care of it
    private String pendingValue;

    /**
     * The full stored string, not just the current server. It is set from persistence, the default
     * value, clearList or a confirmed dialog.
     */
    private String lastValue;

    private EditText serverInput;

    private ListView serverList;

    private ServerListAdapter listAdapter;

    /**
     * Blocks repeated MENU removals until the 500 ms delayed reset in onListKey runs.
     */
    private boolean ready = true;

    private void resetReady() {
        ready = true;
    }

    /**
     * Keeps the dialog open. The current input becomes lastValue, so a later confirm in the
     * empty-list branch of onDialogClosed can still append it when the input has changed.
     */
    private void clearList(View v) {
        servers = new String[0];
        lastValue = serverInput.getText().toString();
        refreshAdapter();
    }

    /**
     * Acts only when DeviceInfo.isM300Device() is true. ENTER copies the selected entry into the
     * input and consumes the event. MENU removes the selected server, but returns false, so the
     * event still propagates.
     */
    private boolean onListKey(View v, int keyCode, KeyEvent event) {
        if (DeviceInfo.isM300Device()) {
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                serverInput.setText((String)serverList.getSelectedItem());
                return true;

            } else if(keyCode == KeyEvent.KEYCODE_MENU && ready){
                listAdapter.removeServer((String)serverList.getSelectedItem());
                ready = false;
                new Handler().postDelayed(() -> resetReady(), 500);
            }
        }
        return false;
    }

    /**
     * Builds a new adapter over the current servers array on every call and sorts it with a
     * natural-order collator comparator.
     */
    private void refreshAdapter() {
        listAdapter = new ServerListAdapter(getContext(), R.layout.server_pref_listitem, servers, serverInput);
        listAdapter.sort(NaturalOrderComparators.defaultCollatorComparator());
        serverList.setAdapter(listAdapter);
    }
    
    /*
     * load servers. the format is "default||server1||server2"
     */
    private void loadServers(String rawServers) {
        // StringUtils.split treats each '|' as a separator and merges adjacent ones. For example,
        // "a||b||c" gives [a, b, c], so the input shows a and the list holds b and c. For "a"
        // alone, the list falls back to lastValue, or stays empty if lastValue is empty.
        String[] paths = rawServers != null ? StringUtils.split(rawServers, "||") : null;
        servers = (paths != null && paths.length > 1) ? ArrayUtils.subarray(paths, 1, paths.length) :
                !StringUtils.isEmpty(lastValue) ? new String[]{ lastValue } : new String[0];

        for (int i = 0; i < servers.length; i++) {
            servers[i] = servers[i].trim();
        }
        // When the raw string is null, the input is set to null text.
        serverInput.setText(paths != null && paths.length > 0 ? paths[0] : null);
        refreshAdapter();
    }

    public ServerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.server_pref_dialog);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
        setDialogIcon(null);
    }

    /**
     * For example, a lastValue of "a||b" yields "a". An empty lastValue splits to no parts and
     * yields null.
     */
    public String getPrimaryServer() {
        if (lastValue == null) {
            return null;
        }
        String[] parts = StringUtils.split(lastValue, "||");
        return parts.length > 0 ? parts[0] : null;
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // get value from the user input

            CharSequence input = serverInput.getText();

            StringBuilder value = new StringBuilder();
            value.append(input);

            servers = listAdapter.getServers();
            // With an empty list, input "x" and lastValue "y", the result is "x||x||y". If
            // lastValue is empty or equals "x", the result is "x||x".
            if (servers.length == 0) {
                value.append("||").append(input);
                // if lastValue is empty or equals to current value, no need to append it
                if (!StringUtils.isEmpty(lastValue) && !lastValue.equals(input.toString())) {
                    value.append("||").append(lastValue);
                }
            } else {
                // update current if it is absent
                if (!ArrayUtils.contains(servers, input.toString())) {
                    servers = ArrayUtils.add(servers, input.toString());
                }

                for (String server : servers) {
                    value.append("||").append(server);
                }
            }
            pendingValue = value.toString();
            lastValue = pendingValue;
            persistString(pendingValue);
        }
    }

    @Override
    public Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    public void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        // Neutral button clears the list; its listener is set in showDialog().
        builder.setNeutralButton(getContext().getString(R.string.clear_list), null);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Only the exact SavedState class is unwrapped. Its string is passed to loadServers, which
        // writes into the dialog's views.
        if (state != null && state.getClass().equals(SavedState.class)) {
            SavedState saved = (SavedState)state;
            super.onRestoreInstanceState(saved.getSuperState());
            loadServers(saved.savedServers);

        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable state = super.onSaveInstanceState();
        // Persistent preferences rely on the stored value. Otherwise pendingValue, set only by a
        // positive close, is saved in the state.
        if (isPersistent()) {
            return state;
        } else {
            SavedState saved = new SavedState(state);
            saved.savedServers = pendingValue;
            return saved;
        }
    }

    @Override
    public void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // When not restoring, the default is persisted immediately, so later reads find it.
        if (restoreValue) {
            lastValue = getPersistedString(null);
        } else {
            lastValue = (String)defaultValue;
            persistString(lastValue);
        }
    }

    @Override
    public void showDialog(Bundle state) {
        super.showDialog(state);
        final Dialog dialog = getDialog();
        // override default clear button behavior, preventing the dialog from shutting.
        final Button clearButton = ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_NEUTRAL);
        // The listener is attached after super.showDialog because the AlertDialog's buttons exist
        // only once it is shown.
        clearButton.setOnClickListener((View v) -> clearList(v));

        serverInput = dialog.findViewById(R.id.server);
        // The keyboard's done action or ENTER triggers the OK button, so it takes the same path as
        // onDialogClosed(true).
        serverInput.setOnEditorActionListener((v, actionId, keyEvent) -> {
            if ((actionId == EditorInfo.IME_ACTION_DONE) || (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                return true;
            }
            return false;
        });

        serverList = dialog.findViewById(R.id.server_list);
        serverList.setOnKeyListener((View v, int keyCode, KeyEvent event) -> onListKey(v, keyCode, event));
        
        // Must come after both views are bound, because loadServers and refreshAdapter use them.
        loadServers(lastValue);
    }

    /** A data bag for saving the state of this Preference. **/
    public static class SavedState extends BaseSavedState {
        /**
         * Holds the serialized server string. It may be null when no positive close has happened
         * yet.
         */
        public String savedServers;

        /**
         * Reads fields in the same order writeToParcel writes them: the parent state first, then
         * savedServers.
         */
        private SavedState(Parcel parcel) {
            super(parcel);
            savedServers = parcel.readString();
        }

        private SavedState(Parcelable superState) {
            super(superState);
        }

        /** {@inheritDoc} */
        @Override
        public void writeToParcel(Parcel destination, int flags) {
            super.writeToParcel(destination, flags);
            destination.writeString(savedServers);
        }

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
