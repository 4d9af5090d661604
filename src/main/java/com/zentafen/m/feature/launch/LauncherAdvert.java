/*
 * A single process-wide coordinator for launch adverts that owns an AdvertLoader and receives its
 * callbacks. requestRefresh reloads the cached configuration on a background thread and
 * republishes it as a sticky EventBus event. requestAdvert fetches a fresh configuration unless a
 * recent one exists. handleAdvertData decides which splash and pop-up adverts are due, hands them
 * to the attached AdvertView on the UI thread, stores the new show times and removes image files
 * no longer referenced. The timing fields serve only logging and throttling.
 */
package com.zentafen.m.feature.launch;

import android.text.format.DateUtils;

import com.zentafen.m.feature.launch.AdvertConfig.Advert;
import com.zentafen.m.feature.launch.AdvertLoader.AdvertListener;
import com.calneno.common.tool.ThreadUtils;
import com.calneno.common.util.TimeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.LOG;
import org.greenrobot.eventbus.EventBus;

public class LauncherAdvert implements AdvertListener {
  
  private static final LauncherAdvert INSTANCE = new LauncherAdvert();
  private AdvertLoader loader;
  /**
   * Optional. Without a view nothing is displayed, although a due splash still counts as shown.
   */
  private AdvertView view;
  
  private long sessionStartTime;
  private long fetchStartTime;
  private long downloadFinishTime;
  
  private long lastFetchTime;
  
  private long lastShowTime;
  
  private LauncherAdvert() {
    loader = new AdvertLoader(this);
  }

  public static LauncherAdvert getInstance() {
    return INSTANCE;
  }
  
  public LauncherAdvert withView(AdvertView view) {
    this.view = view;
    return this;
  }
  
  @Override
  public void onDataLoaded(AdvertConfig config) {
    // An empty AdvertConfig is posted when nothing was cached, so subscribers never receive null.
    if (config == null) {
      config = new AdvertConfig();
    }
    EventBus.getDefault().postSticky(config);
  }

  @Override
  public void onDataReceived(AdvertConfig data) {
    lastFetchTime = TimeUtil.currentTimeMillis();
  }
  
  public void handleAdvertData(AdvertConfig config) {
    // Collects the image paths of every active advert, whether shown or not. deleteExpiredFiles
    // keeps these files, and when no advert is active every file in the advert directory is
    // removed.
    List<String> mImagePaths = null;
    boolean showed = false;
    
    if (config != null) {
      Advert advert = config.getSplashAdvert();
      File file;
      
      if (loader.isValidAdvert(advert)) {
        mImagePaths = new ArrayList<>();
        mImagePaths.add(advert.getImgPath());
        
        file = new File(advert.getImgPath());
        if (loader.shouldShow(advert) && file.exists()) {
          if (view != null) {
            // The new show time is set only when a view is attached, yet showed becomes true
            // either way and the configuration is saved.
            advert.setShowedTime(TimeUtil.currentTimeMillis());

            ThreadUtils.runOnUiThread(() -> {
              showSplash(advert);
            });
            if (downloadFinishTime > 0 && downloadFinishTime < sessionStartTime) {
              LOG.d("LauncherAdvert", "\u5c55\u793a\u7684\u662f\u672c\u6b21\u4e0b\u8f7d\u7684\u5e7f\u544a\u56fe");
            } else {
              LOG.d("LauncherAdvert", "\u5c55\u793a\u7684\u662f\u4e0a\u4e00\u6b21\u4e0b\u8f7d\u7684\u5e7f\u544a\u56fe");
            }
          }
          showed = true;
          
        }
      }

      List<Advert> popAdverts = config.getPopAdverts();
      if (popAdverts != null && !popAdverts.isEmpty()) {
        List<Advert> popImagePaths = new ArrayList<>();
        for (int i = 0; i < popAdverts.size(); i++) {
          Advert popAdvert = popAdverts.get(i);
          
          if (loader.isValidAdvert(popAdvert)) {
            if (mImagePaths == null) {
              mImagePaths = new ArrayList<>();
            }
            mImagePaths.add(popAdvert.getImgPath());
            
            // While forceRefresh is set, pop-ups are never shown.
            if (!loader.forceRefresh && loader.shouldShow(popAdvert)) {
              popAdvert.setShowedTime(TimeUtil.currentTimeMillis());
              popImagePaths.add(popAdvert);
              showed = true;
            }
          }
        }
        
        if (view != null && !popImagePaths.isEmpty()) {
          ThreadUtils.runOnUiThread(() -> {
            showPopups(popImagePaths);
          });
        }
      }
    }

    // Persist the updated show times
    if (showed) {
      loader.saveCache(config);
    } else if (view != null) {
      ThreadUtils.runOnUiThread(() -> {
        onNoAdvert();
      });
    }
    
    loader.deleteExpiredFiles(mImagePaths);
    downloadFinishTime = 0;
  }
  
  private void showSplash(Advert advert) {
    view.onShowSplash(advert);
  }
  
  private void showPopups(List<Advert> popups) {
    view.onShowPopups(popups);
  }
  
  private void onNoAdvert() {
    view.onNoAdvertToShow();
  }
  
  @Override
  public void onImageDownloaded(AdvertConfig data, File file) {
    downloadFinishTime = TimeUtil.currentTimeMillis();
    LOG.d("LauncherAdvert", "\u68c0\u67e5\u548c\u4e0b\u8f7d\u95ea\u5c4f\u5e7f\u544a\u8017\u65f6: " + (downloadFinishTime - fetchStartTime));
  }
  
  public void recordShowTime() {
    lastShowTime = TimeUtil.currentTimeMillis();
  }
  
  public void requestRefresh(boolean switchChanged) {
    
    long currentTime = TimeUtil.currentTimeMillis();
    // A switch-triggered refresh within 30 minutes of the last recorded show is ignored. Otherwise
    // forceRefresh takes the flag's value, so an ordinary refresh clears it.
    if (switchChanged && currentTime - lastShowTime < DateUtils.MINUTE_IN_MILLIS * 30) {
      return;
    }
    
    loader.forceRefresh = switchChanged;
    ThreadUtils.runInBackground(() -> {
      refreshAdvertCache();
    });
  }

  private void refreshAdvertCache() {
    sessionStartTime = TimeUtil.currentTimeMillis();
    
    // Removes the previous sticky config before the cache reloads. loadCache(true) then always
    // posts a new one through onDataLoaded.
    EventBus.getDefault().removeStickyEvent(AdvertConfig.class);
    
    loader.loadCache(true);
  }
  
  public void requestAdvert(boolean hasPermission) {
    ThreadUtils.runInBackground(() -> {
      fetchIfStale(hasPermission);
    });
  }
  
  private void fetchIfStale(boolean manually) {
    long currentTime = TimeUtil.currentTimeMillis();
    // When the flag is true, the fetch is skipped if the last response came less than 3 hours ago
    // and the splash is still active; for example, a fetch 1 hour ago with an active splash
    // returns early. lastFetchTime starts at 0, so the first call always fetches.
    if (manually && currentTime - lastFetchTime < DateUtils.HOUR_IN_MILLIS * 3 && !loader.needsRefresh()) {
      return;
    }
    
    fetchStartTime = TimeUtil.currentTimeMillis();
    downloadFinishTime = 0;
    loader.fetchAdverts();
  }

  public interface AdvertView {
    
    void onShowSplash(Advert advert);
    
    void onShowPopups(List<Advert> popups);
    
    void onNoAdvertToShow();
  }

}
