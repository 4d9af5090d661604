/*
 * Fetches the advert configuration (one splash advert and a list of pop-up adverts) from a remote
 * endpoint, caches it as JSON in shared preferences, and downloads each advert image into the
 * advert directory. A response with code 1 copies each advert's last shown time from the cached
 * copy, gives each advert a local image path, starts the downloads and replaces the cache. A
 * response with code 0 clears the cache. Callers also use it to decide whether an advert is due
 * (shouldShow), whether the splash needs a refetch, and which image files to delete. Results reach
 * the owner through AdvertListener.
 */
package com.zentafen.m.feature.launch;

import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.google.gson.Gson;
import com.zhy.http.okhttp.IOkHttpUtils;
import com.zhy.http.okhttp.builder.GetBuilder;
import com.zhy.http.okhttp.callback.FileCallBack;
import com.zentafen.m.common.MainApplication;
import com.zentafen.m.feature.launch.AdvertConfig.Advert;
import com.zentafen.m.feature.launch.AdvertConfig.Advert.TimeType;
import com.zentafen.m.network.NetworkConfig;
import com.zentafen.m.network.api.ApiHttpUtils;
import com.zentafen.m.network.xapi.response.JsonCallback;
import com.zentafen.m.network.xapi.response.Response;
import com.zentafen.app.util.AppConfig;
import com.zentafen.app.util.AppPathUtils;
import com.zentafen.app.util.ErrorLogger;
import com.calneno.common.util.FileUtil;
import com.calneno.common.util.AppContextHolder;
import com.calneno.common.util.SpUtil;
import com.calneno.common.util.TimeUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Calendar;
import java.util.List;

import javax.net.ssl.SSLException;

import okhttp3.Call;

import org.apache.cordova.LOG;

public class AdvertLoader {
  
  /** Preference key under which the advert config is cached. */
  private static final String AD_CACHE_KEY = AppConfig.isDebug() ? "com.zentaFen.Advert.Dev" : "com.zentaFen.Advert";
  
  /** Directory where downloaded advert images are stored. */
  private static final String AD_DIR = AppPathUtils.getAdvertDir() + File.separator;
  
  /**
   * Only TYPE_SPLASH changes behaviour: a finished splash download notifies the listener, and a
   * pop-up download does not.
   */
  private static final int TYPE_SPLASH = 1;
  private static final int TYPE_POP = 2;
  
  /**
   * Counts extra attempts after the first, so a download or request is tried at most four times
   * (retry 0 to 3).
   */
  private static final int MAX_RETRY = 3;
  
  /**
   * The owner sets this before refreshing. When true, shouldShow also limits EVEYONE adverts to
   * once per calendar day.
   */
  public boolean forceRefresh;
  
  
  /**
   * Chooses the scheme in buildUrl. The shown code only ever sets it back to true.
   */
  private boolean useHttps = true;
  private AdvertListener listener;
  /**
   * Holds the configuration from this instance's latest code-1 response. needsRefresh prefers it
   * over cachedData.
   */
  private AdvertConfig latestData;
  /**
   * Holds the configuration read from preferences by loadCache, or the latest saved response.
   * loadCache does not read preferences while this is non-null.
   */
  private AdvertConfig cachedData;
  
  AdvertLoader(AdvertListener listener) {
    this.listener = listener;
  }
  
  private void preloadAdvert(Advert advert, int type) {
    downloadAdvert(advert, type, 0);
  }
  
