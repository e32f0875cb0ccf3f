/*
 * Binds contacts into list rows and drives one shared action popup for the tapped row. getView
 * fills a recycled row in one of two ways: a group row when the contact has no name, or a contact
 * row with an initials avatar. A tap calls showContactPopup, which records selectedContact, shows
 * or hides the action buttons for that contact, and places the popup next to the row. Every button
 * handler then acts on selectedContact. A tap outside the popup is saved in lastTouchEvent, so
 * when the popup closes the row under that tap is clicked, and one tap can both close the popup
 * and open the next row's.
 */
package app.zaltaro.contacts;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;

import app.contacts.ContactListManager;
import app.contacts.databinding.ContactGroupListItemBinding;
import app.contacts.databinding.ContactListItemBinding;
import app.contacts.ui.FavouriteContactsFragment;
import app.contacts.ui.RecentContactsFragment;
import app.util.DeviceInfo;
import app.util.FontUtils;
import app.util.ViewUtils;

import io.s2.passerelle.zaltaro.app.android.activity.ContactsActivity;
import io.s2.passerelle.zaltaro.app.android.application.ZaltaRoApplication;
import io.s2.passerelle.zaltaro.app.android.bean.Contact;
import io.s2.passerelle.zaltaro.app.android.bean.Theme;
import io.supportsquare.passerelle.zaltaro.R;

import java.text.MessageFormat;
import java.util.List;

/**
 * Button handlers and the dismiss listener share state through the fields below, so only one popup
 * can be active at a time.
 */
public class ContactsAdapter extends ArrayAdapter<Contact> {
    /**
     * Loaded once here and reused for names, group names and the initials drawn in avatars.
     */
    private final Typeface regularFont;

    /**
     * Null until the first tap; getPopupMenu builds it then and reuses it for every later contact.
     */
    private ContactPopupMenu popupMenu;
    /**
     * Set only inside getPopupMenu when a theme exists; applyFavouriteStyling reads it to restyle
     * the favourite button, so it stays null without a theme.
     */
    private Theme.Colors favouriteButtonColors;
    /**
     * Holds a copy of the last touch that fell outside the popup; onPopupDismissed consumes it,
     * and handlers set it to null before dismissing so a button press does not replay a click.
     */
    private MotionEvent lastTouchEvent;
    /**
     * The contact the open popup acts on; showContactPopup sets it before the popup is shown.
     */
    private Contact selectedContact;

    public ContactsAdapter(Context context, List<Contact> objects) {
        // Resource id 0 is passed because getView inflates its own layouts and never uses the
        // ArrayAdapter default.
        super(context, 0, objects);
        regularFont = FontUtils.loadTypeface(context, "fonts/OpenSans-Regular.ttf");
    }

    /**
     * Starred contacts get the highlighted hover styling and others plain styling, both with the
     * same favourite colours, so the button shows the current starred state.
     */
    private void applyFavouriteStyling(Contact contact, View favouriteButton, Theme theme) {
        if (ZaltaRoApplication.getInstance().getSessionManager().isStarred(contact)) {
            theme.applyHoverButtonStyling(favouriteButton, true, true, favouriteButtonColors);
        } else {
            theme.applyButtonStyling(favouriteButton, favouriteButtonColors);
        }
    }

    /**
     * Compares screen coordinates: each child's rectangle from getLocationOnScreen is tested
     * against (x, y), and the first hit wins. For example, a child at screen (0, 300) of size
     * 720×120 contains (50, 350). Returns null for a null or empty list or when no child contains
     * the point.
     */
    private View findChildAt(ViewGroup listView, int x, int y) {
        if (listView != null && listView.getChildCount() > 0) {
            for (int idx = 0; idx < listView.getChildCount(); ++idx) {
                View view = listView.getChildAt(idx);
                int[] pos = new int[2];
                view.getLocationOnScreen(pos);
                Rect rect = new Rect(pos[0], pos[1], pos[0] + view.getWidth(),pos[1] + view.getHeight());
                if (rect.contains(x, y)) {
                    return view;
                }
            }
        }
        return null;
    }

