/*
 * Shows either the privacy policy or the terms of use in a JavaScript-enabled WebView, chosen by
 * the "type" extra, with a back button that closes the screen.
 */
package com.calvinia.muscle.editor.activity;

import android.os.Bundle;
import android.webkit.WebViewClient;

import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.binding.ActivityPrivacyBinding;

public class PrivacyActivity extends BaseLaunchActivity {
    private ActivityPrivacyBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityPrivacyBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        initView();
    }

    private void initView() {
        // Type 0, the default, selects the privacy title and the first address. Any other value
        // selects the terms title and the last address.
        int type = getIntent().getIntExtra("type", 0);
        binding.tvTitle.setText(type == 0 ? R.string.privacy_policy : R.string.terms_of_use);
        String url = type == 0 ? "https://www.vendor.example/privacy.html"
                : type == 0 ? "https://res.publisher.example/common/web/privacy_app.html "
                : "https://res.publisher.example/common/web/agreement_app.html";
        binding.wbView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient makes link navigation stay inside this WebView.
        binding.wbView.setWebViewClient(new WebViewClient());
        binding.wbView.loadUrl(url);

        binding.ivBack.setOnClickListener(v -> onBackPressed());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the WebView's resources once the screen is torn down.
        binding.wbView.destroy();
    }
}
