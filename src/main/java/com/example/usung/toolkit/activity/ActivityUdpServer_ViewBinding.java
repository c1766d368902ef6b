/*
 * Connects ActivityUdpServer's annotated fields and click handler to its layout. The constructor
 * finds each required view by id and assigns it to the activity. The three clickable views get a
 * debouncing listener that calls onViewClicked, and they are kept so unbind can detach those
 * listeners and null every field, after which the binder cannot be reused.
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

public class ActivityUdpServer_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind, which makes it the guard against unbinding twice.
   */
  private ActivityUdpServer target;

  private View tvExecuteClickView;
  private View imgClearClickView;
  private View imgSendClickView;

  @UiThread
  public ActivityUdpServer_ViewBinding(ActivityUdpServer target) {
    // Lookups use the window's decor view as root, so the activity's content view must already be
    // set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ActivityUdpServer_ViewBinding(final ActivityUdpServer target, View source) {
    this.target = target;

    View view;
    target.tvIp = Utils.findRequiredViewAsType(source, R.id.tvIp, "field 'tvIp'", TextView.class);
    target.etPort = Utils.findRequiredViewAsType(source, R.id.etPort, "field 'etPort'", EditText.class);
    // tvExecute is both a bound field and a click source, so it is looked up once and then cast.
    view = Utils.findRequiredView(source, R.id.tvExecute, "field 'tvExecute' and method 'onViewClicked'");
    target.tvExecute = Utils.castView(view, R.id.tvExecute, "field 'tvExecute'", TextView.class);
    tvExecuteClickView = view;
    // The debouncing listener suppresses rapid repeated clicks before they reach onViewClicked.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.listView = Utils.findRequiredViewAsType(source, R.id.listView, "field 'listView'", ListView.class);
    target.etSendMsg = Utils.findRequiredViewAsType(source, R.id.etSendMsg, "field 'etSendMsg'", EditText.class);
    target.rlProgressBar = Utils.findRequiredViewAsType(source, R.id.rlProgressBar, "field 'rlProgressBar'", RelativeLayout.class);
    // imgClear and imgSend are not activity fields; their views are kept only so their listeners
    // can be removed later.
    view = Utils.findRequiredView(source, R.id.imgClear, "method 'onViewClicked'");
    imgClearClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.imgSend, "method 'onViewClicked'");
    imgSendClickView = view;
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
    ActivityUdpServer target = this.target;
    // A second unbind throws rather than touching fields that are already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvIp = null;
    target.etPort = null;
    target.tvExecute = null;
    target.listView = null;
    target.etSendMsg = null;
    target.rlProgressBar = null;

    // Removing the listeners releases the anonymous classes' hold on the activity.
    tvExecuteClickView.setOnClickListener(null);
    tvExecuteClickView = null;
    imgClearClickView.setOnClickListener(null);
    imgClearClickView = null;
    imgSendClickView.setOnClickListener(null);
    imgSendClickView = null;
  }
}
