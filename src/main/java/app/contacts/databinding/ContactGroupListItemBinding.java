/*
 * Abstract binding for the contact group list row: it exposes the row's icon and name views as
 * fields, holds the bound Contact, and offers static factories that either inflate the
 * contact_group_listitem layout or attach to a view that already exists. Each overload without a
 * component argument calls its component overload with the default binding component. Every path
 * casts the data binding library's result to this type, and the concrete subclass supplies
 * setContact.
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

public abstract class ContactGroupListItemBinding extends ViewDataBinding {
  @NonNull
  public final ImageView groupIcon;

  @NonNull
  public final TextView groupName;

  /**
   * Backing field for the bound contact, read by getContact and written by the subclass's
   * setContact; it stays null until a contact is set.
   */
  @Bindable
  public Contact mContact;

  /**
   * Receives views the subclass has already located; _localFieldCount is the number of observable
   * local fields the base class tracks.
   */
  public ContactGroupListItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView groupIcon, TextView groupName) {
    super(_bindingComponent, _root, _localFieldCount);
    this.groupIcon = groupIcon;
    this.groupName = groupName;
  }

  public abstract void setContact(@Nullable Contact contact);

  @Nullable
  public Contact getContact() {
    return mContact;
  }

  @NonNull
  public static ContactGroupListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the default component; attachToRoot set to true adds the inflated row to root, as with
    // LayoutInflater.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ContactGroupListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot,
      @Nullable Object component) {
    return (ContactGroupListItemBinding) ViewDataBinding.inflateInternal(inflater, R.layout.contact_group_listitem, root, attachToRoot, component);
  }

  @NonNull
  public static ContactGroupListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ContactGroupListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and never attaches, so the caller must add getRoot to a container
    // itself.
    return (ContactGroupListItemBinding) ViewDataBinding.inflateInternal(inflater, R.layout.contact_group_listitem, null, false, component);
  }

  public static ContactGroupListItemBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ContactGroupListItemBinding bind(@NonNull View view,
      @Nullable Object component) {
    // Binds to an existing view instead of inflating; the cast holds only if the view was inflated
    // from contact_group_listitem.
    return (ContactGroupListItemBinding) ViewDataBinding.bind(component, view, R.layout.contact_group_listitem);
  }
}