  /**
   * Downloads the advert image to its imgPath unless the path is empty, lies outside AD_DIR, or
   * already exists, so each distinct path is fetched once. The bytes go to '<name>_temp' in the
   * same folder and are renamed to the final name on success.
   */
  private void downloadAdvert(Advert advert, final int type, final int retry) {
    if (advert == null || TextUtils.isEmpty(advert.getImgPath())) {
      return;
    }
    
    final File file = new File(advert.getImgPath());
    // The canonical-path check skips any imgPath that resolves outside the advert directory, for
    // example through a '..' segment taken from the advert id or the image URL.
    if (!isInsideAdvertDir(file) || file.exists()) {
      return;
    }
    
    GetBuilder builder = IOkHttpUtils.get().url(advert.getImgUrl());
    ApiHttpUtils.getInstance().execute(builder.build().setCallbackInMainThread(false),
            new FileCallBack(file.getParent(), file.getName() + "_temp") {
      @Override
      public void onError(Call call, Exception e, int id) {
        try {
          // A retry starts only when the target file is absent or could be deleted. Each retry
          // passes retry + 1 until MAX_RETRY is reached.
          if (!file.exists() || file.delete()) {
            if (retry < MAX_RETRY) {
              downloadAdvert(advert, type, retry + 1);
            }
          }
        } catch (Exception ex) {
          ex.printStackTrace();
        }
        ErrorLogger.log(e);
      }

      @Override
      public void onResponse(File file2, int i) {
        if (file2 == null || !file2.exists()) {
          return;
        }
        
        // The download goes to a temp file first and is renamed once complete
        file2.renameTo(file);
        // Passes latestData rather than the advert alone, so the listener gets the whole
        // configuration the splash belongs to.
        if (type == TYPE_SPLASH && listener != null) {
          listener.onImageDownloaded(latestData, file);
        }
      }
    });
  }

