/*
 * Shows a dialog that presents premium features in a swipeable pager and lets the user buy one of
 * three in-app products through IabHelper. onCreate builds the helper. Only when the user has no
 * valid subscription and Google Play services report success does it start setup, followed by an
 * asynchronous inventory query for the three SKUs. onQueryInventoryFinished fills mData and
 * appends prices to the buttons that onCreateView created. A button click uses its tag as an index
 * into mData to launch the purchase flow. The result comes back through onActivityResult into the
 * helper and then to onIabPurchaseFinished, which stores the purchase, starts a purchase sync and
 * closes the dialog.
 */
package com.tordera.diabetesconnect.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.tordera.diabetesconnect.android.AlertDialogFactory;
import com.tordera.diabetesconnect.android.GoogleAnalyticsHelper;
import com.tordera.diabetesconnect.android.R;
import com.tordera.diabetesconnect.android.activities.EintragActivity;
import com.tordera.diabetesconnect.android.preferences.PurchaseId;
import com.tordera.diabetesconnect.android.preferences.PurchaseIsSandbox;
import com.tordera.diabetesconnect.android.preferences.PurchasePlattform;
import com.tordera.diabetesconnect.android.preferences.PurchaseReceiptData;
import com.tordera.diabetesconnect.android.preferences.PurchaseToken;
import com.tordera.diabetesconnect.android.services.SyncService;
import com.tordera.diabetesconnect.android.subscription.IabHelper;
import com.tordera.diabetesconnect.android.subscription.IabResult;
import com.tordera.diabetesconnect.android.subscription.Inventory;
import com.tordera.diabetesconnect.android.subscription.Purchase;
import com.tordera.diabetesconnect.android.subscription.Security;
import com.tordera.diabetesconnect.android.subscription.SkuDetails;
import com.tordera.diabetesconnect.android.subscription.SubscriptionHandler;
import com.tordera.diabetesconnect.android.widgets.TypefacedButton;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is the listener for its own buttons, the inventory query, the purchase flow and the
 * info dialogs it opens, so every callback arrives on this one instance.
 */
