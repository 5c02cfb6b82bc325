/*
 * Stand-in for Realm (io.realm), whose native engine does not load on the JVM: a query over the
 * stored objects of one class, filtered by field equality.
 */
package io.realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E extends RealmObject> {
    private final List<E> mObjects;

    RealmQuery(List<E> objects) {
        this.mObjects = objects;
    }

    /**
     * Keeps the objects whose field of that name holds the value (null matches null).
     */
    public RealmQuery<E> equalTo(String fieldName, String value) {
        List<E> kept = new ArrayList<>();
        for (E object : mObjects) {
            if (Objects.equals(value, Realm.read(object, fieldName))) kept.add(object);
        }
        return new RealmQuery<>(kept);
    }

    public E findFirst() {
        return mObjects.isEmpty() ? null : mObjects.get(0);
    }
}
