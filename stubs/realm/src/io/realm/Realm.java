/*
 * Stand-in for Realm (io.realm), whose native engine does not load on the JVM. It keeps each
 * stored class as one JSON file (Gson) under the app's files dir, realm/<class name>.json, loaded
 * on first use; objects are keyed by their @PrimaryKey field. A transaction's writes are saved
 * when it ends. Objects go in and come out as copies. Only the members the app calls.
 */
package io.realm;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import io.realm.annotations.PrimaryKey;

/**
 * All instances share one static store, loaded lazily for each class by table. Each write marks
 * its class in the instance's mChanged set. executeTransaction then saves each marked class in
 * full to its file.
 */
public class Realm {

    public interface Transaction {
        void execute(Realm realm);
    }

    private static final Gson GSON = new Gson();
    private static File sDir;
    /**
     * Class → (primary key → object), shared by every instance.
     */
    private static final Map<Class<?>, Map<Object, RealmObject>> sStore = new LinkedHashMap<>();

    private final Set<Class<?>> mChanged = new HashSet<>();

    public static void init(Context context) {
        synchronized (sStore) {
            File dir = new File(context.getFilesDir(), "realm");
            if (!dir.equals(sDir)) sStore.clear();
            sDir = dir;
        }
    }

    public static Realm getDefaultInstance() {
        if (sDir == null) throw new IllegalStateException("Call Realm.init(context) first");
        return new Realm();
    }

    public void executeTransaction(Transaction transaction) {
        synchronized (sStore) {
            transaction.execute(this);
            for (Class<?> type : mChanged) save(type);
            mChanged.clear();
        }
    }

    /**
     * Here a write outside a transaction stores the object at once, and its file is written only
     * by this instance's next executeTransaction. Realm instead throws IllegalStateException when
     * it is changed outside a write transaction.
     */
    public void insertOrUpdate(RealmObject object) {
        synchronized (sStore) {
            RealmObject copy = copy(object);
            table(object.getClass()).put(read(copy, primaryKey(object.getClass()).getName()), copy);
            mChanged.add(object.getClass());
        }
    }

    public void insertOrUpdate(Collection<? extends RealmObject> objects) {
        for (RealmObject object : objects) insertOrUpdate(object);
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> type) {
        synchronized (sStore) {
            ArrayList<E> objects = new ArrayList<>();
            for (RealmObject object : table(type).values()) objects.add(type.cast(copy(object)));
            return new RealmQuery<>(objects);
        }
    }

    /**
     * This does nothing here, while Realm releases the instance it closes.
     */
    public void close() {
    }

    private static Map<Object, RealmObject> table(Class<?> type) {
        Map<Object, RealmObject> table = sStore.get(type);
        if (table == null) {
            table = new LinkedHashMap<>();
            File file = new File(sDir, type.getName() + ".json");
            if (file.exists()) {
                try {
                    JsonArray array = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()),
                            StandardCharsets.UTF_8)).getAsJsonArray();
                    for (JsonElement element : array) {
                        RealmObject object = (RealmObject) GSON.fromJson(element, type);
                        table.put(read(object, primaryKey(type).getName()), object);
                    }
                } catch (IOException | RuntimeException e) {
                    e.printStackTrace();
                }
            }
            sStore.put(type, table);
        }
        return table;
    }

    /**
     * Stored objects are copies, so changing one outside a transaction does not reach the store.
     */
    private static RealmObject copy(RealmObject object) {
        return GSON.fromJson(GSON.toJsonTree(object), object.getClass());
    }

    private static void save(Class<?> type) {
        File file = new File(sDir, type.getName() + ".json");
        try {
            Files.createDirectories(sDir.toPath());
            Files.write(file.toPath(), GSON.toJson(table(type).values()).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static Field primaryKey(Class<?> type) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(PrimaryKey.class)) return field;
            }
        }
        throw new IllegalArgumentException(type.getName() + " has no @PrimaryKey");
    }

    static Object read(Object object, String fieldName) {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException(object.getClass().getName() + " has no field " + fieldName);
    }
}
