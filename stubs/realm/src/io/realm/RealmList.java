/*
 * Stand-in for Realm (io.realm), whose native engine does not load on the JVM: a list field of a
 * stored object, here a plain list.
 */
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
}
