/*
 * Shows a splash screen with a bouncing logo while ad SDKs start. Audience Network is initialized,
 * and then, only if no service exists yet, the ads setting manager is built, initialized and
 * started under a shared lock. Two flags are then checked; if neither reads true, a warning is
 * logged and the init status is replaced with an unavailable one. After splashDelayMillis,
 * DelayedStartTask opens StartActivity and closes the splash.
 */
package com.prinotor.bdayvideomaker.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.AdapterCreator;
import com.AdsClientRegistry;
import com.AdsFlags;
import com.AdsLog;
import com.AdsSettingManager;
import com.AppIdRegistry;
import com.ClientFactory;
import com.Flag;
import com.RemoteWrapper;
import com.SettingManagerCreator;
import com.UnavailableInitStatus;
import com.facebook.ads.AudienceNetworkAds;
import com.BaseActivity;
import com.prinotor.bdayvideomaker.R;

public class splashbirthdayvideomaker extends BaseActivity {
    /**
     * The splash waits 3000 ms before handing over to StartActivity.
     */
    private static int splashDelayMillis = 3000;
    private final Handler handler = new Handler();
    ImageView logoImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splashbirthdayvideomaker);
        Flag<Boolean> flag;
        int i;
        getDelegate().getSupportActionBar().hide();
        AudienceNetworkAds.initialize(this);
        String APP_ID_ADMOB = getResources().getString(R.string.APP_ID_ADMOB);
        final AdsSettingManager manager = AdsSettingManager.getInstance();
        final Context context = this;
        // The lock plus the null check on service mean the manager is built once; later splashes,
        // or a racing thread, skip the whole block.
        synchronized (AdsSettingManager.lock) {
            if (manager.service == null) {
                try {
                    AppIdRegistry.register(context, APP_ID_ADMOB);
                    ClientFactory clientFactory = AdsClientRegistry.getClientFactory();
                    manager.service = new SettingManagerCreator(clientFactory, this).create(this, false);
                    manager.service.setAdapterCreator(new AdapterCreator());
                    manager.service.initialize();
                    // The wrapped callback tells the manager it is initialized once startup
                    // finishes, passing this activity as context.
                    manager.service.startInitialization(APP_ID_ADMOB, RemoteWrapper.wrap((Runnable) () -> manager.notifyInitialized(context)));
                    AdsFlags.init(context);
                    // i acts as a boolean and becomes 1 if either flag reads true. For example,
                    // initEnabled false with initEnabledFallback true still gives 1, so no warning
                    // is logged.
                    i = 0;
                    flag = AdsFlags.initEnabled;
                    if (!(AdsClientRegistry.getFlagReader().read(flag).booleanValue())) {
                        flag = AdsFlags.initEnabledFallback;
                        if (AdsClientRegistry.getFlagReader().read(flag).booleanValue()) {
                            i = 1;
                        }
                    } else {
                        i = 1;
                    }
                    if (i == 0) {
                        AdsLog.warn("Google Mobile Ads SDK initialization functionality unavailable for this session. Ad requests can be made at any time.");
                        manager.initStatus = new UnavailableInitStatus(manager);
                    }
                } catch (RemoteException e) {
                    AdsLog.error("MobileAdsSettingManager initialization failed", e);
                }
            }
        }

        logoImage = findViewById(R.id.imageView);
        Animation myAnim = AnimationUtils.loadAnimation(this, R.anim.bounce);
        logoImage.startAnimation(myAnim);
        // The hand-over is posted on the handler so onDestroy can cancel it.
        handler.postDelayed(new DelayedStartTask(), splashDelayMillis);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A splash left before the delay ends opens nothing.
        handler.removeCallbacksAndMessages(null);
    }

    final class DelayedStartTask implements Runnable {
        @Override
        public void run() {
            // finish follows startActivity so that back from StartActivity does not return to the
            // splash.
            Intent intent = new Intent(splashbirthdayvideomaker.this, StartActivity.class);
            startActivity(intent);
            finish();
        }
    }
}
