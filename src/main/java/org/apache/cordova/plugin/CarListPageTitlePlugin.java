/*
 * Drives a native rent-car search bar from web content. The "carlistpagetitle" action fills the
 * bar's five text fields from the call arguments, decides whether the bar is clickable, recolors
 * it, and wires its click to either a registered listener or a JavaScript callback string. The bar
 * keeps its state in view tags: the plain tag holds an integer click count whose parity marks the
 * clickable state, and the tag keyed by the bar's own id holds a Boolean search-done flag that
 * forces white colors. The "crcRentCarSettingAlert" action merges a JSON search config into
 * CrcLocalStorage, copies derived limits back into the params, shows PickupCityDialog anchored to
 * the top bar and forwards its selection as a listener event, while EventBus "search" params are
 * relayed under the same event name.
 */
package org.apache.cordova.plugin;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import com.zentafen.m.R;
import com.zentafen.m.feature.rentcar.CrcLocalStorage;
import com.zentafen.m.feature.rentcar.PickupCityDialog;
import com.zentafen.m.feature.rentcar.RentCarSearchParams;
import com.zentafen.m.feature.rentcar.SearchCarLinkParams;
import com.calneno.common.util.NumberUtils;
import com.calneno.common.util.JsonUtils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.plugin.base.BasePlugin;
import org.apache.cordova.plugin.base.PluginResponse;
import org.apache.cordova.util.JSUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

public class CarListPageTitlePlugin extends BasePlugin {

    /**
     * Recolors every label and arrow of the bar from its two tags. When the search-done flag is
     * true, both text and days arrow are white. Otherwise the days arrow uses the gray resource,
     * and text uses textColor_33 only for an even click count, falling back to that gray for odd
     * or missing counts. The pickup and return arrows follow the text color, while the days arrow
     * follows arrowColor. Example: tag 2 and no flag gives textColor_33 text with a gray days
     * arrow.
     */
    public static void updateColor(ViewGroup topBar) {

        Context ctx = topBar.getContext();

        boolean isSearchDone = false;
        // The flag is stored under the bar's own id as the key; any other value, including no tag
        // at all, counts as not done.
        Object isSearchDoneObj = topBar.getTag(topBar.getId());
        if (isSearchDoneObj instanceof Boolean) {
            isSearchDone = (boolean) isSearchDoneObj;
        }

        int textColor;
        int arrowColor;

        if (isSearchDone) {
            textColor = Color.WHITE;
            arrowColor = Color.WHITE;
        } else {
            arrowColor = ContextCompat.getColor(ctx, R.color.zzc_gray_9ea1b0);
            Object clickCountObj = topBar.getTag();
            // Defaulting to 1 makes an untagged bar odd, so it gets the non-clickable gray text.
            int clickCount = 1;
            if (clickCountObj instanceof Integer) {
                clickCount = (Integer) clickCountObj;
            }
            boolean evenClickCount = clickCount % 2 == 0;
            if (evenClickCount) {
                textColor = ContextCompat.getColor(ctx, R.color.textColor_33);
            } else {
                textColor = arrowColor;
            }
        }
        TextView tvDays = topBar.findViewById(R.id.tv_topbar_rent_car_days);
        tvDays.setTextColor(textColor);
        ImageView ivDays = topBar.findViewById(R.id.iv_topbar_rent_car_days);
        // SRC_IN makes the tint replace the icon's colors while keeping its alpha shape.
        ImageViewCompat.setImageTintMode(ivDays, PorterDuff.Mode.SRC_IN);
        ImageViewCompat.setImageTintList(ivDays, ColorStateList.valueOf(arrowColor));

        TextView tvPickLocation = topBar.findViewById(R.id.tv_topbar_rent_car_pickup_location);
        tvPickLocation.setTextColor(textColor);
        TextView tvPickDate = topBar.findViewById(R.id.tv_topbar_rent_car_pickup_date);
        tvPickDate.setTextColor(textColor);

        TextView tvReturnLocation = topBar.findViewById(R.id.tv_topbar_rent_car_return_location);
        tvReturnLocation.setTextColor(textColor);
        TextView tvReturnDate = topBar.findViewById(R.id.tv_topbar_rent_car_return_date);
        tvReturnDate.setTextColor(textColor);


        ImageView pickArrow = topBar.findViewById(R.id.iv_topbar_rent_car_pickup_arrow);
        ImageViewCompat.setImageTintMode(pickArrow, PorterDuff.Mode.SRC_IN);
        ImageViewCompat.setImageTintList(pickArrow, ColorStateList.valueOf(textColor));
        ImageView returnArrow = topBar.findViewById(R.id.iv_topbar_rent_car_return_arrow);
        ImageViewCompat.setImageTintMode(returnArrow, PorterDuff.Mode.SRC_IN);
        ImageViewCompat.setImageTintList(returnArrow, ColorStateList.valueOf(textColor));
    }

