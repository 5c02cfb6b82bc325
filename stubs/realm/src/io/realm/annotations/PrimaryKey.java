/*
 * Stand-in for Realm (io.realm), whose native engine does not load on the JVM: marks the field
 * that identifies an object, so insertOrUpdate replaces the stored object with the same value.
 */
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
