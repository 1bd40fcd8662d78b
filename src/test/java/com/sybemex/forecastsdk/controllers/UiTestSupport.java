package com.sybemex.forecastsdk.controllers;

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

    public static void await(BooleanSupplier done) throws InterruptedException {
        SdkTestSupport.await(done);
    }
}
