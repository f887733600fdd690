// A small stand-in for me.shaohui.advancedluban (OnCompressListener), written for this project, with only the members the app calls.
package me.shaohui.advancedluban;

import java.io.File;

/**
 * Called on the main thread: onStart first, then onSuccess or onError.
 */
public interface OnCompressListener {
    void onStart();

    void onSuccess(File file);

    void onError(Throwable e);
}
