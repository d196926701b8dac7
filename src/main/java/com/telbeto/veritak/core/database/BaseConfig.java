/*
 * Holds app-wide settings in static fields that other code reads directly, and keeps them in step
 * with a local settings table, a tab-bar table and default shared preferences. init fills the
 * statics from storage. applyServerSettings overwrites them from a server JSON object, writes them
 * out with saveToDatabase and reads them back with loadFromDatabase, so the statics end up
 * matching what was stored. Tab definitions live in the tabs list of TabItem objects, which is
 * replaced as a whole on a load or server update. Intro slide texts and images are kept in shared
 * preferences as a raw JSON array rather than in the database.
 */
package com.telbeto.veritak.core.database;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LocalDataStore;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every setting is static, so init or applyServerSettings called on any instance changes the
 * values seen everywhere; the instance methods only read and write those statics.
 */
public abstract class BaseConfig {

    public static String updateUrl = "";
    public static int nameFormat;
    public static String feedbackEmail = "";
    public static int appTheme;
    public static int geoLocationFrequency;
    public static int groupBy = 0;
    public static int mergeBroadcast = 0;
    public static int hideGallery = 0;
    public static int showBottomBar = 0;
    public static int showChannelDesc = 0;
    public static int enableNewChatIcon = 1;
    public static int requireLocUpdate = 0;
    /**
     * The 180 here matches the fallback applyServerSettings uses when "freqnsec" is missing from a
     * server response.
     */
    public static int locUpdateFrequency = 180;
    public static String privacyUrl = "";
    public static String awsBucketName = "";
    public static String awsSecretKey = "";
    public static String awsAccessKey = "";
    public static boolean awsConfigured = false;
    public static String appThemeColor = "9052a9ff";
    public static String buttonTextColor = "FFFFFF";
    public static String navBgColor = "ff303030";
    public static String navTextColor = "FFFFFF";
    public static String navIconColor = "FFFFFF";
    public static String defaultBgColor = "F5F5F5";
    /**
     * Stays null until a load finds tab rows or the server sends tabs with a non-zero theme;
     * getTabCount treats null as zero tabs.
     */
    public static ArrayList<TabItem> tabs;
    public static int isPaymentEnabled = 0;

    /**
     * introTexts and introImages are parallel arrays: index k of each comes from the same JSON
     * element, and they are only rebuilt when hasIntro is true.
     */
    public static String[] introTexts;
    public static String[] introImages;
    public static boolean hasIntro = false;

    public static int getTabCount() {
        return tabs == null ? 0 : tabs.size();
    }

    /**
     * Returns the text of the first tab, in list order, whose channelType equals the given id, and
     * "" when tabs is null, empty or has no match.
     */
    public static String getTabTextByType(int chatCategoryId) {
        if (tabs != null && !tabs.isEmpty()) {
            for (TabItem item : tabs) {
                if (item.channelType == chatCategoryId) {
                    return item.text;
                }
            }
        }
        return "";
    }

    /**
     * All values come from the stored settings row, the tab rows and the intro preferences,
     * through loadFromDatabase.
     */
    public void init(Resources resources) {
        loadFromDatabase();
    }

    /**
     * Copies the three S3 fields from the keys "buc", "accesskey" and "seckey", each falling back
     * to "", while a null object leaves them unchanged. awsConfigured is not recomputed here; it
     * is set when loadFromDatabase runs after the save.
     */
    private void parseS3Settings(JSONObject s3data) {
        if (s3data != null) {
            awsBucketName = s3data.optString("buc", "");
            awsAccessKey = s3data.optString("accesskey", "");
            awsSecretKey = s3data.optString("seckey", "");
        }
    }

