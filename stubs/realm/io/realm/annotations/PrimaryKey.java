// Stand-in for io.realm's annotation PrimaryKey (in-memory, for running on the JVM): marks the field
// by which the in-memory store keeps the objects of a class (see io.realm.Realm).
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
