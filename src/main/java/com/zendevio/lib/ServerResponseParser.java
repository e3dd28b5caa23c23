/*
 * Turns the ad server's JSON body into an AdList. parse reads the creatives array and picks one ad
 * class per creative from the fields present. It fills that ad through the parseString and
 * parseJSONObject helpers, which turn missing fields into null, and attaches beacon URLs keyed by
 * AdState codes.
 */
package com.zendevio.lib;

import com.zendevio.lib.ad.BaseAd;
import com.zendevio.lib.ad.ImageAd;
import com.zendevio.lib.ad.MarkupAd;
import com.zendevio.lib.ad.TileTextAd;
import com.zendevio.lib.ad.VideoAd;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses response from the ad server. Creatives are mapped by type, in priority order: video_url,
 * then payload as tile text, then markup, else image.
 */
class ServerResponseParser {
    private static final String TAG = ServerResponseParser.class.getSimpleName();

    private static final String CREATIVES = "creatives";
    private static final String ID = "id";
    private static final String CLICK_URL = "click_url";
    private static final String VIDEO_URL = "video_url";
    private static final String PREVIEW_URL = "preview_url";
    private static final String IMAGE_URL = "image_url";
    private static final String MARKUP = "markup";
    private static final String PAYLOAD = "payload";
    private static final String TITLE = "title";
    private static final String SUBTITLE = "subtitle";
    private static final String BEACONS = "beacons";

    private static final String AD_LOAD = "AD_LOAD";
    private static final String AD_SHOW = "AD_SHOW";
    private static final String AD_HIDE = "AD_HIDE";
    private static final String AD_VIEW = "AD_VIEW";
    private static final String VIDEO_PLAY = "VIDEO_PLAY";
    private static final String VIDEO_100 = "VIDEO_100";

    /**
     * Returns null for a null response or an empty creatives array. Bad JSON, a top-level value
     * that is not an object or a missing creatives key ends parsing quietly and returns the ads
     * parsed so far, possibly none.
     */
    public AdList parse(final String response) {
        if (response == null) {
            return null;
        }

        AdList ads = new AdList();
        BaseAd baseAd;

        try {
            // A JSONException from here on ends the whole parse: ads parsed before it are kept and
            // later ones are dropped. For example, a non-object element at index 2 leaves two ads.
            JSONObject object = new JSONObject(response);

            JSONArray array = object.getJSONArray(CREATIVES);

            // Returning null here means AdFetcher's listener cannot tell an empty array from a
            // failed request.
            if(array.length() == 0) {
                return null;
            }

            for(int i=0; i<array.length(); i++) {
                // Reset on each pass so the type checks below see only this creative.
                baseAd = null;

                JSONObject creative = array.getJSONObject(i);

                String clickUrl = parseString(creative, CLICK_URL);
                String videoUrl = parseString(creative, VIDEO_URL);

                JSONObject payload = parseJSONObject(creative, PAYLOAD);

                String markup = parseString(creative, MARKUP);

                // video
                if (videoUrl != null) {
                    // A video_url wins even when payload or markup is also present; click and
                    // preview URLs may be null.
                    baseAd = new VideoAd();
                    ((VideoAd) baseAd).setClickUrl(clickUrl);
                    ((VideoAd) baseAd).setVideoUrl(videoUrl);
                    String previewUrl = parseString(creative, PREVIEW_URL);
                    ((VideoAd) baseAd).setPreviewUrl(previewUrl);
                }

                // title
                if (payload != null && baseAd == null) {
                    // Title and subtitle come from the payload object, but image_url is read from
                    // the creative itself.
                    baseAd = new TileTextAd();
                    ((TileTextAd) baseAd).setClickUrl(clickUrl);
                    String title = parseString(payload, TITLE);
                    ((TileTextAd) baseAd).setTitle(title);
                    String subtitle = parseString(payload, SUBTITLE);
                    ((TileTextAd) baseAd).setSubTitle(subtitle);
                    String imageUrl = parseString(creative, IMAGE_URL);
                    ((TileTextAd) baseAd).setImageUrl(imageUrl);
                }

                // markup
                if (markup != null && baseAd == null) {
                    // Reached only when neither video nor payload matched; a creative with both
                    // markup and payload becomes a TileTextAd and its markup is ignored.
                    baseAd = new MarkupAd();
                    ((MarkupAd) baseAd).setHtml(markup);
                } else if (baseAd == null) { // image
                    // Fallback for every remaining creative, including one with none of the known
                    // fields; its click and image URLs are then null.
                    baseAd = new ImageAd();
                    ((ImageAd) baseAd).setClickUrl(clickUrl);
                    String imageUrl = parseString(creative, IMAGE_URL);
                    ((ImageAd) baseAd).setImageUrl(imageUrl);
                }

                // beacons
                JSONObject beacons = parseJSONObject(creative, BEACONS);

                // All six states are added whenever a beacons object exists, with null for any key
                // it lacks; without beacons, no impressions are added.
                if (beacons != null) {
                    baseAd.addImpression(AdState.AD_LOAD, parseString(beacons, AD_LOAD));
                    baseAd.addImpression(AdState.AD_SHOW, parseString(beacons, AD_SHOW));
                    baseAd.addImpression(AdState.AD_HIDE, parseString(beacons, AD_HIDE));
                    baseAd.addImpression(AdState.AD_VIEW, parseString(beacons, AD_VIEW));
                    baseAd.addImpression(AdState.VIDEO_PLAY, parseString(beacons, VIDEO_PLAY));
                    baseAd.addImpression(AdState.VIDEO_100, parseString(beacons, VIDEO_100));
                }

                // baseAd is never null here, because the image branch catches every case the
                // earlier branches did not.
                ads.addAdItem(baseAd);
            }

        } catch (JSONException e) {
        }

        return ads;
    }

    /** Returns null when the value is absent or not a string */
    private String parseString(JSONObject object, String jsonParam) {
        String value = null;
        try {
            value = object.getString(jsonParam);
        } catch (JSONException e) {
        }

        return value;
    }

    /** Returns null when the value is absent or not an object */
    private JSONObject parseJSONObject(JSONObject object, String jsonParam) {
        JSONObject value = null;
        try {
            value = object.getJSONObject(jsonParam);
        } catch (JSONException e) {
        }

        return value;
    }

}
