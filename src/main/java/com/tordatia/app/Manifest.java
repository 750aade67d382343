package com.tordatia.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    public static final class permission {
        /**
         * Permission name built from the app package, generated rather than edited.
         */
        public static final String MAPS_RECEIVE = "com.tordatia.app.permission.MAPS_RECEIVE";
    }
}
