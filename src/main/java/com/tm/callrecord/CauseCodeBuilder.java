package com.tm.callrecord;

/**
 * The cause code of a call: a base (1 with a pre-call part, 2 without) plus the flags that were
 * seen (10: not alerted).
 */
class CauseCodeBuilder {

    private int base;
    private int flags;

    void setBase(int base) {
        this.base = base;
    }

    void addFlag(int flag) {
        flags |= flag;
    }

    int build() {
        return base + flags;
    }
}
