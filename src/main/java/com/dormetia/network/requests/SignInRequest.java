package com.dormetia.network.requests;

import com.dormetia.App;
import com.jaltelix.rest.Request;
import com.google.gson.annotations.SerializedName;

public class SignInRequest extends Request {
    @SerializedName("UserID")
    private String username;

    @SerializedName("Password")
    private String password;

    @SerializedName("regid")
    private String regId;

    private String role;

    @SerializedName("DeviceID")
    private String deviceId;

    @SerializedName("Device")
    private String deviceModel;

    @SerializedName("App")
    private String app;

    private String service;

    @SerializedName("dealership_data_new_format")
    private Boolean dealershipDataNewFormat;

    /**
     * Builds the sign-in body from the user's credentials and push registration id, filling the
     * rest with fixed values and device details; Gson sends most fields under the server's key
     * names, such as UserID and DeviceID.
     */
    public SignInRequest(String username, String password, String regId) {
        this.username = username;
        this.password = password;
        this.regId = regId;
        this.role = "customer";
        // Reads the device id and model from App.getInstance(), so the app singleton must exist
        // before this constructor runs.
        this.deviceId = App.getInstance().getDeviceUuid();
        this.deviceModel = App.getInstance().getDeviceModel();
        this.app = "aov_all";
        this.service = "GOOGLE";
        this.dealershipDataNewFormat = true;
    }
}
