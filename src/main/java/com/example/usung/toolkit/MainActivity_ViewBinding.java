/*
 * Binds MainActivity's list view and progress bar fields to views found under a source view, and
 * routes clicks on imgInfo to onViewClicked through a debouncing listener. unbind reverses this
 * once: it clears the fields and the listener, and a second call throws IllegalStateException.
 */
package com.example.usung.toolkit;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  private View view7f080061;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target) {
    // Given only the activity, it searches from the window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    View view;
    target.listView = Utils.findRequiredViewAsType(source, R.id.listView, "field 'listView'", ListView.class);
    target.rlProgressBar = Utils.findRequiredViewAsType(source, R.id.rlProgressBar, "field 'rlProgressBar'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.imgInfo, "method 'onViewClicked'");
    // Kept so that unbind can remove the click listener.
    view7f080061 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    MainActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes any later unbind call fail fast.
    this.target = null;

    target.listView = null;
    target.rlProgressBar = null;

    view7f080061.setOnClickListener(null);
    view7f080061 = null;
  }
}
