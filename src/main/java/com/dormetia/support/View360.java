/*
 * Models one 360-view stock entry parsed from a JSON object, keeping only the first outside image
 * URL. downloadImage fetches and decodes that image on a named background thread. It stores the
 * bitmap through setImage before posting the completion to the UI handler, so the completion can
 * read it with getImage. contains gives a case-insensitive search on the stock number.
 */
package com.dormetia.support;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.dormetia.App;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class View360 {
    private static final String TAG = View360.class.getSimpleName();
    private int view360Id;
    private int dealershipId;
    private int stockId;
    /**
     * Stays "" when the JSON has no outside images; downloadImage then logs and returns without a
     * request.
     */
    private String imageUrl = "";
    private String stockNumber;
    private String vin;
    private Bitmap image;

    /**
     * getInt and getString throw JSONException for a missing key, so the ids, stock number and VIN
     * are required; images_outside may be absent or null.
     */
    public View360(JSONObject json) throws JSONException {
        view360Id = json.getInt("view_360_id");
        dealershipId = json.getInt("dealership_id");
        stockId = json.getInt("stock_id");
        imageUrl = "";
        // isNull is true for both a missing key and an explicit null, and in either case the URL
        // stays "".
        JSONArray urls = json.isNull("images_outside") ? null : json.getJSONArray("images_outside");
        if (urls != null && urls.length() > 0) {
            // Only the first URL is kept; for example, ["a.jpg","b.jpg"] gives "a.jpg".
            imageUrl = (String) urls.get(0);
        }
        stockNumber = json.getString("stock_number");
        vin = json.getString("stock_vin");
    }

    public int getView360Id() {
        return view360Id;
    }

    public void setView360Id(int view360Id) {
        this.view360Id = view360Id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public int getDealershipId() {
        return dealershipId;
    }

    public void setDealershipId(int dealershipId) {
        this.dealershipId = dealershipId;
    }

    public int getStockId() {
        return stockId;
    }

    public void setStockId(int stockId) {
        this.stockId = stockId;
    }

    public String getStockNumber() {
        return stockNumber;
    }

    public void setStockNumber(String stockNumber) {
        this.stockNumber = stockNumber;
    }

    public String getVin() {
        return vin;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    /**
     * Matches the stock number case-insensitively, as StockItem.contains does; the other fields
     * that search matches (year, make, model) a View 360 item does not hold.
     */
    public boolean contains(String search) {
        // Both sides are lower-cased; for example, stock number "AB123" matches the search "ab1".
        return stockNumber.toLowerCase().contains(search.toLowerCase());
    }

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }


    /**
     * The completion runs only when a bitmap was decoded; an empty URL, a non-200 response, a
     * failed decode or any exception ends the thread without calling it.
     */
    public void downloadImage(final Runnable completion) {
        Thread thr = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection c = null;
                try {
                    if (imageUrl == null || imageUrl.length() == 0) {
                        Log.d(TAG, "invalid url");
                        return;
                    }
                    URL url = new URL(imageUrl);
                    c = (HttpURLConnection) url.openConnection();
                    // Allows 3 seconds to connect and 10 seconds between reads, so a stalled
                    // server ends the download by exception.
                    c.setConnectTimeout(3000);
                    c.setReadTimeout(10000);
                    c.setInstanceFollowRedirects(true);
                    // Only a 200 response is decoded; redirects that HttpURLConnection followed
                    // are judged by their final response.
                    if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        Log.e(TAG, "Invalid Link:" + imageUrl);
                        return;
                    }
                    Log.d(TAG, "downloadAsync2 " + c.getResponseCode());
                    InputStream is = c.getInputStream();
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    opt.inDither = false;
                    opt.inPreferredConfig = Bitmap.Config.RGB_565;
                    // Sampling by 2 halves each side, and RGB_565 uses 2 bytes per pixel; a
                    // 1600x1200 source becomes 800x600, about 960,000 bytes.
                    opt.inSampleSize = 2;

                    final Bitmap bmp = BitmapFactory.decodeStream(is, null, opt);
                    if (bmp == null)
                        return;
                    // The field is set on the worker thread before the post, so the completion
                    // already sees the new image.
                    setImage(bmp);
                    App.getInstance().getUiHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            completion.run();
                        }
                    });

                } catch (Exception e) {
                    Log.e(TAG, null, e);
                } finally {
                    // Closes the stream and frees the socket on every path.
                    if (c != null) {
                        c.disconnect();
                    }
                }

            }
        });
        // The name marks these threads in logs and thread dumps.
        thr.setName("View360ImageDownloader");
        thr.start();
    }
}
