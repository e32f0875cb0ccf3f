/*
 * Abstract binding for the contact list row layout. It exposes five views as public fields (an
 * external marker icon, the contact icon, the name text, and online and offline indicators)
 * alongside the bound Contact. Static inflate and bind methods create a binding for the
 * contact_listitem layout, or attach one to an existing view, through the data binding library.
 * The shorter overloads pass the default component to the longer ones. The concrete subclass
 * implements setContact and decides how the views react to the contact.
 */
package app.contacts.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import io.s2.passerelle.zaltaro.app.android.bean.Contact;
import io.supportsquare.passerelle.zaltaro.R;

public abstract class ContactListItemBinding extends ViewDataBinding {
  @NonNull
  public final ImageView externalIcon;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView nameText;

  @NonNull
  public final ImageView offlineIcon;

  @NonNull
  public final ImageView onlineIcon;

  /**
   * Current contact, returned by getContact; it is meant to be set through setContact so the
   * subclass can react to the change.
   */
  @Bindable
  public Contact mContact;

  /**
   * The subclass passes the views in this parameter order after pulling them out of its mapped
   * bindings array.
   */
  public ContactListItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView externalIcon, ImageView icon, TextView nameText, ImageView offlineIcon,
      ImageView onlineIcon) {
    super(_bindingComponent, _root, _localFieldCount);
    this.externalIcon = externalIcon;
    this.icon = icon;
    this.nameText = nameText;
    this.offlineIcon = offlineIcon;
    this.onlineIcon = onlineIcon;
  }

  public abstract void setContact(@Nullable Contact contact);

  @Nullable
  public Contact getContact() {
    return mContact;
  }

  @NonNull
  public static ContactListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the default component; attachToRoot set to true adds the inflated row to root, as with
    // LayoutInflater.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ContactListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot,
      @Nullable Object component) {
    return (ContactListItemBinding) ViewDataBinding.inflateInternal(inflater, R.layout.contact_listitem, root, attachToRoot, component);
  }

  @NonNull
  public static ContactListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ContactListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and never attaches, so the caller must add getRoot to a container.
    return (ContactListItemBinding) ViewDataBinding.inflateInternal(inflater, R.layout.contact_listitem, null, false, component);
  }

  public static ContactListItemBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ContactListItemBinding bind(@NonNull View view,
      @Nullable Object component) {
    // Binds to an existing view; the cast holds only if the view was inflated from
    // contact_listitem.
    return (ContactListItemBinding) ViewDataBinding.bind(component, view, R.layout.contact_listitem);
  }
}
