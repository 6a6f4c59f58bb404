// Stand-in for io.realm's class RealmObject (in-memory, for running on the JVM). A model object is
// unmanaged until a Realm stores a copy of it; the stored copy is the managed one (see Realm).
package io.realm;

public abstract class RealmObject {
    /** The store holding this object, null while unmanaged. Kept after deletion. */
    transient Realm.Store realmStore;
    /** The key under which the store keeps this object. */
    transient Object realmKey;
    transient boolean realmDeleted;

    /** Removes this managed object from its store; needs a write transaction on this thread. */
    public final void deleteFromRealm() {
        if (realmStore == null) {
            throw new IllegalStateException("Object malformed: missing object in Realm. Only managed objects can be deleted.");
        }
        if (realmDeleted) {
            throw new IllegalStateException("Object is no longer valid to operate on. Was it deleted?");
        }
        realmStore.delete(this);
    }

    /** True for unmanaged objects and for managed objects not deleted. */
    public final boolean isValid() {
        // Here only deletion makes a managed object invalid; in io.realm, isValid also turns false
        // once its Realm is closed.
        return realmStore == null || !realmDeleted;
    }

    public final boolean isManaged() {
        return realmStore != null;
    }
}
