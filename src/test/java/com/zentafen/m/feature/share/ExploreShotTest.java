package com.zentafen.m.feature.share;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.zentafen.m.feature.home.HomeActivity;
import com.zentafen.m.network.NetworkConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;

import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExploreShotTest {
    @Test
    public void explore() throws Exception {
        BackendServer server = BackendServer.start(0);
        try {
            NetworkConfig.setEnv(NetworkConfig.ENV_CUSTOM);
            NetworkConfig.setCustomHost(server.getBaseUrl());
            FakeMediaStore store = FakeMediaStore.install();
            Bitmap qr = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
            qr.eraseColor(Color.BLACK);
            java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
            qr.compress(Bitmap.CompressFormat.PNG, 100, png);
            server.putFile("/img/qr.png", png.toByteArray());
            server.add("share_cards", "{\"path\":\"/\",\"shareText\":\"scan me\",\"qrCodeUrl\":\"/img/qr.png\"}");
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            settle(1500);
            { com.zentafen.m.feature.home.tab.BottomTabManager.findTabViewById("account").performClick(); settle(500); }
            System.out.println("TOP " + screenshot.ScreenShotMonitor.getInstance().getTopPage());
            System.out.println("DIALOGS before " + ShadowDialog.getShownDialogs());
            Bitmap shot = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            shot.eraseColor(Color.RED);
            store.saveImage(Files.createTempDirectory("shots").toFile(), "Screenshot_1", "Screenshots", shot);
            settle(4000);
            for (Dialog d : ShadowDialog.getShownDialogs()) System.out.println("DIALOG " + d + " showing=" + d.isShowing());
            Object frag = screenshot.ScreenShotMonitor.getInstance().getTopPage();
            System.out.println("HOME share=" + org.robolectric.util.ReflectionHelpers.getField(home, "shareDialog") + " FRAG share=" + (frag instanceof androidx.fragment.app.Fragment ? org.robolectric.util.ReflectionHelpers.getField(frag, "shareDialog") + " topVisible=" + ((com.calneno.common.ui.AppFragment) frag).isTopVisible() : "-"));
            System.out.println("REQ " + server.requests());
        } finally {
            server.stop();
        }
    }

    static void settle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
