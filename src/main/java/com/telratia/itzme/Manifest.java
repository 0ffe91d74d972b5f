package com.telratia.itzme;

public final class Manifest {
    public static final class permission {
        /**
         * Permission string is the app package name followed by ".permission.C2D_MESSAGE".
         */
        public static final String C2D_MESSAGE="com.telratia.itzme.permission.C2D_MESSAGE";
    }
}
