// A small stand-in replacement for Android-BluetoothKit's SearchRequest (com.inuker.bluetooth.library),
// written for this project: how long a Bluetooth LE search runs.
package com.inuker.bluetooth.library.search;

public class SearchRequest {
    private final int duration;

    private SearchRequest(int duration) {
        this.duration = duration;
    }

    /** Milliseconds the LE scan runs. */
    public int getDuration() {
        return duration;
    }

    public static class Builder {
        private int duration = 10000;

        public Builder() {
        }

        public Builder searchBluetoothLeDevice(int duration) {
            // Only the last call counts; the library queues one search per call.
            this.duration = duration;
            return this;
        }

        public SearchRequest build() {
            return new SearchRequest(duration);
        }
    }
}
