/*
 * Shows a single-select media picker that adds built-in model samples to the device's media lists,
 * shows an upgrade banner to non-VIP users, and sends the chosen item on for editing. The static
 * open methods configure the album builder and remember the requested media type. The base class
 * then calls back into this activity: onFoldersLoaded puts the models first, onPagerChanged shows
 * or hides the banner, and onSingleSelectFinish logs analytics and hands the item to the
 * MediaImporter. The banner is also hidden from onResume and from VipChangeEvent, which only has
 * an effect after onCreate has built the LifecycleHelper.
 */
package com.calvinia.muscle.editor.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.prilaren.album.Album;
import com.prilaren.album.activity.MediasActivity;
import com.prilaren.album.bean.AlbumMedia;
import com.prilaren.album.bean.MediaType;
import com.prilaren.album.bean.MediasBundle;
import com.prilaren.utils.PathUtils;
import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.bean.FeatureIntent;
import com.calvinia.muscle.editor.bean.ImageEditMedia;
import com.calvinia.muscle.editor.bean.ModelBean;
import com.calvinia.muscle.editor.bean.VideoEditMedia;
import com.calvinia.muscle.editor.config.BillingManager;
import com.calvinia.muscle.editor.config.EventReporter;
import com.calvinia.muscle.editor.config.ModelFiles;
import com.calvinia.muscle.editor.event.VipChangeEvent;
import com.calvinia.muscle.editor.helper.LifecycleHelper;
import com.calvinia.muscle.editor.helper.MediaImporter;
import com.calvinia.muscle.editor.helper.PermissionHelper;
import com.calvinia.muscle.editor.util.ActivityInitializer;
import com.calvinia.muscle.editor.util.ActionThrottle;
import com.calvinia.muscle.editor.util.DeviceInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 相册页面
 */
public class AlbumActivity extends MediasActivity {

    /**
     * Static, so it outlives the activity: it holds the type from the last openAlbum call, and
     * openAlbumWithDefaultType reuses it.
     */
    private static MediaType mediaType;
    private MediaImporter mediaRouter;
    private LifecycleHelper activityHelper;

    /**
     * The Android Q mode is on exactly when the device is a tablet, the same test
     * onSingleSelectFinish uses to pick a uri or a path.
     */
    public static void openAlbum(Activity activity, MediaType mediaType, Intent featureIntent) {
        AlbumActivity.mediaType = mediaType;
        clearAlbumState();
        Album.create()
                .useAndroidQ(DeviceInfo.isTabletDevice())
                .canPreview(false)
                .single(true)
                .mediaType(mediaType)
                .canPreview(true)
                .useCamera(true)
                .open(activity, AlbumActivity.class, featureIntent);
    }

    /**
     * Built lazily, only on the first call that finds the container empty, so paging back and
     * forth does not stack copies of the banner view or re-register the click listener.
     */
    private void initTopBanner() {
        FrameLayout topBannerFl = findViewById(R.id.fl_top_banner);
        if (topBannerFl.getChildCount() > 0) return;
        View topBannerView = LayoutInflater.from(this).inflate(R.layout.view_album_pro, null);
        topBannerFl.addView(topBannerView, new FrameLayout.LayoutParams(-1, -1));
        topBannerFl.setOnClickListener(v -> {
            // Clicks that the 200 ms throttle rejects are dropped, so a quick double tap opens one
            // billing page and sends the analytics events once.
            if (ActionThrottle.checkWithin(200L)) {
                return;
            }
            BillingActivity.start(this);
            EventReporter.reportEvent("album_paymentbanner", "1.1.0");
            EventReporter.reportEvent("paypage_albumlimit", "1.1.0");
        });
    }

    @Override
    public void hideTipDialog() {
        super.hideTipDialog();
    }

