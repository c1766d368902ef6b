/*
 * Binds ActivityChooseLanguage's two check images and routes clicks on both language rows to its
 * single onViewClicked(View). Each row view is kept in a field so that unbind can detach its
 * listener. unbind clears the target first, so a second call throws IllegalStateException.
 */
package com.example.usung.toolkit.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.example.usung.toolkit.R;

public class ActivityChooseLanguage_ViewBinding implements Unbinder {
  private ActivityChooseLanguage target;

  private View llSimpleChinese;

  private View llEnglish;

  @UiThread
  public ActivityChooseLanguage_ViewBinding(ActivityChooseLanguage target) {
    // Views are resolved from the decor view, so setContentView must have run before binding.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ActivityChooseLanguage_ViewBinding(final ActivityChooseLanguage target, View source) {
    this.target = target;

    View view;
    target.imgChinese = Utils.findRequiredViewAsType(source, R.id.imgChinese, "field 'imgChinese'", ImageView.class);
    target.imgEnglish = Utils.findRequiredViewAsType(source, R.id.imgEnglish, "field 'imgEnglish'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.llSimpleChinese, "method 'onViewClicked'");
    llSimpleChinese = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // The clicked view p0 is forwarded so the activity can switch on its id to tell Chinese
        // from English.
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.llEnglish, "method 'onViewClicked'");
    llEnglish = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ActivityChooseLanguage target = this.target;
    // Guards against a repeat unbind after the target has been cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imgChinese = null;
    target.imgEnglish = null;

    // Detaching the listeners stops later taps from reaching an activity whose fields are now
    // null.
    llSimpleChinese.setOnClickListener(null);
    llSimpleChinese = null;
    llEnglish.setOnClickListener(null);
    llEnglish = null;
  }
}
