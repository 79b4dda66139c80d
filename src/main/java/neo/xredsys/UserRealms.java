/*
 * Groups a user's realm entries by realm, keeping each realm's entries in a list. The constructor
 * groups the given list and keeps every entry, duplicates included. add replaces an entry that
 * matches on person, algorithm and realm. get finds an entry by realm and algorithm, and iteration
 * walks a snapshot of all entries.
 */
package neo.xredsys;

import com.drasatia.auth.Algorithm;
import com.drasatia.auth.Realm;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Associates a user's ID with one or more realms.
 */
public class UserRealms implements Iterable<UserRealm> {

    private final int mUserId;
    /**
     * Keys stay in first-insertion order because of LinkedHashMap, so iteration lists realms in
     * the order they first appeared.
     */
    private final Map<Realm, List<UserRealm>> mRealms;

    public UserRealms(int pUserId, List<UserRealm> pRealms) {
        mRealms = new LinkedHashMap<Realm, List<UserRealm>>();
        mUserId = pUserId;

        for (UserRealm realm : pRealms) {
            List<UserRealm> list = new ArrayList<UserRealm>();
            if (mRealms.containsKey(realm.getRealm())) {
                list = mRealms.get(realm.getRealm());
            }
            list.add(realm);
            mRealms.put(realm.getRealm(), list);
        }
    }

    public void add(UserRealm pUserRealm) {
        List<UserRealm> realms = new ArrayList<UserRealm>();

        if (mRealms.containsKey(pUserRealm.getRealm())) {
            realms = mRealms.get(pUserRealm.getRealm());
        }

        // When several entries match, only the last match found is removed before the new entry is
        // added.
        UserRealm toDelete = null;

        for (UserRealm realm : realms) {
            if (realm.matches(pUserRealm)) {
                toDelete = realm;
            }
        }

        if (toDelete != null) {
            realms.remove(toDelete);
        }

        realms.add(pUserRealm);
        mRealms.put(pUserRealm.getRealm(), realms);
    }

    public UserRealm get(Realm pRealm, Algorithm pAlgorithm) {
        List<UserRealm> realmList = mRealms.get(pRealm);
        if (realmList != null) {
            for (UserRealm realm : realmList) {
                // An entry with a null algorithm is never returned, even when pAlgorithm is null.
                if (realm.getAlgorithm() != null && realm.getAlgorithm().equals(pAlgorithm)) {
                    return realm;
                }
            }
        }
        return null;
    }

    public int getUserId() {
        return mUserId;
    }

    @Override
    public Iterator<UserRealm> iterator() {
        // Copies into an immutable list, so add calls made during iteration don't disturb it, and
        // remove is unsupported.
        ImmutableList.Builder<UserRealm> builder = ImmutableList.builder();
        for (List<UserRealm> realms : mRealms.values()) {
            builder.addAll(realms);
        }
        return builder.build().iterator();
    }

}
