package com.drabedor.android.twofa.sdk;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.drabedor.android.twofa.LayoutIds;

import branotia.EventListener;
import branotia.LifecycleCallbacks;
import branotia.SdkFlowHelper;

/**
 * The SDK's screen host: shows the flow's fragments and loading bar, and forwards its lifecycle
 * and the fragments' events to one {@link SdkFlowHelper}.
 */
public class DrabedorSDKActivity extends FragmentActivity implements EventListener {

    public final LifecycleCallbacks flowHelper = new SdkFlowHelper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.mk_activity_sdk);
        flowHelper.onCreate(this, savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        flowHelper.onResume(this);
    }

    @Override
    protected void onPause() {
        flowHelper.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        flowHelper.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        flowHelper.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        flowHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        flowHelper.onSaveInstanceState(outState);
    }

    @Override
    public Object onEvent(int eventType, Object extra) {
        return flowHelper.onEvent(eventType, extra);
    }
}
