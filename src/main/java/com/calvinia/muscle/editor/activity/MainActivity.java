/*
 * Serves as the home screen: it wires the settings, Pro, feature tiles and banners to the album,
 * billing and settings screens. It also acts on an "option" extra and keeps the Pro button in step
 * with VIP changes arriving on the event bus. Every album entry goes through
 * requestStoragePermission, which runs its action at once when storage access is already held.
 * Otherwise the action waits for the system result, which onRequestPermissionsResult forwards to
 * the most recently created PermissionHelper. All album paths end in openAlbum, which launches
 * AlbumActivity with an optional feature intent built from an option number.
 */
package com.calvinia.muscle.editor.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.prilaren.album.bean.MediaType;
import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.bean.BannerConfig;
import com.calvinia.muscle.editor.bean.FeatureIntent;
import com.calvinia.muscle.editor.binding.ActivityMainBinding;
import com.calvinia.muscle.editor.config.BillingManager;
import com.calvinia.muscle.editor.config.EventReporter;
import com.calvinia.muscle.editor.dialog.ConfirmDialog;
import com.calvinia.muscle.editor.event.VipChangeEvent;
import com.calvinia.muscle.editor.helper.ActivityHistory;
import com.calvinia.muscle.editor.helper.ListHelper;
import com.calvinia.muscle.editor.helper.ListUtils;
import com.calvinia.muscle.editor.helper.PermissionHelper;
import com.calvinia.muscle.editor.util.ActionThrottle;
import com.calvinia.muscle.editor.util.DeviceInfo;
import com.calvinia.muscle.editor.view.MainDisplayView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BaseLaunchActivity {
    private ActivityMainBinding binding;
    private PermissionHelper permissionHelper;

    /**
     * Plain start with no extras, so handleHomeOption reads the default -1 and takes no extra
     * action.
     */
    public static void launch(Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Returns to the home screen carrying an action. FLAG_ACTIVITY_CLEAR_TOP clears activities
     * above an existing MainActivity in the task, and ActivityHistory.finishUntil is then called
     * with MainActivity as the stop point. SavePreviewActivity passes -1 from its home button and
     * 1 from its next button; handleHomeOption turns 1 into opening the album.
     */
    public static void launchWithOption(Activity activity, int option) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("fromLaunch", false);
        intent.putExtra("option", option);
        activity.startActivity(intent);
        ActivityHistory.finishUntil(MainActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // A MainActivity that is not the root of its task finishes here, before any listener,
        // banner or event-bus subscription is set up.
        if (!isTaskRoot()) {
            finish();
            return;
        }

        initView();

        handleHomeOption();

        EventBus.getDefault().register(this);
    }

    private void initView() {
        binding.ivBtnSetting.setOnClickListener(v -> {
            Intent intent = new Intent(this, SettingActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.x_right_in, R.anim.none);
            EventReporter.reportEvent("homepage_settings", "1.0");
        });

        // The three feature tiles share one pattern: storage permission first, then a 500 ms
        // throttle, then the album. Option 0 reaches openAlbum with no feature intent, while 1 and
        // 2 attach one built by FeatureIntent.detectIntent.
        binding.rlBtnImportVideo.setOnClickListener(v -> {
            requestStoragePermission(() -> {
                if (!ActionThrottle.tryAcquire(500)) return;
                openAlbumWithOption(0);
                EventReporter.reportEvent("homepage_click_add", "1.0");
            });
        });

        binding.rlBtnEnhanceBody.setOnClickListener(v -> {
            requestStoragePermission(() -> {
                if (!ActionThrottle.tryAcquire(500)) return;
                openAlbumWithOption(1);
                EventReporter.reportEvent("homepage_click_body", "1.0");
            });
        });

        binding.rlBtnRetouchSelfie.setOnClickListener(v -> {
            requestStoragePermission(() -> {
                if (!ActionThrottle.tryAcquire(500)) return;
                openAlbumWithOption(2);
                EventReporter.reportEvent("homepage_click_face", "1.0");
            });
        });

        // The Pro button is shown only to non-VIP users; onVipUpdate reapplies the same rule
        // whenever the status changes.
        binding.ivBtnPro.setVisibility(BillingManager.getInstance().isVip() ? View.INVISIBLE : View.VISIBLE);
        binding.ivBtnPro.setOnClickListener(v -> BillingActivity.startWithEnterType(this, 2));

        setupBanners();
    }

    /**
     * getIntent() is the intent that created this instance, and onNewIntent below does not replace
     * it, so this runs once per onCreate. Option 1 opens the album for all media without a feature
     * intent, and 2 opens billing. Any other value, including the default -1, does nothing.
     */
    private void handleHomeOption() {
        int option = getIntent().getIntExtra("option", -1);

        if (option == 1) {
            requestStoragePermission(() -> {
                Intent i = new Intent();
                AlbumActivity.openAlbum(this, MediaType.ALL, i);
            });
        } else if (option == 2) {
            BillingActivity.start(this);
        }
    }

    private void setupBanners() {
        binding.displayView.setPagerListener(new MainActivityRateHost() {
            @Override
            public void onItemClick(BannerConfig.BannerBean bannerBean) {
                // The click event is reported before the throttle check, so rapid repeat taps are
                // all counted even though only the first within 500 ms goes on.
                EventReporter.reportEvent("homepage_click_" + bannerBean.name, "1.0");
                if (!ActionThrottle.tryAcquire(500)) return;
                requestStoragePermission(() -> {
                    // the banner's menu must be available for its media type in this app version
                    boolean canEnter = (bannerBean.mediaType == com.calvinia.muscle.editor.bean.MediaType.VIDEO && ListUtils.hasMenu(bannerBean.menuId))
                            || (bannerBean.mediaType == com.calvinia.muscle.editor.bean.MediaType.IMAGE && ListHelper.hasMenu(bannerBean.menuId))
                            || (bannerBean.mediaType == com.calvinia.muscle.editor.bean.MediaType.ALL && ListUtils.hasMenu(bannerBean.menuId) && ListHelper.hasMenu(bannerBean.menuId));
                    // Example: an IMAGE banner whose menuId ListHelper recognises opens the album
                    // for images, with menuId passed as the option; otherwise the dialog offers an
                    // app update instead.
                    if (canEnter) {
                        openAlbumByType(bannerBean.mediaType, bannerBean.menuId);
                    } else {
                        ConfirmDialog dialog = new ConfirmDialog(MainActivity.this);
                        dialog.setOutsideCancelable(true);
                        dialog.setMessage(MainActivity.this.getString(R.string.update_app_tip));
                        dialog.setCancelText(MainActivity.this.getString(R.string.cancel));
                        dialog.setConfirmText(MainActivity.this.getString(R.string.update));
                        // Inside the lambda, this is the anonymous MainActivityRateHost rather
                        // than the activity.
                        dialog.setListener(new RateDialogListener(this, dialog));
                        dialog.show();
                    }
                });
            }

            @Override
            public void onItemShow(int position, BannerConfig.BannerBean bannerBean) {
                EventReporter.reportEvent("homepage_display_" + bannerBean.name, "1.0");
            }
        });
        binding.displayView.start();
    }

    /**
     * Does not read VIP status: DeviceInfo.useBeautyLabels picks one of two label sets. INVISIBLE
     * keeps the hidden set's layout space, so the tiles do not shift when the choice changes.
     * Called from onResume.
     */
    private void updateVipViews() {
        if (DeviceInfo.useBeautyLabels()) {
            binding.tvEnhance.setVisibility(View.INVISIBLE);
            binding.tvBody.setVisibility(View.INVISIBLE);
            binding.tvRetouch.setVisibility(View.INVISIBLE);
            binding.tvSelfie.setVisibility(View.INVISIBLE);

            binding.tvBodyBeauty.setVisibility(View.VISIBLE);
            binding.tvFaceBeauty.setVisibility(View.VISIBLE);
        } else {
            binding.tvBodyBeauty.setVisibility(View.INVISIBLE);
            binding.tvFaceBeauty.setVisibility(View.INVISIBLE);

            binding.tvEnhance.setVisibility(View.VISIBLE);
            binding.tvBody.setVisibility(View.VISIBLE);
            binding.tvRetouch.setVisibility(View.VISIBLE);
            binding.tvSelfie.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Maps the app's MediaType onto the album library's. IMAGE and VIDEO map across, and ALL or
     * any other value, null included, falls back to ALL.
     */
    public void openAlbumByType(com.calvinia.muscle.editor.bean.MediaType type, int option) {
        MediaType mediaType = MediaType.ALL;
        if (type == com.calvinia.muscle.editor.bean.MediaType.IMAGE) {
            mediaType = MediaType.IMAGE;
        } else if (type == com.calvinia.muscle.editor.bean.MediaType.VIDEO) {
            mediaType = MediaType.VIDEO;
        }
        openAlbum(mediaType, option);
    }

    public void openAlbumWithOption(int option) {
        openAlbum(MediaType.ALL, option);
    }

    public void openAlbum(MediaType mediaType, int option) {
        Intent i = new Intent();
        // Example: option 0 stores a null featureIntent extra, while option 2 stores
        // FeatureIntent.detectIntent("", 2, false).
        i.putExtra("featureIntent", option > 0 ? FeatureIntent.detectIntent("", option, false) : null);
        AlbumActivity.openAlbum(this, mediaType, i);
    }

    private void requestStoragePermission(Runnable action) {
        // A fresh helper replaces the field on every call, so a later request supersedes an
        // earlier pending one. The callback runs the action when access is granted and shows the
        // go-to-settings dialog when it is denied.
        permissionHelper = new PermissionHelper(this, result -> {
            if (result) {
                if (action != null) {
                    action.run();
                }
            } else {
                PermissionHelper.showGoToSettingsDialog(this, getString(R.string.no_permission_tip), getString(R.string.access_deny_pop), true);
            }
        });
        String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        // When both permissions are already held, the action runs synchronously and no system
        // prompt appears.
        if (permissionHelper.checkPermissions(permissions, false)) {
            if (action != null) {
                action.run();
            }
        } else {
            permissionHelper.requestPermissions(permissions);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Before the first requestStoragePermission call the field is still null, so the result
        // goes to the superclass.
        if (permissionHelper != null) {
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void relaunchMain(Bundle savedInstanceState) {
        super.relaunchMain(savedInstanceState);
        // After the base class has handled relaunching, an instance restored from saved state
        // finishes itself.
        if (savedInstanceState != null) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateVipViews();
        EventReporter.reportEvent("homepage_enter", "1.0");
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Ends the subscription so the event bus stops holding and notifying this activity.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered on the main thread, so the view can be updated directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVipUpdate(VipChangeEvent event) {
        binding.ivBtnPro.setVisibility(BillingManager.getInstance().isVip() ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * The banners' listener. It hands itself to RateDialogListener, which reaches this activity
     * through it to open the store page.
     */
    abstract class MainActivityRateHost implements MainDisplayView.BannerListener {
        final Activity activity = MainActivity.this;
    }
}
