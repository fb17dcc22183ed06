package com.selvidex.ap15;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;

/**
 * Broadcasts as a phone delivers them: each matching receiver gets the context that registered it
 * (an activity for the launcher's receivers), where Robolectric hands it the sender's. Needs
 * -Drobolectric.createActivityContexts=true, which gives each activity a context of its own.
 */
@Implements(className = "android.app.ContextImpl")
public class PhoneContextImpl extends ShadowContextImpl {
    @Implementation
    protected void sendBroadcast(final Intent intent) {
        Application application = RuntimeEnvironment.getApplication();
        for (final ShadowApplication.Wrapper wrapper : shadowOf(application).getRegisteredReceivers()) {
            if (wrapper.intentFilter.match(application.getContentResolver(), intent, false, "Phone") >= 0) {
                final Context registeredBy = ReflectionHelpers.callInstanceMethod(wrapper.context, "getOuterContext");
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        wrapper.broadcastReceiver.onReceive(registeredBy, intent);
                    }
                });
            }
        }
    }
}