  /**
   * Appends a separator to the base before comparing, so a sibling directory whose name merely
   * starts with the same text does not count as inside. Any IOException while resolving a path
   * counts as outside.
   */
  private static boolean isInsideAdvertDir(File file) {
    try {
      String base = new File(AD_DIR).getCanonicalPath() + File.separator;
      return file.getCanonicalPath().startsWith(base);
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Builds the endpoint from the scheme flag and NetworkConfig.isProduction(), which picks the
   * production or the development host.
   */
  private String buildUrl() {
    StringBuilder sb = new StringBuilder(useHttps ? "https://" : "http://");
    sb.append(NetworkConfig.isProduction() ? "m.app-host.example" : "m-dev.app-host.example");
    sb.append("/api/get_mobile_ad_v2.php");
    return sb.toString();
  }

  void fetchAdverts() {
    requestAdverts(0);
  }

  /**
   * Requests the advert configuration. retry counts earlier attempts and is raised only on timeout
   * or SSL errors. Screen width and height in pixels are sent only when a listener is set; the
   * account's user id is always sent.
   */
  private void requestAdverts(int retry) {
    GetBuilder builder = IOkHttpUtils.get().url(buildUrl());
    if (listener != null) {
      DisplayMetrics dm = AppContextHolder.getContext().getResources().getDisplayMetrics();
      builder.addParams("w", String.valueOf(dm.widthPixels));
      builder.addParams("h", String.valueOf(dm.heightPixels));
    }
    builder.addParams("userId", MainApplication.getInstance().getAccount().getUserId());
    ApiHttpUtils.getInstance().execute(builder.build().setCallbackInMainThread(false), new JsonCallback<AdvertConfig>() {
      @Override
      public void onResponse(Response<AdvertConfig> response, int id) {
        try {
          setUseHttps(true);
          if (listener != null) {
            // Runs for every successful HTTP response, before the code is checked, so the listener
            // may receive null data or data whose code is not 1.
            listener.onDataReceived(response.getData());
          }
          
          if (response.getCode() == 1) {
            
            latestData = response.getData();
            if (latestData == null) {
              return;
            }
            
            Advert splash = latestData.getSplashAdvert();
            List<Advert> pops = latestData.getPopAdverts();
            
            List<Advert> cachePops = null;
            Advert cacheSplash = null;
            // Loads the stored copy without notifying the listener, and only if nothing is in
            // memory yet, so that show times can be carried over.
            loadCache(false);
            
            if (cachedData != null) {
              cacheSplash = cachedData.getSplashAdvert();
              cachePops = cachedData.getPopAdverts();
            }
            
            String name, filePath;
            if (splash != null) {
              
              if (cacheSplash != null && TextUtils.equals(splash.getId(), cacheSplash.getId())) {
                // Keep the last shown time of the same cached advert
                splash.setShowedTime(cacheSplash.getShowedTime());
              }
              
              // The local file name is 'splash_' + id + '_' + the last URL path segment. For
              // example, id 12 with an image URL ending '/img/a.png' gives AD_DIR +
              // 'splash_12_a.png'. A new id or file name therefore means a new path and a new
              // download.
              name = "splash_" + splash.getId() + "_" + Uri.parse(splash.getImgUrl()).getLastPathSegment();
              filePath = AD_DIR + name;
              splash.setImgPath(filePath);
              preloadAdvert(splash, TYPE_SPLASH);
            }
            
            int i;
            Advert pop;
            if (pops != null && !pops.isEmpty()) {
              for (i = 0; i < pops.size(); i++) {
                pop = pops.get(i);
                
                if (cachePops != null && !cachePops.isEmpty()) {
                  // Matching relies on Advert.equals. A matching cached pop-up passes its last
                  // shown time to the new one, so frequency limits survive a refresh.
                  int index = cachePops.indexOf(pop);
                  if (index >= 0) {
                    pop.setShowedTime(cachePops.get(index).getShowedTime());
                  }
                }
                
                name = "pop_" + pop.getId() + "_" + Uri.parse(pop.getImgUrl()).getLastPathSegment();
                filePath = AD_DIR + name;
                pop.setImgPath(filePath);
                preloadAdvert(pop, TYPE_POP);
              }
            }
            
            // A configuration with no adverts removes the stored entry instead of saving it. In
            // both cases cachedData then follows the response.
            if (splash == null && (pops == null || pops.isEmpty())) {
              SpUtil.remove(AD_CACHE_KEY);
            } else {
              saveCache(latestData);
            }
            cachedData = latestData;
          } else if (response.getCode() == 0) {
            SpUtil.remove(AD_CACHE_KEY);
            cachedData = null;
          }
          
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      @Override
      public void onError(Call call, Exception e, int id) {
        ErrorLogger.log(e);
        // Keep using https after a failure
        setUseHttps(true);
        
        // Only timeouts and SSL failures are retried. Other errors are only logged.
        if (e instanceof SocketTimeoutException || e instanceof SSLException) {
          if (retry < MAX_RETRY) {
            requestAdverts(retry + 1);
          }
        }
      }
    });
  }
  
  private void setUseHttps(boolean https) {
    useHttps = https;
  }

  /** Deletes the advert files that are not in the given list. */
  boolean deleteExpiredFiles(final List<String> keepList) {
    // Files are matched by absolute path against keepList, and a null or empty keepList selects
    // every file in the directory. Returns true if at least one file was deleted, and false when
    // the directory is missing, holds no unlisted files, or none could be deleted.
    File file = new File(AD_DIR);
    if (file.exists() && file.isDirectory()) {
      File[] list = file.listFiles(new FileFilter() {
        @Override
        public boolean accept(File file) {
          return isNotInKeepList(keepList, file);
        }
      });

      if (list != null && list.length > 0) {
        boolean delete = false;
        for (int i  = 0; i < list.length; i++) {
          file = list[i];
          if (FileUtil.deleteFile(file)) {
            LOG.d("AdvertInfo", "\u5220\u9664\u8fc7\u671f\u5e7f\u544a: " + file.getAbsolutePath());
            delete = true;
          }
        }
        return delete;
      }
    }
    return false;
  }

  private static boolean isNotInKeepList(List<String> keepList, File file) {
    return keepList == null || keepList.isEmpty() || !keepList.contains(file.getAbsolutePath());
  }
  
  /**
   * An advert is valid only when it is non-null and isActive() is true. How often it may be shown
   * is checked separately in shouldShow.
   */
  public boolean isValidAdvert(Advert advert) {
    return advert != null && advert.isActive();
  }
  
  /**
   * Returns true when the known data has no active splash advert, preferring the fresh response
   * over the cached copy. With no data at all it returns false.
   */
  boolean needsRefresh() {
    AdvertConfig data = latestData != null ? latestData : cachedData;
    if (data == null) {
      return false;
    }
    
    Advert splash = data.getSplashAdvert();
    return !isValidAdvert(splash);
  }
  
  /**
   * Reads and parses the cached JSON only while cachedData is null. When actively is true, the
   * finally block tells the listener even if parsing failed, so the listener may receive null.
   */
  void loadCache(boolean actively) {
    try {
      if (cachedData == null) {
        String result = SpUtil.getString(AD_CACHE_KEY, "");
        if (!TextUtils.isEmpty(result)) {
          cachedData = new Gson().fromJson(result, AdvertConfig.class);
        }
      }
    } catch (Exception e) {
      ErrorLogger.log(e);
    } finally {
      if (listener != null && actively) {
        listener.onDataLoaded(cachedData);
      }
    }
  }
  
  /**
   * Serializes the whole configuration, including the show times set on its adverts, and replaces
   * the previous entry.
   */
  void saveCache(AdvertConfig data) {
    SpUtil.putString(AD_CACHE_KEY, new Gson().toJson(data));
  }

  /** Decides from the advert's time type and last shown time whether it may be shown now. */
  boolean shouldShow(Advert show) {
    boolean isShow;
    long lastShowTime = show.getShowedTime();
    long currentTime = TimeUtil.currentTimeMillis();
    TimeType type = show.getTimeType();
    
    // Unless forceRefresh is set, EVEYONE adverts are always shown. Other types compare calendar
    // fields of now and the last show: a later year always shows; otherwise DAY compares day of
    // year, WEEK compares week of year and MONTH compares month. For example, a DAY advert last
    // shown on day 62 shows again on day 63 but not later on day 62. A show time of 0 falls in an
    // earlier year, so it always shows.
    if (forceRefresh || TimeType.EVEYONE != type) {
      // A last show time equal to or after now, as with a clock set back, blocks showing.
      if (currentTime <= lastShowTime) {
        isShow = false;
      } else {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentTime);
        int year1 = calendar.get(Calendar.YEAR);
        int month1 = calendar.get(Calendar.MONTH);
        int week1 = calendar.get(Calendar.WEEK_OF_YEAR);
        int day1 = calendar.get(Calendar.DAY_OF_YEAR);
        
        calendar.setTimeInMillis(lastShowTime);
        int year2 = calendar.get(Calendar.YEAR);
        int month2 = calendar.get(Calendar.MONTH);
        int week2 = calendar.get(Calendar.WEEK_OF_YEAR);
        int day2 = calendar.get(Calendar.DAY_OF_YEAR);
        
        if (year1 > year2) {
          isShow = true;
        } else if (TimeType.DAY == type || TimeType.EVEYONE == type) {
          isShow = day1 > day2;
        } else if (TimeType.WEEK == type) {
          isShow = week1 > week2;
        } else if (TimeType.MONTH == type){
          isShow = month1 > month2;
        } else {
          // Any other time type, including null, is not shown again within the same year.
          isShow = false;
        }
      }
    } else {
      isShow = true;
    }
    
    return isShow;
  }

  /**
   * Implemented by the owner: onDataLoaded answers loadCache(true), onDataReceived follows each
   * successful fetch response, and onImageDownloaded follows each finished splash download.
   */
  public interface AdvertListener {
    
    void onDataLoaded(AdvertConfig config);
    
    void onDataReceived(AdvertConfig config);
    
    /** Called when the splash advert image has been downloaded. */
    void onImageDownloaded(AdvertConfig config, File file);
  }
}
