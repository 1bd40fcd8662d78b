/*
 * Stand-in for the Reveal audience SDK (com.stepleaderdigital.reveal), which no registry serves.
 * It keeps the API key and the started state and returns the personas it holds (none unless set);
 * it contacts no service.
 */
package com.stepleaderdigital.reveal;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

public class Reveal {
    private static final Reveal instance = new Reveal();

    private String apiKey;
    private Application application;
    private final List<String> personas = new ArrayList<>();

    public static Reveal getInstance() {
        return instance;
    }

    public void setAPIKey(String key) {
        this.apiKey = key;
    }

    public void start(Application application) {
        this.application = application;
    }

    public List<String> getPersonas() {
        return new ArrayList<>(personas);
    }

    public void setPersonas(List<String> list) {
        personas.clear();
        personas.addAll(list);
    }
}