    /**
     * Builds the popup once and caches it. Later calls return the cached menu whatever activity
     * they pass, and its click listeners keep the activity from that first call. Returns null when
     * no inflater service is available.
     */
    private ContactPopupMenu getPopupMenu(ContactsActivity activity) {
        if (popupMenu == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                View contentView = inflater.inflate(R.layout.contact_popup_menu, null);

                FontUtils.applyIconFont(activity, contentView);

                View inviteEmailBtn = contentView.findViewById(R.id.mail_invite_contact_btn);
                View inviteSmsBtn = contentView.findViewById(R.id.sms_invite_contact_btn);
                View callBtn = contentView.findViewById(R.id.call_contact_btn);
                View favouriteBtn = contentView.findViewById(R.id.toggle_favourite_contact_btn);
                View removeBtn = contentView.findViewById(R.id.remove_contact_btn);

                // Without a theme the buttons keep their layout styling and favouriteButtonColors
                // stays null.
                Theme theme = ZaltaRoApplication.getInstance().getAppTheme();
                if (theme != null) {
                    int inviteColor = ContextCompat.getColor(activity, R.color.contact_invite);
                    int callColor = ContextCompat.getColor(activity, R.color.contact_call);
                    int whiteColor = ContextCompat.getColor(activity, R.color.white);
                    int pinColor = ContextCompat.getColor(activity, R.color.contact_favourite);
                    int deleteColor = ContextCompat.getColor(activity, R.color.contact_delete);

                    // Each action button gets its own accent colour from resources, with white
                    // filling the other colour slots.
                    theme.applyButtonStyling(inviteEmailBtn,
                            new Theme.Colors(inviteColor, whiteColor, whiteColor, whiteColor, inviteColor, inviteColor));
                    theme.applyButtonStyling(inviteSmsBtn,
                            new Theme.Colors(inviteColor, whiteColor, whiteColor, whiteColor, inviteColor, inviteColor));
                    theme.applyButtonStyling(callBtn,
                            new Theme.Colors(callColor, whiteColor, whiteColor, whiteColor, callColor, callColor));
                    // The assignment inside the argument keeps the favourite colours so the button
                    // can be restyled later as the starred state changes.
                    theme.applyButtonStyling(favouriteBtn,
                            favouriteButtonColors = new Theme.Colors(pinColor, whiteColor, whiteColor, whiteColor, pinColor, pinColor));
                    theme.applyButtonStyling(removeBtn,
                            new Theme.Colors(deleteColor, whiteColor, whiteColor, whiteColor, deleteColor, deleteColor));
                }

                inviteEmailBtn.setOnClickListener(view -> onEmailClicked(activity, view));
                inviteSmsBtn.setOnClickListener(view -> onSmsClicked(activity, view));
                callBtn.setOnClickListener(view -> onCallClicked(activity, view));
                // The button and theme are passed along so the handler can restyle this same
                // button in place after un-starring.
                favouriteBtn.setOnClickListener(view -> onToggleFavouriteClicked(activity, favouriteBtn, theme, view));
                removeBtn.setOnClickListener(view -> onRemoveClicked(activity, view));

                int width = FrameLayout.LayoutParams.WRAP_CONTENT;
                int height = FrameLayout.LayoutParams.WRAP_CONTENT;
                boolean focusable = true;
                // With outside touches enabled and a transparent background set, a touch outside
                // the popup dismisses it while the layout keeps its own look.
                PopupWindow popupWindow = new PopupWindow(contentView, width, height, focusable);
                popupWindow.setOutsideTouchable(true);
                popupWindow.setFocusable(true);
                popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                popupWindow.setAnimationStyle(R.style.ContactPopupAnimation);

                popupMenu = new ContactPopupMenu(popupWindow, inviteEmailBtn, inviteSmsBtn, callBtn, favouriteBtn, removeBtn);
            }
        }
        return popupMenu;
    }

    /**
     * Starts a stream only for online contacts, but always returns true, so the long press is
     * consumed and no click follows it.
     */
    private boolean onContactLongClicked(Contact contact, View view) {
        Context context = getContext();
        if (contact.isOnline() && (context instanceof ContactsActivity)) {
            ((ContactsActivity)context).startStream(contact);
        }
        return true;
    }

    /**
     * Contact rows and group rows open the same popup; only the row layout differs.
     */
    private void onContactClicked(Contact contact, View view) {
        Context context = getContext();
        if (context instanceof ContactsActivity) {
            showContactPopup((ContactsActivity)context, contact, view);
        }
    }

    private void onGroupClicked(Contact contact, View view) {
        Context context = getContext();
        if (context instanceof ContactsActivity) {
            showContactPopup((ContactsActivity)context, contact, view);
        }
    }

    /**
     * External contacts need a confirmation dialog whose message has the contact's name formatted
     * into the resource string; the send happens in confirmEmailInvite. Other contacts are invited
     * straight away over the "email" channel. The popup stays open in both cases.
     */
    private void onEmailClicked(ContactsActivity activity, View view) {
        if (selectedContact.isExternal()) {
            String question = MessageFormat.format(
                    activity.getResources().getString(R.string.invite_contact_confirmation),
                    selectedContact.getName());
            new AlertDialog.Builder(activity)
                    .setIcon(android.R.drawable.ic_dialog_email)
                    .setTitle(R.string.invite_external_contact)
                    .setMessage(question)
                    .setPositiveButton(R.string.yes, (dialog, which) -> confirmEmailInvite(activity, dialog, which))
                    .setNegativeButton(R.string.no, (dialog, which) -> {})
                    .show();
        } else {
            activity.sendInvitationViaChannel(selectedContact, "email");
        }
    }

    private void onSmsClicked(ContactsActivity activity, View view) {
        activity.sendInvitationViaChannel(selectedContact, "sms");
    }

    /**
     * lastTouchEvent is cleared before dismiss so onPopupDismissed does not also click a row.
     */
    private void onCallClicked(ContactsActivity activity, View view) {
        lastTouchEvent = null;
        popupMenu.popupWindow.dismiss();
        activity.startStream(selectedContact);
    }

    /**
     * A true result from toggleStarred is handled as "now starred". The toast uses the group's
     * name when a group is set. On starring outside the favourites page, the popup closes and
     * favourites are refreshed with true. On un-starring, the popup closes on the favourites page
     * and elsewhere the button is restyled in place.
     */
    private void onToggleFavouriteClicked(ContactsActivity activity, View favouriteButton, Theme theme, View view) {
        ContactListManager contactListManager = ZaltaRoApplication.getInstance().getSessionManager();

        String contactName = selectedContact.getGroup() != null
                ? selectedContact.getGroup().getName() : selectedContact.getName();
        if (contactListManager.toggleStarred(selectedContact)) {
            if (!(activity.getCurrentPage() instanceof FavouriteContactsFragment)) {
                lastTouchEvent = null;
                popupMenu.popupWindow.dismiss();
                activity.refreshFavourites(true);
            }
            Toast.makeText(activity, contactName + " " + activity.getString(R.string.added_to_favourites),
                    Toast.LENGTH_SHORT).show();
        } else {
            activity.refreshFavourites(false);
            if ((activity.getCurrentPage() instanceof FavouriteContactsFragment)) {
                popupMenu.popupWindow.dismiss();
            } else {
                applyFavouriteStyling(selectedContact, favouriteButton, theme);
            }
            Toast.makeText(activity, contactName + " " + activity.getString(R.string.removed_from_favourites),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Does nothing without a session manager. External contacts go through a confirmation dialog
     * that ends in confirmRemoveContact. Other contacts are taken out of the recent list and the
     * popup closes with no touch replay.
     */
    private void onRemoveClicked(ContactsActivity activity, View view) {
        ContactListManager contactListManager = ZaltaRoApplication.getInstance().getSessionManager();
        if (contactListManager != null) {
            if (selectedContact.isExternal()) {
                String question = MessageFormat.format(
                        activity.getResources().getString(R.string.remove_contact_confirmation),
                        selectedContact.getName());
                new AlertDialog.Builder(activity)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.remove_external_contact)
                        .setMessage(question)
                        .setPositiveButton(R.string.yes, (dialog, which) -> confirmRemoveContact(activity, dialog, which))
                        .setNegativeButton(R.string.no, (dialog, which) -> {})
                        .show();
            } else {
                contactListManager.removeRecentContact(selectedContact);
                activity.refreshMostRecent(false);
                lastTouchEvent = null;
                popupMenu.popupWindow.dismiss();
            }
        }
    }

    /**
     * A touch counts as outside when the window reports ACTION_OUTSIDE or when its view-local
     * point leaves the bounds. For example, with width 300, x = -10 or x = 300 is outside.
     * MotionEvent.obtain keeps a copy, because the passed event is reused by the framework.
     * Returning false lets the window still handle the touch and dismiss.
     */
    private boolean onPopupTouch(View v, MotionEvent event) {
        boolean outside = event.getAction() == MotionEvent.ACTION_OUTSIDE
                || event.getX() < 0 || event.getY() < 0
                || event.getX() >= v.getWidth() || event.getY() >= v.getHeight();
        lastTouchEvent = outside ? MotionEvent.obtain(event) : null;
        return false;
    }

    /**
     * Runs on every dismissal. It restores the row's default styling, then replays a saved outside
     * tap on the row under it. The row's parent must be a ListView for the cast, and raw
     * coordinates are screen coordinates, matching findChildAt.
     */
    private void onPopupDismissed(ContactsActivity activity, Theme theme, View view) {
        activity.refreshHelpCommands();
        if (theme != null) {
            theme.applyDefaultButtonStyling(view, false, false);
            view.setBackground(null);
        }
        // The field is read and cleared before the click so a popup reopened by that click starts
        // with no saved touch.
        MotionEvent touchEvent = lastTouchEvent;
        lastTouchEvent = null;
        if (touchEvent != null) {
            View target = findChildAt((ListView)view.getParent(), (int)touchEvent.getRawX(), (int)touchEvent.getRawY());
            if (target != null) {
                activity.runOnUiThread(target::performClick);
            }
        }
    }

    /**
     * Positive button of the removal dialog; the popup closes only after the activity removes the
     * contact.
     */
    private void confirmRemoveContact(ContactsActivity activity, DialogInterface dialog, int which) {
        activity.removeExternalContact(selectedContact);
        popupMenu.popupWindow.dismiss();
    }

    private void confirmEmailInvite(ContactsActivity activity, DialogInterface dialog, int which) {
        activity.sendInvitation(selectedContact);
    }

    /**
     * Visibility rules: call needs a non-external contact that has no user or is online. Email
     * shows for external contacts or users with an email. SMS needs a user with a phone number.
     * Favourite hides for external contacts. Remove shows on the recent page or for external
     * contacts. For example, an external contact with no user gets only email and remove.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void showContactPopup(ContactsActivity activity, Contact contact, View view) {
        selectedContact = contact;
        view.setSelected(true);

        ContactPopupMenu popupMenu = getPopupMenu(activity);
        if (popupMenu != null) {
            popupMenu.getCallButton().setVisibility(
                    !contact.isExternal() && (contact.getUser() == null || contact.isOnline()) ? View.VISIBLE : View.GONE);
            popupMenu.getEmailButton().setVisibility(
                    !contact.isExternal() && (contact.getUser() == null || !contact.getUser().isEmailPresent()) ? View.GONE : View.VISIBLE);
            popupMenu.getSmsButton().setVisibility(
                    contact.getUser() != null && contact.getUser().isPhoneNumberPresent() ? View.VISIBLE : View.GONE);
            popupMenu.getFavouriteButton().setVisibility(
                    contact.isExternal() ? View.GONE : View.VISIBLE);
            popupMenu.getRemoveButton().setVisibility(
                    activity.getCurrentPage() instanceof RecentContactsFragment || contact.isExternal() ? View.VISIBLE : View.GONE);

            // The activity gets the menu only after every button's visibility is set.
            activity.updateHelpCommands(popupMenu);

            Theme theme = ZaltaRoApplication.getInstance().getAppTheme();
            if (theme != null) {
                theme.applyHoverButtonStyling(view, true, true);
                applyFavouriteStyling(contact, popupMenu.getFavouriteButton(), theme);
            }

            // The popup sits 5 dp from the end edge and three quarters of a row height above the
            // row's top. For example, a row at screen y 600 with height 120 gives y = 600 - 90 =
            // 510.
            int location[] = new int[2];
            view.getLocationOnScreen(location);

            View parent = view.getRootView();
            popupMenu.getPopupWindow().showAtLocation(parent, Gravity.TOP|Gravity.END,
                    DeviceInfo.dpToPx(activity, 5),
                    (int)(location[1] - view.getHeight() / 4f * 3f));
            // Both listeners are set again on every show so they capture the current row view and
            // theme.
            popupMenu.getPopupWindow().setTouchInterceptor((v, e) -> onPopupTouch(v, e));
            popupMenu.getPopupWindow().setOnDismissListener(() -> onPopupDismissed(activity, theme, view));
        }
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A tagged convertView reuses its holder. Otherwise both layouts are inflated, because one
        // holder serves contact and group rows alike.
        ContactViewHolder viewHolder;
        if (convertView != null && (convertView.getTag() != null)) {
            viewHolder = (ContactViewHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(getContext())
                    .inflate(R.layout.contact_listitem, parent, false);
            View groupView = LayoutInflater.from(getContext())
                    .inflate(R.layout.contact_group_listitem, parent, false);
            viewHolder = new ContactViewHolder(convertView, groupView);
            convertView.setTag(viewHolder);
        }

        // A contact with a null name is drawn as a group row using its group's name.
        Contact contact = getItem(position);
        if (contact != null) {
            String contactName = contact.getName();
            ViewDataBinding binding;
            if (contact.getName() == null) {
                viewHolder.groupNameText.setText(contact.getGroup().getName());
                // Groups without an id get a disabled row.
                if (contact.getGroup().getId() == null) {
                    viewHolder.groupView.setEnabled(false);
                }
                viewHolder.groupNameText.setTypeface(regularFont);
                viewHolder.groupView.setOnClickListener(view -> onGroupClicked(contact, view));
                Theme theme = ZaltaRoApplication.getInstance().getAppTheme();
                if (theme != null) {
                    theme.applyButtonStyling(viewHolder.groupView, false, true);
                }
                viewHolder.groupBinding.setContact(contact);
                binding = viewHolder.groupBinding;
            } else {
                viewHolder.nameText.setText(contactName);
                viewHolder.nameText.setTypeface(regularFont);
                viewHolder.itemView.setOnClickListener(view -> onContactClicked(contact, view));
                Theme theme = ZaltaRoApplication.getInstance().getAppTheme();
                if (theme != null) {
                    theme.applyButtonStyling(viewHolder.itemView, false, false);
                }
                // Initials come from the first letter of the first two whitespace-split parts, and
                // empty parts are skipped. "ann marie smith" gives "AM", while " bob" splits into
                // ["", "bob"] and gives "B". The colour is derived from the name, so equal names
                // share a colour.
                ColorGenerator colorGenerator = ColorGenerator.MATERIAL;
                StringBuilder initialsBuilder = new StringBuilder();
                String[] parts = contactName.split("\\s+");
                for (int idx=0; idx < parts.length && idx < 2; ++idx) {
                    if (!parts[idx].isEmpty()) {
                        initialsBuilder.append(parts[idx].substring(0, 1).toUpperCase());
                    }
                }
                TextDrawable letterDrawable = TextDrawable.builder()
                        .beginConfig()
                        .withBorder(1)
                        .useFont(regularFont)
                        .bold()
                        .endConfig()
                        .buildRound(initialsBuilder.toString(), colorGenerator.getColor(contactName));
                viewHolder.avatarIcon.setImageDrawable(letterDrawable);
                viewHolder.externalIcon.setVisibility(contact.isExternal() ? View.VISIBLE : View.GONE);
                viewHolder.contactBinding.setContact(contact);
                binding = viewHolder.contactBinding;
            }
            // The returned view is the binding's root: the recycled contact view for contacts, the
            // holder's group view for groups.
            View root = binding.getRoot();
            // A press applies hover styling at once, and onPopupDismissed resets it. Returning
            // false lets click and long-click still fire.
            root.setOnTouchListener((view, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Theme theme = ZaltaRoApplication.getInstance().getAppTheme();
                    if (theme != null) {
                        theme.applyHoverButtonStyling(view, true, true);
                    }
                }
                return false;
            });
            root.setOnLongClickListener(view -> onContactLongClicked(contact, view));
            return root;
        }
        // Reached only when getItem returns null, and then the unfilled row is returned.
        ViewUtils.applyVoiceCommandDescriptions(getContext(), parent);
        return convertView;
    }

    /**
     * Holds views for both row kinds; the status icons are drawn once here and not per bind.
     */
    public static class ContactViewHolder {
        public TextView nameText;
        public ImageView avatarIcon;
        public ImageView onlineIcon;
        public ImageView offlineIcon;
        public ImageView externalIcon;
        public TextView groupNameText;

        private final ContactListItemBinding contactBinding;
        private final ContactGroupListItemBinding groupBinding;

        private View itemView;
        private View groupView;

        private ContactViewHolder(View view, View groupView) {
            itemView = view;
            nameText = view.findViewById(R.id.contact_name);
            avatarIcon = view.findViewById(R.id.contact_icon);
            onlineIcon = view.findViewById(R.id.contact_online);
            offlineIcon = view.findViewById(R.id.contact_offline);
            externalIcon = view.findViewById(R.id.contact_external);

            // init contact status icons
            Context context = view.getContext();
            // All three status icons share one builder sized from contact_status_size and drawn
            // with the icon font.
            int size = context.getResources().getDimensionPixelSize(R.dimen.contact_status_size);
            TextDrawable.IShapeBuilder builder = TextDrawable
                    .builder()
                    .beginConfig()
                    .withBorder(1)
                    .width(size)
                    .height(size)
                    .bold()
                    .useFont(FontUtils.loadTypeface(context, "fonts/fontawesome-webfont.ttf"))
                    .endConfig();
            if (onlineIcon != null) {
                TextDrawable iconDrawable = builder.buildRound(context.getString(R.string.fa_icon_check), Color.GREEN);
                onlineIcon.setImageDrawable(iconDrawable);
            }
            if (offlineIcon != null) {
                TextDrawable iconDrawable = builder.buildRound(context.getString(R.string.fa_icon_times), Color.GRAY);
                offlineIcon.setImageDrawable(iconDrawable);
            }
            if (externalIcon != null) {
                TextDrawable iconDrawable = builder.buildRound(context.getString(R.string.fa_icon_envelope), ContextCompat.getColor(context, R.color.contact_invite));
                externalIcon.setImageDrawable(iconDrawable);
            }

            this.groupView = groupView;
            groupNameText = groupView.findViewById(R.id.contact_group_name);

            // Binds the already inflated views instead of inflating new ones, so the bindings and
            // the fields above refer to the same views.
            this.contactBinding = DataBindingUtil.bind(itemView);
            this.groupBinding = DataBindingUtil.bind(groupView);
        }
    }

    /**
     * Keeps the popup window and its five buttons together; the adapter reads popupWindow directly
     * as well as through the getter.
     */
    public static class ContactPopupMenu {
        private PopupWindow popupWindow;
        private final View emailButton;
        private final View smsButton;
        private final View callButton;
        private final View favouriteButton;
        private final View removeButton;

        public ContactPopupMenu(PopupWindow popupWindow, View emailButton, View smsButton, View callButton, View pinButton, View removeButton) {
            this.popupWindow = popupWindow;
            this.emailButton = emailButton;
            this.smsButton = smsButton;
            this.callButton = callButton;
            this.favouriteButton = pinButton;
            this.removeButton = removeButton;
        }

        public View getCallButton() {
            return callButton;
        }

        public View getEmailButton() {
            return emailButton;
        }

        public View getSmsButton() {
            return smsButton;
        }

        public PopupWindow getPopupWindow() {
            return popupWindow;
        }

        public View getRemoveButton() {
            return removeButton;
        }

        public View getFavouriteButton() {
            return favouriteButton;
        }
    }
}
