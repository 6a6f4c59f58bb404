// Stand-in for io.realm's annotation Ignore (in-memory, for running on the JVM): a field so marked is
// not stored; the stored copy keeps the value its no-argument constructor gives it.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Ignore {
}
