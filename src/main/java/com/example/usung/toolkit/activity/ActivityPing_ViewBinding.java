/*
 * Wires ActivityPing's view fields and four clickable views to the activity, and releases them in
 * unbind. tvExecute is both a field and a click source. It is found once, cast to TextView for the
 * activity field, and also kept here as a plain View. imgClear, tvSure and imgCommonOrder are held
 * only so their listeners can be removed later. Clicks on all four go to the same
 * onViewClicked(View), which picks a branch by id.
 */
package com.example.usung.toolkit.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.example.usung.toolkit.R;

public class ActivityPing_ViewBinding implements Unbinder {
  private ActivityPing target;

  private View tvExecute;

  private View imgClear;

  private View tvSure;

  private View imgCommonOrder;

  @UiThread
  public ActivityPing_ViewBinding(ActivityPing target) {
    // The decor-view lookup requires the content view to be set before binding.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ActivityPing_ViewBinding(final ActivityPing target, View source) {
    this.target = target;

    View view;
    target.etCommand = Utils.findRequiredViewAsType(source, R.id.etCommand, "field 'etCommand'", EditText.class);
    view = Utils.findRequiredView(source, R.id.tvExecute, "field 'tvExecute' and method 'onViewClicked'");
    // castView reports the given description if the found view is not a TextView.
    target.tvExecute = Utils.castView(view, R.id.tvExecute, "field 'tvExecute'", TextView.class);
    tvExecute = view;
    // Each listener forwards the clicked view so the activity's id switch picks the right branch.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    // The list, progress overlay and common-commands panel are plain fields with no click
    // handling.
    target.listView = Utils.findRequiredViewAsType(source, R.id.listView, "field 'listView'", ListView.class);
    target.rlProgressBar = Utils.findRequiredViewAsType(source, R.id.rlProgressBar, "field 'rlProgressBar'", RelativeLayout.class);
    target.rlCommonOrder = Utils.findRequiredViewAsType(source, R.id.rlCommonOrder, "field 'rlCommonOrder'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.imgClear, "method 'onViewClicked'");
    imgClear = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tvSure, "method 'onViewClicked'");
    tvSure = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.imgCommonOrder, "method 'onViewClicked'");
    imgCommonOrder = view;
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
    ActivityPing target = this.target;
    // A second unbind throws because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.etCommand = null;
    target.tvExecute = null;
    target.listView = null;
    target.rlProgressBar = null;
    target.rlCommonOrder = null;

    // Listeners are detached so that later taps cannot call onViewClicked on the released
    // activity.
    tvExecute.setOnClickListener(null);
    tvExecute = null;
    imgClear.setOnClickListener(null);
    imgClear = null;
    tvSure.setOnClickListener(null);
    tvSure = null;
    imgCommonOrder.setOnClickListener(null);
    imgCommonOrder = null;
  }
}
