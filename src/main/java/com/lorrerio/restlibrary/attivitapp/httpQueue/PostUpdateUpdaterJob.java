/*
 * Asks the server whether a newer version of the updater companion app is out and, if so,
 * downloads and installs it in the background through UpdatesHandler (root).
 */
package com.lorrerio.restlibrary.attivitapp.httpQueue;

import com.lorrerio.restlibrary.attivitapp.RestService;
import com.lorrerio.restlibrary.model.CurrentDevice;
import com.lorrerio.restlibrary.model.UpdateResponse;
import com.lorrerio.restlibrary.utils.UpdatesHandler;

import retrofit2.Call;

public class PostUpdateUpdaterJob extends RestJob<UpdateResponse> {

    public PostUpdateUpdaterJob() {
        super("updates");
    }

    @Override
    Call<UpdateResponse> call(RestService service, String token) {
        return service.getUpdaterUpdate(token, CurrentDevice.getInstance().getDevice_id(), CurrentDevice.getInstance().getUpdater_version());
    }

    @Override
    void onAnswer(UpdateResponse update) throws Throwable {
        if (update != null && update.isNew_version_avaiable() && update.getFile_url() != null) {
            UpdatesHandler.getInstance().downloadApp(getApplicationContext(), false, true, false, update);
        }
    }
}