    /**
     * This method save all intro images and texts, which need to display while first register
     * **/
    void saveIntroData(JSONArray introImages) {
        // A null array leaves the stored intro data alone. An empty array overwrites the
        // stored text and clears hasIntro.
        if (introImages != null) {
            // hasIntro follows whether the latest list has any entries.
            hasIntro = introImages.length() > 0;
            // The whole array is stored as text under "inroData", the same key loadIntroData
            // reads. Because apply updates the in-memory preferences at once, the reload that
            // applyServerSettings runs right after this already sees the new value.
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(LKApp.instance);
            SharedPreferences.Editor E = sp.edit();
            E.putBoolean("HasIntro", hasIntro);
            E.putString("inroData", introImages.toString());
            E.apply();
        }
    }

    /**
     * Each element k supplies introTexts[k] from "intro_text" and introImages[k] from
     * "android_slider_image", and optString gives "" for a missing key. If the stored text fails
     * to parse, hasIntro becomes false and the arrays keep whatever they held before.
     */
    void loadIntroData() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(LKApp.instance);
        hasIntro = sp.getBoolean("HasIntro", false);
        if (hasIntro) {
            try {
                JSONArray data_intr = new JSONArray(sp.getString("inroData", ""));
                introImages = new String[data_intr.length()];
                introTexts = new String[data_intr.length()];
                for (int k=0; k<data_intr.length(); k++) {
                    JSONObject dummy = data_intr.optJSONObject(k);
                    introTexts[k] = dummy.optString("intro_text");
                    introImages[k] = dummy.optString("android_slider_image");
                }
            } catch (JSONException exc) {
                hasIntro = false;
            }
        }
    }

    /**
     * Load all basic settings from database
     * **/
    private void loadFromDatabase() {
        // Only the first row of the settings cursor is read, so one row is expected, which
        // saveToDatabase keeps by clearing before it inserts. When the cursor is empty, every
        // static keeps its current value.
        LocalDataStore localDataStore = new LocalDataStore(LKApp.instance);
        Cursor cursor = localDataStore.getBasicSettings();
        if (cursor.moveToFirst()) {
            nameFormat = cursor.getInt(cursor.getColumnIndex("NameFormat"));
            appTheme = cursor.getInt(cursor.getColumnIndex("AppTheame"));
            geoLocationFrequency = cursor.getInt(cursor.getColumnIndex("GeoLocationFrequency"));
            privacyUrl = cursor.getString(cursor.getColumnIndex("PrivacyURL"));
            feedbackEmail = cursor.getString(cursor.getColumnIndex("FeedbackEmail"));
            groupBy = cursor.getInt(cursor.getColumnIndex("GroupBy"));
            showBottomBar = cursor.getInt(cursor.getColumnIndex("ShowBottomBar"));
            mergeBroadcast = cursor.getInt(cursor.getColumnIndex("MergeBroadcast"));
            hideGallery = cursor.getInt(cursor.getColumnIndex("HideGallery"));
            // ShowChannelDesc is read back from the saved row.
            showChannelDesc = cursor.getInt(cursor.getColumnIndex("ShowChannelDesc"));
            updateUrl = cursor.getString(cursor.getColumnIndex("ClintUpdateURL"));
            awsBucketName = cursor.getString(cursor.getColumnIndex("AWSBucketName"));
            awsSecretKey = cursor.getString(cursor.getColumnIndex("AWSSecretKey"));
            awsAccessKey = cursor.getString(cursor.getColumnIndex("AWSAccessKey"));
            // These two columns use getColumnIndexOrThrow, so a missing column raises
            // IllegalArgumentException instead of passing -1 to getInt.
            requireLocUpdate = cursor.getInt(cursor.getColumnIndexOrThrow("RequireLocUpdate"));
            locUpdateFrequency = cursor.getInt(cursor.getColumnIndexOrThrow("LocUpdateFrequency"));

            enableNewChatIcon = cursor.getInt(cursor.getColumnIndex("EnableNewChatIcon"));
            isPaymentEnabled = cursor.getInt(cursor.getColumnIndex("IsPaymentEnabled"));
        }
        cursor.close();
        // Recomputed on each load: true only when the access key, bucket and secret are all
        // non-empty; a bucket with an empty secret, for example, leaves it false.
        if (!awsAccessKey.isEmpty() && !awsBucketName.isEmpty() && !awsSecretKey.isEmpty())
            awsConfigured = true;
        else awsConfigured = false;

        // The tab list is replaced only when the tab table has at least one row. With no rows, the
        // earlier in-memory list, if any, is kept.
        Cursor cursor2 = localDataStore.getTabBars();
        if (cursor2.moveToFirst()) {
            if (tabs != null) {
                tabs.clear();
                tabs = null;
            }
            tabs = new ArrayList<>();
            do {
                TabItem item = new TabItem();
                item.text = cursor2.getString(cursor2.getColumnIndex("TabText"));
                item.sortOrder = cursor2.getInt(cursor2.getColumnIndex("SortOrder"));
                item.channelType = cursor2.getInt(cursor2.getColumnIndex("ChannelType"));
                item.icon = cursor2.getString(cursor2.getColumnIndex("TabICN"));
                item.selectedIcon = cursor2.getString(cursor2.getColumnIndex("TabSelectedICN"));
                tabs.add(item);
            } while (cursor2.moveToNext());
        }
        cursor2.close();
        // A non-null empty list forces appTheme to 0. For example, a server update whose tabs all
        // had status 0 saves no tab rows, so the reload keeps the empty list and the theme falls
        // back to 0. A null list leaves the theme alone.
        if (tabs != null && tabs.size() == 0)
            appTheme = 0;
        // Intro data lives in shared preferences rather than the database, so it is reloaded
        // separately at the end.
        loadIntroData();
    }

    /**
     * This method applies all basic settings which receive from server response
     * **/
    public void applyServerSettings(JSONObject serverResponse) {
        // Each setting falls back to its optInt or optString default when its key is missing, so
        // an absent key resets the field rather than keeping the old value: no "displaybbar" gives
        // showBottomBar 1, and no "freqnsec" gives 180. A null response changes nothing.
        if (serverResponse != null) {
            geoLocationFrequency = serverResponse.optInt("Geo Location Frequency", 0);
            nameFormat = serverResponse.optInt("nameformat", 0);
            appTheme = serverResponse.optInt("theme", 0);
            updateUrl = serverResponse.optString("update_url", "");
            feedbackEmail = serverResponse.optString("feedbackemail", "");
            groupBy = serverResponse.optInt("groupby", 0);
            mergeBroadcast = serverResponse.optInt("mergebroadcast", 0);
            hideGallery = serverResponse.optInt("hidegallery", 0);
            showBottomBar = serverResponse.optInt("displaybbar", 1);
            showChannelDesc = serverResponse.optInt("showchanneldescription", 0);
            enableNewChatIcon = serverResponse.optInt("shownewchaticon", 1);
            requireLocUpdate = serverResponse.optInt("reqlocfreq", 0);
            locUpdateFrequency = serverResponse.optInt("freqnsec", 180);
            isPaymentEnabled = serverResponse.optInt("payment_enabled", 0);

            // Tabs are only replaced when the server theme is non-zero; with theme 0 the current
            // list stays and is written back again by saveToDatabase.
            if (appTheme != 0) {
                JSONArray tabData = serverResponse.optJSONArray("tabbars");
                if (tabData == null) {
                    appTheme = 0;
                    // The theme reset to 0 is saved below with the other settings.
                } else {
                    if (tabs != null) {
                        tabs.clear();
                        tabs = null;
                    }
                    tabs = new ArrayList<>();
                    for (int k = 0; k < tabData.length(); k++) {
                        JSONObject jsonObj = tabData.optJSONObject(k);
                        TabItem item = new TabItem();
                        item.text = jsonObj.optString("name").trim();
                        item.sortOrder = jsonObj.optInt("sortvalue", 0);
                        item.channelType = jsonObj.optInt("channeltype", 0);
                        // Icon names are trimmed and wrapped in braces, so " home " becomes
                        // "{home}".
                        item.icon = "{" + jsonObj.optString("icon").trim() + "}";
                        item.selectedIcon = "{" + jsonObj.optString("selectedicon").trim() + "}";
                        int status = jsonObj.optInt("status", 0);
                        // Only tabs with status 1 are kept. The list follows the array order, not
                        // sortvalue, which is stored alongside each tab.
                        if (status == 1) tabs.add(item);
                    }
                }
            }

            // S3 fields change only when this key is present; without it, the earlier values are
            // saved again.
            if (serverResponse.has("s3_settings")) {
                JSONObject s3_settings = serverResponse.optJSONObject("s3_settings");
                parseS3Settings(s3_settings);
            }
            // optJSONArray gives null when the key is missing or not an array, and saveIntroData
            // then keeps the stored intro data.
            saveIntroData(serverResponse.optJSONArray("app_intro_details"));
            // Saving then reloading makes the statics match what was stored, including the
            // empty-tabs theme fallback.
            saveToDatabase();
            loadFromDatabase();

            // After the reload, the sync manager is stopped and started again only when the
            // response carried "reqlocfreq", its value is 1, and location tracking is enabled
            // locally.
            if (serverResponse.has("reqlocfreq") && requireLocUpdate == 1) {
                LocalDataStore local = new LocalDataStore(LKApp.instance);
                if (local.isLocationTrackingEnabled()) {
                    LKApp.instance.stopSyncManager();
                    LKApp.instance.startSyncManager();
                }
            }
        }
    }

    /**
     * Clears the settings table, inserts one row holding every static, including the colour
     * fields, then inserts one tab row per TabItem. A null tabs list writes no tab rows.
     */
    public void saveToDatabase() {
        LocalDataStore localDataStore = new LocalDataStore(LKApp.instance);
        localDataStore.clearBasicSettings();
        ContentValues values = new ContentValues();
        values.put("NameFormat", nameFormat);
        values.put("AppTheame", appTheme);
        values.put("GeoLocationFrequency", geoLocationFrequency);
        values.put("ClintUpdateURL", updateUrl);
        values.put("FeedbackEmail", feedbackEmail);
        values.put("GroupBy", groupBy);
        values.put("MergeBroadcast", mergeBroadcast);
        values.put("HideGallery", hideGallery);
        values.put("ShowChannelDesc", showChannelDesc);
        values.put("ShowBottomBar", showBottomBar);
        values.put("AWSBucketName", awsBucketName);
        values.put("AWSSecretKey", awsSecretKey);
        values.put("AWSAccessKey", awsAccessKey);
        values.put("RequireLocUpdate", requireLocUpdate);
        values.put("LocUpdateFrequency", locUpdateFrequency);

        values.put("EnableNewChatIcon", enableNewChatIcon);
        values.put("AppThemeColor", appThemeColor);
        values.put("NavBGColor", navBgColor);
        values.put("NavTextColor", navTextColor);
        values.put("NavIconColor", navIconColor);
        values.put("DefaultBGColor", defaultBgColor);
        values.put("ButtinTextColor", buttonTextColor);
        values.put("IsPaymentEnabled", isPaymentEnabled);

        localDataStore.insertBasicSettings(values);

        if (tabs != null) {
            for (TabItem item : tabs) {
                ContentValues tabData = new ContentValues();
                tabData.put("TabText", item.text);
                tabData.put("SortOrder", item.sortOrder);
                tabData.put("ChannelType", item.channelType);
                tabData.put("TabICN", item.icon);
                tabData.put("TabSelectedICN", item.selectedIcon);
                localDataStore.insertTabBar(tabData);
            }
        }
    }

    /**
     * As a non-static inner class, each TabItem needs an enclosing BaseConfig instance, which the
     * instance methods here provide. icon and selectedIcon hold the brace-wrapped names built from
     * server data.
     */
    public class TabItem {
        public String text = "";
        public String icon = "";
        public String selectedIcon = "";
        public int sortOrder = 0;
        public int channelType = 0;
        public int extra = 0;
    }
}
