package androidx.databinding;

import android.view.View;

import com.drabelix.tvbridge.R;
import com.drabelix.tvbridge.databinding.ActivityWebViewBinding;

/**
 * The app's mapper, which DataBindingUtil loads: layout/activity_web_view is its only bound layout.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
    return layoutId == R.layout.activity_web_view ? new ActivityWebViewBinding(bindingComponent, view) : null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    return 0;
  }

  @Override
  public String convertBrIdToString(int localId) {
    return null;
  }
}
