package com.tm.usage.screen;

public class ScreenSession {

    long start;
    long end;

    ScreenSession(long ts1, long ts2) {
        if (ts1 < ts2) {
            this.start = ts1;
            this.end = ts2;
        } else {
            this.start = ts2;
            this.end = ts1;
        }
    }

    long getDuration() {
        return end - start;
    }
}
