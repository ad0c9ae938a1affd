/*
 * Wraps a cell identity as a grouping key, so records for the same cell share one Grouper bucket;
 * equality and hash delegate to the wrapped identity, and writeTo emits it under cellIdentity.
 */
package com.tm.y.grouping;

import com.tm.cell.identity.CellIdentity;
import com.tm.json.JsonObject;

public class CellIdentityKey implements GroupKey {
    private final CellIdentity cellIdentity;
    private final int hash;

    public CellIdentityKey(CellIdentity cellIdentity) {
        this.cellIdentity = cellIdentity;

        // The hash is fixed at construction, so the wrapped identity must not change while the key
        // is in a map; a null identity hashes to 0.
        this.hash = computeHash();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        CellIdentityKey that = (CellIdentityKey) o;

        return cellIdentity != null ? cellIdentity.equals(that.cellIdentity) : that.cellIdentity == null;
    }

    @Override
    public int hashCode() {
        return hash;
    }

    private int computeHash() {
        return cellIdentity != null ? cellIdentity.hashCode() : 0;
    }

    @Override
    public void writeTo(JsonObject jsonObject) {
        jsonObject.put("cellIdentity", cellIdentity);
    }
}