public class SubscriptionDialogFragment extends DialogFragment implements View.OnClickListener, IabHelper.QueryInventoryFinishedListener,
        IabHelper.OnIabPurchaseFinishedListener, DialogInterface.OnClickListener {

    /**
     * Request code handed to launchPurchaseFlow in onClick. onActivityResult forwards every result
     * to the helper without checking this code itself.
     */
    public static final int PURCHASE_FLOW_REQUEST_CODE = 100;

    /**
     * Sets the number of pager pages. getPremiumFeatureViews writes exactly indexes 0 to 5, so a
     * smaller value would throw there and a larger one would leave null pages.
     */
    public static final Integer NUMBER_PREMIUM_FEATURES = 6;

    public static final long SUBSCRIPTION_NULL_VALUE = -1L;

    /**
     * Passed through Security.createPublicApiKey once in onCreate to build the key given to the
     * helper.
     */
    private static final String BASE24_ENCODED_PUBLIC_KEY = "RYuIBzJ39eZsvUp04l5xT8ZuP/juw1jQtNUV1IIKkuz3PcUevSHSuQLSn5iqrLqEzY2JUc0bzybPUofysea1fgSPij4yHJp77JUooFhEQi3hoW9mdy5/qXygVmrZ8Vj+QPw0O7HMatnYry0SgZJ94s9PpAEQACKgCBIIMA8QACOAAFEQAB0w9GikhqkgBNAjIBIIMBAQADIwzxyw0gVZ55VNgFAXlWJf5E959/9aEP48G5eyrPzgknIotWHSCp8lBUzrfLy4I0aWn70n3sqlfr1f1f+wq7BTMwd0PBIsyPLSCZwC8x+JgFGzi+4WBBU3j1VOOyApaJTbcrWHloNhiTdwwIOP1jbXGTUgwJzuuFClqYh6wGQ8++VoM0bzganOPGM9Ad22";
    private static final String TAG = SubscriptionDialogFragment.class.getSimpleName();
    /**
     * The three SKUs keep a fixed order: month, year, lifetime. They map to mData slots 0, 1 and
     * 2, which are also the button tags set in onCreateView.
     */
    private static final String SKU_ITEM1 = "com.tordera.diabetesconnect.premium.purchase.1month";
    private static final String SKU_ITEM2 = "com.tordera.diabetesconnect.premium.purchase.12month";
    private static final String SKU_ITEM3 = "com.tordera.diabetesconnect.premium.lifetime";
    private IabHelper mHelper;
    private TypefacedButton mSubOneMonthButton;
    private TypefacedButton mSubOneYearButton;
    private TypefacedButton mSubLifetimeButton;
    /**
     * Stays null until an inventory query succeeds with a non-zero SKU count. onClick indexes into
     * it by button tag.
     */
    private SkuDetails[] mData;
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    private CirclePageIndicator mPageIndicator;
    /**
     * Kept only so onIabPurchaseFinished can pass the purchased SKU's details to analytics. It is
     * null if the query failed or returned nothing.
     */
    private Inventory mInventory;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("SubscriptionFragment", "STARTED");
        // The helper is built before the early return, so onActivityResult and onDestroy always
        // have an instance to call even when setup never runs.
        mHelper = new IabHelper(this.getActivity().getApplicationContext(), Security.createPublicApiKey(BASE24_ENCODED_PUBLIC_KEY));

        // Skips billing setup entirely when a valid subscription exists or Play services are not
        // available. Then no query runs, mData stays null and the buttons show no prices.
        if (SubscriptionHandler.hasValidSubscription(this.getActivity().getApplicationContext()) || GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.getActivity().getApplicationContext()) != ConnectionResult.SUCCESS) {
            return;
        }

        // Setup finishes asynchronously, and the inventory is only queried after a successful
        // setup. A failed setup is silent and leaves the buttons without prices.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    List<String> additionalSkuList = new ArrayList<String>();
                    additionalSkuList.add(SKU_ITEM1);
                    additionalSkuList.add(SKU_ITEM2);
                    additionalSkuList.add(SKU_ITEM3);
                    mHelper.queryInventoryAsync(true, additionalSkuList, SubscriptionDialogFragment.this);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records a screen view under the class's simple name on every resume, not just the first.
        GoogleAnalyticsHelper.trackScreen(getActivity().getApplicationContext(), getClass().getSimpleName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_subscription_dialog, container, false);

        // The dialog's built-in title view is fetched so it can wrap across lines. The title text
        // is set afterwards.
        TextView tv = (TextView) getDialog().findViewById(android.R.id.title);

        tv.setSingleLine(false);
        getDialog().setTitle(R.string.subscription_dialog_title_text);

        // All six feature pages are built up front and handed to the adapter, which only attaches
        // and detaches these same views.
        View[] premiumFeatureViews = new View[NUMBER_PREMIUM_FEATURES];
        getPremiumFeatureViews(premiumFeatureViews);

        mPager = (ViewPager) view.findViewById(R.id.pager);
        mPagerAdapter = new SubscriptionPagerAdapter(premiumFeatureViews);
        mPager.setAdapter(mPagerAdapter);

        mPageIndicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
        mPageIndicator.setViewPager(mPager);

        mSubOneMonthButton = (TypefacedButton) view.findViewById(R.id.subscription_one_month);
        // Tags 0, 1 and 2 are the mData indexes that onClick dispatches on. They must stay aligned
        // with the SKU order used in onQueryInventoryFinished.
        mSubOneMonthButton.setTag(0);
        mSubOneMonthButton.setOnClickListener(this);

        mSubOneYearButton = (TypefacedButton) view.findViewById(R.id.subscription_one_year);
        mSubOneYearButton.setTag(1);
        mSubOneYearButton.setOnClickListener(this);

        mSubLifetimeButton = (TypefacedButton) view.findViewById(R.id.subscription_lifetime);
        mSubLifetimeButton.setTag(2);
        mSubLifetimeButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result goes to the helper so it can complete the purchase flow started in
        // onClick and call onIabPurchaseFinished.
        mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // When the dialog closes and the user still has no valid subscription, the top back-stack
        // entry is popped. The null check covers a fragment that is no longer attached to a
        // manager.
        if (getFragmentManager() != null && !(SubscriptionHandler.hasValidSubscription(getActivity().getApplicationContext()))) {
            getFragmentManager().popBackStack();
        }

        Activity activity = getActivity();

        // Only when hosted by EintragActivity is that activity's quick navigation hidden after
        // dismissal.
        if (activity instanceof EintragActivity) {

            ((EintragActivity) activity).getNotificationMesswert().hideQuickNav();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mHelper != null) {
            mHelper.dispose();
        }
        mHelper = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null) {
            Integer currentApiVersion = Build.VERSION.SDK_INT;
            // Below API 11 the dialog window is widened to the screen width minus 5 dp. For
            // example, 480 px at density 1.5 gives 480 - round(7.5) = 472 px, with the height
            // wrapping its content.
            if (currentApiVersion < 11) {
                DisplayMetrics display = getResources().getDisplayMetrics();
                int width = display.widthPixels;
                width -= Math.round(5 * display.density);
                getDialog().getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The tag comes from onCreateView. The three branches differ only in the index. Any
        // exception is caught and shown as a generic communication error, including the
        // NullPointerException thrown when mData is still null because no inventory arrived.
        int index = (Integer) v.getTag();

        if (index == 0) {
            try {
                mHelper.launchPurchaseFlow(getActivity(), mData[index].getSku(), PURCHASE_FLOW_REQUEST_CODE, this);
            } catch (Exception e) {
                AlertDialogFactory.getInstance().showError(getString(R.string.kommunikation_allgemeiner_fehler), getActivity());
            }
        } else if (index == 1) {
            try {
                mHelper.launchPurchaseFlow(getActivity(), mData[index].getSku(), PURCHASE_FLOW_REQUEST_CODE, this);
            } catch (Exception e) {
                AlertDialogFactory.getInstance().showError(getString(R.string.kommunikation_allgemeiner_fehler), getActivity());
            }
        } else if (index == 2) {
            try {
                mHelper.launchPurchaseFlow(getActivity(), mData[index].getSku(), PURCHASE_FLOW_REQUEST_CODE, this);
            } catch (Exception e) {
                AlertDialogFactory.getInstance().showError(getString(R.string.kommunikation_allgemeiner_fehler), getActivity());
            }
        }
    }

    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        // Failures with response -1003 or -1005 show no message. Any other failure opens an info
        // dialog whose button is handled by onClick(DialogInterface, int).
        if (result.isFailure()) {
            if (result.getResponse() != -1003 && result.getResponse() != -1005) {
                AlertDialogFactory.getInstance().showInfo(getString(R.string.subscriptionFailureText), getActivity(), this);
            }
        } else {

            // A successful result with a null purchase does nothing, and the dialog stays open.
            if (purchase != null) {
                // Order id, SKU and token are stored in preferences, with the sandbox flag false
                // and platform 0, before the purchase sync is started.
                PurchaseReceiptData.getInstance().set(getActivity().getApplicationContext(), purchase.getOrderId());
                PurchaseId.getInstance().set(getActivity().getApplicationContext(), purchase.getSku());
                PurchaseToken.getInstance().set(getActivity().getApplicationContext(), purchase.getToken());
                PurchaseIsSandbox.getInstance().set(getActivity().getApplicationContext(), false);
                PurchasePlattform.getInstance().set(getActivity().getApplicationContext(), 0);
                // The purchase is consumed with no listener, so the outcome of consuming it is not
                // observed here.
                mHelper.consumeAsync(purchase, null);

                SyncService.startExplicit(getActivity().getApplicationContext(), SyncService.SyncType.PURCHASES);
                AlertDialogFactory.getInstance().showInfo(getString(R.string.subscriptionConfirmationText), getActivity(), this);

                if (mInventory != null) {
                    // The SKU details are looked up in the saved inventory by the purchased SKU
                    // and sent together with the purchase.
                    GoogleAnalyticsHelper.trackInAppPurchase(getActivity().getApplicationContext(), mInventory.getSkuDetails(purchase.getSku()), purchase);
                }

                // Dismissing the dialog runs onDismiss, which checks the subscription again to
                // decide whether to pop the back stack.
                this.getDialog().dismiss();
            }
        }
    }

    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
        if (result.isFailure()) {
            Log.e(TAG, "QueryInventoryFinished");
        } else if (inv.getSkuCount() != 0) {
            SkuDetails skuOneMonth = inv.getSkuDetails(SKU_ITEM1);
            SkuDetails skuOneYear = inv.getSkuDetails(SKU_ITEM2);
            SkuDetails skuLifetime = inv.getSkuDetails(SKU_ITEM3);
            // Slots 0 to 2 are filled in the same order as the button tags.
            mData = new SkuDetails[inv.getSkuCount()];
            mData[0] = skuOneMonth;
            mData[1] = skuOneYear;
            mData[2] = skuLifetime;
            // The price is appended to the button's current text. For example, a label "1 month"
            // with price "1,99 €" becomes "1 month (1,99 €)". A second successful query would
            // append the price again.
            mSubOneMonthButton.setText(String.format("%s (%s)", mSubOneMonthButton.getText().toString(), skuOneMonth.getPrice()));
            mSubOneYearButton.setText(String.format("%s (%s)", mSubOneYearButton.getText().toString(), skuOneYear.getPrice()));
            mSubLifetimeButton.setText(String.format("%s (%s)", mSubLifetimeButton.getText().toString(), skuLifetime.getPrice()));

            mInventory = inv;
        }
    }

    /**
     * Fills the caller's array in place with six pages inflated from the same layout. Only page 0
     * shows the heading text, and it sets no background image. Pages 1 to 5 each set an icon, a
     * content text and a background drawable.
     */
    private void getPremiumFeatureViews(View[] premiumFeatureViews) {
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View featureView = layoutInflater.inflate(R.layout.subscription_dialog_features, null);
        ImageView imageView = (ImageView) featureView.findViewById(R.id.image_icon);
        ImageView view = (ImageView) featureView.findViewById(R.id.background_drawable);
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.icon_feature_premium));
        TextView textView = (TextView) featureView.findViewById(R.id.text_become_premium);
        textView.setText(R.string.subscription_become_premium);
        textView.setVisibility(View.VISIBLE);
        textView = (TextView) featureView.findViewById(R.id.text_content);
        textView.setText(R.string.subscription_become_premium_content);
        premiumFeatureViews[0] = featureView;

        featureView = layoutInflater.inflate(R.layout.subscription_dialog_features, null);
        imageView = (ImageView) featureView.findViewById(R.id.image_icon);
        view = (ImageView) featureView.findViewById(R.id.background_drawable);
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.icon_feature_reminder));
        textView = (TextView) featureView.findViewById(R.id.text_content);
        textView.setText(R.string.subscription_reminder);
        view.setImageDrawable(getResources().getDrawable(R.drawable.feature_reminder));
        premiumFeatureViews[1] = featureView;

        featureView = layoutInflater.inflate(R.layout.subscription_dialog_features, null);
        imageView = (ImageView) featureView.findViewById(R.id.image_icon);
        view = (ImageView) featureView.findViewById(R.id.background_drawable);
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.icon_feature_statistic_time));
        textView = (TextView) featureView.findViewById(R.id.text_content);
        textView.setText(R.string.subscription_statistics_time);
        view.setImageDrawable(getResources().getDrawable(R.drawable.feature_statistic_time));
        premiumFeatureViews[2] = featureView;

        featureView = layoutInflater.inflate(R.layout.subscription_dialog_features, null);
        imageView = (ImageView) featureView.findViewById(R.id.image_icon);
        view = (ImageView) featureView.findViewById(R.id.background_drawable);
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.icon_feature_diary_order));
        textView = (TextView) featureView.findViewById(R.id.text_content);
        textView.setText(R.string.subscription_diary_order);
        view.setImageDrawable(getResources().getDrawable(R.drawable.feature_diary_order));
        premiumFeatureViews[3] = featureView;

        featureView = layoutInflater.inflate(R.layout.subscription_dialog_features, null);
        imageView = (ImageView) featureView.findViewById(R.id.image_icon);
        view = (ImageView) featureView.findViewById(R.id.background_drawable);
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.icon_feature_daily_statistics));
        textView = (TextView) featureView.findViewById(R.id.text_content);
        textView.setText(R.string.subscription_daily_stats);
        view.setImageDrawable(getResources().getDrawable(R.drawable.feature_daily_statistics));
        premiumFeatureViews[4] = featureView;

        featureView = layoutInflater.inflate(R.layout.subscription_dialog_features, null);
        imageView = (ImageView) featureView.findViewById(R.id.image_icon);
        view = (ImageView) featureView.findViewById(R.id.background_drawable);
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.icon_feature_premium_support));
        textView = (TextView) featureView.findViewById(R.id.text_content);
        textView.setText(R.string.subscription_premium_support);
        view.setImageDrawable(getResources().getDrawable(R.drawable.feature_premium_support));
        premiumFeatureViews[5] = featureView;
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the neutral button closes the info dialogs opened from onIabPurchaseFinished. Other
        // buttons are ignored here.
        if (which == DialogInterface.BUTTON_NEUTRAL) {
            dialog.dismiss();
        }
    }

    /**
     * Pages are the prebuilt feature views. Each view serves as its own key object, which is why
     * isViewFromObject compares by identity.
     */
    private class SubscriptionPagerAdapter extends PagerAdapter {

        View[] mFeatureViews = null;

        public SubscriptionPagerAdapter(View[] data) {
            mFeatureViews = data;
        }

        @Override
        public int getCount() {
            return mFeatureViews.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The stored view is attached and returned as the key. destroyItem removes it from the
            // container but keeps it in the array, so the same view can be attached again when the
            // user swipes back.
            View view = mFeatureViews[position];
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
