/*
 * Routes a tap on a customer-service line to its next step. handleItemClick chooses between the
 * booking dialog, the busy dialog, the warning dialog or a direct action, based on the item's
 * callback, busy and warning fields, and closes the line list whenever it opens another dialog.
 * dialOrOpenUrl is the shared endpoint that the busy and warning dialogs also call: tel URLs open
 * the dialer, other URLs open through the router when the account is logged in or no item is
 * passed, and otherwise the login prompt is shown.
 */
package com.zentafen.m.feature.mine.cs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.zentafen.m.common.MainApplication;
import com.zentafen.app.util.UrlRouter;

import com.calneno.common.util.ContextUtils;

public class CSActionHelper {
    public static void handleItemClick(CSPhoneItem item, Context context) {

        // Callback entries: a booked one with a tip shows that tip; any other opens its URL for
        // booking.
        if(item._isCallback) {
            if(item.is_ordered == 1 && !TextUtils.isEmpty(item.order_tip)) {
                BookCallDialog dialog = BookCallDialog.create(context);
                dialog.setItem(item);
                dialog.show();
                CallListDialog.dismissCurrent();
            } else {
                UrlRouter.openUrl(ContextUtils.getActivity(context), item.url);
            }
        } else {
            // A busy line without a booking entry gets no response at all, and the list stays
            // open.
            if(item.is_busy == 1) {
                // 忙线且无法预约时不做处理
                if(item._bookCall != null) {
                    BusyDialog dialog = BusyDialog.create(context);
                    dialog.setItem(item);
                    dialog.setBookCallItem(item._bookCall);
                    dialog.show();
                    CallListDialog.dismissCurrent();
                }
            } else if(item.warning != null) {
                WarningDialog dialog = WarningDialog.create(context);
                dialog.setItem(item);
                dialog.show();
                CallListDialog.dismissCurrent();
            } else {
                // Neither busy nor warned: dial or open straight away.
                CSActionHelper.dialOrOpenUrl(context, item, item.url);
            }
        }
    }

    /**
     * 处理拨号和打开连接
     * @param item 当 item 不为空时，未登录，且需要登录，弹出登录详情窗口。
     */
    public static void dialOrOpenUrl(Context context, CSPhoneItem item, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        // Only the dialer screen opens, no call is placed; NEW_TASK lets a non-activity context
        // start it, and resolveActivity skips devices with no dial handler.
        if (url.startsWith("tel")) {
            Uri uri = Uri.parse(url);
            Intent i = new Intent(Intent.ACTION_DIAL, uri);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (i.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(i);
            }
        } else if (MainApplication.getInstance().getAccount().isLogined() || item == null) {
            UrlRouter.openUrl(ContextUtils.getActivity(context), url);
        } else {
            NetworkCallLoginDialog dialog = NetworkCallLoginDialog.create(context);
            dialog.setItem(item);
            dialog.show();
        }
    }
}
