/*
 * Gson-mapped reply to the token registration call, holding the server's success field.
 */
package com.rallador.deadmansswitch.apiservice;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Mutation {

    @SerializedName("success")
    @Expose
    private String success;
}
