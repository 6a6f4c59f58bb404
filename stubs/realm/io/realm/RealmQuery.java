// Stand-in for io.realm's class RealmQuery (in-memory, for running on the JVM). Conditions are ANDed as
// they are chained; or() starts a new AND group (AND binds tighter than OR); beginGroup()/endGroup() bracket
// conditions that then count as one. Numbers compare by value
// whatever their boxed type. distinct and sort apply in the order they are called, after the conditions.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class RealmQuery<E extends RealmObject> {

    private static final int EQ = 0, NE = 1, LT = 2, LE = 3, GT = 4, GE = 5;

    /** One condition on one field. */
    private static final class Condition {
        final Field field;
        final int op;
        final Object value;
        /** The OR of AND groups of a bracketed group (beginGroup ... endGroup), null for a plain condition. */
        final List<List<Condition>> inner;

        Condition(Field field, int op, Object value) {
            this.field = field;
            this.op = op;
            this.value = value;
            this.inner = null;
        }

        Condition(List<List<Condition>> inner) {
            this.field = null;
            this.op = EQ;
            this.value = null;
            this.inner = inner;
        }

        boolean test(Object object) {
            if (inner != null) {
                return matches(inner, object);
            }
            Object v = Realm.Meta.get(field, object);
            switch (op) {
                case EQ:
                    return same(v, value);
                case NE:
                    return !same(v, value);
                default:
                    if (v == null || value == null) {
                        return false;
                    }
                    int c = compare(v, value);
                    return op == LT ? c < 0 : op == LE ? c <= 0 : op == GT ? c > 0 : c >= 0;
            }
        }
    }

    private final Realm realm;
    private final Class<E> clazz;
    private final Realm.Meta meta;
    /** The results this query narrows (RealmResults.where()), or null for the whole class. */
    private final RealmResults<E> base;
    /** OR of AND groups (those of the innermost group begun and not ended, while there is one). */
    private List<List<Condition>> groups = new ArrayList<>();
    /** The levels enclosing the groups begun and not ended, innermost last. */
    private final List<List<List<Condition>>> enclosing = new ArrayList<>();
    /** Sort ("+field") and distinct ("=field") steps, in call order. */
    private final List<String> steps = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz, RealmResults<E> base) {
        this.realm = realm;
        this.clazz = clazz;
        this.meta = Realm.Meta.of(clazz);
        this.base = base;
        groups.add(new ArrayList<>());
    }

    // ---- conditions ----

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return add(fieldName, EQ, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return add(fieldName, EQ, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return add(fieldName, EQ, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Double value) {
        return add(fieldName, EQ, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return add(fieldName, EQ, value);
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value) {
        return add(fieldName, NE, value);
    }

    public RealmQuery<E> notEqualTo(String fieldName, Integer value) {
        return add(fieldName, NE, value);
    }

    public RealmQuery<E> notEqualTo(String fieldName, Long value) {
        return add(fieldName, NE, value);
    }

    public RealmQuery<E> lessThan(String fieldName, int value) {
        return add(fieldName, LT, value);
    }

    public RealmQuery<E> lessThan(String fieldName, long value) {
        return add(fieldName, LT, value);
    }

    public RealmQuery<E> lessThan(String fieldName, double value) {
        return add(fieldName, LT, value);
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, int value) {
        return add(fieldName, LE, value);
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, long value) {
        return add(fieldName, LE, value);
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, double value) {
        return add(fieldName, LE, value);
    }

    public RealmQuery<E> greaterThan(String fieldName, int value) {
        return add(fieldName, GT, value);
    }

    public RealmQuery<E> greaterThan(String fieldName, long value) {
        return add(fieldName, GT, value);
    }

    public RealmQuery<E> greaterThan(String fieldName, double value) {
        return add(fieldName, GT, value);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, int value) {
        return add(fieldName, GE, value);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, long value) {
        return add(fieldName, GE, value);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, double value) {
        return add(fieldName, GE, value);
    }

    /** Ends the current AND group; the next conditions form the other side of the OR. */
    public RealmQuery<E> or() {
        if (groups.get(groups.size() - 1).isEmpty()) {
            throw new UnsupportedOperationException("Missing left-hand side of OR");
        }
        groups.add(new ArrayList<>());
        return this;
    }

    /** Begins a group: the conditions up to endGroup() count as one condition. */
    public RealmQuery<E> beginGroup() {
        enclosing.add(groups);
        groups = new ArrayList<>();
        groups.add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> endGroup() {
        if (enclosing.isEmpty()) {
            throw new UnsupportedOperationException("Missing beginGroup() before endGroup()");
        }
        if (groups.get(groups.size() - 1).isEmpty()) {
            throw new UnsupportedOperationException("Missing right-hand side of OR");
        }
        List<List<Condition>> inner = groups;
        groups = enclosing.remove(enclosing.size() - 1);
        groups.get(groups.size() - 1).add(new Condition(inner));
        return this;
    }

    /** Keeps the first object of each value of the field. */
    public RealmQuery<E> distinct(String fieldName) {
        checkSortable(meta.field(fieldName));
        steps.add("=" + fieldName);
        return this;
    }

    private RealmQuery<E> add(String fieldName, int op, Object value) {
        Field f = meta.field(fieldName);
        Class<?> type = boxed(f.getType());
        boolean ok = value == null
                || (Number.class.isAssignableFrom(type) && value instanceof Number)
                || type.isInstance(value);
        if (!ok || (op > NE && !(Number.class.isAssignableFrom(type) || type == Date.class))) {
            throw new IllegalArgumentException("Field '" + fieldName + "': type mismatch, "
                    + f.getType().getSimpleName() + " field queried with " + (value == null ? "null" : value.getClass().getSimpleName()));
        }
        groups.get(groups.size() - 1).add(new Condition(f, op, value));
        return this;
    }

    // ---- running ----

    public RealmResults<E> findAll() {
        realm.checkOpen();
        return new RealmResults<>(realm, copy(), true);
    }

    /** Results that load on this thread's looper (at once where there is none) and then tell their listeners. */
    public RealmResults<E> findAllAsync() {
        realm.checkOpen();
        final RealmResults<E> results = new RealmResults<>(realm, copy(), false);
        // Where no looper takes the post, these results load at once, before they are returned;
        // io.realm instead throws IllegalStateException when findAllAsync is called on a thread
        // without a Looper.
        if (!Realm.post(Realm.myLooper(), results::loadAndNotify)) {
            results.reload();
        }
        return results;
    }

    /** The first match, or null. */
    public E findFirst() {
        realm.checkOpen();
        List<E> found = run();
        return found.isEmpty() ? null : found.get(0);
    }

    public long count() {
        realm.checkOpen();
        return run().size();
    }

    /** The largest value of the field among the matches (Long for whole-number fields, Double else), null when none. */
    public Number max(String fieldName) {
        realm.checkOpen();
        Field f = meta.field(fieldName);
        Class<?> type = boxed(f.getType());
        boolean whole = type == Long.class || type == Integer.class || type == Short.class || type == Byte.class;
        if (!whole && type != Double.class && type != Float.class) {
            throw new IllegalArgumentException("Field '" + fieldName + "' is not a number field.");
        }
        Number best = null;
        for (E o : run()) {
            Number v = (Number) Realm.Meta.get(f, o);
            if (v != null && (best == null || compare(v, best) > 0)) {
                best = v;
            }
        }
        if (best == null) {
            return null;
        }
        return whole ? (Number) best.longValue() : (Number) best.doubleValue();
    }

    /** A copy of this query (later calls on this one don't change results made from it). */
    RealmQuery<E> copy() {
        RealmQuery<E> q = new RealmQuery<>(realm, clazz, base);
        q.groups.clear();
        for (List<Condition> g : groups) {
            q.groups.add(new ArrayList<>(g));
        }
        q.steps.addAll(steps);
        return q;
    }

    RealmQuery<E> sorted(String fieldName) {
        checkSortable(meta.field(fieldName));
        RealmQuery<E> q = copy();
        q.steps.add("+" + fieldName);
        return q;
    }

    Realm realm() {
        return realm;
    }

    Class<E> type() {
        return clazz;
    }

    /** Evaluates the query against the store (or the base results, re-run) now. */
    List<E> run() {
        List<E> source = base != null ? base.query().run() : realm.store.all(clazz);
        boolean all = groups.size() == 1 && groups.get(0).isEmpty();
        if (!all && groups.get(groups.size() - 1).isEmpty()) {
            throw new UnsupportedOperationException("Missing right-hand side of OR");
        }
        List<E> out = new ArrayList<>();
        for (E o : source) {
            if (all || matches(groups, o)) {
                out.add(o);
            }
        }
        for (String step : steps) {
            final Field f = meta.field(step.substring(1));
            if (step.charAt(0) == '+') {
                out.sort((a, b) -> compareNullable(Realm.Meta.get(f, a), Realm.Meta.get(f, b)));
            } else {
                Set<Object> seen = new HashSet<>();
                List<E> kept = new ArrayList<>();
                for (E o : out) {
                    if (seen.add(distinctKey(Realm.Meta.get(f, o)))) {
                        kept.add(o);
                    }
                }
                out = kept;
            }
        }
        return out;
    }

    private static boolean matches(List<List<Condition>> groups, Object o) {
        for (List<Condition> group : groups) {
            boolean ok = true;
            for (Condition c : group) {
                if (!c.test(o)) {
                    ok = false;
                    break;
                }
            }
            if (ok) {
                return true;
            }
        }
        return false;
    }

    // ---- value helpers ----

    private static void checkSortable(Field f) {
        Class<?> type = boxed(f.getType());
        if (!(Number.class.isAssignableFrom(type) || type == String.class || type == Boolean.class || type == Date.class)) {
            throw new IllegalArgumentException("Field '" + f.getName() + "' cannot be sorted or made distinct.");
        }
    }

    private static boolean isWhole(Number n) {
        return n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            Number x = (Number) a, y = (Number) b;
            return isWhole(x) && isWhole(y) ? x.longValue() == y.longValue() : x.doubleValue() == y.doubleValue();
        }
        return Objects.equals(a, b);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            Number x = (Number) a, y = (Number) b;
            return isWhole(x) && isWhole(y) ? Long.compare(x.longValue(), y.longValue())
                    : Double.compare(x.doubleValue(), y.doubleValue());
        }
        return ((Comparable) a).compareTo(b);
    }

    /** Ascending, nulls first. */
    private static int compareNullable(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return compare(a, b);
    }

    private static Object distinctKey(Object v) {
        if (v instanceof Number) {
            Number n = (Number) v;
            return isWhole(n) ? (Object) n.longValue() : (Object) n.doubleValue();
        }
        return v;
    }

    private static Class<?> boxed(Class<?> t) {
        if (!t.isPrimitive()) {
            return t;
        }
        if (t == int.class) return Integer.class;
        if (t == long.class) return Long.class;
        if (t == double.class) return Double.class;
        if (t == float.class) return Float.class;
        if (t == boolean.class) return Boolean.class;
        if (t == short.class) return Short.class;
        if (t == byte.class) return Byte.class;
        if (t == char.class) return Character.class;
        return t;
    }
}
