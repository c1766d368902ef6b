/*
 * Connects ActivityAbout's two TextView fields and its click handler to views in its layout, and
 * undoes this in unbind. The constructor looks up each view by id and reports a failed lookup with
 * the given field or method description. It keeps the language row so that unbind can detach that
 * row's listener.
 */
package com.example.usung.toolkit.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.example.usung.toolkit.R;

public class ActivityAbout_ViewBinding implements Unbinder {
  private ActivityAbout target;

  private View llChoseLanguage;

  @UiThread
  public ActivityAbout_ViewBinding(ActivityAbout target) {
    // Views are looked up from the window's decor view, so the activity's content view must
    // already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ActivityAbout_ViewBinding(final ActivityAbout target, View source) {
    this.target = target;

    View view;
    target.tvChoseLanguage = Utils.findRequiredViewAsType(source, R.id.tvChoseLanguage, "field 'tvChoseLanguage'", TextView.class);
    target.tvVersion = Utils.findRequiredViewAsType(source, R.id.tvVersion, "field 'tvVersion'", TextView.class);
    view = Utils.findRequiredView(source, R.id.llChoseLanguage, "method 'onViewClicked'");
    llChoseLanguage = view;
    // Taps on the language row go to onViewClicked, with rapid repeat taps debounced.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ActivityAbout target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first means a second unbind fails at the check above instead of touching
    // views that are already cleared.
    this.target = null;

    target.tvChoseLanguage = null;
    target.tvVersion = null;

    llChoseLanguage.setOnClickListener(null);
    llChoseLanguage = null;
  }
}
