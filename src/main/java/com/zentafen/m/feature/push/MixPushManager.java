/*
 * Wraps the push library in one process-wide singleton. init registers a callback with PushManager
 * exactly once. That callback routes notification clicks to in-app links, reports a click callback
 * URL, creates OPPO notification channels and reports the device token after registration.
 * reportDevice sends the chosen client's token and device facts to a report endpoint. The vendor
 * client always takes priority over the default one, both for the token and for the brand name
 * that is sent.
 */
package com.zentafen.m.feature.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.zhy.http.okhttp.IOkHttpUtils;
import com.zhy.http.okhttp.builder.GetBuilder;
import com.zhy.http.okhttp.request.RequestCall;
import com.zentafen.m.R;
import com.zentafen.m.common.MainApplication;
import com.zentafen.m.feature.swtich.AppSwitch;
import com.zentafen.m.model.PushMessage;
import com.zentafen.m.network.NetworkConfig;
import com.zentafen.m.network.api.ApiHttpUtils;
import com.zentafen.m.network.xapi.response.JsonCallback;
import com.zentafen.m.network.xapi.response.Response;
import com.zentafen.app.util.ChannelUtil;
import com.zentafen.app.util.UrlRouter;
import com.app.common.util.BuildInfo;
import com.calneno.common.util.JsonUtils;
import com.calneno.common.util.MuidUtil;
import com.calneno.push.NotificationConfig;
import com.calneno.push.PushClient;
import com.calneno.push.PushConfig;
import com.calneno.push.PushManager;
import com.calneno.push.jiguang.JPushClient;

import java.net.URLEncoder;

import okhttp3.Call;

import org.apache.cordova.LOG;

public class MixPushManager {

  /**
   * The holder class is loaded only on the first getInstance call, so the instance is created
   * lazily without explicit locking.
   */
  private static class SingletonHolder {

    private static final MixPushManager instance = new MixPushManager();
  }

  public static MixPushManager getInstance() {
    return SingletonHolder.instance;
  }

  /**
   * Set after PushManager.init so that later init calls return early and neither the callback nor
   * the push library is set up twice.
   */
  private boolean registered = false;

  private MixPushManager() {}

  /**
   * Fires a background GET and only logs the outcome. It always returns true once the request is
   * handed to ApiHttpUtils, whatever the response turns out to be.
   */
  private boolean requestCallbackUrl(String url) {
    if (TextUtils.isEmpty(url)) {
      // A null or empty URL falls back to the fixed report address. A click with no callback URL
      // therefore still produces a request.
      String httpUrl = "https://apreport.carrental.example/v2/report?is_open=1&app_type=zzc";
      url = httpUrl;
    }
    // Callbacks run off the main thread because they only write to the log.
    RequestCall request = IOkHttpUtils.get().url(url).build().setCallbackInMainThread(false);
    ApiHttpUtils.getInstance().execute(
        request,
        new JsonCallback<String>() {
          @Override
          public void onError(Call call, Exception e, int id) {
            LOG.e("MixPush", "click Notification error", e);
          }

          @Override
          public void onResponse(Response<String> response, int id) {

            LOG.d("MixPush", "click Notification response", response);
          }
        });

    return true;
  }

  /**
   * Prefers the vendor-specific client and falls back to the default client. Either can be null,
   * which is why callers null-check the result.
   */
  public PushClient getPushClient() {
    if (PushManager.getVendorClient() != null) {
      return PushManager.getVendorClient();
    } else {
     return PushManager.getDefaultClient();
    }
  }

  /**
   * Returns an empty string instead of null when there is no context or no client. reportDevice
   * treats that empty string as "nothing to report".
   */
  public String getPushToken(Context context) {
    if (context == null) {
      return "";
    }

    PushClient client = getPushClient();
    if (client == null) {
      return "";
    }
    return client.getToken(context);
  }

