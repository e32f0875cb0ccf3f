/*
 * Resolves two list-item layouts to their generated binding classes. A resource id is first mapped
 * to a local constant through a sparse table, then getDataBinder checks the root view's tag
 * against the expected string before building the binding. getLayoutId goes the other way, from
 * tag string to resource id, and convertBrIdToString turns small integer ids into variable names.
 * Layouts or tags that are not listed give null or 0, and collectDependencies returns one further
 * mapper from the data binding base adapters.
 */
package io.s2.passerelle.zaltaro.app.android;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.contacts.databinding.ContactGroupListItemBindingImpl;
import app.contacts.databinding.ContactListItemBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {

  private static final int LAYOUT_CONTACT_GROUP_LISTITEM = 1;

  private static final int LAYOUT_CONTACT_LISTITEM = 2;

  /**
   * Maps a resource id to a local constant; the constants start at 1, so the 0 that get returns
   * for an unknown id means not handled.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(2);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(io.supportsquare.passerelle.zaltaro.R.layout.contact_group_listitem, LAYOUT_CONTACT_GROUP_LISTITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(io.supportsquare.passerelle.zaltaro.R.layout.contact_listitem, LAYOUT_CONTACT_LISTITEM);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view,
      int layoutId) {
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_CONTACT_GROUP_LISTITEM: {
          // The tag must match exactly, suffix included; a known layout with any other tag throws
          // instead of returning null.
          if ("layout/contact_group_listitem_0".equals(tag)) {
            return new ContactGroupListItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for contact_group_listitem is invalid. Received: " + tag);
        }
        case  LAYOUT_CONTACT_LISTITEM: {
          if ("layout/contact_listitem_0".equals(tag)) {
            return new ContactListItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for contact_listitem is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views,
      int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    // Only the first view's tag is checked: for a known layout a missing tag throws, otherwise the
    // result is null, because no case builds a binding from several views.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // An unknown tag gives 0, the same value the sparse table gives for an unknown layout.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Null for any id other than 0, 1 or 2.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  public static class InnerBrLookup {
    public static final SparseArray<String> sKeys = new SparseArray<String>(3);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "contact");
      sKeys.put(2, "online");
    }

    private InnerBrLookup() {}
  }

  public static class InnerLayoutIdLookup {
    public static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(2);

    static {
      sKeys.put("layout/contact_group_listitem_0", io.supportsquare.passerelle.zaltaro.R.layout.contact_group_listitem);
      sKeys.put("layout/contact_listitem_0", io.supportsquare.passerelle.zaltaro.R.layout.contact_listitem);
    }

    private InnerLayoutIdLookup() {}
  }
}
