/*
 * Keeps realms keyed by id in insertion order. Adding under an existing id replaces the earlier
 * realm but keeps its position, and getRealms returns an immutable snapshot of the current values
 * in that order.
 */
package com.drasatia.auth;

import com.google.common.collect.ImmutableList;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RealmRegistry {
    private Map<String, Realm> mRealms = new LinkedHashMap<String, Realm>();

    public void addRealm(String pId, Realm pRealm) {
        mRealms.put(pId, pRealm);
    }

    public void addRealm(String pId, String pRealm) {
        mRealms.put(pId, new Realm(pRealm));
    }

    public Realm getRealm(String pId) {
        return mRealms.get(pId);
    }

    public List<Realm> getRealms() {
        return ImmutableList.copyOf(mRealms.values());
    }
}
