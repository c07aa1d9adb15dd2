package com.rallador.deadmansswitch.apiservice;

import io.reactivex.Single;

import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ApiService {

  /**
   * Creates a switch for the user
   *
   * @param recipients - recipients of the message
   * @param message - message dispatched if switch goes off
   * @param resetDurationMs - duration of this switch in milliseconds
   */
  @POST("switch/{userId}")
  Single<Switch> createSwitch(
      @Path("userId") String userId,
      @Query("resetDurationMillis") long resetDurationMs,
      @Query("recipients") String recipients,
      @Query("message") String message);

  @GET("switch/{userId}")
  Single<Switch> getSwitch(@Path("userId") String userId);

  /**
   * Pauses or unpauses the switch
   *
   * @param pause - true to pause, otherwise unpause
   */
  @POST("switch/{userId}")
  Single<Switch> pauseSwitch(@Path("userId") String userId, @Query("pause") boolean pause);

  /**
   * Resets the switch
   *
   * @param reset - pass true to reset the switch
   */
  @POST("switch/{userId}")
  Single<Switch> resetSwitch(@Path("userId") String userId, @Query("reset") boolean reset);

  /**
   * Deletes the switch
   *
   * @param delete - pass true to delete the switch
   */
  @POST("switch/{userId}")
  Single<Switch> deleteSwitch(@Path("userId") String userId, @Query("delete") boolean delete);

  @POST("switch/{userId}")
  Single<Mutation> registerToken(@Path("userId") String userId, @Query("notificationToken") String token);
}
