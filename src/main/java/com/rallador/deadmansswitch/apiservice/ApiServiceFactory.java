/*
 * Builds one shared Retrofit instance with Gson JSON conversion and RxJava 2 call adapters, and
 * hands out ApiService implementations from it. The switch.api.url system property overrides the
 * default base URL.
 */
package com.rallador.deadmansswitch.apiservice;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public final class ApiServiceFactory {
  private static final Retrofit RETROFIT =
      new Retrofit.Builder()
          .baseUrl(System.getProperty("switch.api.url", "http://switch-api.example:5000/"))
          .addConverterFactory(GsonConverterFactory.create())
          .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
          .build();

  public static ApiService getApiService() {
    return RETROFIT.create(ApiService.class);
  }
}