  public void init(Context context) {
    if (registered) {
      return;
    }
    // The callback has to be set before PushManager.init so that events raised during
    // initialisation already reach it.
    PushManager.setCallback(new PushManager.PushCallback() {
      @Override
      public void onNotificationMessageArrived(PushClient.PushType pushType, Context context, String value) {
        LOG.e("MixPush", "onNotificationMessageArrived : " + value);
      }

      @Override
      public void onMessageArrived(PushClient.PushType pushType, Context context, String value) {
        LOG.e("MixPush", "onMessageArrived : " + value);
      }

      @Override
      public void onNotificationMessageClicked(PushClient.PushType pushType, Context context, String value) {
        // An empty payload is ignored, so neither the link handling nor the callback request
        // happens.
        if (TextUtils.isEmpty(value)) {
          return;
        }

        LOG.e("MixPush", "onNotificationMessageClicked : " + value);
        // If parsing gives null, both the link and the callback URL become null. handlePushLink
        // then receives null, and requestCallbackUrl uses its default address.
        PushMessage pushMessage = JsonUtils.fromJson(value, PushMessage.class);

        String link = pushMessage == null ? null : pushMessage.getUrl();

        UrlRouter.handlePushLink(context, link);

        String clickCallback = pushMessage == null ? null : pushMessage.getClick_callback_url();

        requestCallbackUrl(clickCallback);
      }

      @Override
      public void createNotificationChannels(PushClient.PushType pushType, Context context) {
        // Channels are created only for OPPO clients on API 26 and above, where notification
        // channels exist.
        if (pushType == PushClient.PushType.OPPO && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          try {
            //创建通知渠道
            NotificationManager notificationManager =
                context.getSystemService(NotificationManager.class);
            if (notificationManager == null) {
              return;
            }
            // 创建通道
            String channelId = "ORDER";
            String groupId = "SERVICES";
            CharSequence channelName = "订单信息";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel =
                notificationManager.getNotificationChannel(channelId);
            // An existing channel is left untouched, so repeated calls create nothing new and keep
            // any settings the user changed.
            if (notificationChannel == null) {
              notificationChannel = new NotificationChannel(channelId, channelName, importance);
              notificationChannel.setDescription("预订产品及服务后的重要通知，请务必查看。");
              notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);  // 允许在锁定屏幕上出现
              notificationChannel.enableVibration(true);
              notificationChannel.enableLights(true);
              // 通道添加分组
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                NotificationChannelGroup group = notificationManager.getNotificationChannelGroup(groupId);
                if (group == null) {
                  notificationManager.createNotificationChannelGroup(
                      new NotificationChannelGroup(groupId, "预订产品及服务"));
                }
                notificationChannel.setGroup(groupId);
              }
              notificationManager.createNotificationChannel(notificationChannel);
            }

            channelId = "CONTENT";
            channelName = "内容推荐";
            importance = NotificationManager.IMPORTANCE_HIGH;
            notificationChannel = notificationManager.getNotificationChannel(channelId);
            // The CONTENT channel gets vibration only, without lock-screen visibility, lights or a
            // group. Any exception in either channel block is swallowed, so channel setup never
            // breaks push handling.
            if (null == notificationChannel) {
              // 生成通道
              notificationChannel = new NotificationChannel(channelId, channelName, importance);
              notificationChannel.setDescription("推荐内容，帮您发现自驾游的乐趣。");
              // 通道立即震动
              notificationChannel.enableVibration(true);
              notificationManager.createNotificationChannel(notificationChannel);
            }
          } catch (Exception e) {
          }
        }
      }

      @Override
      public NotificationConfig getNotificationConfig(PushClient.PushType pushType) {
        // A Meizu client gets its own white small icon, and every other client gets the default
        // small icon.
        return new NotificationConfig.Builder()
                .setLargeIcon(R.mipmap.ic_launcher)
                .setSmallIcon(isMeizu() ? R.drawable.zzc_icon_white_meizu : R.drawable.zzc_icon_white_small)
                .build();
      }

      @Override
      public void onReceiveRegisterResult(PushClient.PushType pushType, Context context, String value) {
        LOG.e("MixPush", "onReceiveRegisterResult : " + value);
        // The application instance is used instead of the callback context, and the registration
        // value is reported as the token.
        reportDevice(MainApplication.getInstance(), value);
      }
    });
    // The push library's switch follows an AppSwitch flag that is read once, here at init time.
    PushManager.init(context, new PushConfig.Builder().setSwitchEnabled(AppSwitch.isOpen("20210720001")).build());
    registered = true;
  }

  public boolean isMeizu() {
    // getPushClient is called twice. A null client gives false before getName is reached.
    return getPushClient() != null && TextUtils.equals(getPushClient().getName(), PushClient.PushType.MEIZU.getName());
  }

  public void stop(Context context) {
    PushManager.stop(context);
  }

  /**
   * Reads the token from the current client. Nothing is sent when no client or no token is
   * available.
   */
  public void reportDeviceToken(Context context) {
    reportDevice(context, getPushToken(context));
  }

  /**
   * Nothing is sent without a client or with an empty token.
   */
  public void reportDevice(Context context, String token) {
    PushClient client = getPushClient();
    if (client == null) {
      return;
    }

    if (TextUtils.isEmpty(token)) {
      return;
    }

    try {
      // The token is URL-encoded before it is added as a parameter. If encoding throws, the raw
      // token is sent.
      token = URLEncoder.encode(token, "UTF-8");
    } catch (Exception e) {
      e.printStackTrace();
    }

    // The production flag picks the endpoint host, and its inverse is sent as is_dev ("0" in
    // production, "1" otherwise).
    boolean isDomestic = NetworkConfig.isProduction();

    String httpUrl =
        isDomestic
            ? "https://appush.carrental.example/v2/reportDevice"
            : "https://appush.carrental-net.example/v2/reportDevice";
    GetBuilder builder =
        IOkHttpUtils.get()
            .url(httpUrl)
            .addParams("app_type", "crc")
            .addParams("userid", MainApplication.getInstance().getAccount().getUserId())
            .addParams("device_brand", Build.BRAND)
            .addParams("mobile_type", "android")
            .addParams("mobile_brand", client.getName())
            .addParams("mobile_token", token)
            .addParams("open_push", PushManager.isNotificationEnabled(context) ? "1" : "0")
            .addParams("muid", MuidUtil.getMuid())
            .addParams("is_login", MainApplication.getInstance().getAccount().isLogined() ? "1" : "0")
            .addParams("is_dev", isDomestic ? "0" : "1")
            .addParams("source", ChannelUtil.getChannel())
            .addParams("app_version", BuildInfo.getAppVersionName())
            .addParams("sys_version", Build.VERSION.RELEASE);
    // 极光推送额外上报其 token
    PushClient jPush = PushManager.getDefaultClient();
    // When the default client is a JPushClient, its registration ID is sent as well. With a vendor
    // client active, the report then carries both the vendor token and the JPush ID, and an empty
    // ID adds no parameter.
    if (jPush instanceof JPushClient) {
      String registrationID = jPush.getToken(context);
      if (!TextUtils.isEmpty(registrationID)) {
        builder.addParams("jpush_token", registrationID);
      }
    }
    RequestCall request = builder.build();
    ApiHttpUtils.getInstance().execute(request.setCallbackInMainThread(false),
        new JsonCallback<RegisterResult>() {
          @Override
          public void onError(Call call, Exception e, int id) {
            LOG.e("MixPush", "register Push failed", e);
          }

          @Override
          public void onResponse(Response<RegisterResult> response, int id) {
            super.onResponse(response, id);
            // The response is parsed as RegisterResult but only logged. A null response or empty
            // raw data logs nothing.
            if (response == null || TextUtils.isEmpty(response.getOriginalData())) {
              return;
            }
            LOG.d("MixPush", "register Push onResponse %s", response.getOriginalData());
          }
        });
  }

  /**
   * Returns false only for a null URI. A URI without the query parameter still triggers a request
   * to the default report address.
   */
  public boolean handleCallbackUri(Uri uri) {
    if (uri == null) {
      return false;
    }

    String url = uri.getQueryParameter("click_callback_url");

    return requestCallbackUrl(url);
  }
}