    /**
     * Stores count as the plain tag and hides the sibling titleLayout and tabLayout. Shows the
     * pickup and return arrows only for even counts, writes the five strings, then makes the bar
     * visible. It returns without changing anything if args or the bar is null.
     */
    public static void updateText(ViewGroup topBar, int count, CordovaArgs jsonArrayParams) {
        if (jsonArrayParams == null) {
            return;
        }
        if (topBar == null) {
            return;
        }
        // The count must be stored here, before updateColor runs, because updateColor reads it
        // back from this tag.
        topBar.setTag(count);

        // The parent is cast to View, so the bar must have a view parent; siblings are looked up
        // there and skipped if absent.
        View titleLayout = ((View) topBar.getParent()).findViewById(R.id.titleLayout);
        if (titleLayout != null) {
            titleLayout.setVisibility(View.GONE);
        }

        View tabLayout = ((View) topBar.getParent()).findViewById(R.id.tabLayout);
        if (tabLayout != null) {
            tabLayout.setVisibility(View.GONE);
        }

        TextView tvPickLocation = topBar.findViewById(R.id.tv_topbar_rent_car_pickup_location);
        TextView tvPickDate = topBar.findViewById(R.id.tv_topbar_rent_car_pickup_date);
        TextView tvDays = topBar.findViewById(R.id.tv_topbar_rent_car_days);
        TextView tvReturnLocation = topBar.findViewById(R.id.tv_topbar_rent_car_return_location);
        TextView tvReturnDate = topBar.findViewById(R.id.tv_topbar_rent_car_return_date);
        ImageView pickArrow = topBar.findViewById(R.id.iv_topbar_rent_car_pickup_arrow);
        ImageView returnArrow = topBar.findViewById(R.id.iv_topbar_rent_car_return_arrow);

        boolean isEven = count % 2 == 0;
        pickArrow.setVisibility(isEven ? View.VISIBLE : View.GONE);
        returnArrow.setVisibility(isEven ? View.VISIBLE : View.GONE);

        // Argument order is 0 pickup location, 1 return location, 2 pickup date, 3 return date, 4
        // days; index 5 is the callback read in execute.
        String pickLocation = jsonArrayParams.optString(0);
        String returnLocation = jsonArrayParams.optString(1);
        String pickDate = jsonArrayParams.optString(2);
        String returnDate = jsonArrayParams.optString(3);
        String days = jsonArrayParams.optString(4);

        tvPickLocation.setText(pickLocation);
        tvPickDate.setText(pickDate);
        tvDays.setText(days);
        tvReturnLocation.setText(returnLocation);
        tvReturnDate.setText(returnDate);
        topBar.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean execute(final String action, final CordovaArgs args, final CallbackContext context) throws JSONException {

        switch (action) {
            case "carlistpagetitle":
                // Index 5 is an optional JavaScript snippet that runs on click when no native
                // listener is registered for this action.
                final String callback = args.optString(5);
                runOnUiThread(() -> {

                    // All view work happens on the UI thread; if the bar is not in the layout the
                    // call does nothing, yet true is still returned to Cordova.
                    ViewGroup topBar = (ViewGroup) findViewById(R.id.view_topabar_rent_car);
                    if (topBar == null) {
                        return;
                    }

                    boolean isSearchDone = false;
                    Object isSearchDoneObj = topBar.getTag(topBar.getId());
                    if (isSearchDoneObj instanceof Boolean) {
                        isSearchDone = (boolean) isSearchDoneObj;
                    }

                    Object clickCountObj = topBar.getTag();
                    int clickCount = 1;
                    if (clickCountObj instanceof Integer) {
                        clickCount = (int) clickCountObj;
                    }
                    // an even count marks the bar as having a click action
                    boolean evenClickCount = clickCount % 2 == 0;
                    // The bar counts as clickable when a listener is registered for this action or
                    // a callback string was passed.
                    boolean hasCallback = hasListener(action) || !TextUtils.isEmpty(callback);
                    // Shifts the count by one so its parity matches hasCallback. Example: count 2
                    // with no callback becomes 1, and count 1 with a callback becomes 2, while
                    // counts that already match stay as they are. Repeated calls therefore toggle
                    // between neighbouring values instead of growing.
                    if (evenClickCount) {
                        if (!hasCallback) {
                            // restore
                            clickCount = clickCount - 1;
                        }
                    } else {
                        if (hasCallback) {
                            clickCount = clickCount + 1;
                        }
                    }
                    updateText(topBar, clickCount, args);

                    if (!isSearchDone) {
                        // This test is true exactly when the count was just shifted, so colors are
                        // redrawn only when the clickable state switches; once the search is done
                        // the white colors are left untouched.
                        if (hasCallback != evenClickCount) {
                            updateColor(topBar);
                        }
                    }

                    // The click listener is replaced on every call. It checks hasListener at click
                    // time, so a listener registered later takes precedence over the callback
                    // captured now; with neither present, a click does nothing.
                    topBar.setOnClickListener(v -> {
                        if (hasListener(action)) {
                            listener(action, "{}");
                        } else if (!TextUtils.isEmpty(callback)) {
                            // The cast assumes the web view is backed by SystemWebView.
                            JSUtils.loadJavascript((SystemWebView) webView.getView(), callback);
                        }
                    });
                });
                return true;
            case "crcRentCarSettingAlert":
                // Index 0 carries the search parameters as JSON; if parsing yields null, an error
                // response is sent under this action and no dialog appears.
                String jsonString = args.optString(0);
                final RentCarSearchParams params = JsonUtils.fromJson(jsonString, RentCarSearchParams.class);
                if (null == params) {
                    success(action, PluginResponse.error().toString());
                    return true;
                }
                runOnUiThread(() -> {
                    // The dialog is anchored to topbarLayout, a different view from the bar that
                    // carlistpagetitle updates.
                    View topBar = findViewById(R.id.topbarLayout);

                    CrcLocalStorage storage = CrcLocalStorage.getInstance();
                    // Merge rule: a field overwrites the stored config only when present (a
                    // non-empty string, a value parsing above zero, a non-null object or a
                    // non-empty holiday list); otherwise the stored value is kept. diffPlace is
                    // then written back from storage, so the dialog always sees the stored flag.
                    if (!TextUtils.isEmpty(params.diffPlace)) {
                        storage.setOPlace(params.isDiffPlace());
                    }
                    params.diffPlace = String.valueOf(storage.isOPlace());
                    // The config is created on demand so that the field writes below never hit
                    // null.
                    if (storage.config == null) {
                        storage.config = new SearchCarLinkParams();
                    }
                    if (!TextUtils.isEmpty(params.minTimestamp)) {
                        storage.config.minTimestamp = params.minTimestamp;
                    }
                    if (!TextUtils.isEmpty(params.maxTimestamp)) {
                        storage.config.maxTimestamp = params.maxTimestamp;
                    }
                    if (NumberUtils.parseInt(params.pickUpMaxSelectedSpace) > 0) {
                        storage.config.pickUpMaxSelectedSpace = params.pickUpMaxSelectedSpace;
                    }
                    if (NumberUtils.parseInt(params.pickUpAndDropOffMaxDays) > 0) {
                        storage.config.pickUpAndDropOffMaxDays = params.pickUpAndDropOffMaxDays;
                    }
                    if (NumberUtils.parseInt(params.pickUpAndDropOffMinHours) > 0) {
                        storage.config.pickUpAndDropOffMinHours = params.pickUpAndDropOffMinHours;
                    }
                    if (NumberUtils.parseInt(params.pickUpAndDropOffDefaultHours) > 0) {
                        storage.config.pickUpAndDropOffDefaultHours = params.pickUpAndDropOffDefaultHours;
                    }
                    if (null != params.timeAlert) {
                        storage.config.timeAlert = params.timeAlert;
                    }
                    if (null != params.holidayAlerts && params.holidayAlerts.size() > 0) {
                        storage.config.holidayAlerts = params.holidayAlerts;
                    }
                    if (null != params.pickUpTimeAlert) {
                        storage.config.pickUpTimeAlert = params.pickUpTimeAlert;
                    }
                    // Limits are read back from storage, so the dialog receives the merged values
                    // rather than the raw request.
                    params.minPickTime = storage.getMinPickTime();
                    params.maxDropTime = storage.getMaxDropTime();
                    params.pickUpMaxSelectedSpace = String.valueOf(storage.getPickUpMaxSpace());
                    params.pickUpAndDropOffMaxDays = String.valueOf(storage.getMaxDays());
                    params.pickUpAndDropOffMinHours = String.valueOf(storage.getMinHours());

                    // A positive pickup time before minPickTime, or any time after maxDropTime, is
                    // replaced by the stored default pick time. A time of zero or less skips the
                    // first check, and fails the second for any non-negative maxDropTime, so it
                    // gets no default.
                    long pickTime = params.getPickUpTime();
                    if (pickTime > 0 && pickTime < params.minPickTime) {
                        params.defaultPickTime = storage.getDefaultPickTime();
                    } else {
                        if (pickTime > params.maxDropTime) {
                            params.defaultPickTime = storage.getDefaultPickTime();
                        }
                    }

                    PickupCityDialog.show(cordova.getActivity(), topBar, params).setOnSelectedListener(result -> {
                        // Selections that are null or have an empty action are dropped; the rest
                        // are sent as a success response to "crcRentCarSettingAlert" listeners.
                        if (null == result || TextUtils.isEmpty(result.action)) {
                            return;
                        }
                        listener("crcRentCarSettingAlert", PluginResponse.success(result).toString());
                    });
                });
                return true;
            default:
                // Any other action is handed to BasePlugin.
                return super.execute(action, args, context);
        }
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Registration lets reSearch receive RentCarSearchParams posted on the bus; onDestroy
        // unregisters so that delivery stops for a destroyed plugin.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void reSearch(RentCarSearchParams params) {
        if (!TextUtils.equals("search", params.action)) {
            return;
        }
        listener("crcRentCarSettingAlert", PluginResponse.success(params).toString(), false);
    }
}
