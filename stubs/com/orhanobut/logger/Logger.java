// Stand-in of the logger library (com.orhanobut.logger) for this project: the app only calls
// init(); its log output is not used here, so init has nothing to set up.
package com.orhanobut.logger;

public final class Logger {

    private Logger() {
    }

    public static void init() {
    }
}
