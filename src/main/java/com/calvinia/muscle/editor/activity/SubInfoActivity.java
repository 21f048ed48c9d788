/*
 * Subscription info screen that first renders its text with default monthly and yearly prices,
 * then asks BillingManager for the subscription products and renders the text again with store
 * prices when they arrive. The text carries a colored, clickable cancel phrase that opens the
 * store's subscription management page in a new task.
 */
package com.calvinia.muscle.editor.activity;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.SkuDetails;
import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.binding.ActivitySubInfoBinding;
import com.calvinia.muscle.editor.config.BillingManager;
import com.calvinia.muscle.editor.util.ActivityInitializer;

import java.util.ArrayList;
import java.util.List;

public class SubInfoActivity extends AppCompatActivity {
    private List<SkuDetails> skuList = new ArrayList<>();
    private ActivitySubInfoBinding binding;

    /**
     * Starts from the same defaults as initView and replaces each price only when a product with
     * the matching monthly or yearly id is present, so a partial list keeps the other default. Any
     * exception is printed and leaves the earlier text in place.
     */
    private void applyPrices(List<SkuDetails> productDetails) {
        try {
            String monthlyPrice = "$4.99";
            String yearlyPrice = "$19.99";
            for (SkuDetails skuDetails : productDetails) {
                if ("com.calvinia.muscle.editor.monthly".equals(skuDetails.getSku())) {
                    monthlyPrice = skuDetails.getPrice();
                } else if ("com.calvinia.muscle.editor.yearly".equals(skuDetails.getSku())) {
                    yearlyPrice = skuDetails.getPrice();
                }
            }

            showPrices(monthlyPrice, yearlyPrice);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initView() {
        findViewById(R.id.iv_back).setOnClickListener(v -> {
            finish();
        });
        // Defaults are shown at once, so the text is complete even if the billing query fails or
        // returns nothing.
        showPrices("$4.99", "$19.99");
        loadSubscriptions();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivitySubInfoBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        ActivityInitializer.applyPlainStyle(this);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void showPrices(String monthlyPrice, String yearlyPrice) {
        String subInfo = String.format(getString(R.string.subscription_info_text), monthlyPrice, yearlyPrice);
        SpannableString span = new SpannableString(subInfo);
        // Takes the last occurrence of the cancel phrase, so earlier matches in the text are not
        // styled.
        int start = subInfo.lastIndexOf(getString(R.string.subscription_cancel));
        // The span stops two characters before the phrase ends: a 20-character phrase at index 100
        // gives end 118, covering indices 100 to 117.
        int end = start + getString(R.string.subscription_cancel).length() - 2;
        final int color = Color.parseColor("#5781EF");
        span.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                try {
                    Uri uri = Uri.parse("https://play.google.com/store/account/subscriptions");
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    SubInfoActivity.this.startActivity(it);
                } catch (Exception e) {
                }
            }
        }, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        // This override only sets the paint color to the same value and does not call super.
        span.setSpan(new UnderlineSpan() {
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(color);
            }
        }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        binding.tvSubInfo.setText(span);
        // LinkMovementMethod is needed for the ClickableSpan to receive taps.
        binding.tvSubInfo.setMovementMethod(LinkMovementMethod.getInstance());
    }

    protected void loadSubscriptions() {
        List<String> skuIds = BillingManager.getInstance().getSubscriptionIds();
        // With no subscription ids the query is skipped and the defaults stay.
        if (skuIds == null || skuIds.isEmpty()) return;
        BillingManager.getInstance().queryProducts("subs", skuIds, (billingResult, productDetails) -> {
            // Response code 0 is the billing library's OK; any other result keeps the defaults.
            if (billingResult.getResponseCode() != 0) {
                return;
            }
            // The callback's thread is not assumed, so the update is posted with runOnUiThread; a
            // finishing or destroyed activity is skipped.
            if (productDetails != null && !productDetails.isEmpty() && !isFinishing() && !isDestroyed()) {
                runOnUiThread(() -> {
                    skuList.addAll(productDetails);
                    applyPrices(productDetails);
                });
            }
        });
    }
}
