package com.alviro.example;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Logs the callbacks the example's ads get, and keeps them for the run to print.
 */
public final class ExampleLog {
    private static final List<String> lines = new ArrayList<String>();

    static void log(String line) {
        Log.i("Example", line);
        lines.add(line);
    }

    public static List<String> lines() {
        return lines;
    }
}
