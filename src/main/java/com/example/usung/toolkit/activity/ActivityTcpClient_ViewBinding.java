/*
 * Binds ActivityTcpClient to its layout. The constructor finds six views by id under a root view
 * and stores them in the activity's fields. It also sends clicks on the execute button, clear icon
 * and send icon to the activity's single onViewClicked method. The three clicked views are kept
 * here so that unbind can remove their listeners and drop every reference, after which this
 * binding is finished.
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

/**
 * A null target marks the binding as already cleared.
 */
public class ActivityTcpClient_ViewBinding implements Unbinder {
  private ActivityTcpClient target;

  private View tvExecuteView;

  private View imgClearView;

  private View imgSendView;

  @UiThread
  public ActivityTcpClient_ViewBinding(ActivityTcpClient target) {
    // The window's decor view is the lookup root, so each id is searched across the whole activity
    // layout.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ActivityTcpClient_ViewBinding(final ActivityTcpClient target, View source) {
    this.target = target;

    View view;
    target.etIp = Utils.findRequiredViewAsType(source, R.id.etIp, "field 'etIp'", EditText.class);
    target.etPort = Utils.findRequiredViewAsType(source, R.id.etPort, "field 'etPort'", EditText.class);
    // One lookup serves both the tvExecute field and its click listener, and the description names
    // both uses for the error raised when the id is absent.
    view = Utils.findRequiredView(source, R.id.tvExecute, "field 'tvExecute' and method 'onViewClicked'");
    target.tvExecute = Utils.castView(view, R.id.tvExecute, "field 'tvExecute'", TextView.class);
    tvExecuteView = view;
    // DebouncingOnClickListener filters rapid repeat clicks, so a quick double tap reaches
    // onViewClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.listView = Utils.findRequiredViewAsType(source, R.id.listView, "field 'listView'", ListView.class);
    target.etSendMsg = Utils.findRequiredViewAsType(source, R.id.etSendMsg, "field 'etSendMsg'", EditText.class);
    target.rlProgressBar = Utils.findRequiredViewAsType(source, R.id.rlProgressBar, "field 'rlProgressBar'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.imgClear, "method 'onViewClicked'");
    imgClearView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.imgSend, "method 'onViewClicked'");
    imgSendView = view;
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
    ActivityTcpClient target = this.target;
    // A second unbind fails here before it reaches the view fields that the first call set to
    // null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.etIp = null;
    target.etPort = null;
    target.tvExecute = null;
    target.listView = null;
    target.etSendMsg = null;
    target.rlProgressBar = null;

    tvExecuteView.setOnClickListener(null);
    tvExecuteView = null;
    imgClearView.setOnClickListener(null);
    imgClearView = null;
    imgSendView.setOnClickListener(null);
    imgSendView = null;
  }
}
