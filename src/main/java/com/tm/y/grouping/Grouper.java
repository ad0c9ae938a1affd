/*
 * Buckets elements into lists keyed by the GroupKey that the KeyProvider computes, so keys need
 * consistent equals and hashCode; getGroups returns the live map field itself.
 */
package com.tm.y.grouping;

import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Grouper<T> {
    private final HashMap<GroupKey, List<T>> groups = new HashMap<>();
    private final KeyProvider<T> keyProvider;

    public Grouper(KeyProvider<T> keyProvider) {
        this.keyProvider = keyProvider;
    }

    public void addAll(@NonNull List<T> list) {
        for (T element : list) {
            add(element);
        }
    }

    @VisibleForTesting
    void add(T element) {
        // Null elements are dropped silently, so they never reach the key provider.
        if (element == null) {
            return;
        }
        GroupKey key = keyProvider.getKey(element);

        List<T> list;
        if (groups.containsKey(key)) {
            list = groups.get(key);
        } else {
            list = new ArrayList<>();
        }
        list.add(element);
        // Putting an existing list back is harmless; the put only matters for a newly created
        // list.
        groups.put(key, list);
    }

    public HashMap<GroupKey, List<T>> getGroups() {
        return groups;
    }

    public KeyProvider<T> getKeyProvider() {
        return keyProvider;
    }

    public interface KeyProvider<T> {
        GroupKey getKey(T element);

        GroupType getType();
    }
}
