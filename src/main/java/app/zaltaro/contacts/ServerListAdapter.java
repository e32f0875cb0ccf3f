/*
 * Shows the stored server names as list rows in which tapping the name copies it into the search
 * field and tapping the icon button deletes it. Deletion updates both the adapter's own list and
 * the servers array, so getServers reflects rows the user removed. Rows keep their background and
 * gain right-focus to the delete button only on M300 devices.
 */
package app.zaltaro.contacts;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;

import app.util.DeviceInfo;
import app.util.FontUtils;

import io.supportsquare.passerelle.zaltaro.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;

public class ServerListAdapter extends ArrayAdapter<String> {

    private EditText searchField;
    private String[] servers;
    private final Typeface iconFont;

    public ServerListAdapter(@NonNull Context context, int resource, @NonNull String[] servers, final EditText searchField) {
        // The array is copied into an ArrayList because ArrayAdapter.remove on the fixed-size list
        // from Arrays.asList would throw; row text goes into the view with id server_list_item
        // inside the given layout.
        super(context, resource, R.id.server_list_item, new ArrayList<>(Arrays.asList(servers)));
        this.servers = servers;
        this.searchField = searchField;
        this.iconFont = FontUtils.loadTypeface(context, "fonts/fontawesome-webfont.ttf");
    }

    private void onDeleteClick(int position, View v) {
        removeServer(getItem(position));
    }

    private void onItemClick(int position, View v) {
        searchField.setText(getItem(position));
    }

    public String[] getServers() {
        return servers;
    }

    public void removeServer(String server) {
        this.remove(server);
        // ArrayUtils.removeElement returns a new array without the first match, and
        // ArrayAdapter.remove also drops only the first match, so with duplicate names one click
        // removes one entry from each copy.
        this.servers = ArrayUtils.removeElement(servers, server);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // super.getView may recycle convertView, so both click listeners are set again here;
        // otherwise a reused row would still act on its previous position.
        View listViewItem = super.getView(position, convertView, parent);

        Button deleteButton = listViewItem.findViewById(R.id.delete_btn);
        deleteButton.setOnClickListener(v -> onDeleteClick(position, v));
        FontUtils.applyTypefaceToTree(deleteButton, iconFont);

        Button serverListItem = listViewItem.findViewById(R.id.server_list_item);

        // only M300 devices keep the item background
        if(!DeviceInfo.isM300Device()) {
            serverListItem.setBackgroundDrawable(null);
        }

        serverListItem.setOnClickListener(v -> onItemClick(position, v));

        if(DeviceInfo.isM300Device()) {
            // Moving focus right from the row lands on the delete button rather than the layout's
            // default neighbour.
            listViewItem.setNextFocusRightId(deleteButton.getId());
        }

        return listViewItem;
    }
}
