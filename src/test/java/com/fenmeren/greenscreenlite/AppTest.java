/*
 * Before each test, routes the billing bind intent to a StoreBillingService so that HelloCpp's
 * billing connection reaches it. launch() then takes HelloCpp through create, start and resume and
 * drains the main looper, so work posted during start-up has run before a test asserts. Subclasses
 * reach the application and the billing service through the two fields, and call idle() after each
 * step that posts to the main thread.
 */
package com.fenmeren.greenscreenlite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.StoreBillingService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

// Launches HelloCpp as its host does, with the store's billing stand-in bound for the billing library
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
    protected Application app;
    protected StoreBillingService store;

    @Before
    public void bindStore()
    {
        app = RuntimeEnvironment.getApplication();
        // Kept in a field so a test can call own() before launch(), and the billing library then
        // sees that product as bought.
        store = new StoreBillingService(app);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), store);
        // the billing library's start-up task runs at once, its result on the next idle
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    protected ActivityController<HelloCpp> launch()
    {
        ActivityController<HelloCpp> controller = Robolectric.buildActivity(HelloCpp.class).setup();
        idle();
        return controller;
    }

    protected static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
