/*
 * Keeps the car-rental search state in one named SharedPreferences file as strings: pick-up and
 * return city, landmark and coordinates, the two times, and the different-place and door-to-door
 * flags. setConfig seeds empty pick-up keys from a server config. The time getters clamp stored
 * times against limits built from that config, the current (optionally Beijing-adjusted) time and
 * fallback constants. buildSearchUrl, getCityPickerUrl and getLandmarkUrl read these keys to build
 * web page URLs. saveSnapshot followed by hasChanges lets a caller detect edits made between the
 * two calls.
 */
package com.zentafen.m.feature.rentcar;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.zentafen.m.R;
import com.zentafen.m.common.MainApplication;
import com.zentafen.m.model.LocalStorage;
import com.zentafen.m.model.LocalTimeInfo;
import com.zentafen.m.network.NetworkConfig;
import com.zentafen.app.util.TimeUtils;
import com.calneno.common.util.AppContextHolder;
import com.calneno.common.util.NumberUtils;
import com.calneno.common.util.SpUtil;
import com.calneno.common.util.TimeUtil;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CrcLocalStorage {
    /**
     * GET_ keys hold the pick-up side and RETURN_ keys the drop-off side; buildSearchUrl maps them
     * to the p* and d* query parameters.
     */
    public static final String RETURN_LNG_KEY = "m_zzc_crc_return_lng";
    public static final String GET_LNG_KEY = "m_zzc_crc_get_lng";
    public static final String RETURN_LAT_KEY = "m_zzc_crc_return_lat";
    public static final String GET_LAT_KEY = "m_zzc_crc_get_lat";
    public static final String RETURN_W_CITY_ID_KEY = "m_zzc_crc_return_w_city_id";
    public static final String GET_W_CITY_ID_KEY = "m_zzc_crc_get_w_city_id";
    public static final String O_PLACE_KEY = "m_zzc_crc_o_place";
    public static final String DOOR_TO_DOOR_KEY = "m_zzc_crc_door_to_door";
    
    public static final String RETURN_CITY_CODE_KEY = "m_zzc_crc_return_city_code";
    public static final String GET_CITY_CODE_KEY = "m_zzc_crc_get_city_code";
    public static final String GET_CITY_NAME_KEY = "m_zzc_crc_get_city_name";
    public static final String RETURN_CITY_NAME_KEY = "m_zzc_crc_return_city_name";
    
    public static final String GET_LANDMARK_ID_KEY = "m_zzc_crc_get_landmark_id";
    public static final String GET_LANDMARK_NAME_KEY = "m_zzc_crc_get_landmark_name";
    
    public static final String RETURN_LANDMARK_ID_KEY = "m_zzc_crc_return_landmark_id";
    public static final String RETURN_LANDMARK_NAME_KEY = "m_zzc_crc_return_landmark_name";
    
    public static final String PREFS_NAME = "ZZCCrcAppLocalStorage";
    
    public static final String GET_PICK_TIME_KEY = "m_zzc_crc_get_pick_time";
    public static final String RETURN_DROP_TIME_KEY = "m_zzc_crc_return_drop_time";
    /**
     * setTimes writes with this pattern and the clamped getters parse with it, so both sides must
     * agree; seconds are dropped on storage.
     */
    public static final String DATE_TIME_FORMAT = "yyyy/MM/dd HH:mm";
    
    /**
     * Fallbacks for keys that are missing or empty: coordinates in buildSearchUrl, codes and ids
     * in the getters and URL builders.
     */
    public static final String DEFAULT_LNG = "109.41201";
    public static final String DEFAULT_LAT = "18.30747";
    public static final String DEFAULT_CITY_CODE = "460200";
    public static final String DEFAULT_W_CITY_ID = "102948";
    public static final String DEFAULT_LANDMARK_ID = "9354";

    /**
     * Set by setTimes and by the dialog's slide handler; hasChanges returns true once for it and
     * then clears it.
     */
    public boolean timeChanged;
    /**
     * Server limits and defaults; while null, every limit getter uses its constant instead.
     */
    public SearchCarLinkParams config;

    /**
     * Stores config and seeds the pick-up keys only where they are still empty, so a location
     * already stored is never overwritten. City and landmark values are written only when all four
     * are non-empty, and latitude and longitude only as a pair. config must not be null.
     */
    public void setConfig(SearchCarLinkParams config) {
        this.config = config;
        SharedPreferences.Editor editor = null;
        if (!TextUtils.isEmpty(config.pickUpCityCode) && !TextUtils.isEmpty(config.pickUpCityName) && !TextUtils.isEmpty(config.pickUpLandmarkId) && !TextUtils.isEmpty(config.pickUpLandmarkName)) {
            editor = getPrefs().edit();
            if (TextUtils.isEmpty(getPref(CrcLocalStorage.GET_CITY_CODE_KEY))) {
                putToEditor(CrcLocalStorage.GET_CITY_CODE_KEY, config.pickUpCityCode, editor);
            }
            if (TextUtils.isEmpty(getPref(CrcLocalStorage.GET_CITY_NAME_KEY))) {
                putToEditor(CrcLocalStorage.GET_CITY_NAME_KEY, config.pickUpCityName, editor);
            }
            if (TextUtils.isEmpty(getPref(CrcLocalStorage.GET_LANDMARK_ID_KEY))) {
                putToEditor(CrcLocalStorage.GET_LANDMARK_ID_KEY, config.pickUpLandmarkId, editor);
            }
            if (TextUtils.isEmpty(getPref(CrcLocalStorage.GET_LANDMARK_NAME_KEY))) {
                putToEditor(CrcLocalStorage.GET_LANDMARK_NAME_KEY, config.pickUpLandmarkName, editor);
            }
        }
        if (!(TextUtils.isEmpty(config.pickUpLandmarkLat) || TextUtils.isEmpty(config.pickUpLandmarkLng))) {
            // The editor is created lazily, so nothing is applied when neither block writes.
            if (editor == null) {
                editor = getPrefs().edit();
            }
            if (TextUtils.isEmpty(getPref(GET_LAT_KEY))) {
                putToEditor(GET_LAT_KEY, config.pickUpLandmarkLat, editor);
            }
            if (TextUtils.isEmpty(getPref(GET_LNG_KEY))) {
                putToEditor(GET_LNG_KEY, config.pickUpLandmarkLng, editor);
            }
        }
        if (editor != null) {
            editor.apply();
        }
    }

    /**
     * Stores both times as text without ordering or range checks; the getters clamp on read.
     */
    public void setTimes(long pickTimeMs, long dropTimeMs) {
        this.timeChanged = true;
        SharedPreferences.Editor editor = getPrefs().edit();
        putToEditor(GET_PICK_TIME_KEY, TimeUtil.format(pickTimeMs, DATE_TIME_FORMAT), editor);
        putToEditor(RETURN_DROP_TIME_KEY, TimeUtil.format(dropTimeMs, DATE_TIME_FORMAT), editor);
        editor.apply();
    }

    /**
     * Uses a fixed China locale whatever the device locale.
     */
    public String formatTime(long timeMs, String format) {
        return TimeUtil.format(timeMs, format, Locale.CHINA);
    }

    public int getDefaultDayOffset() {
        return 2;
    }
    
    /**
     * 180 is returned without a config and is also passed to NumberUtils.parseInt as its default
     * for the config value; the other limit getters follow the same pattern.
     */
    public int getMaxDays() {
        if (this.config != null) {
            return NumberUtils.parseInt(this.config.pickUpAndDropOffMaxDays, 180);
        }
        return 180;
    }

    public int getPickUpMaxSpace() {
        if (this.config != null) {
            return NumberUtils.parseInt(this.config.pickUpMaxSelectedSpace, 180);
        }
        return 180;
    }

    public int getMinHours() {
        if (this.config != null) {
            return NumberUtils.parseInt(this.config.pickUpAndDropOffMinHours, 1);
        }
        return 1;
    }

    /**
     * Uses the config's default timestamp only if it is not before the earliest allowed pick-up;
     * otherwise computes a fallback at 10:00.
     */
    public long getDefaultPickTime() {
        if (this.config != null) {
            long pickDefaultTimestamp = NumberUtils.parseLong(this.config.pickUpDefaultTimestamp);
            if (pickDefaultTimestamp >= getMinPickTime()) {
                return pickDefaultTimestamp;
            }
        }
        // Two days ahead, rounded to the hour, then set to hour 10; if the rounded hour is past 10
        // the day advances first. A rounded 14:00 becomes 10:00 the next day, while 09:00 becomes
        // 10:00 the same day.
        Calendar calendar = TimeUtil.getCalendar();
        calendar.add(Calendar.DAY_OF_YEAR, getDefaultDayOffset());
        calendar.setTimeInMillis(TimeUtils.roundToMinutes(calendar.getTimeInMillis(), 60));
        if (calendar.get(Calendar.HOUR_OF_DAY) > 10) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        calendar.set(Calendar.HOUR_OF_DAY, 10);
        return calendar.getTimeInMillis();
    }

    /**
     * The earlier of minPick plus pickUpMaxSpace days and the latest drop time minus the minimum
     * hours, so a pick-up still fits the shortest rental. With defaults (180, 180, 1, no config
     * max) this is minPick plus 180 days minus one hour.
     */
    public long getMaxPickTime() {
        return Math.min(getMinPickTime() + (((long) getPickUpMaxSpace()) * 86400) * 1000, getMaxDropTime() - ((((long) getMinHours()) * 3600) * 1000));
    }

    /**
     * Starts from the current time, converted through the stored Beijing time info when present,
     * aligned with TimeUtils.alignStartTime, then raised to the aligned config minTimestamp if
     * that is later.
     */
    public long getMinPickTime() {
        long now = TimeUtil.currentTimeMillis();
        LocalTimeInfo beijingTimeInfo = LocalStorage.getInstance().getBeijingTime();
        if (beijingTimeInfo != null) {
            now = beijingTimeInfo.getLocalTime(now);
        }
        now = TimeUtils.alignStartTime(now);
        if (this.config != null) {
            now = Math.max(TimeUtils.alignStartTime(NumberUtils.parseLong(this.config.minTimestamp)), now);
        }
        return now;
    }

    public long getPickTime() {
        return getPickTimeClamped(true);
    }

    /**
     * With checkLimit false the parsed stored value is returned raw.
     */
    public long getPickTimeClamped(boolean checkLimit) {
        long pickTime = TimeUtil.parse(getPref(GET_PICK_TIME_KEY), DATE_TIME_FORMAT);
        if (!checkLimit) {
            return pickTime;
        }
        // Too early falls back to the default pick time, not to the minimum; too late snaps to the
        // maximum.
        if (pickTime < getMinPickTime()) {
            return getDefaultPickTime();
        }
        long maxPickTime = getMaxPickTime();
        if (pickTime > maxPickTime) {
            return maxPickTime;
        }
        return pickTime;
    }

    /**
     * Adds a default length to the clamped pick time. A config default difference over 1800 is
     * rounded down to a multiple of 1800 (5000 becomes 3600) and added as is. Otherwise
     * pickUpAndDropOffDefaultHours is used, or two days when that is missing or not positive,
     * converted to ms: 48 h gives 172,800,000.
     */
    public long getDefaultDropTime() {
        long deltaTime = 0;
        if (this.config != null) {
            long deltaMinutes = NumberUtils.parseLong(this.config.dropOffDefaultTimestamp) - NumberUtils.parseLong(this.config.pickUpDefaultTimestamp);
            if (deltaMinutes > 1800) {
                deltaTime = deltaMinutes - (deltaMinutes % 1800);
            }
        }
        if (deltaTime == 0) {
            if (this.config == null || NumberUtils.parseInt(this.config.pickUpAndDropOffDefaultHours) <= 0) {
                deltaTime = 86400 * ((long) getDefaultDayOffset());
            } else {
                deltaTime = 3600 * ((long) NumberUtils.parseInt(this.config.pickUpAndDropOffDefaultHours));
            }
            deltaTime *= 1000;
        }
        return getPickTime() + deltaTime;
    }

    /**
     * A normalized config maxTimestamp counts only if it leaves at least the minimum hours after
     * the earliest pick-up. Otherwise the limit is maxDays after it: 180 × 86,400,000 =
     * 15,552,000,000 ms.
     */
    public long getMaxDropTime() {
        long minPickTimeMs = getMinPickTime();
        if (this.config != null) {
            long dropOffExpTimestamp = TimeUtils.normalizeTime(NumberUtils.parseLong(this.config.maxTimestamp));
            if (dropOffExpTimestamp > minPickTimeMs + (((long) getMinHours()) * 3600) * 1000) {
                return dropOffExpTimestamp;
            }
        }
        return (((long) getMaxDays()) * 86400) * 1000 + minPickTimeMs;
    }

    /**
     * Built on the clamped pick time, so changes to the pick limits move this bound too.
     */
    public long getMinDropTime() {
        return getPickTime() + ((((long) getMinHours()) * 3600) * 1000);
    }

    public long getDropTime() {
        return getDropTimeClamped(true);
    }

    /**
     * Same clamping as the pick time: too early gives the default drop time, too late gives the
     * maximum.
     */
    public long getDropTimeClamped(boolean checkLimit) {
        long dropTime = TimeUtil.parse(getPref(RETURN_DROP_TIME_KEY), DATE_TIME_FORMAT);
        if (!checkLimit) {
            return dropTime;
        }
        if (dropTime < getMinDropTime()) {
            return getDefaultDropTime();
        }
        long maxDropTime = getMaxDropTime();
        if (dropTime > maxDropTime) {
            return maxDropTime;
        }
        return dropTime;
    }

    /**
     * One-key write, applied asynchronously.
     */
    public static void savePref(String key, String value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        putToEditor(key, value, editor);
        editor.apply();
    }

    /**
     * Empty or null removes the key instead of storing "", so later reads fall back to their
     * defaults.
     */
    public static void putToEditor(String key, String value, SharedPreferences.Editor editor) {
        if (TextUtils.isEmpty(value)) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
    }

    /**
     * Picks the production or test host from NetworkConfig; every URL builder here appends its
     * path to it.
     */
    public static String getBaseUrl() {
        return NetworkConfig.isProduction() ? "https://m.carhire.example" : "https://m-crc-nodejs-test.carhire.example";
    }

    /**
     * Updates the cached flag and the stored value together; isOPlace reads only the cache.
     */
    public void setOPlace(boolean oPlace) {
        this.oPlace = oPlace;
        savePref(O_PLACE_KEY, String.valueOf(oPlace));
    }

    /**
     * Read once when the instance is created; a direct savePref of this key does not change it
     * afterwards.
     */
    private boolean oPlace = "true".equalsIgnoreCase(getPref(O_PLACE_KEY));
    /**
     * Extra query string merged into the search URL; null or empty adds nothing.
     */
    public String extraParams;

    public boolean isOPlace() {
        return oPlace;
    }

    /**
     * Reads preferences on every call; anything but "true" (in any case) counts as false.
     */
    public boolean isDoorToDoor() {
        return "true".equalsIgnoreCase(getPref(DOOR_TO_DOOR_KEY));
    }

    public void setDoorToDoor(boolean doorToDoor) {
        savePref(DOOR_TO_DOOR_KEY, String.valueOf(doorToDoor));
    }

    /**
     * Pick-up snapshot filled by saveSnapshot; null before the first snapshot.
     */
    public String pickCityCode;
    public String pickWCityId;
    public String pickLandmarkId;
    public String pickLandmarkName;
    
    /**
     * Uses the same default as saveSnapshot; before any snapshot pickCityCode is null, so this
     * returns true.
     */
    public boolean isPickCityChanged() {
        return !TextUtils.equals(pickCityCode, CrcLocalStorage.getPref(CrcLocalStorage.GET_CITY_CODE_KEY, DEFAULT_CITY_CODE));
    }

    public String returnCityCode;
    public String returnWCityId;
    public String returnLandmarkId;
    public String returnLandmarkName;

    /**
     * Raw stored strings, compared as text by hasChanges rather than as clamped times.
     */
    public String pickTime;
    public String dropTime;

    public boolean snapshotSaved;
    /**
     * Uses the same defaults as hasChanges, so missing keys compare equal, and arms hasChanges by
     * setting snapshotSaved.
     */
    public void saveSnapshot() {
        String defaultLandmarkName = AppContextHolder.getContext().getString(R.string.default_landmark_cn);
        this.pickCityCode = CrcLocalStorage.getPref(CrcLocalStorage.GET_CITY_CODE_KEY, DEFAULT_CITY_CODE);
        this.pickWCityId = CrcLocalStorage.getPref(CrcLocalStorage.GET_W_CITY_ID_KEY, "0");
        this.pickLandmarkId = CrcLocalStorage.getPref(CrcLocalStorage.GET_LANDMARK_ID_KEY, DEFAULT_LANDMARK_ID);
        this.pickLandmarkName = CrcLocalStorage.getPref(CrcLocalStorage.GET_LANDMARK_NAME_KEY, defaultLandmarkName);

        this.returnWCityId = CrcLocalStorage.getPref(CrcLocalStorage.RETURN_W_CITY_ID_KEY, "0");
        this.returnCityCode = CrcLocalStorage.getPref(CrcLocalStorage.RETURN_CITY_CODE_KEY, DEFAULT_CITY_CODE);
        this.returnLandmarkId = CrcLocalStorage.getPref(CrcLocalStorage.RETURN_LANDMARK_ID_KEY, DEFAULT_LANDMARK_ID);
        this.returnLandmarkName = CrcLocalStorage.getPref(CrcLocalStorage.RETURN_LANDMARK_NAME_KEY, defaultLandmarkName);

        this.pickTime = CrcLocalStorage.getPref(GET_PICK_TIME_KEY);
        this.dropTime = CrcLocalStorage.getPref(RETURN_DROP_TIME_KEY);

        snapshotSaved = true;
    }

    /**
     * Consumes state. A pending timeChanged returns true and disarms the snapshot; with no
     * snapshot it returns false; otherwise it disarms the snapshot and compares locations and time
     * strings. A second call returns false until saveSnapshot runs again.
     */
    public boolean hasChanges() {
        if (this.timeChanged) {
            timeChanged = false;
            snapshotSaved = false;
            return true;
        }
        if (!snapshotSaved) {
            return false;
        }
        snapshotSaved = false;
        String defaultLandmarkName = AppContextHolder.getContext().getString(R.string.default_landmark_cn);
        
        return !TextUtils.equals(this.pickCityCode, CrcLocalStorage.getPref(CrcLocalStorage.GET_CITY_CODE_KEY, DEFAULT_CITY_CODE))
                || !TextUtils.equals(this.pickLandmarkId, CrcLocalStorage.getPref(CrcLocalStorage.GET_LANDMARK_ID_KEY, DEFAULT_LANDMARK_ID))
                || !TextUtils.equals(this.pickLandmarkName, CrcLocalStorage.getPref(CrcLocalStorage.GET_LANDMARK_NAME_KEY, defaultLandmarkName))
                || !TextUtils.equals(this.returnCityCode, CrcLocalStorage.getPref(CrcLocalStorage.RETURN_CITY_CODE_KEY, DEFAULT_CITY_CODE))
                || !TextUtils.equals(this.returnLandmarkId, CrcLocalStorage.getPref(CrcLocalStorage.RETURN_LANDMARK_ID_KEY, DEFAULT_LANDMARK_ID))
                || !TextUtils.equals(this.returnLandmarkName, CrcLocalStorage.getPref(CrcLocalStorage.RETURN_LANDMARK_NAME_KEY, defaultLandmarkName))
                || !TextUtils.equals(this.pickTime, CrcLocalStorage.getPref(GET_PICK_TIME_KEY))
                || !TextUtils.equals(this.dropTime, CrcLocalStorage.getPref(RETURN_DROP_TIME_KEY));
    }

    /**
     * Builds the search page URL from stored values and fills extras with the same selection. The
     * base is config.link when set, otherwise the default search path. Drop-off extras start as
     * copies of pick-up and are replaced, with d* parameters added, only when the different-place
     * flag is on and the return city code or landmark id differs. extras must not be null.
     */
    public static String buildSearchUrl(JSONObject extras) {
        CrcLocalStorage crcLocalStorage = CrcLocalStorage.getInstance();
        String defaultCityName = AppContextHolder.getContext().getString(R.string.default_city_cn);
        String defaultLandmarkName = AppContextHolder.getContext().getString(R.string.default_landmark_cn);
        String pickCityCode = CrcLocalStorage.getPref(CrcLocalStorage.GET_CITY_CODE_KEY, DEFAULT_CITY_CODE);
        String pickLandmarkId = CrcLocalStorage.getPref(CrcLocalStorage.GET_LANDMARK_ID_KEY, DEFAULT_LANDMARK_ID);
        String baseUrl = crcLocalStorage.config != null && !TextUtils.isEmpty(crcLocalStorage.config.link) ? crcLocalStorage.config.link : (getBaseUrl() + "/zijia/book/search");
        Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
        // extraParams is a "key=value&key=value" string appended as query parameters
        if (!TextUtils.isEmpty(crcLocalStorage.extraParams)) {
            try {
                String[] params = crcLocalStorage.extraParams.split("&");
                int i = 0;
                while (i < params.length) {
                    String[] pair = params[i].split("=");
                    // Keeps only pairs with two non-empty parts: for "a=1&b&c=2=3" only a=1 is
                    // appended, since "b" splits into one part and "c=2=3" into three.
                    if (pair.length == 2) {
                        String key = pair[0];
                        String value = pair[1];
                        if (!(TextUtils.isEmpty(key) || TextUtils.isEmpty(value))) {
                            builder.appendQueryParameter(key, value);
                        }
                    }
                    i++;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String pickLandmarkName = CrcLocalStorage.getPref(CrcLocalStorage.GET_LANDMARK_NAME_KEY, defaultLandmarkName);
        builder.appendQueryParameter("pccode", pickCityCode);
        builder.appendQueryParameter("pcname", CrcLocalStorage.getPref(CrcLocalStorage.GET_CITY_NAME_KEY, defaultCityName));
        builder.appendQueryParameter("plname", pickLandmarkName);
        builder.appendQueryParameter("plid", pickLandmarkId);
        // Door-to-door is always sent as off for both sides, whatever isDoorToDoor holds.
        builder.appendQueryParameter("pdoor", "0");
        builder.appendQueryParameter("ddoor", "0");
        // Goes through the clamped getters, so out-of-range stored times are corrected in the URL.
        builder.appendQueryParameter("ptime", crcLocalStorage.formatTime(crcLocalStorage.getPickTime(), "yyyy/MM/dd HH:mm"));
        builder.appendQueryParameter("dtime", crcLocalStorage.formatTime(crcLocalStorage.getDropTime(), "yyyy/MM/dd HH:mm"));

        String pickW_City_Id = CrcLocalStorage.getPref(CrcLocalStorage.GET_W_CITY_ID_KEY, DEFAULT_W_CITY_ID);
        try {
            extras.put("pick_city_id", pickW_City_Id);
            extras.put("pick_landmark_id", pickLandmarkId);
            extras.put("pick_landmark_name", pickLandmarkName);
            extras.put("pick_date", crcLocalStorage.getPickTime());
            // Drop-off mirrors pick-up here; the different-place branch below overwrites it.
            extras.put("drop_city_id", pickW_City_Id);
            extras.put("drop_landmark_id", pickLandmarkId);
            extras.put("drop_landmark_name", pickLandmarkName);
            extras.put("drop_date", crcLocalStorage.getDropTime() + "");
        } catch (JSONException e) {
        }

        String pLat = CrcLocalStorage.getPref(CrcLocalStorage.GET_LAT_KEY, null);
        String pLng = CrcLocalStorage.getPref(CrcLocalStorage.GET_LNG_KEY, null);
        // Empty or missing coordinates fall back to the default pair.
        builder.appendQueryParameter("plat", TextUtils.isEmpty(pLat) ? DEFAULT_LAT : pLat);
        builder.appendQueryParameter("plng", TextUtils.isEmpty(pLng) ? DEFAULT_LNG : pLng);
        if (crcLocalStorage.isOPlace()) {
            String returnCityCode = CrcLocalStorage.getPref(CrcLocalStorage.RETURN_CITY_CODE_KEY, DEFAULT_CITY_CODE);
            String returnLandmarkId = CrcLocalStorage.getPref(CrcLocalStorage.RETURN_LANDMARK_ID_KEY, DEFAULT_LANDMARK_ID);
            // Matching city code and landmark id means there is no separate return point, so no d*
            // parameters are added even with the flag on.
            if (TextUtils.equals(pickCityCode, returnCityCode) && TextUtils.equals(pickLandmarkId, returnLandmarkId)) {
                return builder.build().toString();
            }
            String returnLandmarkName = CrcLocalStorage.getPref(CrcLocalStorage.RETURN_LANDMARK_NAME_KEY, defaultLandmarkName);
            builder.appendQueryParameter("dccode", returnCityCode);
            builder.appendQueryParameter("dcname", CrcLocalStorage.getPref(CrcLocalStorage.RETURN_CITY_NAME_KEY, defaultCityName));
            builder.appendQueryParameter("dlname", returnLandmarkName);
            builder.appendQueryParameter("dlid", returnLandmarkId);
            String dLat = CrcLocalStorage.getPref(CrcLocalStorage.RETURN_LAT_KEY, null);
            String dLng = CrcLocalStorage.getPref(CrcLocalStorage.RETURN_LNG_KEY, null);
            builder.appendQueryParameter("dlat", TextUtils.isEmpty(dLat) ? DEFAULT_LAT : dLat);
            builder.appendQueryParameter("dlng", TextUtils.isEmpty(dLng) ? DEFAULT_LNG : dLng);
            try {
                extras.put("drop_city_id", CrcLocalStorage.getPref(CrcLocalStorage.RETURN_W_CITY_ID_KEY, DEFAULT_W_CITY_ID));
                extras.put("drop_landmark_id", returnLandmarkId);
                extras.put("drop_landmark_name", returnLandmarkName);
            } catch (JSONException e2) {
            }
        }
        return builder.build().toString();
    }

    /**
     * Shared instance held by the application's LocalStorage; config, snapshot and flags live on
     * it.
     */
    public static CrcLocalStorage getInstance() {
        return MainApplication.getInstance().getLocalStorage().getCrcLocalStorage();
    }

    public static SharedPreferences getPrefs() {
        return SpUtil.getPreferences(PREFS_NAME);
    }

    /**
     * Missing keys read as "", which callers test with TextUtils.isEmpty.
     */
    public static String getPref(String key) {
        return getPref(key, "");
    }

    public static String getPref(String key, String defValue) {
        return getPrefs().getString(key, defValue);
    }

    public static String getDurationText(Context context, long startMs, long endMs) {
        return formatDuration(context, startMs, endMs, true);
    }

    /**
     * Any positive span yields text, because leftover minutes round hours up. A span of zero or
     * less shows the hour text with 0.
     */
    public static String formatDuration(Context context, long startTimeMs, long endTimeMs, boolean multiline) {
        long minutes = (endTimeMs - startTimeMs) / 60000L;
        if (minutes <= 0) {
            return context.getString(R.string.calendar_car_time_7, String.valueOf(0));
        }
        // Days take whole 1440-minute blocks; the rest splits into hours and leftover minutes.
        long days = minutes / 1440;
        if (days > 0) {
            minutes %= 1440;
        }
        long hours = minutes / 60;
        long i = minutes % 60;
        // Partial hours round up; 23h plus a remainder becomes a full day
        if (i > 0) {
            // 2830 minutes is 1 day plus 1390 minutes, that is 23 h 10 min, which becomes 2 days
            // and 0 hours, so only the day text is returned.
            if (hours == 23) {
                days++;
                hours = 0;
            } else {
                hours++;
            }
        }
        String durationText = "";
        if (days > 0) {
            durationText = context.getString(R.string.calendar_car_time_6, String.valueOf(days));
        } else {
            // With no days, no line break is added even if multiline was requested.
            multiline = false;
        }
        if (hours > 0) {
            if (multiline) {
                durationText = durationText + '\n';
            }
            return durationText + context.getString(R.string.calendar_car_time_7, String.valueOf(hours));
        }
        return durationText;
    }

    /**
     * City picker URL for the chosen side, carrying the current different-place flag.
     */
    public static String getCityPickerUrl(boolean isPickUp) {
        CrcLocalStorage storage = CrcLocalStorage.getInstance();
        Uri.Builder builder = Uri.parse(getBaseUrl() + "/zijia/book/city").buildUpon();
        builder.appendQueryParameter("type", isPickUp ? "pick" : "drop");
        builder.appendQueryParameter("from", "home");
        builder.appendQueryParameter("oplace", String.valueOf(storage.isOPlace()));
        return builder.build().toString();
    }

    /**
     * Landmark picker URL scoped to the stored city of the chosen side, falling back to the
     * default code and the localized default city name.
     */
    public static String getLandmarkUrl(boolean isPickUp) {
        CrcLocalStorage storage = CrcLocalStorage.getInstance();
        Uri.Builder builder = Uri.parse(getBaseUrl() + "/zijia/book/city/land").buildUpon();
        builder.appendQueryParameter("from", "home");
        builder.appendQueryParameter("oplace", String.valueOf(storage.isOPlace()));
        if (isPickUp) {
            builder.appendQueryParameter("type", "pick");
            builder.appendQueryParameter("cityCode", CrcLocalStorage.getPref(CrcLocalStorage.GET_CITY_CODE_KEY, DEFAULT_CITY_CODE));
            builder.appendQueryParameter("cityName", CrcLocalStorage.getPref(CrcLocalStorage.GET_CITY_NAME_KEY, AppContextHolder.getContext().getString(R.string.default_city_cn)));
        } else {
            builder.appendQueryParameter("type", "drop");
            builder.appendQueryParameter("cityCode", CrcLocalStorage.getPref(CrcLocalStorage.RETURN_CITY_CODE_KEY, DEFAULT_CITY_CODE));
            builder.appendQueryParameter("cityName", CrcLocalStorage.getPref(CrcLocalStorage.RETURN_CITY_NAME_KEY, AppContextHolder.getContext().getString(R.string.default_city_cn)));
        }
        return builder.build().toString();
    }
}
