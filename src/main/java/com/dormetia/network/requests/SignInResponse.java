package com.dormetia.network.requests;

import com.dormetia.db.Dealership;
import com.dormetia.support.View360Item;
import com.jaltelix.rest.Response;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Flags and nested objects are nullable wrappers, so any of them is null when the server leaves it
 * out, and callers must check for null before unboxing.
 */
public class SignInResponse extends Response {

    /**
     * Gson fills this from device_is_registered.
     */
    @SerializedName("device_is_registered")
    private Boolean isDeviceRegistered;

    @SerializedName("has_html_email")
    private Boolean hasHtmlEmail;

    @SerializedName("has_text_message")
    private Boolean hasTextMessage;

    @SerializedName("has_zipwhip")
    private Boolean hasZipwhip;

    @SerializedName("has_view_360")
    private Boolean hasView360;

    @SerializedName("has_app_access")
    private Boolean hasAppAccess;

    /**
     * Read from apps_access and holds the aov, cma_pro and omr_pro flags.
     */
    @SerializedName("apps_access")
    private AppsAccess appsAccess;

    @SerializedName("dealer_mail_subject")
    private String dealerMailSubject;

    @SerializedName("dealer_name")
    private String dealerName;

    @SerializedName("dealer_signature")
    private String dealerSignature;

    /**
     * Has no SerializedName, so the JSON key is userID.
     */
    private Integer userID;

    /**
     * Holds the token and the dealership.
     */
    private Data data;

    /**
     * Null if the server sends no dealers.
     */
    private List<Dealership> dealers;

    /**
     * Null when the response has no view360 object.
     */
    private View360 view360;

    /**
     * Gets the data response from the sign request.
     *
     * @return The data.
     */
    public Data getData() {
        return data;
    }

    /**
     * Get the user ID from the response.
     *
     * @return The user Id.
     */
    public Integer getUserID() {
        return userID;
    }

    /**
     * Gets the dealer signature.
     *
     * @return The dealer signature.
     */
    public String getDealerSignature() {
        return dealerSignature;
    }

    /**
     * Gets the dealer name.
     *
     * @return The dealer name.
     */
    public String getDealerName() {
        return dealerName;
    }

    /**
     * Gets the dealer mail subject.
     *
     * @return The dealer mail subject.
     */
    public String getDealerMailSubject() {
        return dealerMailSubject;
    }

    /**
     * Gets the apps access object.
     *
     * @return The object.
     */
    public AppsAccess getAppsAccess() {
        return appsAccess;
    }

    /**
     * Gets if the user has access to the app.
     *
     * @return If the user has access.
     */
    public Boolean getHasAppAccess() {
        return hasAppAccess;
    }

    /**
     * Gets if the device is registered.
     *
     * @return If the device is registered.
     */
    public Boolean getDeviceRegistered() {
        return isDeviceRegistered;
    }

    /**
     * Gets if the user has html email access.
     *
     * @return If the user has access.
     */
    public Boolean getHasHtmlEmail() {
        return hasHtmlEmail;
    }

    /**
     * Gets if the user has text message access.
     *
     * @return If the user has access.
     */
    public Boolean getHasTextMessage() {
        return hasTextMessage;
    }

    /**
     * Gets if the user has zipwhip access.
     *
     * @return If the user has access.
     */
    public Boolean getHasZipwhip() {
        return hasZipwhip;
    }

    /**
     * Gets if the user has 360 view access.
     *
     * @return If the user has access.
     */
    public Boolean getHasView360() {
        return hasView360;
    }

    /**
     * Gets a list of dealers for the user.
     *
     * @return The dealers for the user.
     */
    public List<Dealership> getDealers() {
        return dealers;
    }

    /**
     * Gets the 360 view files.
     */
    public View360 getView360() {
        return view360;
    }

    /**
     * Inner class, not static, so only Gson instantiates it.
     */
    public class Data {
        private String token;
        private Dealership dealership;

        /**
         * Gets the token value.
         *
         * @return The token.
         */
        public String getToken() {
            return token;
        }

        /**
         * Gets the dealership object.
         *
         * @return The dealership.
         */
        public Dealership getDealership() {
            return dealership;
        }
    }

    /**
     * Each flag stays null when its key is missing, so the fields are not read as false.
     */
    public class AppsAccess {
        private Boolean aov;

        @SerializedName("cma_pro")
        private Boolean cmaPro;

        @SerializedName("omr_pro")
        private Boolean omrPro;

        /**
         * Gets if the user has aov access.
         *
         * @return If the user has access.
         */
        public Boolean getAov() {
            return aov;
        }

        /**
         * Gets if the user has cma pro access.
         *
         * @return If the user has access.
         */
        public Boolean getCmaPro() {
            return cmaPro;
        }

        /**
         * Gets if the user has omr pro access.
         *
         * @return If the user has access.
         */
        public Boolean getOmrPro() {
            return omrPro;
        }
    }

    /**
     * Each section list is null when that key is missing.
     */
    public class View360 {
        private List<View360Item> outside;
        private List<View360Item> trunk;
        private List<View360Item> engine;
        private List<View360Item> inside;

        /**
         * Gets the 360 outside files.
         *
         * @return The outside files.
         */
        public List<View360Item> getOutside() {
            return outside;
        }

        /**
         * Gets the 360 trunk files.
         *
         * @return The trunk files.
         */
        public List<View360Item> getTrunk() {
            return trunk;
        }

        /**
         * Gets the 360 engine files.
         *
         * @return The engine files.
         */
        public List<View360Item> getEngine() {
            return engine;
        }

        /**
         * Gets the 360 inside files.
         *
         * @return The inside files.
         */
        public List<View360Item> getInside() {
            return inside;
        }
    }
}
