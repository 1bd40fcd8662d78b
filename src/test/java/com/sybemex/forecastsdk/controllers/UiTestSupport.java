package com.sybemex.forecastsdk.controllers;

import com.sybemex.forecastsdk.interfaces.CompletionHandler;

import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** SdkTestSupport for the tests of the SDK's screens (other packages). */
public class UiTestSupport {

    public static StubServer start() throws Exception {
        StubServer server = SdkTestSupport.start();
        BSFavLocManager.getInstance().load();
        BSDeviceManager.getInstance().load();
        return server;
    }

    public static void stop(StubServer server) {
        SdkTestSupport.stop(server);
    }

    /** Gets the shared keys (as startup does), then with alerts also registers and activates. */
    public static void keys(boolean alerts) throws InterruptedException {
        final Object[] result = new Object[1];
        CompletionHandler handler = new CompletionHandler() {
            @Override public void onSuccess() { result[0] = "ok"; }
            @Override public void onFailure(Throwable exception) { result[0] = exception; }
        };
        if (alerts) {
            BaronForecast.getInstance().enableAlerts(handler);
        } else {
            ServerApi.getInstance().provisionAccessKeys(handler);
        }
        await(() -> result[0] != null);
        org.junit.Assert.assertEquals("ok", result[0]);
    }

    public static void await(BooleanSupplier done) throws InterruptedException {
        SdkTestSupport.await(done);
    }
}
