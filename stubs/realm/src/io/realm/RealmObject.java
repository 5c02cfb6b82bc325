/*
 * Stand-in for Realm (io.realm), whose native engine does not load on the JVM: base of the stored
 * classes. Objects here are plain copies, not live views of the store.
 */
package io.realm;

public abstract class RealmObject {
}
