/*
 * Maps the layout ids and view tags of the app's one bound layout to ActivityWebViewBinding, and
 * leaves every other layout to the two dependency mappers it lists. Layout resource ids are first
 * turned into local ids through INTERNAL_LAYOUT_ID_LOOKUP, and a view's tag is checked against the
 * expected string before any binding is built. BR ids and tag strings are translated through two
 * nested holder classes, whose maps are filled when each class is first used.
 */
package com.drabelix.tvbridge;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.drabelix.tvbridge.databinding.ActivityWebViewBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Mapper for the app module: layout/activity_web_view is its one bound layout.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  private static final int LAYOUT_ACTIVITYWEBVIEW = 1;

  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(1);

  static {
    // Only activity_web_view is mapped, to local id 1; SparseIntArray.get returns 0 for any other
    // id.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_web_view, LAYOUT_ACTIVITYWEBVIEW);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // Layouts this mapper does not know are resolved by these dependency mappers: the base
    // adapters and the player module.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(2);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new com.drabelix.player.exoplayer.DataBinderMapperImpl());
    return result;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view,
      int layoutId) {
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // A positive local id means the layout belongs to this module; otherwise returning null lets
    // another mapper answer.
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Only the exact tag layout/activity_web_view_0 builds a binding; any other tag throws.
      if ("layout/activity_web_view_0".equals(tag)) {
        return new ActivityWebViewBinding(bindingComponent, view);
      }
      throw new IllegalArgumentException("The tag for activity_web_view is invalid. Received: " + tag);
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views,
      int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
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
    // Tags are resolved through the holder's map, and an unknown tag gives 0.
    Integer tmpVal = InnerLayoutIdLookup.layoutIds.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // SparseArray.get returns null for an id it does not hold.
    String tmpVal = InnerBrLookup.brNames.get(localId);
    return tmpVal;
  }

  private static class InnerBrLookup {
    static final SparseArray<String> brNames = new SparseArray<String>(3);

    static {
      brNames.put(0, "_all");
      brNames.put(BR.urlSetterVisibility, "urlSetterVisibility");
      brNames.put(BR.viewModel, "viewModel");
    }
  }

  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> layoutIds;

    static {
      final HashMap<String, Integer> tmpMap = new HashMap<String, Integer>(1);
      tmpMap.put("layout/activity_web_view_0", R.layout.activity_web_view);
      layoutIds = tmpMap;
    }
  }
}
