/*
 * The Builder gathers texts, options, providers and the listener, and build() hands the whole
 * builder to the private constructor. onCreate reads it once to fill consent_dialog. Both pages
 * live in that one layout, and showLearnMorePage switches which one is visible, starting on the
 * main page. The option buttons call the listener method that matches them, while a picked
 * provider or a tap on the privacy label goes through openUrl.
 */
package in.caldarex.consentdialog;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.melledor.iptvloaderfree.R;

import java.util.ArrayList;

/**
 * GDPR consent dialog. The main page explains the ads and offers the options the builder enabled
 * (personalised, non-personalised, paid version); the "learn how" label opens a second page that
 * lists the ad providers, opens a provider's privacy policy when one is picked, and links the
 * app's own privacy policy. The choice goes to the ConsentSelectionListener, which stores it and
 * dismisses the dialog.
 */
public class ConsentDialog extends Dialog {

    /**
     * The builder is kept by reference, so onCreate and the click handlers read its fields when
     * they run, not when build() was called.
     */
    private final Builder builder;

    /**
     * Both pages are looked up in onCreate, so showLearnMorePage must not run before onCreate.
     */
    private View mainPage;
    private View learnMorePage;

    private ConsentDialog(Builder builder) {
        super(builder.context);
        this.builder = builder;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because a window feature cannot be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.consent_dialog);

        mainPage = findViewById(R.id.consent_main_page);
        learnMorePage = findViewById(R.id.consent_learn_more_page);

        ImageView icon = findViewById(R.id.consent_icon);
        // Without an icon the view is set to GONE, so it takes no space instead of leaving an
        // empty gap.
        if (builder.icon != null) {
            icon.setImageDrawable(builder.icon);
        } else {
            icon.setVisibility(View.GONE);
        }
        ((TextView) findViewById(R.id.consent_app_name)).setText(builder.appName);
        ((TextView) findViewById(R.id.consent_main_label)).setText(builder.mainLabelText);
        ((TextView) findViewById(R.id.consent_explanation)).setText(builder.mainPageExplanation);

