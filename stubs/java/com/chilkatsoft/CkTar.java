// Stand-in for Chilkat's CkTar (a licensed component): no unlock code is made here, so the
// component stays locked and every archive call fails with the error text the locked library gives.
package com.chilkatsoft;

public class CkTar {

    private boolean unlocked;
    private String lastError = "";

    /**
     * Refuses every code; Chilkat unlocks on a valid one.
     */
    public boolean UnlockComponent(String unlockCode) {
        unlocked = false;
        lastError = "UnlockComponent: the unlock code \"" + unlockCode + "\" is not valid; the component is locked.";
        return unlocked;
    }

    public boolean AddDirRoot(String dirPath) {
        return locked("AddDirRoot");
    }

    public boolean WriteTarBz2(String tarPath) {
        return locked("WriteTarBz2");
    }

    public String lastErrorText() {
        return lastError;
    }

    private boolean locked(String method) {
        if (!unlocked) {
            lastError = method + ": the component is not unlocked. " + lastError;
        }
        return unlocked;
    }
}
