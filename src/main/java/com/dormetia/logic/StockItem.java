/*
 * Builds a serializable vehicle stock record, either from a dealer JSON object or as a blank
 * entry, and keeps its photos as a list of VideoPhoto objects. The JSON constructor reads required
 * string fields first and then collects image entries, dropping those VideoPhoto rejects. The
 * customer fields and edit flag are filled only through setters. contains gives a simple text
 * search over a few identifying fields.
 */
package com.dormetia.logic;

import com.dormetia.helpers.Helpers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StockItem implements Serializable {

    /**
     * Each listed key must be present, or getString throws JSONException and construction fails,
     * unlike image errors below which are swallowed. isNewCar is true only for the string "1", so
     * "0" or "true" give false.
     */
    public StockItem (Dealer dealer, JSONObject jsonObject, Video video) throws JSONException {
        this.dealer = dealer;
        this.color = jsonObject.getString("colour");
        this.milage = jsonObject.getString("milage");
        this.year = jsonObject.getString("yearOfManufacture");
        this.isNewCar = "1".equalsIgnoreCase(jsonObject.getString("isNewCar"));
        this.model = jsonObject.getString("model");
        this.stockNumber = jsonObject.getString("stockNumber");
        this.stockid = jsonObject.getString("stockid");
        this.vin = jsonObject.getString("vin");
        this.make = jsonObject.getString("make");
        this.trimExtras = jsonObject.getString("trimExtras");
        this.video = video;

        // Photos is created before the try, so a bad image entry stops the loop but keeps earlier
        // photos; for example, if the third entry lacks ImageID, the first two remain.
        photos = new ArrayList<>();
        try {
            // isNull is true for both a missing key and a JSON null, and either case leaves the
            // list empty.
            if (!jsonObject.isNull("images")) {
                JSONArray array = jsonObject.getJSONArray("images");
                for (int i = 0; i < array.length(); i++) {
                    VideoPhoto videoPhoto = new VideoPhoto(array.getJSONObject(i));
                    if (videoPhoto.isValid()) {
                        photos.add(videoPhoto);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Blank record with empty strings and a fixed stock number; photos is left null here, which
     * hasPhotos allows for.
     */
    public StockItem(Dealer dealer) {
        this.dealer = dealer;
        this.color = "";
        this.milage = "";
        this.year = "";
        this.isNewCar = false;
        this.model = "";
        this.stockNumber = "CMYAuto";
        this.stockid = "";
        this.vin = "";
        this.make = "";
        this.trimExtras = "";
        this.video = null;
    }

    /**
     * Leaves every String field null, so contains will throw internally and return false until
     * fields are set.
     */
    public StockItem() {

    }

    private Dealer dealer;
    /**
     * These four customer fields are never read from JSON and stay null until their setters run.
     */
    private String customerName;
    private String customerPhone;
    private String customerEmail;
    private String customerCrmNumber;
    private String color;
    private String milage;
    private String year;
    private boolean isNewCar;
    private String model;
    private String stockNumber;
    private String stockid;
    private String vin;
    private String make;
    private String trimExtras;
    private Video video;
    private List<VideoPhoto> photos;
    /**
     * No constructor sets this, so it starts false.
     */
    private boolean edit;

    public Dealer getDealer() {
        return dealer;
    }

    public String getColor() {
        return color;
    }

    public String getMilage() {
        return milage;
    }

    public String getYear() {
        return year;
    }

    public boolean isNewCar() {
        return isNewCar;
    }

    public String getModel() {
        return model;
    }

    public String getStockNumber() {
        return stockNumber;
    }

    public String getStockid() {
        return stockid;
    }

    public String getVin() {
        return vin;
    }

    public String getMake() {
        return make;
    }

    public String getTrimExtras() {
        return trimExtras;
    }

    public Video getVideo() {
        return video;
    }

    public boolean hasVideo() {
        return video != null;
    }

    /**
     * The null check is needed because only the JSON constructor creates the photos list.
     */
    public boolean hasPhotos() {
        return photos != null && photos.size() > 0;
    }

    public List<VideoPhoto> getPhotos() {
        return photos;
    }

    /**
     * Stock number, make and model match case-insensitively, but year is matched as given; for
     * example "civ" matches model "Civic". A null search or null field throws inside the try, and
     * the method returns false.
     */
    public boolean contains(String search) {
        try {
            if (stockNumber.toLowerCase().contains(search.toLowerCase())) {
                return true;
            }

            if (year.contains(search)) {
                return true;
            }

            if (make.toLowerCase().contains(search.toLowerCase())) {
                return true;
            }

            if (model.toLowerCase().contains(search.toLowerCase())) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void setDealer(Dealer dealer) {
        this.dealer = dealer;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setMilage(String milage) {
        this.milage = milage;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public void setIsNewCar(boolean newCar) {
        isNewCar = newCar;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setStockNumber(String stockNumber) {
        this.stockNumber = stockNumber;
    }

    public void setStockid(String stockid) {
        this.stockid = stockid;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    public void setMake(String make) {
        this.make = make;
    }

    public void setTrimExtras(String trimExtras) {
        this.trimExtras = trimExtras;
    }

    public void setVideo(Video video) {
        this.video = video;
    }

    public boolean isEdit() {
        return edit;
    }

    public void setEdit(boolean edit) {
        this.edit = edit;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getCustomerPhone() {
        return customerPhone;
    }

    public void setCustomerPhone(String customerPhone) {
        this.customerPhone = customerPhone;
    }

    public String getCustomerEmail() {
        return customerEmail;
    }

    public void setCustomerEmail(String customerEmail) {
        this.customerEmail = customerEmail;
    }

    public String getCustomerCrmNumber() {
        return customerCrmNumber;
    }

    public void setCustomerCrmNumber(String customerCrmNumber) {
        this.customerCrmNumber = customerCrmNumber;
    }

    /**
     * Replaces any existing stock number, including the blank constructor's fixed value, with
     * "CMA" followed by the helper's timestamp string.
     */
    public void generateStockNumber() {
        setStockNumber("CMA" + Helpers.getTimeStamp());
    }
}