        TextView learnHow = findViewById(R.id.consent_learn_how);
        learnHow.setText(builder.learnHowLabel);
        // This label is the only place that opens the providers page.
        learnHow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLearnMorePage(true);
            }
        });

        Button personalised = findViewById(R.id.consent_personalised);
        // A null text keeps the button text the layout already has.
        if (builder.agreeButtonText != null) {
            personalised.setText(builder.agreeButtonText);
        }
        // Each option button appears only if its with...Option method was called. All three flags
        // default to false, so a builder that calls none of them leaves the main page with no
        // choice buttons.
        personalised.setVisibility(builder.personalisedOption ? View.VISIBLE : View.GONE);
        personalised.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, the tap does nothing.
                if (builder.listener != null) builder.listener.onPersonalisedAdsSelected();
            }
        });

        Button nonPersonalised = findViewById(R.id.consent_non_personalised);
        nonPersonalised.setVisibility(builder.nonPersonalisedOption ? View.VISIBLE : View.GONE);
        nonPersonalised.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (builder.listener != null) builder.listener.onNonPersonalisedAdsSelected();
            }
        });

        Button paid = findViewById(R.id.consent_paid);
        paid.setVisibility(builder.paidOption ? View.VISIBLE : View.GONE);
        paid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (builder.listener != null) builder.listener.onPaidServiceSelected();
            }
        });

        Spinner providers = findViewById(R.id.consent_providers);
        // The providers need a non-null, non-empty list; otherwise both the spinner and its label
        // are hidden.
        if (builder.adProviders != null && !builder.adProviders.isEmpty()) {
            providers.setAdapter(new ProviderAdapter(getContext(), android.R.layout.simple_spinner_item, builder.adProviders));
            providers.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                // A Spinner also reports its initial selection when it is laid out, so position 0
                // fires without any tap. The position indexes builder.adProviders directly, which
                // assumes the adapter shows the list in the same order.
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The entry without a policy page (the "select" prompt) opens nothing.
                    openUrl(builder.adProviders.get(position).getPrivacyUrl());
                }

                // Nothing to do when the selection is cleared.
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        } else {
            findViewById(R.id.consent_providers_label).setVisibility(View.GONE);
            providers.setVisibility(View.GONE);
        }

        TextView privacy = findViewById(R.id.consent_privacy_policy);
        // A null or empty URL hides the label, so it never opens an empty address.
        if (builder.privacyUrl != null && !builder.privacyUrl.isEmpty()) {
            privacy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openUrl(builder.privacyUrl);
                }
            });
        } else {
            privacy.setVisibility(View.GONE);
        }

        Button back = findViewById(R.id.consent_back);
        if (builder.backButtonText != null) {
            back.setText(builder.backButtonText);
        }
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLearnMorePage(false);
            }
        });

        // The dialog always opens on the main page, whatever visibility the layout gave the two
        // views.
        showLearnMorePage(false);
    }

    /**
     * Exactly one of the two pages is visible after each call.
     */
    private void showLearnMorePage(boolean learnMore) {
        mainPage.setVisibility(learnMore ? View.GONE : View.VISIBLE);
        learnMorePage.setVisibility(learnMore ? View.VISIBLE : View.GONE);
    }

    private void openUrl(String url) {
        // Returning early here is how a provider entry without a policy page is skipped.
        if (url == null || url.isEmpty()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // A context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK to start an activity;
        // without it, startActivity throws.
        if (!(builder.context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // If no installed app can open the URL, the exception is swallowed and the tap has no
        // effect.
        try {
            builder.context.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
        }
    }

    /**
     * Only the context and the provider list are required; every other field stays null or false
     * unless its method is called. Each setter returns this so calls can be chained, and every
     * dialog built from one builder shares its state.
     */
    public static class Builder {
        private final Context context;
        private final ArrayList<AdProviders> adProviders;
        private ConsentSelectionListener listener;
        private String appName;
        private Drawable icon;
        private String privacyUrl;
        private boolean paidOption;
        private boolean personalisedOption;
        private boolean nonPersonalisedOption;
        private String agreeButtonText;
        private String backButtonText;
        private String mainLabelText;
        private String mainPageExplanation;
        private String learnHowLabel;

        public Builder(Context context, ArrayList<AdProviders> adProviders) {
            this.context = context;
            // The list is kept as the same reference, so later changes to it also change what the
            // spinner lookup reads.
            this.adProviders = adProviders;
        }

        public Builder withSelectionListeners(ConsentSelectionListener listener) {
            // A later call replaces the listener, since only one is kept.
            this.listener = listener;
            return this;
        }

        public Builder appName(String appName) {
            this.appName = appName;
            return this;
        }

        public Builder icon(Drawable icon) {
            this.icon = icon;
            return this;
        }

        public Builder privacyUrl(String privacyUrl) {
            this.privacyUrl = privacyUrl;
            return this;
        }

        public Builder withPaidOption() {
            // None of these three flags can be turned off again once set.
            this.paidOption = true;
            return this;
        }

        public Builder withPersonalisedAdsOption() {
            this.personalisedOption = true;
            return this;
        }

        public Builder withNonPersonalisedAdsOption() {
            this.nonPersonalisedOption = true;
            return this;
        }

        public Builder agreeButtonText(String agreeButtonText) {
            this.agreeButtonText = agreeButtonText;
            return this;
        }

        public Builder backButtonText(String backButtonText) {
            this.backButtonText = backButtonText;
            return this;
        }

        public Builder mainLabelText(String mainLabelText) {
            this.mainLabelText = mainLabelText;
            return this;
        }

        /**
         * Both texts are set in one call; passing null leaves the matching TextView empty.
         */
        public Builder mainPageExplanationAndLearnHowLabel(String explanation, String learnHowLabel) {
            this.mainPageExplanation = explanation;
            this.learnHowLabel = learnHowLabel;
            return this;
        }

        /**
         * Creates the dialog without showing it. Its views are built in onCreate, when it is first
         * shown.
         */
        public ConsentDialog build() {
            return new ConsentDialog(this);
        }
    }
}
