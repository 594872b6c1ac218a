/*
 * Retrofit GET of version.txt relative to the base URL, returned as text.
 */
package com.app.dstemplates;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * The update endpoint: a plain-text file holding the latest version name.
 */
public interface UpdateService {

    @GET("version.txt")
    Call<String> getVersion();
}
