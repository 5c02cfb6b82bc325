/*
 * The local cache of the shop's customers (Realm): the current user is stored after each change
 * the tablet makes (receipt, prize, email), the users index fills it at session start, and a
 * card's pass hash or a phone finds a customer in it while the server is out of reach.
 */
package com.lorrerio.restlibrary.attivitapp.realm;

import android.content.Context;

import com.lorrerio.restlibrary.model.CurrentUser;
import com.lorrerio.restlibrary.model.User;

import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;

public class RealmManager {

    private static RealmManager instance;

    private RealmManager(Context context) {
        Realm.init(context.getApplicationContext());
    }

    public static synchronized RealmManager getInstance(Context context) {
        if (instance == null) instance = new RealmManager(context);
        return instance;
    }

    /**
     * Stores the current user; a blank user, or the "404" placeholder of an unknown card, is not a
     * customer and is skipped.
     */
    public void addCurrentUser() {
        CurrentUser user = CurrentUser.getInstance();
        if (!isCustomer(user)) return;
        CurrentUserRealm stored = new CurrentUserRealm(user, user.getPass());
        write(realm -> realm.insertOrUpdate(stored));
    }

    public void addUsers(List<CurrentUser> users) {
        List<CurrentUserRealm> stored = new ArrayList<>();
        for (CurrentUser user : users) {
            if (isCustomer(user)) stored.add(new CurrentUserRealm(user, user.getPass()));
        }
        write(realm -> realm.insertOrUpdate(stored));
    }

    /**
     * The cached customer with that pass hash, else with that phone; null when neither is known.
     */
    public User getUser(String pass, String phone) {
        Realm realm = Realm.getDefaultInstance();
        try {
            CurrentUserRealm found = pass != null ? realm.where(CurrentUserRealm.class).equalTo("pass", pass).findFirst() : null;
            if (found == null && phone != null) {
                found = realm.where(CurrentUserRealm.class).equalTo("phone", phone).findFirst();
            }
            if (found == null) return null;
            return User.copy(found);
        } finally {
            realm.close();
        }
    }

    private static boolean isCustomer(User user) {
        return user != null && user.getId() != null && !user.getId().isEmpty() && !"404".equals(user.getId());
    }

    private static void write(Realm.Transaction transaction) {
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.executeTransaction(transaction);
        } finally {
            realm.close();
        }
    }
}
