// A small stand-in replacement for Android-BluetoothKit's SearchResponse (com.inuker.bluetooth.library),
// written for this project. All calls come on the main thread.
package com.inuker.bluetooth.library.search.response;

import com.inuker.bluetooth.library.search.SearchResult;

public interface SearchResponse {
    void onSearchStarted();

    void onDeviceFounded(SearchResult device);

    void onSearchStopped();

    void onSearchCanceled();
}
