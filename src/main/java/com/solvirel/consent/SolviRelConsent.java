package com.solvirel.consent;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.solvirel.SolviRel;
import com.solvirel.consent.banner.Banner;
import com.solvirel.consent.core.ConsentManager;
import com.solvirel.consent.core.ConsentStorage;
import com.solvirel.events.EventManager;
import com.solvirel.upload.ConsentPoster;

/**
 * The wrapper class around consent center
 */
public class SolviRelConsent extends ConsentManager {

    private static OnConsentChangeListener onConsentChangeListener;
    private Banner banner;

    /**
     * The banner may be null when no custom banner was set, and showing a banner then does
     * nothing.
     */
    SolviRelConsent(Builder builder) {
        super(builder.context);
        this.banner = builder.banner;
    }

    /**
     * Builds a ConsentBuilder from the stored purpose values. When nothing was stored, or only the
     * single-value setConsent was used, the stored array is empty and both purposes stay null.
     */
    public static ConsentBuilder getConsentBuilder(Context ctx) {
        Boolean[] consents = ConsentManager.getConsents(ctx);
        if (consents.length == 0) {
            return new ConsentBuilder();
        }
        return new ConsentBuilder()
                .setConsentForAdvertisingPurpose(consents[0])
                .setConsentForAnalyticsPurpose(consents[1]);
    }

    /**
     * Get an array of booleans which is the receiving user consent status,
     * in the 'advertising', 'analytics' order.
     *
     * @param ctx
     *
     * @return Boolean[]
     */
    @Deprecated
    public static Boolean[] getConsents(Context ctx) {
        return ConsentManager.getConsents(ctx);
    }

    public static String getCountry(Context ctx) {
        return ConsentManager.getMobileCountry(ctx.getApplicationContext());
    }

    public static OnConsentChangeListener getOnConsentChangeListener() {
        return onConsentChangeListener;
    }

    /**
     * Get the current user consent status.
     * Returns true if the user accepted, false if the user refused, null if no consent was saved yet
     *
     * @param ctx
     *
     * @return Boolean or null
     */
    public static Boolean getUserConsent(Context ctx) {
        return ConsentManager.getUserConsent(ctx.getApplicationContext());
    }

    /**
     * Check if user is subject to GDPR
     *
     * @param ctx
     */
    public static Boolean isSubjectToGDPR(Context ctx) {
        return ConsentManager.isSubjectToGDPR(ctx.getApplicationContext());
    }

    /**
     * Set consent for personal data processing.
     *
     * @param ctx
     * @param consent
     *            true if the user accepts personal data processing, false otherwise
     */
    @Deprecated
    public static void setConsent(Context ctx, boolean consent) {
        // Unlike setConsents, this always logs, saves and uploads, even when the value is
        // unchanged. It stores no per-purpose values, so the purpose array is saved empty.
        ctx = ctx.getApplicationContext();

        Bundle args = new Bundle();
        args.putString("user_consent", consent ? "true" : "false");
        EventManager.logEventAsync(ctx, "sdk_set_consent_unique", args);

        dismissBanner();
        ConsentStorage.saveConsent(ctx, consent);

        ConsentPoster.getInstance().sendConsentsInBackground(ctx);

        // Only acceptance starts the SDK here, and a refusal leaves it as it is.
        if(consent)
            SolviRel.initializeWithConfiguration(ctx, SolviRel.getConfiguration());
    }

    /**
     * Set consents for personal data processing.
     *
     * @param ctx
     * @param builder the 'advertising' and 'analytics' consents,
     *                false - rejected, true - agreed, null - not set
     */
    public static void setConsents(Context ctx, ConsentBuilder builder) {
        setMultipleConsents(ctx, builder.consentForAdvertisingPurpose,
                builder.consentForAnalyticsPurpose);
    }

    /**
     * Set consents for personal data processing.
     *
     * @param ctx
     * @param advertisingConsent the 'advertising' consent, false - rejected, true - agreed, null - not set
     * @param analyticsConsent the 'analytics' consent, false - rejected, true - agreed, null - not set
     */
    @Deprecated
    public static void setConsents(Context ctx, @Nullable Boolean advertisingConsent,
                                   @Nullable Boolean analyticsConsent) {
        setMultipleConsents(ctx, advertisingConsent, analyticsConsent);
    }

    /**
     * Varargs packs the values as [advertising, analytics]. Index 0 and 1 are read in that order
     * when consents are restored and recorded.
     */
    private static void setMultipleConsents(Context ctx, Boolean... consents) {
        setConsents(ctx, consents);
    }

    /**
     * The field is static, so the last listener set through any instance replaces the previous one
     * for all instances.
     */
    public void setOnConsentChangeListener(OnConsentChangeListener onConsentChangeListener) {
        SolviRelConsent.onConsentChangeListener = onConsentChangeListener;
    }

    @Override
    public void showBanner(Activity ctx) {
        show(ctx);
    }

    @Deprecated
    public void showBannerToGdprUsers(Activity ctx) {
        show(ctx);
    }

    /**
     * Both banner entry points share this, and nothing is shown without a banner.
     */
    private void show(Activity ctx) {
        if (banner != null) {
            banner.show(ctx);
        }
    }

    /**
     * Start the SDK with the current configuration
     */
    private void startSDK(Activity ctx) {
        SolviRel.initializeWithConfiguration(ctx.getApplicationContext(), SolviRel.getConfiguration());
    }

    /**
     * The listener for receiving consent changes
     */
    public interface OnConsentChangeListener {
        void onConsentChange(ConsentBuilder builder);
    }

    public static class Builder {
        private final Context context;
        private Banner banner;

        /**
         * Only the application context is kept, so a passed Activity is not retained by the
         * builder or the manager.
         */
        public Builder(Context ctx) {
            this.context = ctx.getApplicationContext();
        }

        public Builder setCustomBanner(Banner banner) {
            this.banner = banner;
            return this;
        }

        public SolviRelConsent build() {
            return new SolviRelConsent(this);
        }
    }

    /**
     * Each purpose is tri-state: true means agreed, false means refused, and null means not set.
     */
    public static class ConsentBuilder {
        private Boolean consentForAdvertisingPurpose = null;
        private Boolean consentForAnalyticsPurpose = null;

        public Boolean getConsentForAdvertisingPurpose() {
            return consentForAdvertisingPurpose;
        }

        public Boolean getConsentForAnalyticsPurpose() {
            return consentForAnalyticsPurpose;
        }

        public ConsentBuilder setConsentForAdvertisingPurpose(Boolean consentForAdvertisingPurpose) {
            this.consentForAdvertisingPurpose = consentForAdvertisingPurpose;
            return this;
        }

        public ConsentBuilder setConsentForAnalyticsPurpose(Boolean consentForAnalyticsPurpose) {
            this.consentForAnalyticsPurpose = consentForAnalyticsPurpose;
            return this;
        }
    }

}