    /**
     * This can only hide the banner. Nothing here shows it again, so losing VIP status has no
     * visible effect until the pager changes.
     */
    public void refreshBannerVisibility() {
        if (activityHelper == null) {
            return;
        }
        if (BillingManager.getInstance().isVip()) {
            // vip用户隐藏banner
            activityHelper.setEnabled(false);
            findViewById(R.id.fl_top_banner).setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // When other activities sit below this one, closing it is enough. When it is the task
        // root, MainActivity is started first, so the back press does not leave the app.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        MainActivity.launch(this);
        finish();
        overridePendingTransition(R.anim.x_right_in, R.anim.x_left_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The importer is created before super.onCreate, ahead of the base class's own setup.
        mediaRouter = new MediaImporter(this);
        super.onCreate(savedInstanceState);
        ActivityInitializer.setupAlbumWindow(this);
        activityHelper = new LifecycleHelper();
        EventBus.getDefault().register(this);
        EventReporter.reportEvent("album_enter","1.0");
    }

    @Override
    protected void onDestroy() {
        // onDestroy assumes onCreate ran, because activityHelper is used without a null check.
        activityHelper.release();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onFoldersLoaded(MediasBundle mediasBundle) {
        super.onFoldersLoaded(mediasBundle);
        // The model files are split by whether the built AlbumMedia reports MP4. Model paths that
        // do not exist on disk are skipped.
        List<AlbumMedia> videoMedias = new ArrayList<>(3);
        List<AlbumMedia> imageMedias = new ArrayList<>(2);
        List<ModelBean> modelBeans = ModelFiles.defaultModels();
        // 内置的模特
        for (int i = 0; i < modelBeans.size(); i++) {
            ModelBean modelBean = modelBeans.get(i);
            File file = new File(modelBean.path);
            if (file.exists()) {
                Uri uri = Uri.fromFile(file);
                String uriStr = uri != null ? uri.toString() : "";
                String mimeType = modelBean.video ? "video/" : "image/";

                // If the path has no dot, lastIndexOf returns -1 and substring(0) yields the whole
                // path. For ".../model1.mp4" it yields "mp4".
                int pointIndex = modelBean.path.lastIndexOf(".");// 获取标识、文件格式前面的 小数点索引位置
                String format = modelBean.path.substring(pointIndex + 1);// 小数点之后的文件格式，如 mp4、jpg

                AlbumMedia albumMedia = new AlbumMedia(file.getPath(), uriStr, modelBean.duration, mimeType, modelBean.width, modelBean.height, 0, format);
                albumMedia.model = true;
                if (albumMedia.isMp4()) {
                    videoMedias.add(albumMedia);
                } else {
                    imageMedias.add(albumMedia);
                }
            }
        }
        // When no model video exists, nothing is inserted, not even model images.
        if (videoMedias.isEmpty()) return;
        // Each insert goes to index 0, so the images added second end up first: allMedias reads
        // images, then videos, then the device's own media.
        mediasBundle.allMedias.addAll(0, videoMedias);
        mediasBundle.allMedias.addAll(0, imageMedias);
        mediasBundle.videoMedias.addAll(0, videoMedias);
        mediasBundle.imageMedias.addAll(0, imageMedias);
    }

    @Override
    protected void onPagerChanged(int position) {
        if (BillingManager.getInstance().isVip()) {
            FrameLayout bannerFl = findViewById(R.id.fl_top_banner);
            if (bannerFl != null) {
                bannerFl.setVisibility(View.GONE);
            }
        } else {
            initTopBanner();
            // For non-VIP users the banner is visible only on pager position 1 and is hidden on
            // every other page.
            findViewById(R.id.fl_top_banner).setVisibility(position == 1 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onPause() {
        activityHelper.pause();
        super.onPause();
    }

    @Override
    public void onPermissionNeverAsk() {
        super.onPermissionNeverAsk();
        PermissionHelper.showGoToSettingsDialog(this, getString(R.string.please_enable_the_camera), getString(R.string.camera_no_premission_message));
    }

    @Override
    protected void onResume() {
        activityHelper.resume(this);
        super.onResume();
        refreshBannerVisibility();
    }

    @Override
    protected void onSingleSelectFinish(AlbumMedia media) {
        // Analytics are sent before the duration check, so an item rejected for length is still
        // counted as an import.
        reportImport(media);
        if (mediaRouter.isDurationExceeded(media.duration)) {
            mediaRouter.showDurationExceededTip();
            return;
        }

        // Tablets hand on the content uri string, other devices the file path. Both the source and
        // the output arguments get the same value.
        String path = DeviceInfo.isTabletDevice() ? media.uri : media.path;
        if (media.isVideo()) {
            VideoEditMedia extra = new VideoEditMedia(path, path);
            extra.useModel = media.model;
            extra.fileFormat = media.fileFormat;
            // The picker's duration is multiplied by 1000 to give microseconds, e.g. 15000 becomes
            // 15,000,000. The trim range then covers the whole clip.
            long durationUs = extra.durationUs = media.duration * 1000L;
            extra.startTimeUs = 0L;
            extra.endTimeUs = durationUs;
            // Videos get only the ALL flag (2). Images also get 4 or 8 depending on the configured
            // media type.
            if (albumConfig.mediaType == MediaType.ALL) {
                extra.flags |= 2;
            }
            FeatureIntent extraIntent = getIntent().getParcelableExtra("featureIntent");
            mediaRouter.processVideo(extra, extraIntent);
        } else {
            ImageEditMedia extra = new ImageEditMedia(path, path);
            extra.useModel = media.model;
            if (albumConfig.mediaType == MediaType.ALL) {
                extra.flags |= 2;
            } else if (albumConfig.mediaType == MediaType.IMAGE) {
                extra.flags |= 4;
            } else if (albumConfig.mediaType == MediaType.VIDEO) {
                extra.flags |= 8;
            }
            FeatureIntent extraIntent = getIntent().getParcelableExtra("featureIntent");
            mediaRouter.processImage(extra, extraIntent);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVipUpdate(VipChangeEvent vipChangeEvent) {
        refreshBannerVisibility();
    }

    @Override
    public void showTipDialog(int currentCount) {
        super.showTipDialog(currentCount);
    }

    public static void openAlbumWithDefaultType(Activity activity, Intent featureIntent) {
        Album.create()
                .useAndroidQ(DeviceInfo.isTabletDevice())
                .canPreview(false)
                .single(true)
                .mediaType(mediaType != null ? mediaType : MediaType.ALL)
                .canPreview(true)
                .useCamera(true)
                .open(activity, AlbumActivity.class, featureIntent);
    }

    /**
     * The event names are built from the media type, model file name, duration bucket, device RAM
     * and resolution bucket.
     */
    private void reportImport(AlbumMedia media) {
        EventReporter.reportEvent("album_import", "1.0"); // 点击选择具体视频/图片
        if (media.isVideo()) {
            EventReporter.reportEvent("album_import_video", "1.0"); // 选择视频
        } else {
            EventReporter.reportEvent("album_import_photo", "1.1"); // 选择图片
        }
        String modeType = null;
        if (media.model) {
            EventReporter.reportEvent("album_import_model", "1.0"); // 点击选择模特
            modeType = PathUtils.getFileName(media.path);
            EventReporter.reportEvent("album_import_" + modeType, "1.0");
        }
        if (media.isVideo()) {
            // The buckets are closed at the top, e.g. exactly 30000 falls in 0_30s. Anything over
            // 240000 is reported as 240_300s, with no upper bound.
            if (media.duration <= 30_000L) {
                EventReporter.reportEvent("album_videolength_0_30s", "1.0");
            } else if (media.duration <= 60_000L) {
                EventReporter.reportEvent("album_videolength_30_60s", "1.0");
            } else if (media.duration <= 120_000L) {
                EventReporter.reportEvent("album_videolength_60_120s", "1.0");
            } else if (media.duration <= 180_000L) {
                EventReporter.reportEvent("album_videolength_120_180s", "1.0");
            } else if (media.duration <= 240_000L) {
                EventReporter.reportEvent("album_videolength_180_240s", "1.0");
            } else {
                EventReporter.reportEvent("album_videolength_240_300s", "1.0");
            }
            // The event name includes the RAM figure as returned, e.g. "video_import_4g" when it
            // reports 4.
            String ramInfo = "video_import_" + DeviceInfo.getTotalRamGb() + "g";
            EventReporter.reportEvent(ramInfo, "1.0");
        }
        // The inner tests use "or", so the smaller side decides the bucket. 1920x1080 lands in the
        // 720p bucket, and 720x5000 does too.
        if (media.width >= 720 && media.height >= 720) {
            if (media.width <= 1080 || media.height <= 1080) {
                EventReporter.reportEvent(media.isVideo() ? "video_import_720p" : "photo_import_720p1080p", "1.0");
            } else if (media.width <= 1920 || media.height <= 1920) {
                EventReporter.reportEvent(media.isVideo() ? "video_import_1080p" : "photo_import_1080p1920p", "1.0");
            } else if (media.width <= 2560 || media.height <= 2560) {
                EventReporter.reportEvent(media.isVideo() ? "video_import_2k" : "photo_import_1920p2560p", "1.0");
            } else if (media.width <= 3840 || media.height <= 3840) {
                EventReporter.reportEvent(media.isVideo() ? "video_import_4k" : "photo_import_2560p4k", "1.0");
            }
        } else {
            EventReporter.reportEvent(media.isVideo() ? "video_import_720less" : "photo_import_720less", "1.0");
        }
    }

}
