// Stand-in for io.realm's class Realm (in-memory, for running on the JVM). Realm ships only Android
// native libraries; this keeps the objects in memory instead: one store per app data directory
// (Realm.init(context) selects the store of context.getFilesDir()), objects kept per class by their
// @PrimaryKey field (insertion order for classes without one). As with Realm, instances are cached per
// thread with a reference count, one write transaction runs at a time, writes need it, and change
// listeners are told after each commit.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Realm implements Closeable {

    /** Encapsulates a write transaction (see executeTransaction and executeTransactionAsync). */
    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }

    private static final Map<String, Store> STORES = new HashMap<>();
    private static volatile Store defaultStore;

    /** Selects (creating it the first time) the store of this app's data directory. */
    public static void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
        selectStore(context.getFilesDir().getAbsolutePath());
    }

    /** Selects the store kept under this name (the app data directory); Realm.init calls it. */
    static void selectStore(String path) {
        synchronized (STORES) {
            // Stores last only as long as the process, so a new process starts with every store
            // empty; a real Realm keeps its data in a file across restarts.
            defaultStore = STORES.computeIfAbsent(path, p -> new Store());
        }
    }

    /** The calling thread's instance on the selected store (the same one until all its users close it). */
    public static Realm getDefaultInstance() {
        Store store = defaultStore;
        if (store == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return store.open();
    }

    final Store store;
    private int refs;
    private volatile boolean closed;

    private Realm(Store store) {
        this.store = store;
    }

    // ---- life cycle ----

    /** Releases one reference; the instance closes when the last one is released. */
    @Override
    public void close() {
        // Any thread may close an instance here; the real Realm throws IllegalStateException when
        // close() is called off the thread that opened it.
        synchronized (this) {
            if (closed) {
                return;
            }
            if (--refs > 0) {
                return;
            }
            closed = true;
        }
        if (store.local.get() == this) {
            store.local.remove();
        }
        if (store.isWriter()) {
            store.cancel();
        }
        store.removeRegistrations(this);
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Checks only that the instance is open; the real Realm also throws IllegalStateException when
     * an instance or its objects are used on a thread other than the one that opened it.
     */
    void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    // ---- transactions ----

    /** Starts the write transaction, waiting while another thread holds one. */
    public void beginTransaction() {
        checkOpen();
        store.begin();
    }

    /** Ends the write transaction and tells the change listeners. */
    public void commitTransaction() {
        checkOpen();
        store.commit();
    }

    /** Ends the write transaction and undoes its changes. */
    public void cancelTransaction() {
        checkOpen();
        store.cancel();
    }

    public boolean isInTransaction() {
        return !closed && store.isWriter();
    }

    /** Runs the transaction at once: committed when it returns, cancelled when it throws. */
    public void executeTransaction(Transaction transaction) {
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (Throwable e) {
            if (isInTransaction()) {
                cancelTransaction();
            }
            throw e;
        }
        if (isInTransaction()) {
            commitTransaction();
        }
    }

    public void executeTransactionAsync(Transaction transaction) {
        executeTransactionAsync(transaction, null, null);
    }

    public void executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess) {
        executeTransactionAsync(transaction, onSuccess, null);
    }

    /**
     * Runs the transaction at once on this thread, then calls onSuccess (onError, after rolling back,
     * when it throws). When this thread is inside a write transaction already, it runs right after that
     * one ends, as Realm's background transaction would wait for it.
     */
    public void executeTransactionAsync(final Transaction transaction, final Transaction.OnSuccess onSuccess,
                                        final Transaction.OnError onError) {
        // Returns nothing here, where Realm returns a RealmAsyncTask that can cancel the work, and
        // it accepts callbacks on a thread without a Looper, which Realm refuses with
        // IllegalStateException.
        checkOpen();
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        Runnable run = () -> {
            Throwable error = null;
            Realm realm = store.open();
            try {
                realm.executeTransaction(transaction);
            } catch (Throwable e) {
                error = e;
            } finally {
                realm.close();
            }
            if (error == null) {
                if (onSuccess != null) {
                    onSuccess.onSuccess();
                }
            } else if (onError != null) {
                onError.onError(error);
            } else {
                error.printStackTrace();
            }
        };
        if (store.isWriter()) {
            store.runAfterTransaction(run);
        } else {
            run.run();
        }
    }

    // ---- objects ----

    /** Stores a copy of the object (and of the objects it points to); the key must not be stored yet. */
    public <E extends RealmObject> E copyToRealm(E object) {
        checkOpen();
        checkObject(object);
        return store.copyIn(object, false, new IdentityHashMap<>());
    }

    /** Stores a copy of the object, replacing the values of the stored one with the same key. */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        checkOpen();
        checkObject(object);
        checkHasKey(object);
        return store.copyIn(object, true, new IdentityHashMap<>());
    }

    public <E extends RealmObject> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        checkOpen();
        List<E> out = new ArrayList<>();
        if (objects == null) {
            return out;
        }
        IdentityHashMap<RealmObject, RealmObject> done = new IdentityHashMap<>();
        for (E object : objects) {
            checkObject(object);
            checkHasKey(object);
            out.add(store.copyIn(object, true, done));
        }
        return out;
    }

    /** A detached deep copy of a managed object. */
    public <E extends RealmObject> E copyFromRealm(E object) {
        checkOpen();
        checkManaged(object);
        return Store.copyOut(object, new IdentityHashMap<>());
    }

    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objects) {
        checkOpen();
        List<E> out = new ArrayList<>();
        if (objects == null) {
            return out;
        }
        IdentityHashMap<RealmObject, RealmObject> done = new IdentityHashMap<>();
        for (E object : objects) {
            checkManaged(object);
            out.add(Store.copyOut(object, done));
        }
        return out;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz, null);
    }

    /** Deletes every stored object; needs the write transaction. */
    public void deleteAll() {
        checkOpen();
        store.deleteAll();
    }

    /** Writes the stored objects to the file, one line per object; the file must not exist. */
    public void writeCopyTo(File destination) {
        checkOpen();
        if (destination == null) {
            throw new IllegalArgumentException("The destination argument cannot be null");
        }
        if (destination.exists()) {
            // The real Realm writes a database file that can be opened again and reports an
            // existing destination with RealmFileException; here the file is plain text from
            // Store.dump and the error is UncheckedIOException.
            throw new UncheckedIOException(new FileAlreadyExistsException(destination.getAbsolutePath()));
        }
        List<String> lines = store.dump();
        try (PrintWriter out = new PrintWriter(Files.newBufferedWriter(destination.toPath(), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE))) {
            for (String line : lines) {
                out.println(line);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---- change listeners ----

    public void addChangeListener(RealmChangeListener<Realm> listener) {
        checkOpen();
        // Accepted on any thread here; the real Realm throws IllegalStateException when the
        // calling thread has no Looper, while here such a listener is told on whichever thread
        // commits.
        store.addRegistration(this, this, listener);
    }

    public void removeChangeListener(RealmChangeListener<Realm> listener) {
        // A null listener removes all of this instance's listeners here, whereas the real Realm
        // throws IllegalArgumentException for null.
        store.removeRegistration(this, listener);
    }

    public void removeAllChangeListeners() {
        store.removeRegistration(this, null);
    }

    // ---- checks ----

    private static void checkObject(RealmObject object) {
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        if (object.realmStore != null && object.realmDeleted) {
            throw new IllegalArgumentException("Objects which belong to Realm instances in other threads cannot be copied: the object was deleted.");
        }
    }

    private static void checkHasKey(RealmObject object) {
        if (Meta.of(object.getClass()).key == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + object.getClass());
        }
    }

    private static void checkManaged(RealmObject object) {
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied from Realm.");
        }
        if (object.realmStore == null || object.realmDeleted) {
            throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
        }
    }

    // ---- Android looper access (absent on a plain JVM) ----

    static Object myLooper() {
        try {
            return Looper.myLooper();
        } catch (Throwable e) {
            return null;
        }
    }

    /** Posts the task to the looper; false when there is no looper or it cannot be posted to. */
    static boolean post(Object looper, Runnable task) {
        if (looper == null) {
            return false;
        }
        try {
            return new Handler((Looper) looper).post(task);
        } catch (Throwable e) {
            return false;
        }
    }

    /** Runs the task on the looper's thread, or here when that is this thread or it cannot be posted. */
    static void runOn(Object looper, Runnable task) {
        if (looper == null || looper == myLooper() || !post(looper, task)) {
            task.run();
        }
    }

    /** Reflection view of a model class: its stored fields and its key. */
    static final class Meta {
        private static final Map<Class<?>, Meta> CACHE = new ConcurrentHashMap<>();

        final Class<?> type;
        final List<Field> fields = new ArrayList<>();
        final Map<String, Field> byName = new HashMap<>();
        final Map<String, Field> ignored = new HashMap<>();
        Field key;

        static Meta of(Class<?> type) {
            return CACHE.computeIfAbsent(type, Meta::new);
        }

        private Meta(Class<?> type) {
            this.type = type;
            for (Class<?> c = type; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    int mod = f.getModifiers();
                    if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()) {
                        continue;
                    }
                    f.setAccessible(true);
                    if (f.isAnnotationPresent(Ignore.class)) {
                        ignored.putIfAbsent(f.getName(), f);
                        continue;
                    }
                    fields.add(f);
                    byName.putIfAbsent(f.getName(), f);
                    if (key == null && f.isAnnotationPresent(PrimaryKey.class)) {
                        key = f;
                    }
                }
            }
        }

        /** The stored field of that name (IllegalArgumentException when there is none). */
        Field field(String name) {
            Field f = name == null ? null : byName.get(name);
            if (f == null) {
                throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '"
                        + type.getSimpleName() + "'" + (ignored.containsKey(name) ? " (it is @Ignore)" : "") + ".");
            }
            return f;
        }

        RealmObject newInstance() {
            try {
                Constructor<?> c = type.getDeclaredConstructor();
                c.setAccessible(true);
                return (RealmObject) c.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create " + type.getName() + ": a no-argument constructor is required", e);
            }
        }

        static Object get(Field f, Object o) {
            try {
                return f.get(o);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        static void set(Field f, Object o, Object v) {
            try {
                f.set(o, v);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        Object[] read(Object o) {
            Object[] v = new Object[fields.size()];
            for (int i = 0; i < v.length; i++) {
                v[i] = get(fields.get(i), o);
            }
            return v;
        }

        void write(Object o, Object[] v) {
            for (int i = 0; i < v.length; i++) {
                set(fields.get(i), o, v[i]);
            }
        }
    }

    /** Numbers that are whole are keyed as Long, so an int and a long key find the same object. */
    static Object normalizeKey(Object k) {
        if (k instanceof Integer || k instanceof Long || k instanceof Short || k instanceof Byte) {
            return ((Number) k).longValue();
        }
        return k;
    }

    /** A copy of a plain field value (Date and byte[] are mutable). */
    static Object copyPlain(Object v) {
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        if (v instanceof byte[]) {
            return ((byte[]) v).clone();
        }
        return v;
    }

    /** A listener added to a Realm or a RealmResults, told on the looper of the thread that added it. */
    static final class Registration {
        final Realm owner;
        final Object target;
        final RealmChangeListener<Object> listener;
        final Object looper;

        Registration(Realm owner, Object target, RealmChangeListener<Object> listener, Object looper) {
            this.owner = owner;
            this.target = target;
            this.listener = listener;
            this.looper = looper;
        }
    }

    /** The in-memory store of one app data directory. */
    static final class Store {
        private final Map<Class<?>, LinkedHashMap<Object, RealmObject>> tables = new LinkedHashMap<>();
        final ThreadLocal<Realm> local = new ThreadLocal<>();
        private final List<Registration> registrations = new ArrayList<>();
        private final List<Runnable> afterTransaction = new ArrayList<>();
        private Thread writer;
        private Map<Class<?>, LinkedHashMap<Object, RealmObject>> savedTables;
        private IdentityHashMap<RealmObject, Object[]> savedValues;
        /** Raised on every change, so RealmResults know when to re-run their query. */
        volatile long version;

        Realm open() {
            Realm realm = local.get();
            if (realm == null || realm.closed) {
                realm = new Realm(this);
                local.set(realm);
            }
            synchronized (realm) {
                realm.refs++;
            }
            return realm;
        }

        // ---- transactions ----

        synchronized boolean isWriter() {
            return writer == Thread.currentThread();
        }

        synchronized void checkWriter() {
            if (writer != Thread.currentThread()) {
                throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
            }
        }

        synchronized void begin() {
            Thread me = Thread.currentThread();
            if (writer == me) {
                throw new IllegalStateException("The Realm is already in a write transaction.");
            }
            while (writer != null) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("Interrupted while waiting for the write transaction", e);
                }
            }
            writer = me;
            // what cancel() restores
            savedTables = new LinkedHashMap<>();
            savedValues = new IdentityHashMap<>();
            for (Map.Entry<Class<?>, LinkedHashMap<Object, RealmObject>> e : tables.entrySet()) {
                savedTables.put(e.getKey(), new LinkedHashMap<>(e.getValue()));
                Meta meta = Meta.of(e.getKey());
                for (RealmObject o : e.getValue().values()) {
                    savedValues.put(o, meta.read(o));
                }
            }
        }

        void commit() {
            List<Runnable> after = end(false);
            notifyListeners();
            for (Runnable r : after) {
                r.run();
            }
        }

        void cancel() {
            List<Runnable> after = end(true);
            for (Runnable r : after) {
                r.run();
            }
        }

        private synchronized List<Runnable> end(boolean rollback) {
            if (writer != Thread.currentThread()) {
                throw new IllegalStateException(rollback ? "Can't cancel a non-existing write transaction."
                        : "Can't commit a non-existing write transaction.");
            }
            if (rollback) {
                for (LinkedHashMap<Object, RealmObject> table : tables.values()) {
                    for (RealmObject o : table.values()) {
                        if (!savedValues.containsKey(o)) {
                            o.realmDeleted = true;
                        }
                    }
                }
                tables.clear();
                tables.putAll(savedTables);
                for (Map.Entry<RealmObject, Object[]> e : savedValues.entrySet()) {
                    Meta.of(e.getKey().getClass()).write(e.getKey(), e.getValue());
                    e.getKey().realmDeleted = false;
                }
            }
            savedTables = null;
            savedValues = null;
            writer = null;
            version++;
            notifyAll();
            List<Runnable> after = new ArrayList<>(afterTransaction);
            afterTransaction.clear();
            return after;
        }

        synchronized void runAfterTransaction(Runnable r) {
            afterTransaction.add(r);
        }

        // ---- objects ----

        @SuppressWarnings("unchecked")
        synchronized <E extends RealmObject> List<E> all(Class<E> clazz) {
            // Every Realm instance and thread gets the same stored Java objects here; in the real
            // Realm each instance has its own managed objects, bound to its thread.
            LinkedHashMap<Object, RealmObject> table = tables.get(clazz);
            return table == null ? new ArrayList<>() : new ArrayList<>((java.util.Collection<E>) table.values());
        }

        /** Stores (or, with update, upserts by key) a copy of the object and the objects it points to. */
        @SuppressWarnings("unchecked")
        synchronized <E extends RealmObject> E copyIn(E object, boolean update, IdentityHashMap<RealmObject, RealmObject> done) {
            checkWriter();
            if (object.realmStore == this && !object.realmDeleted) {
                return object;
            }
            RealmObject copy = done.get(object);
            if (copy != null) {
                return (E) copy;
            }
            Meta meta = Meta.of(object.getClass());
            LinkedHashMap<Object, RealmObject> table = tables.computeIfAbsent(object.getClass(), c -> new LinkedHashMap<>());
            Object key;
            if (meta.key != null) {
                key = normalizeKey(Meta.get(meta.key, object));
                copy = table.get(key);
                if (copy != null && !update) {
                    // The real Realm throws RealmPrimaryKeyConstraintException, a RealmException
                    // rather than an IllegalArgumentException, so a catch written for one misses
                    // the other.
                    throw new IllegalArgumentException("Primary key value already exists: " + key
                            + " (" + object.getClass().getSimpleName() + ")");
                }
            } else {
                key = new Object();
            }
            if (copy == null) {
                copy = meta.newInstance();
                copy.realmStore = this;
                copy.realmKey = key;
                table.put(key, copy);
            }
            done.put(object, copy);
            for (Field f : meta.fields) {
                Object v = Meta.get(f, object);
                if (v instanceof RealmObject) {
                    v = copyIn((RealmObject) v, update, done);
                } else {
                    v = copyPlain(v);
                }
                Meta.set(f, copy, v);
            }
            version++;
            return (E) copy;
        }

        /** A detached deep copy; objects reached twice are copied once. */
        @SuppressWarnings("unchecked")
        static <E extends RealmObject> E copyOut(E object, IdentityHashMap<RealmObject, RealmObject> done) {
            RealmObject copy = done.get(object);
            if (copy != null) {
                return (E) copy;
            }
            Meta meta = Meta.of(object.getClass());
            copy = meta.newInstance();
            done.put(object, copy);
            for (Field f : meta.fields) {
                Object v = Meta.get(f, object);
                if (v instanceof RealmObject) {
                    RealmObject nested = (RealmObject) v;
                    v = nested.realmStore == null || nested.realmDeleted ? null : copyOut(nested, done);
                } else {
                    v = copyPlain(v);
                }
                Meta.set(f, copy, v);
            }
            return (E) copy;
        }

        synchronized void delete(RealmObject object) {
            checkWriter();
            LinkedHashMap<Object, RealmObject> table = tables.get(object.getClass());
            if (table != null && table.get(object.realmKey) == object) {
                table.remove(object.realmKey);
            }
            object.realmDeleted = true;
            version++;
        }

        synchronized void deleteAll() {
            checkWriter();
            for (LinkedHashMap<Object, RealmObject> table : tables.values()) {
                for (RealmObject o : table.values()) {
                    o.realmDeleted = true;
                }
            }
            tables.clear();
            version++;
        }

        /** One line per object: class name, then field=value pairs separated by tabs. */
        synchronized List<String> dump() {
            List<String> lines = new ArrayList<>();
            for (Map.Entry<Class<?>, LinkedHashMap<Object, RealmObject>> e : tables.entrySet()) {
                Meta meta = Meta.of(e.getKey());
                for (RealmObject o : e.getValue().values()) {
                    StringBuilder line = new StringBuilder(e.getKey().getName());
                    for (Field f : meta.fields) {
                        line.append('\t').append(f.getName()).append('=').append(format(Meta.get(f, o)));
                    }
                    lines.add(line.toString());
                }
            }
            return lines;
        }

        private static String format(Object v) {
            if (v == null) {
                return "null";
            }
            if (v instanceof RealmObject) {
                Meta meta = Meta.of(v.getClass());
                return v.getClass().getName() + "#" + (meta.key != null ? String.valueOf(Meta.get(meta.key, v)) : "-");
            }
            if (v instanceof String) {
                return "\"" + ((String) v).replace("\\", "\\\\").replace("\"", "\\\"").replace("\t", "\\t")
                        .replace("\n", "\\n").replace("\r", "\\r") + "\"";
            }
            if (v instanceof Date) {
                return "Date(" + ((Date) v).getTime() + ")";
            }
            if (v instanceof byte[]) {
                return java.util.Arrays.toString((byte[]) v);
            }
            return String.valueOf(v);
        }

        // ---- change listeners ----

        @SuppressWarnings("unchecked")
        synchronized void addRegistration(Realm owner, Object target, RealmChangeListener<?> listener) {
            if (listener == null) {
                throw new IllegalArgumentException("Listener should not be null");
            }
            registrations.add(new Registration(owner, target, (RealmChangeListener<Object>) listener, myLooper()));
        }

        /** Removes the listener from the target, or all of the target's listeners when listener is null. */
        synchronized void removeRegistration(Object target, RealmChangeListener<?> listener) {
            registrations.removeIf(r -> r.target == target && (listener == null || r.listener == listener));
        }

        synchronized void removeRegistrations(Realm owner) {
            registrations.removeIf(r -> r.owner == owner);
        }

        private void notifyListeners() {
            List<Registration> copy;
            synchronized (this) {
                copy = new ArrayList<>(registrations);
            }
            for (Registration r : copy) {
                runOn(r.looper, () -> deliver(r));
            }
        }

        /** Tells the listeners of this target, on their threads (a RealmResults' first async load). */
        void notifyTarget(Object target) {
            List<Registration> copy = new ArrayList<>();
            synchronized (this) {
                for (Registration r : registrations) {
                    if (r.target == target) {
                        copy.add(r);
                    }
                }
            }
            for (Registration r : copy) {
                runOn(r.looper, () -> deliver(r));
            }
        }

        private void deliver(Registration r) {
            synchronized (this) {
                if (!registrations.contains(r)) {
                    return;
                }
            }
            if (r.owner.isClosed()) {
                return;
            }
            if (r.target instanceof RealmResults) {
                ((RealmResults<?>) r.target).reload();
            }
            r.listener.onChange(r.target);
        }
    }
}
