/*
 * Displays a slide-in panel where the user picks an export resolution and frame rate and sees an
 * estimated output file size. setData reads bitrate, duration and frame size from a VideoPlayer,
 * and each seek bar change recomputes the estimate through updateEstimatedSize, reports an
 * analytics event and passes the new label and frame rate to the ExportCallback. The panel starts
 * invisible: show() slides the container down into place, and tapping outside it or the save
 * button slides it back up before hiding the view.
 */
package com.calvinia.muscle.editor.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Environment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.binding.PanelExportVideoBinding;
import com.calvinia.muscle.editor.config.EventReporter;
import com.calvinia.muscle.editor.video.player.VideoPlayer;
import com.calvinia.muscle.editor.util.AnimationUtils;
import com.calvinia.muscle.editor.util.BitrateUtils;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.xw.repo.BubbleSeekBar;

import java.util.Arrays;
import java.util.List;

public class ExportSettingsView extends FrameLayout {
    private PanelExportVideoBinding binding;
    private ExportCallback callback;
    /**
     * List positions double as the resolution seek bar's progress values and as resolutionIndex,
     * and updateEstimatedSize matches these exact strings to pick a pixel size.
     */
    static final List<String> resolutionLabels = Arrays.asList("720p", "1080p", "2K", "4K");
    /**
     * The frame-rate seek bar's progress indexes this list, while the fps field holds the chosen
     * value itself, not its index.
     */
    static final List<Integer> fpsOptions = Arrays.asList(24, 25, 30, 40, 60);
    /**
     * Index into resolutionLabels; 1 selects "1080p" until the user moves the bar.
     */
    private int resolutionIndex = 1;
    private int fps = 30;
    /**
     * bitrate, duration, videoWidth and videoHeight stay zero until setData copies them from the
     * player, and the estimate is computed from them.
     */
    private int bitrate;
    private long duration;
    private int videoWidth;
    private int videoHeight;

    public ExportSettingsView(Context context) {
        this(context, null);
    }
    public ExportSettingsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public ExportSettingsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // Inflates the layout and attaches it to this FrameLayout, so flMain and clContainer are
        // children of this view.
        binding = PanelExportVideoBinding.inflate(LayoutInflater.from(getContext()), this, true);
        binding.flMain.setOnClickListener(v -> {
            hide();
        });
        // An empty listener consumes taps inside the panel, so they are not passed on to flMain,
        // whose click hides the panel.
        binding.clContainer.setOnClickListener(v -> {});

        // The save button reports onCancel to the callback before sliding the panel out, so the
        // last values sent through onParamsChanged stay in effect.
        binding.tvBtnSave.setOnClickListener(v -> {
            if (callback != null) {
                callback.onCancel();
            }
            hide();
        });

