/*
 * Lazily builds one static Retrofit with the scalars converter, so bodies arrive as plain Strings,
 * and reuses it while callers pass the same base URL.
 */
package com.app.dstemplates;

import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Keeps one Retrofit for the update server, rebuilt only when another base URL is asked for.
 */
public class RetrofitUpdate {

    private static Retrofit retrofit;

    public static Retrofit getInstance(String baseUrl) {
        if (retrofit == null || !retrofit.baseUrl().toString().equals(baseUrl)) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .build();
        }
        return retrofit;
    }
}
