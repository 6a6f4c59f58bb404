// Stand-in for io.realm's interface RealmChangeListener (in-memory, for running on the JVM): told after
// each committed write transaction, with the Realm or the re-run RealmResults it was added to.
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T t);
}
