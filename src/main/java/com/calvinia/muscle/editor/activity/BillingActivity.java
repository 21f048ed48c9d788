/*
 * Offers three purchase plans (yearly, monthly, permanent), keyed 1, 2 and 3 in selectedPlan. It
 * shows fallback prices first and replaces them with Play billing prices when the queries return.
 * The entry source is read from the "enterType" extra into the shared PaywallManager, then read
 * back to choose which enter, buy and unlock analytics to send. finish resets that state. A
 * BuySuccessEvent from the EventBus logs the unlock when the purchase succeeded and closes the
 * page in either case. Registration happens at the end of onCreate and is removed in onDestroy.
 */
package com.calvinia.muscle.editor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.SkuDetails;
import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.binding.ActivityBillingBinding;
import com.calvinia.muscle.editor.common.util.FloatUtils;
import com.calvinia.muscle.editor.config.BillingManager;
import com.calvinia.muscle.editor.config.EventReporter;
import com.calvinia.muscle.editor.event.BuySuccessEvent;
import com.calvinia.muscle.editor.helper.PaywallManager;
import com.calvinia.muscle.editor.util.ActivityInitializer;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BillingActivity extends AppCompatActivity {

    private ActivityBillingBinding binding;

    /**
     * Starts at 1 (yearly), so the yearly plan is highlighted and bought by the continue button
     * until the user picks another.
     */
    private int selectedPlan = 1;

    /**
     * Both the subscription and the in-app query callbacks append here on the UI thread.
     */
    private List<SkuDetails> skuDetailsList = new ArrayList<>();

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, BillingActivity.class));
    }

    private void initView() {
        resizeCover();

        binding.cancelButton.setOnClickListener(view -> {
            onBackPressed();
        });
        binding.yearButton.setOnClickListener(view -> {
            onPlanClicked(1);
        });
        binding.monthButton.setOnClickListener(view -> {
            onPlanClicked(2);
        });
        binding.permanentButton.setOnClickListener(view -> {
            onPlanClicked(3);
        });
        binding.continueButton.setOnClickListener(view -> {
            buyPlan(selectedPlan);
        });
    }


    @Override
    public void finish() {
        // Clears the shared entry type so a later paywall opened without an extra does not inherit
        // this source.
        PaywallManager.getInstance().reset();
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityBillingBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        ActivityInitializer.setupWindow(this);
        // Without the extra the type is -1, which matches no branch in the analytics methods, so
        // only the generic events are sent.
        PaywallManager.getInstance().setEnterType(getIntent().getIntExtra("enterType", -1));
        initView();
        initData();
        selectPlan(selectedPlan);
        logEnterEvent();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVipBuySuccess(BuySuccessEvent event) {
        // Any non-null event closes the page. The unlock is logged only when the event reports
        // success.
        if (event == null) return;
        if (event.isSuccess()) {
            logUnlockEvent(event.getKey());
        }
        onBackPressed();
    }

    /**
     * 适配
     */
    private void resizeCover() {
        ViewGroup.LayoutParams lp = binding.topNav.getLayoutParams();
        lp.width = ScreenUtils.getScreenWidth();
        // The height keeps a fixed width-to-height ratio of 1.4425087, e.g. a 1080 px wide screen
        // gives 1080 / 1.4425087 ≈ 748 px.
        lp.height = (int) (ScreenUtils.getScreenWidth() / ( 1.4425087f));
        binding.topNav.setLayoutParams(lp);
    }

    private void initData() {
        setPriceTexts();
        querySkuDetails();
    }

    /**
     * These fixed dollar strings show until the billing queries return, and they come back if
     * updatePrices throws.
     */
    private void setPriceTexts() {
        // 默认用 $ 符号，实际看google play返回的price
        binding.yearText.setText(getString(R.string.one_year) + "$19.99");
        binding.monthText.setText(getString(R.string.one_month) + "$4.99");
        binding.permanentText.setText(getString(R.string.permanent_purchase) + "$29.99");
        // The yearly price divided by 12: 19.99 / 12 ≈ 1.67.
        binding.yearDiscount.setText(String.format(getString(R.string.year_discord_gp), "$1.67"));
    }

    public static void startWithEnterType(Activity activity, int enterType) {
        Intent intent = new Intent(activity, BillingActivity.class);
        intent.putExtra("enterType", enterType);
        activity.startActivity(intent);
    }

    /**
     * 点哪个计划
     *
     * @param plan
     */
    private void selectPlan(int plan) {
        binding.yearButton.setSelected(false);
        binding.monthButton.setSelected(false);
        binding.permanentButton.setSelected(false);

        binding.yearBorder.setVisibility(View.INVISIBLE);
        binding.monthBorder.setVisibility(View.INVISIBLE);
        binding.permanentBorder.setVisibility(View.INVISIBLE);

        selectedPlan = plan;

        if (1 == plan) {
            binding.yearButton.setSelected(true);
            binding.yearBorder.setVisibility(View.VISIBLE);
        } else if (2 == plan) {
            binding.monthButton.setSelected(true);
            binding.monthBorder.setVisibility(View.VISIBLE);
        } else if (3 == plan) {
            binding.permanentButton.setSelected(true);
            binding.permanentBorder.setVisibility(View.VISIBLE);
        }
    }

    private void updatePrices(List<SkuDetails> skuDetails) {
        try {
            for (SkuDetails detail : skuDetails) {
                if ("com.calvinia.muscle.editor.monthly".equals(detail.getSku())) {
                    String body = detail.getPrice();
                    binding.monthText.setText(getString(R.string.one_month) + body);
                } else if ("com.calvinia.muscle.editor.yearly".equals(detail.getSku())) {
                    String body = detail.getPrice();
                    binding.yearText.setText(getString(R.string.one_year) + body);
                    String priceStr = detail.getPrice();
                    float price = FloatUtils.extractFloat(priceStr);
                    // The currency prefix is whatever comes before the last occurrence of the
                    // parsed number. For "$19.99" parsed as 19.99, the index is 1 and the prefix
                    // is "$", which gives "$1.67". If the number is not found, or sits at index 0,
                    // no prefix is used.
                    int priceIndex = priceStr.lastIndexOf(String.valueOf(price));
                    float perMonthPrice = price / 12.0f;
                    String pricePerMonthStr = String.format("%s%.2f", priceIndex > 0 ? priceStr.substring(0, priceIndex) : "", perMonthPrice);
                    binding.yearDiscount.setText(String.format(getString(R.string.year_discord_gp), pricePerMonthStr));
                } else if ("com.calvinia.muscle.editor.permanent".equals(detail.getSku())) {
                    String body = detail.getPrice();
                    binding.permanentText.setText(getString(R.string.permanent_purchase) + body);
                }
            }
        } catch (Exception e) {
            // Any parsing failure resets all three plan texts to the fallback prices, including
            // ones already updated by an earlier query.
            e.printStackTrace();
            setPriceTexts();
        }
    }

    protected void querySkuDetails() {
        List<String> subsSkuList = BillingManager.getInstance().getSubscriptionIds();
        // The two queries are independent. An empty subscription list skips only the subscription
        // query, and the return below skips only the in-app query.
        if (subsSkuList != null && !subsSkuList.isEmpty()) {
            BillingManager.getInstance().queryProducts("subs", subsSkuList, (billingResult, list) -> {
                // Response code 0 is the billing library's OK. Failed or empty results leave the
                // current texts unchanged.
                if (billingResult.getResponseCode() == 0 && list != null && !list.isEmpty()) {
                    // This is checked before posting, so a result that arrives after the page
                    // closed never touches the binding.
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    runOnUiThread(() -> {
                        skuDetailsList.addAll(list);
                        updatePrices(list);
                    });
                }
            });
        }

        List<String> skuList = BillingManager.getInstance().getPermanentIds();
        if (skuList == null || skuList.isEmpty()) return;
        BillingManager.getInstance().queryProducts("inapp", skuList, (billingResult, list) -> {
            if (billingResult.getResponseCode() == 0 && list != null && !list.isEmpty()) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                runOnUiThread(() -> {
                    skuDetailsList.addAll(list);
                    updatePrices(list);
                });
            }
        });
    }

    private void buyPlan(int plan) {
        // Enter type 1 gets an extra event on every buy attempt, before the plan is mapped to its
        // product id.
        if(PaywallManager.getInstance().getEnterType()==1){
            EventReporter.reportEvent("v_endpage_watermark_paypage","1.0");
        }
        // Plan numbers map to product ids: 1 yearly, 2 monthly, 3 permanent. Any other value buys
        // nothing.
        if (plan == 2) {
            purchase("com.calvinia.muscle.editor.monthly");
        } else if (plan == 1) {
            purchase("com.calvinia.muscle.editor.yearly");
        } else if (plan == 3) {
            purchase("com.calvinia.muscle.editor.permanent");
        }
    }

    private void logEnterEvent(){
        EventReporter.reportEvent("paypage_enter", "1.0");
        if (PaywallManager.getInstance().getEnterType() == 2) {
            EventReporter.reportEvent("paypage_homepage", "1.0");
        } else if (PaywallManager.getInstance().getEnterType() == 3) {
            EventReporter.reportEvent("paypage_settings", "1.0");
        } else if (PaywallManager.getInstance().getEnterType() == 4) {
            EventReporter.reportEvent("v_paypage_editpagebutton", "1.0");
        }else if (PaywallManager.getInstance().getEnterType() == 7) {
            EventReporter.reportEvent("p_paypage_editpagebutton", "1.0");
        }  else if (PaywallManager.getInstance().getEnterType() == 1) {
            EventReporter.reportEvent("v_paypage_endpage_watermark", "1.0");
        } else if (PaywallManager.getInstance().getEnterType() == 6) {
            EventReporter.reportEvent("v_paypage_subpage_popup", "1.0");
        } else if (PaywallManager.getInstance().getEnterType() == 9) {
            EventReporter.reportEvent("p_paypage_subpage_popup", "1.0");
        } else if (PaywallManager.getInstance().getEnterType() == 11) {
            EventReporter.reportPlainEvent("manlook_gp_photo","p_paypage_abs","1.0");
        }else if (PaywallManager.getInstance().getEnterType() == 12) {
            EventReporter.reportPlainEvent("manlook_gp_photo","p_paypage_chest","1.0");
        }
    }

    /**
     * 购买
     */
    protected void purchase(String sku) {
        if (TextUtils.isEmpty(sku)) return;
        BillingManager.getInstance().purchase(this, sku, new BillingManager.PurchaseListener() {
            @Override
            public void onResult(boolean success, String msg) {
                // A failure shows the billing message as a toast. Success is handled through the
                // BuySuccessEvent, and cancellation does nothing.
                if (!success) {
                    ToastUtils.show(msg);
                }
            }

            @Override
            public void onCancelled() {

            }
        });
    }

    private void onPlanClicked(int plan) {
        // A tap on the already selected plan starts the purchase at once. A tap on a different
        // plan only selects it.
        if(selectedPlan ==plan) buyPlan(selectedPlan);
        selectPlan(plan);
    }

    private void logUnlockEvent(String key) {
        EventReporter.reportEvent("paypage_unlock", "1.0");
        // The key is appended as given, so an empty key produces "paypage_unlock_". Only types 6
        // and 9 skip the suffixed event when the key is empty.
        EventReporter.reportEvent("paypage_unlock_" + key, "1.0");
        if (PaywallManager.getInstance().getEnterType() == 1) {
            EventReporter.reportEvent("v_paypage_endpage_watermark_unlock", "1.0");
            EventReporter.reportEvent("v_paypage_endpage_watermark_unlock_" + key, "1.0");
        } else if (PaywallManager.getInstance().getEnterType() == 10) {
            EventReporter.reportEvent("p_paypage_endpage_watermark_unlock", "1.0");
            EventReporter.reportEvent("p_paypage_endpage_watermark_unlock_" + key, "1.0");
        }else if (PaywallManager.getInstance().getEnterType() == 2) {
            EventReporter.reportEvent("paypage_homepage_unlock", "1.0");
            EventReporter.reportEvent("paypage_homepage_unlock_" + key, "1.0");
        } else if (PaywallManager.getInstance().getEnterType() == 3) {
            EventReporter.reportEvent("paypage_settings_unlock", "1.0");
            EventReporter.reportEvent("paypage_settings_unlock_" + key, "1.0");
        } else if (PaywallManager.getInstance().getEnterType() == 4) {
            EventReporter.reportEvent("v_paypage_editpagebutton_unlock", "1.0");
            EventReporter.reportEvent("v_paypage_editpagebutton_unlock_" + key, "1.0");
        }else if (PaywallManager.getInstance().getEnterType() == 7) {
            EventReporter.reportEvent("p_paypage_editpagebutton_unlock", "1.0");
            EventReporter.reportEvent("p_paypage_editpagebutton_unlock_" + key, "1.0");
        } else if (PaywallManager.getInstance().getEnterType() == 6) {
            EventReporter.reportEvent("v_paypage_subpage_popup_unlock", "1.0");
            if (!TextUtils.isEmpty(key)) {
                EventReporter.reportEvent("v_paypage_subpage_popup_unlock_" + key, "1.0");
            }
        } else if (PaywallManager.getInstance().getEnterType() == 9) {
            EventReporter.reportEvent("p_paypage_subpage_popup_unlock", "1.0");
            if (!TextUtils.isEmpty(key)) {
                EventReporter.reportEvent("p_paypage_subpage_popup_unlock_" + key, "1.0");
            }
        } else if (PaywallManager.getInstance().getEnterType() == 11) {
            EventReporter.reportEvent("p_paypage_abs_unlock", "1.0");
            EventReporter.reportEvent("p_paypage_abs_unlock"+"_" + key, "1.0");
        }else if (PaywallManager.getInstance().getEnterType() == 12) {
            EventReporter.reportEvent("p_paypage_chest_unlock", "1.0");
            EventReporter.reportEvent("p_paypage_chest_unlock"+"_" + key, "1.0");
        }
    }
}
