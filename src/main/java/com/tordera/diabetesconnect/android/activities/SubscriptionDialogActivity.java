/*
 * Shows a carousel of premium features with two buy buttons and runs the in-app billing flow for a
 * one-month subscription or a lifetime purchase. onCreate creates the BillingHelper, then the
 * views, then starts billing setup. Once setup succeeds, an inventory query for both SKUs adds
 * prices to the button labels and keeps the Inventory. A button click launches the matching
 * purchase flow. Its result comes back through onActivityResult into the helper and then to
 * onPurchaseFinished. That method stores the purchase, requests a sync, consumes in-app items,
 * tracks the purchase and shows a confirmation that closes the activity. onDestroy nulls
 * billingHelper, and the async callbacks check for that.
 */
package com.tordera.diabetesconnect.android.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.tordera.diabetesconnect.android.AppUtils;
import com.tordera.diabetesconnect.android.DialogManager;
import com.tordera.diabetesconnect.android.PurchaseTracker;
import com.tordera.diabetesconnect.android.R;
import com.tordera.diabetesconnect.android.preferences.SkuPreference;
import com.tordera.diabetesconnect.android.preferences.SubscribedPreference;
import com.tordera.diabetesconnect.android.preferences.CounterPreference;
import com.tordera.diabetesconnect.android.preferences.OrderIdPreference;
import com.tordera.diabetesconnect.android.preferences.TokenPreference;
import com.tordera.diabetesconnect.android.billing.BillingHelper;
import com.tordera.diabetesconnect.android.billing.BillingResult;
import com.tordera.diabetesconnect.android.billing.Inventory;
import com.tordera.diabetesconnect.android.billing.Purchase;
import com.tordera.diabetesconnect.android.billing.StringDecoder;
import com.tordera.diabetesconnect.android.billing.SkuDetails;
import com.tordera.diabetesconnect.android.services.SyncService;
import com.tordera.diabetesconnect.android.widgets.ViewPagerIndicator;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionDialogActivity extends BaseActivity implements DialogInterface.OnClickListener,View.OnClickListener,BillingHelper.InventoryListener,BillingHelper.PurchaseListener {

    private static final String TAG = SubscriptionDialogActivity.class.getSimpleName();
    /**
     * Sizes the pages array; buildFeatureViews fills indexes 0 to 5, so the two must change
     * together.
     */
    private static final Integer PAGE_COUNT = 6;

    /**
     * Ties each buy button to a store SKU. startPurchase buys the one-month product through the
     * subscription flow and the lifetime product through the plain purchase flow.
     */
    public enum SubscriptionProduct{
        SUBSCRIPTION_ONE_MONTH("com.tordera.diabetesconnect.premium.1month"),
        PURCHASE_LIFETIME("com.tordera.diabetesconnect.premium.lifetime");

        private final String sku;

        SubscriptionProduct(String sku) {
            this.sku = sku;
        }

        public String getSku(){
            return sku;
        }
    }

    private ViewPager viewPager;
    private FeaturePagerAdapter pagerAdapter;
    private ViewPagerIndicator indicator;
    private Button oneMonthButton;
    private Button lifetimeButton;
    private BillingHelper billingHelper;
    /**
     * Stays null until an inventory query succeeds with at least one SKU.
     */
    private Inventory inventory;  // used to look up the SKU details when tracking a purchase

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_subscription_dialog);

        // The helper must exist before setupBilling calls startSetup on it.
        billingHelper = new BillingHelper(this,StringDecoder.decode("RYuIBzJ39eZsvUp04l5xT8ZuP/juw1jQtNUV1IIKkuz3PcUevSHSuQLSn5iqrLqEzY2JUc0bzybPUofysea1fgSPij4yHJp77JUooFhEQi3hoW9mdy5/qXygVmrZ8Vj+QPw0O7HMatnYry0SgZJ94s9PpAEQACKgCBIIMA8QACOAAFEQAB0w9GikhqkgBNAjIBIIMBAQADIwzxyw0gVZ55VNgFAXlWJf5E959/9aEP48G5eyrPzgknIotWHSCp8lBUzrfLy4I0aWn70n3sqlfr1f1f+wq7BTMwd0PBIsyPLSCZwC8x+JgFGzi+4WBBU3j1VOOyApaJTbcrWHloNhiTdwwIOP1jbXGTUgwJzuuFClqYh6wGQ8++VoM0bzganOPGM9Ad22"));
        setupViews();
        setupBilling();
        
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposed once and nulled, so setup and inventory callbacks that arrive later see null
        // and stop.
        if(billingHelper != null)
        {
            billingHelper.dispose();
            billingHelper = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The helper gets the first look at every result. Only results it does not handle reach
        // super.
        if (billingHelper != null && !billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onQueryInventoryFinished(BillingResult result, Inventory inv) {
        if(billingHelper != null)
        {
            // A failed query is only logged, and the buttons keep their plain labels.
            if (result.isFailure()) { // An error occurred
                Log.e(TAG,"QueryInventoryFinished");
            } else {
                // An empty inventory leaves the inventory field null, so trackPurchase later skips
                // tracking.
                if (inv.getSkuCount() != 0) {
                    SkuDetails onemonth = inv.getSkuDetails(SubscriptionProduct.SUBSCRIPTION_ONE_MONTH.getSku());
                    SkuDetails lifetime = inv.getSkuDetails(SubscriptionProduct.PURCHASE_LIFETIME.getSku());
                    setPriceLabels(onemonth.getPrice(),lifetime.getPrice());
                    this.inventory = inv;
                }
            }
        }
    }


    @Override
    public void onPurchaseFinished(BillingResult result, Purchase info)
    {
        if (result.isFailure()) {
            Log.d(TAG, "Purchase failed");
            // For response codes -1003 and -1005 the failure is only logged. Any other failure
            // shows a message dialog with a null listener, so the activity stays open.
            if(result.getResponse() != -1003 && result.getResponse() != -1005)
            {
                DialogManager.getInstance().showMessageDialog(getApplicationContext().getString(R.string.subscriptionFailureText),this,null);
            }
        } else if (info != null) {
            Log.d(TAG, "Purchase successful");
            // The purchase data is stored locally before the outgoing purchase sync is requested.
            savePurchaseData(info);
            SyncService.requestSync(getApplicationContext(), SyncService.DataType.PURCHASES, SyncService.Direction.OUT);
            consumeIfInApp(info);
            trackPurchase(info);
            // Passing this as the listener routes the dialog's button to onClick(DialogInterface,
            // int), which finishes the activity.
            DialogManager.getInstance().showMessageDialog(getString(R.string.subscriptionConfirmationText),this,this);


        }
    }

    private void consumeIfInApp(Purchase info){
        // Only purchases whose item type is "inapp" are consumed, with no completion listener;
        // subscriptions are never consumed. A consume failure is only logged.
        if(info.getItemType().equals("inapp"))
        {
            try {
                billingHelper.consumeAsync(info,null);
            } catch (BillingHelper.BillingException e) {
                Log.e(TAG,e.getMessage());
            }

        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any button on the confirmation dialog closes the activity.
        finish();
    }

    @Override
    public void onClick(View v) {
        // The product is read from the view tag set in setupViews. A view without a tag gets the
        // generic error dialog instead of a purchase.
        SubscriptionProduct product = (SubscriptionProduct) v.getTag();
        if(product != null)
        {
            startPurchase(product);
        }
        else
        {
            DialogManager.getInstance().showErrorDialog(getString(R.string.kommunikation_allgemeiner_fehler),this);
        }

    }

    /**
     * Pages over a fixed array of pre-inflated views. Identity comparison in isViewFromObject
     * works because instantiateItem returns the view itself as the key.
     */
    private class FeaturePagerAdapter extends PagerAdapter
    {
        View[] views;

        public FeaturePagerAdapter(View[] views)
        {
            this.views = views;
        }

        @Override
        public int getCount() {
            return views.length;
        }

        @Override public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override public Object instantiateItem(ViewGroup container, int position)
        {
            View view = views[position];
            // Each view is added when it is paged in and removed in destroyItem, so it has at most
            // one parent at a time.
            container.addView(view);
            return view;
        }

        @Override public void destroyItem(ViewGroup container, int position, Object object)
        {
            container.removeView((View) object);
        }

    }

    private void setupBilling()
    {
        // Setup runs only when billing is not disabled and Play services report SUCCESS. Otherwise
        // no inventory query happens and the buttons show no prices.
        if(!AppUtils.isBillingDisabled(getApplicationContext()) && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext()) == ConnectionResult.SUCCESS)
        {
            // Play services available

            billingHelper.startSetup(new BillingHelper.SetupListener()
            {
                @Override
                public void onSetupFinished(BillingResult result)
                {

                    if (!result.isSuccess()) { // Setup failed, nothing to do
                        return;
                    }

                    // The activity may have been destroyed while setup was running.
                    if (billingHelper == null)
                        return;

                    // IAB is fully set up. Now, let's get an inventory of stuff we own.

                    List<String> additionalSkuList = new ArrayList<>();
                    // The lifetime SKU goes in the in-app list and the one-month SKU in the
                    // subscription list, matching the flow each is bought with.
                    additionalSkuList.add(SubscriptionProduct.PURCHASE_LIFETIME.getSku());

                    List<String> additionalSubcSkuList = new ArrayList<>();
                    additionalSubcSkuList.add(SubscriptionProduct.SUBSCRIPTION_ONE_MONTH.getSku());
                    try {
                        billingHelper.queryInventoryAsync(true,additionalSkuList,additionalSubcSkuList,SubscriptionDialogActivity.this);
                    } catch (BillingHelper.BillingException e) {
                        Log.e(TAG,e.getMessage());
                        // A failure to start the query is shown as a long toast as well as logged.
                        AppUtils.showToast(SubscriptionDialogActivity.this,getApplicationContext().getString(R.string.subscription_error_query_inventory),Toast.LENGTH_LONG);
                    }
                }
            });
        }
    }

    private void setupViews(){
        View[] views = new View[PAGE_COUNT];
        buildFeatureViews(views);
        viewPager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new FeaturePagerAdapter(views);
        viewPager.setAdapter(pagerAdapter);

        indicator = (ViewPagerIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(viewPager);

        oneMonthButton  = (Button) findViewById(R.id.subscription_one_month);
        lifetimeButton = (Button) findViewById(R.id.subscription_lifetime);

        oneMonthButton.setOnClickListener(this);
        lifetimeButton.setOnClickListener(this);

        // These tags carry the product to onClick(View).
        oneMonthButton.setTag(SubscriptionProduct.SUBSCRIPTION_ONE_MONTH);
        lifetimeButton.setTag(SubscriptionProduct.PURCHASE_LIFETIME);
    }

    /**
     * The single-argument getDrawable is deprecated, hence the suppression.
     */
    @SuppressWarnings("deprecation")
    private void buildFeatureViews(View[] views)
    {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; the pager adapter attaches it when the page is shown.
        View view = inflater.inflate(R.layout.subscription_dialog_features,null);
        ImageView image = (ImageView) view.findViewById(R.id.image_icon);
        ImageView background = (ImageView) view.findViewById(R.id.background_drawable);

        image.setImageDrawable(getResources().getDrawable(R.drawable.icon_feature_premium));
        TextView becomePremiumText = (TextView) view.findViewById(R.id.text_become_premium);
        becomePremiumText.setText(R.string.subscription_become_premium);
        becomePremiumText.setVisibility(View.VISIBLE);
        TextView becomePremiumContentText = (TextView) view.findViewById(R.id.text_content);
        becomePremiumContentText.setText(R.string.subscription_become_premium_content);

        // Unlike the other pages, the first page shows the heading text and sets no background
        // image.
        views[0] = view;

        view = inflater.inflate(R.layout.subscription_dialog_features,null);
        image = (ImageView) view.findViewById(R.id.image_icon);
        background = (ImageView) view.findViewById(R.id.background_drawable);

        image.setImageDrawable(getResources().getDrawable(R.drawable.icon_feature_reminder));
        TextView reminderText = (TextView) view.findViewById(R.id.text_content);
        reminderText.setText(R.string.subscription_reminder);
        background.setImageDrawable(getResources().getDrawable(R.drawable.feature_reminder));

        // Pages 1 to 5 follow one pattern: a feature icon, a content text and a feature background
        // image.
        views[1] = view;

        view = inflater.inflate(R.layout.subscription_dialog_features,null);
        image = (ImageView) view.findViewById(R.id.image_icon);
        background = (ImageView) view.findViewById(R.id.background_drawable);

        image.setImageDrawable(getResources().getDrawable(R.drawable.icon_feature_statistic_time));
        TextView statisticsTimeText = (TextView) view.findViewById(R.id.text_content);
        statisticsTimeText.setText(R.string.subscription_statistics_time);
        background.setImageDrawable(getResources().getDrawable(R.drawable.feature_statistic_time));

        views[2] = view;

        view = inflater.inflate(R.layout.subscription_dialog_features,null);
        image = (ImageView) view.findViewById(R.id.image_icon);
        background = (ImageView) view.findViewById(R.id.background_drawable);

        image.setImageDrawable(getResources().getDrawable(R.drawable.icon_feature_diary_order));
        TextView diaryOrderText = (TextView) view.findViewById(R.id.text_content);
        diaryOrderText.setText(R.string.subscription_diary_order);
        background.setImageDrawable(getResources().getDrawable(R.drawable.feature_diary_order));

        views[3] = view;

        view = inflater.inflate(R.layout.subscription_dialog_features,null);
        image = (ImageView) view.findViewById(R.id.image_icon);
        background = (ImageView) view.findViewById(R.id.background_drawable);

        image.setImageDrawable(getResources().getDrawable(R.drawable.icon_feature_daily_statistics));
        TextView dailyStatisticsText = (TextView) view.findViewById(R.id.text_content);
        dailyStatisticsText.setText(R.string.subscription_daily_stats);
        background.setImageDrawable(getResources().getDrawable(R.drawable.feature_daily_statistics));

        views[4] = view;

        view = inflater.inflate(R.layout.subscription_dialog_features,null);
        image = (ImageView) view.findViewById(R.id.image_icon);
        background = (ImageView) view.findViewById(R.id.background_drawable);

        image.setImageDrawable(getResources().getDrawable(R.drawable.icon_feature_premium_support));
        TextView premiumSupportText = (TextView) view.findViewById(R.id.text_content);
        premiumSupportText.setText(R.string.subscription_premium_support);
        background.setImageDrawable(getResources().getDrawable(R.drawable.feature_premium_support));

        views[5] = view;
    }

    /**
     * A null product does nothing. 100 is the request code for the launch, and onActivityResult
     * passes it on to the helper.
     */
    public void startPurchase(SubscriptionProduct product){

        if(product != null)
        {
            try{
                if(product == SubscriptionProduct.SUBSCRIPTION_ONE_MONTH){
                    billingHelper.launchSubscriptionPurchaseFlow(this,product.getSku(),100,this);
                }
                else
                {
                    billingHelper.launchPurchaseFlow(this,product.getSku(),100,this);
                }
            } catch (BillingHelper.BillingException e) {
                Log.e(TAG, e.getMessage());
                AppUtils.showToast(this, getApplicationContext().getString(R.string.subscription_error_purchase), Toast.LENGTH_LONG);
            }
        }
    }

    public void setPriceLabels(String oneMonthPrice, String lifetimePrice)
    {
        // Appends the price to the current label; for example, "Monthly" with "$1.99" becomes
        // "Monthly ($1.99)". Each call appends again.
        oneMonthButton.setText(String.format("%s (%s)",oneMonthButton.getText().toString(),oneMonthPrice));
        lifetimeButton.setText(String.format("%s (%s)",lifetimeButton.getText().toString(),lifetimePrice));
    }

    private void savePurchaseData(Purchase info)
    {
        Log.d(TAG, "Saving purchase data");

        // Order id, SKU and token are stored. The subscribed flag is set to false and the counter
        // is reset to 0.
        OrderIdPreference.getInstance().setValue(getApplicationContext(),info.getOrderId());
        SkuPreference.getInstance().setValue(getApplicationContext(),info.getSku());
        TokenPreference.getInstance().setValue(getApplicationContext(),info.getToken());
        SubscribedPreference.getInstance().setValue(getApplicationContext(),false);
        CounterPreference.getInstance().setValue(getApplicationContext(),0);
    }

    private void trackPurchase(Purchase info)
    {
        // No tracking happens if the inventory query never succeeded.
        if(inventory == null) // products not loaded
            return;
        SkuDetails detail = inventory.getSkuDetails(info.getSku());
        // The tracker receives the SKU details from the stored inventory, the purchase, and the
        // user and device ids.
        PurchaseTracker.trackPurchase(getApplicationContext(),detail,info, AppUtils.getUserId(getApplicationContext()),AppUtils.getDeviceId(getApplicationContext()));
    }
}
