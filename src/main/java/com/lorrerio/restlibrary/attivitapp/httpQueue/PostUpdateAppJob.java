/*
 * Asks the server whether a newer version of this app is out for this device and, if so,
 * downloads and installs it through UpdatesHandler, showing the update screen meanwhile.
 */
package com.lorrerio.restlibrary.attivitapp.httpQueue;

import com.lorrerio.restlibrary.attivitapp.RestService;
import com.lorrerio.restlibrary.model.CurrentDevice;
import com.lorrerio.restlibrary.model.UpdateResponse;
import com.lorrerio.restlibrary.model.Version;
import com.lorrerio.restlibrary.utils.UpdatesHandler;

import retrofit2.Call;

public class PostUpdateAppJob extends RestJob<UpdateResponse> {

    public PostUpdateAppJob() {
        super("updates");
    }

    @Override
    Call<UpdateResponse> call(RestService service, String token) {
        return service.getAppUpdate(token, CurrentDevice.getInstance().getDevice_id(), Version.getName(getApplicationContext()));
    }

    @Override
    void onAnswer(UpdateResponse update) throws Throwable {
        if (update != null && update.isNew_version_avaiable() && update.getFile_url() != null) {
            UpdatesHandler.getInstance().downloadApp(getApplicationContext(), true, true, false, update);
        }
    }
}
