/*
 * Stand-in for the Reveal audience SDK (com.stepleaderdigital.reveal), which no registry serves.
 * It contacts no service and has no personas.
 */
package com.stepleaderdigital.reveal;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

public class Reveal {
    private static final Reveal instance = new Reveal();

    public static Reveal getInstance() {
        return instance;
    }

    public void setAPIKey(String key) {
    }

    public void start(Application application) {
    }

    public List<String> getPersonas() {
        return new ArrayList<>();
    }
}
