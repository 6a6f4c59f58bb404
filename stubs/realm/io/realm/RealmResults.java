// Stand-in for io.realm's class RealmResults (in-memory, for running on the JVM): a live List of the
// stored (managed) objects matching its query, re-run whenever the store has changed. Iterators walk a
// snapshot, so objects can be deleted while iterating.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final Realm realm;
    private final RealmQuery<E> query;
    private List<E> data = new ArrayList<>();
    private long dataVersion = -1;
    private volatile boolean loaded;

    RealmResults(Realm realm, RealmQuery<E> query, boolean load) {
        this.realm = realm;
        this.query = query;
        if (load) {
            reload();
        }
    }

    RealmQuery<E> query() {
        return query;
    }

    /** Re-runs the query now. */
    synchronized void reload() {
        long v = realm.store.version;
        data = query.run();
        dataVersion = v;
        loaded = true;
    }

    /** The first load of findAllAsync results: load, then tell the listeners. */
    void loadAndNotify() {
        if (!loaded) {
            reload();
            realm.store.notifyTarget(this);
        }
    }

    private synchronized List<E> data() {
        if (loaded && dataVersion != realm.store.version) {
            reload();
        }
        return data;
    }

    @Override
    public E get(int index) {
        return data().get(index);
    }

    @Override
    public int size() {
        return data().size();
    }

    @Override
    public Iterator<E> iterator() {
        return Collections.unmodifiableList(new ArrayList<>(data())).iterator();
    }

    /** A query narrowing these results. */
    public RealmQuery<E> where() {
        realm.checkOpen();
        return new RealmQuery<>(realm, query.type(), this);
    }

    /** These results sorted ascending on the field (nulls first), as new results. */
    public RealmResults<E> sort(String fieldName) {
        realm.checkOpen();
        return new RealmResults<>(realm, query.sorted(fieldName), true);
    }

    /** Deletes every object of these results; needs the write transaction. False when there was none. */
    public boolean deleteAllFromRealm() {
        realm.checkOpen();
        realm.store.checkWriter();
        List<E> objects = new ArrayList<>(data());
        for (E o : objects) {
            if (o.isValid()) {
                realm.store.delete(o);
            }
        }
        return !objects.isEmpty();
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        realm.checkOpen();
        realm.store.addRegistration(realm, this, listener);
    }

    /**
     * A null listener is passed straight on to the store here, whereas Realm's
     * removeChangeListener throws IllegalArgumentException when the listener is null.
     */
    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        realm.store.removeRegistration(this, listener);
    }

    public void removeAllChangeListeners() {
        realm.store.removeRegistration(this, null);
    }
}
