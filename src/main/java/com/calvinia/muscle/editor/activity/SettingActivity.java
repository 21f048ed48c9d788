/*
 * Settings screen that wires each row of the inflated layout to its action: upgrade and
 * subscription pages, tutorials, the body-detection mode dialog, rating, sharing, copying the
 * contact email and the privacy page. Most of these actions also report a named event. It
 * registers with EventBus after the views are built, so VIP changes toggle the upgrade rows and
 * consume events close the pending loading dialog; it unregisters in onDestroy.
 */
package com.calvinia.muscle.editor.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import common.support.rate.AppRater;
import common.support.share.ShareHelper;

import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.config.BillingManager;
import com.calvinia.muscle.editor.config.DetectSettings;
import com.calvinia.muscle.editor.config.EventReporter;
import com.calvinia.muscle.editor.event.ConsumeEvent;
import com.calvinia.muscle.editor.event.VipChangeEvent;
import com.calvinia.muscle.editor.binding.ActivitySettingBinding;
import com.calvinia.muscle.editor.dialog.LoadingDialog;
import com.calvinia.muscle.editor.dialog.MultiBodyDialog;
import com.calvinia.muscle.editor.util.ActivityInitializer;
import com.calvinia.muscle.editor.util.AppUtils;
import com.calvinia.muscle.editor.util.ToastUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingActivity extends AppCompatActivity {
    /**
     * Set in onCreate before initView runs; every view access goes through it.
     */
    private ActivitySettingBinding binding;
    /**
     * Reset to null once dismissed, so a second consume event does nothing.
     */
    private LoadingDialog pendingDialog;

    private void initView() {
        binding.tvVersion.setText(String.format(getString(R.string.gp_version), AppUtils.getVersionName()));
        binding.ivBtnCancel.setOnClickListener(v -> onBackPressed());
        binding.rlBtnUpdateToPro.setOnClickListener(v -> BillingActivity.startWithEnterType(this, 3));
        binding.rlSubscribe.setOnClickListener(v -> {
            Intent intent = new Intent(this, SubInfoActivity.class);
            startActivity(intent);
        });
        binding.rlBtnTutorials.setOnClickListener(v -> {
            startActivity(new Intent(this, TutorialActivity.class));
            overridePendingTransition(R.anim.x_in, R.anim.none);
            EventReporter.reportEvent("settings_tutorials", "1.0");
        });

        // detectMode 0 is labelled multi-body and any other value single-body; the mode-changed
        // callback repeats the same mapping so the label follows the dialog's choice.
        binding.tvBodyMode.setText(getString(DetectSettings.detectMode == 0 ? R.string.multi_body : R.string.single_body));
        binding.rlBtnVideoBody.setOnClickListener(v -> {
            MultiBodyDialog multiBodyDialog = new MultiBodyDialog(SettingActivity.this);
            multiBodyDialog.setOnModeChangedListener(() -> {
                binding.tvBodyMode.setText(getString(DetectSettings.detectMode == 0 ? R.string.multi_body : R.string.single_body));
            });
            multiBodyDialog.show();
            EventReporter.reportEvent("settings_multibody", "1.0");
        });
        binding.rlBtnRate.setOnClickListener(view -> {
            AppRater.rateApp(SettingActivity.this, getPackageName());
            EventReporter.reportEvent("settings_rateus", "1.0");
        });
        binding.rlBtnShare.setOnClickListener(view -> {
            ShareHelper shareHelper = new ShareHelper(this, -1);
            shareHelper.share();
            EventReporter.reportEvent("settings_share", "1.0");
        });
        binding.ivBtnCopyEmail.setOnClickListener(view -> {
            ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // Copies the email string from resources to the clipboard as plain text, then confirms
            // with a toast.
            cmb.setPrimaryClip(ClipData.newPlainText("Label", getString(R.string.email_address)));
            ToastUtils.show(getString(R.string.copied));
            EventReporter.reportEvent("settings_contact_copied", "1.0");
        });
        binding.rlBtnPrivacyPolicy.setOnClickListener(view -> {
            Intent intent = new Intent(this, PrivacyActivity.class);
            intent.putExtra("type", 0);
            this.startActivity(intent);
            EventReporter.reportEvent("settings_privacy", "1.0");
        });

        // The debug block is always hidden on this screen.
        binding.llDebug.setVisibility(View.GONE);

        initExtras();
    }

    private void initExtras() {
    }

    @Override
    public void finish() {
        super.finish();
        // Applied after super.finish so the closing animation replaces the default one on every
        // exit path, including the cancel button.
        overridePendingTransition(0, R.anim.x_out);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConsume(ConsumeEvent event) {
        dismissPendingDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivitySettingBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        ActivityInitializer.applyDefaultStyle(this);
        initView();
        // Runs before registration so the first layout reflects the current VIP state before any
        // VipChangeEvent arrives.
        updateVipViews();
        // Pairs with unregister in onDestroy; without it the bus would keep a reference to the
        // destroyed activity.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVipUpdate(VipChangeEvent event) {
        updateVipViews();
    }

    public void dismissPendingDialog() {
        // A null dialog or one that is no longer showing is left alone.
        if (pendingDialog != null && pendingDialog.isShowingDialog()) {
            pendingDialog.dismissDialog();
            pendingDialog = null;
        }
    }

    private void updateVipViews() {
        // VIP users see none of the pro title, the upgrade row or the subscription row; everyone
        // else sees all three.
        if (BillingManager.getInstance().isVip()) {
            binding.tvTitlePro.setVisibility(View.GONE);
            binding.rlBtnUpdateToPro.setVisibility(View.GONE);
            binding.rlSubscribe.setVisibility(View.GONE);
        } else {
            binding.tvTitlePro.setVisibility(View.VISIBLE);
            binding.rlBtnUpdateToPro.setVisibility(View.VISIBLE);
            binding.rlSubscribe.setVisibility(View.VISIBLE);
        }
    }
}
