package com.tm.usage.cache;

public class PackageEvent {

    public long timestamp;
    public String packageName;

    public PackageEvent(long timestamp, String packageName) {
        this.timestamp = timestamp;
        this.packageName = packageName != null ? packageName : "" ;
    }
}
