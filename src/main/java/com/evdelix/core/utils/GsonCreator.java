package com.evdelix.core.utils;

import com.google.gson.Gson;

/**
 * Creates the Gson the SDK parses its beans with.
 */
public class GsonCreator {

    public static Gson create() {
        return new Gson();
    }
}