        // section labels are the resolution names
        binding.seekBarHD.setCustomSectionTextArray((sectionCount, array) -> {
            array.clear();
            int size = resolutionLabels.size();
            for (int i = 0; i < size; i++) {
                array.put(i, resolutionLabels.get(i));
            }
            return array;
        });
        binding.seekBarHD.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListenerAdapter() {
            @Override
            public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
                // Only user drags count, and only when the section actually changes, so moving the
                // bar from code or landing on the same section sends no event and no callback.
                if (fromUser && resolutionIndex != progress) {
                    resolutionIndex = progress;
                    updateEstimatedSize();
                    EventReporter.reportPlainEvent("manlook_gp", "v_editpage_saveparams_res_" + resolutionLabels.get(resolutionIndex), "1.0");
                    if (callback != null) {
                        callback.onParamsChanged(resolutionLabels.get(resolutionIndex), fps);
                    }
                }
            }
        });

        // section labels are the frame rates
        binding.seekBarFrameRate.setCustomSectionTextArray((sectionCount, array) -> {
            array.clear();
            int size = fpsOptions.size();
            for (int i = 0; i < size; i++) {
                array.put(i, String.valueOf(fpsOptions.get(i)));
            }
            return array;
        });
        binding.seekBarFrameRate.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListenerAdapter() {
            @Override
            public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
                // Compares the frame rate at the new position with the stored value. For example,
                // moving to progress 4 sets fps to 60 only if it was not 60 already.
                if (fromUser && fps != fpsOptions.get(progress)) {
                    fps = fpsOptions.get(progress);
                    updateEstimatedSize();
                    EventReporter.reportPlainEvent("manlook_gp", "v_editpage_saveparams_frame_" + fps, "1.0");
                    if (callback != null) {
                        callback.onParamsChanged(resolutionLabels.get(resolutionIndex), fps);
                    }
                }
            }
        });
        // Stays hidden until show() is called, so the panel takes no space on screen until then.
        setVisibility(INVISIBLE);
    }

    private void hide(){
        // Slides the container up by its own height so it ends fully above its resting place.
        // Visibility changes only in onAnimationEnd, so the panel stays visible while it slides.
        int height = binding.clContainer.getHeight();
        AnimationUtils.slideVertically(binding.clContainer, 0, -height, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                setVisibility(INVISIBLE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    public void show(){
        // A height of 0 means the container has not been laid out yet, so the slide would start at
        // 0 and not above the view. Waiting 100 ms lets layout measure it first.
        if(binding.clContainer.getHeight() == 0){
            ThreadUtils.runDelayed(() -> {
                setVisibility(VISIBLE);
                AnimationUtils.slideVertically(binding.clContainer, -binding.clContainer.getHeight(), 0);
            }, 100L);
        } else {
            setVisibility(VISIBLE);
            AnimationUtils.slideVertically(binding.clContainer, -binding.clContainer.getHeight(), 0);
        }
    }

    public void setCallBack(ExportCallback callback){
        this.callback = callback;
    }

    public interface ExportCallback{
        void onCancel();
        void onParamsChanged(String resolution, int fps);
    }

    /**
     * Call this before showing the panel. The estimate needs the player's bitrate, duration and
     * frame size, and this method refreshes the text once they are copied.
     */
    public void setData(VideoPlayer player){
        bitrate = player.getBitrate();
        player.getFrameCount();
        duration = player.getDuration();
        videoWidth = player.getVideoSize().getWidth();
        videoHeight = player.getVideoSize().getHeight();

        updateEstimatedSize();
    }

    public void updateEstimatedSize(){
        Environment.getExternalStorageDirectory().getFreeSpace();
        double estimatedSize = 0d;

        // Width-to-height ratio of the source, used below to scale the short side so the aspect
        // ratio is kept.
        float ratio = (videoWidth * 1.0f) / videoHeight;
        int width = 0;
        int height = 0;
        int resolution = 0;
        // Maps the selected label to the pixel length of the long side. A label outside the four
        // known ones leaves resolution at 0.
        if("720p".equals(resolutionLabels.get(resolutionIndex))) {
            resolution = 1280;
        } else if("1080p".equals(resolutionLabels.get(resolutionIndex))) {
            resolution = 1920;
        } else if("2K".equals(resolutionLabels.get(resolutionIndex))) {
            resolution = 2560;
        } else if("4K".equals(resolutionLabels.get(resolutionIndex))) {
            resolution = 4096;
        }
        // The chosen resolution sets the width for landscape sources and the height otherwise.
        // Example: a 1920x1080 source at 720p gives ratio 1.777… and about 1280x720. A 1080x1920
        // source at 1080p gives about 1080x1920.
        if(videoWidth > videoHeight){
            width = resolution;
            height = (int)(resolution / ratio);
        } else {
            width = (int)(resolution * ratio);
            height = resolution;
        }
        // The size is estimated from the target dimensions, the chosen frame rate, the source
        // duration and the source bitrate.
        estimatedSize = BitrateUtils.estimateFileSizeMb(width, height, fps, duration, bitrate);
        String content = String.format(getContext().getString(R.string.estimated_file_size_mb), estimatedSize);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(content);
        String description = getContext().getString(R.string.estimated_file_size);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.parseColor("#A1A1A1"));
        // Finds the descriptive text inside the formatted string and colors only that part, so the
        // number keeps the TextView's own color.
        int start = content.indexOf(description);
        spannableStringBuilder.setSpan(foregroundColorSpan, start, start + description.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        binding.tvFileSize.setText(spannableStringBuilder);
    }
}
