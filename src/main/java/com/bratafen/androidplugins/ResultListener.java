/*
 * Receives the captured photo's path, or an empty string when none was taken.
 */
package com.bratafen.androidplugins;

public interface ResultListener {
    void onResult(final String resultPath);
}
