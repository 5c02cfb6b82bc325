/*
 * Downloads the shop's customers into the local cache (RealmManager), so a card or phone can be
 * recognised while the server is out of reach. Queued after each session start.
 */
package com.lorrerio.restlibrary.attivitapp.httpQueue;

import com.lorrerio.restlibrary.attivitapp.RestService;
import com.lorrerio.restlibrary.attivitapp.realm.RealmManager;
import com.lorrerio.restlibrary.model.CurrentUser;

import java.util.List;

import retrofit2.Call;

public class GetUsersIndexJob extends RestJob<List<CurrentUser>> {

    public GetUsersIndexJob() {
        super("users_index");
    }

    @Override
    Call<List<CurrentUser>> call(RestService service, String token) {
        return service.getUsersIndex(token);
    }

    @Override
    void onAnswer(List<CurrentUser> users) {
        if (users != null) RealmManager.getInstance(getApplicationContext()).addUsers(users);
    }
}
