/*
 * Stand-in for okhttp-utils' StringCallback (com.zhy.http.okhttp.callback), which no registry here
 * serves: what a request ends with, called on the main thread.
 */
package com.zhy.http.okhttp.callback;

import okhttp3.Call;

public abstract class StringCallback {

    public abstract void onError(Call call, Exception e);

    public abstract void onResponse(String response);
}
