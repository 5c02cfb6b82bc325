/*
 * Carries update details: the download location and an optional MD5 checksum. It also has version
 * fields that neither constructor sets, so an instance built here reports false and null for them.
 */
package com.lorrerio.restlibrary.model;

public class UpdateResponse {

    private boolean new_version_avaiable;
    private String version_name;
    private String file_url;
    private String md5;

    public UpdateResponse(String file_url) {
        this.file_url = file_url;
    }

    public UpdateResponse(String file_url, String md5){
        this.file_url = file_url;
        // An empty checksum is normalised to null, so callers need only test for null.
        this.md5 = md5 != null && !md5.isEmpty() ? md5 : null;
    }

    public boolean isNew_version_avaiable() {
        return new_version_avaiable;
    }

    public String getVersion_name() {
        return version_name;
    }

    public String getFile_url() {
        return file_url;
    }

    public String getMd5() {
        return md5;
    }
}
