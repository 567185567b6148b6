/*
 * Shows the app's in-app products from Google Play Billing and records a premium membership in the
 * activity's LantazoViewModel when a product is bought or restored. Each onResume builds a new
 * BillingClient with this fragment as its purchase listener. Once the connection reports OK, the
 * three SKU ids are queried, and the returned SkuDetails are kept and their prices written onto
 * the three buttons. A button click finds its SkuDetails in that list and launches the billing
 * flow; the result arrives in onPurchasesUpdated, which applies each purchased item, acknowledges
 * it, and shows a confirmation when acknowledgement succeeds.
 */
package com.zalrefen.sing.view;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.zalrefen.sing.Interface.HomeActivityInterface;
import com.zalrefen.sing.R;
import com.zalrefen.sing.viewmodels.LantazoViewModel;

import java.util.ArrayList;
import java.util.List;

public class FragmentPremium extends Fragment implements PurchasesUpdatedListener, AcknowledgePurchaseResponseListener {

    private final static String TAG = "FragmentPremium";

    /**
     * Host activity, cast in onAttach and cleared in onDetach.
     */
    private HomeActivityInterface mListener;
    /**
     * Obtained from the activity's ViewModelProvider, so saveMembership writes to the instance the
     * whole activity shares.
     */
    private LantazoViewModel mLantazoViewModel;

    /**
     * Button labels are replaced by the store price once product details arrive.
     */
    private Button mRemoveAds, mBePremium, mLifeTimePartner;

    // Google Billing client
    private BillingClient mBillingClient;
    /**
     * Button-to-id mapping: the remove-ads button buys SKU_BE_PREMIUM, the be-premium button buys
     * SKU_JOURNEY and the lifelong button buys SKU_LIFELONG.
     */
    private final static String SKU_BE_PREMIUM = "lantazo_remove_ads";
    private final static String SKU_JOURNEY = "lantazo_premium";
    private final static String SKU_LIFELONG = "lantazo_journey_partner";
    /**
     * Ids sent in the details query; filled in onAttach so they are present before onResume starts
     * the query.
     */
    private List<String> mSkuList = new ArrayList<>();
    /**
     * Replaced by each successful details query; while it is empty, purchase() finds nothing and a
     * click does nothing.
     */
    private List<SkuDetails> mSkuDetailsList = new ArrayList<>();

    public FragmentPremium() {}

    /************************************************/
    /*      Life Cycle methods
    /***********************************************/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_premium, container, false);
        // Scoped to the activity rather than this fragment, so membership saved here is visible to
        // the activity's other screens.
        mLantazoViewModel = new ViewModelProvider(getActivity())
                .get(LantazoViewModel.class);

        mRemoveAds = (Button) view.findViewById(R.id.payment_button_remove_ads);
        mBePremium = (Button) view.findViewById(R.id.payment_button_be_premium);
        mLifeTimePartner = (Button) view.findViewById(R.id.payment_button_lifelong);

        // All three buttons share one listener that chooses the SKU from the clicked view's id.
        mRemoveAds.setOnClickListener(mPurchaseClickListener);
        mBePremium.setOnClickListener(mPurchaseClickListener);
        mLifeTimePartner.setOnClickListener(mPurchaseClickListener);
        view.findViewById(R.id.back).setOnClickListener(v -> getParentFragmentManager().popBackStack());
        view.findViewById(R.id.payment_button_restore).setOnClickListener(v -> restorePurchase());
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof HomeActivityInterface) {
            mListener = (HomeActivityInterface) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
        super.onAttach(context);
        mSkuList.add(SKU_BE_PREMIUM);
        mSkuList.add(SKU_JOURNEY);
        mSkuList.add(SKU_LIFELONG);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The client is rebuilt here rather than once, so the connection and price query restart
        // every time the fragment returns to the foreground.
        setupBillingClient();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**********************************************************************************************/
    /*                                                       Event handlers                       */
    /**********************************************************************************************/

    /**
     * Main purchase click listener to start purchase flow when a button is clicked
     */
    private View.OnClickListener mPurchaseClickListener = view -> {
        // Any other view id is ignored.
        switch (view.getId()) {
            case R.id.payment_button_be_premium:
                purchase(SKU_JOURNEY);
                break;
            case R.id.payment_button_lifelong:
                purchase(SKU_LIFELONG);
                break;
            case R.id.payment_button_remove_ads:
                purchase(SKU_BE_PREMIUM);
                break;
        }
    };

    /***********************************************************
     *
     *             Billing
     *
     **********************************************************/

    /**
     * purchase process method
     *
     * @param id SKU to purchase
     */
    private void purchase(String id) {
        // launchBillingFlow needs an activity; none exists once the fragment is detached.
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        // Linear search of the cached details. If the id is absent, because the query has not
        // finished, failed or omitted it, no flow starts and no message is shown.
        for (SkuDetails skuDetail : mSkuDetailsList) {
            if (id.equals(skuDetail.getSku())) {
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetail)
                        .build();
                // The outcome comes back asynchronously in onPurchasesUpdated, because
                // setupBillingClient registered this fragment as the listener.
                mBillingClient.launchBillingFlow(activity, billingFlowParams);
                break;
            }
        }
    }

    private void setupBillingClient() {

        // Without an attached context no client is built, and mBillingClient keeps its previous
        // value.
        if (getContext() == null) {
            return;
        }

        // enablePendingPurchases is required by the library before build, and setListener(this)
        // routes purchase results to onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(getContext()).enablePendingPurchases().setListener(this).build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Only an OK setup triggers the product query; on any other code, the buttons keep
                // their layout text and the details list stays empty.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK ) {
                    // The BillingClient is ready. You can query purchases here.
                    getAvailableProducts();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only logs; the next reconnection attempt happens when onResume builds a new
                // client.
                Log.e(TAG, "onBillingServiceDisconnected");
            }
        });
    }

    /**
     * method used to get available product from play store to the client
     */
    private void getAvailableProducts() {
        if (!mBillingClient.isReady()) return;
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(mSkuList).setType(BillingClient.SkuType.INAPP).build();
        // Each returned product writes its localized price to its own button; for example, details
        // for SKU_JOURNEY set mBePremium's text. Ids outside the three are skipped.
        mBillingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                mSkuDetailsList = skuDetailsList;
                if (skuDetailsList == null) return;
                for (SkuDetails skuDetail : skuDetailsList) {
                    switch (skuDetail.getSku()) {
                        case SKU_JOURNEY:
                            mBePremium.setText(skuDetail.getPrice());
                            break;
                        case SKU_BE_PREMIUM:
                            mRemoveAds.setText(skuDetail.getPrice());
                            break;
                        case SKU_LIFELONG:
                            mLifeTimePartner.setText(skuDetail.getPrice());
                            break;
                    }
                }
            }
        });
    }

    /**
     * method used to restore purchase and check the user purchased anything.
     */
    private void restorePurchase() {
        // Null until setupBillingClient has run with a context, that is, before the first
        // onResume.
        if (mBillingClient == null) {
            alert("Error occurred");
            return;
        }

        // queryPurchases returns its result directly, so restore needs no callback.
        Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
        if (purchasesResult.getPurchasesList() != null) {
            for (Purchase purchase : purchasesResult.getPurchasesList()) {
                // Only acknowledged purchases count. Any of the three ids saves the same
                // "premiumuser" value, and the user is shown no message either way.
                if (purchase.isAcknowledged()) {
                    switch (purchase.getSku()) {
                        case SKU_JOURNEY:
                        case SKU_BE_PREMIUM:
                        case SKU_LIFELONG:
                            mLantazoViewModel.saveMembership("premiumuser");
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        // Only success is reported to the user; other response codes are silent.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            alert("Purchase successful");
        }
    }

    private void alert(String message) {
        FragmentActivity activity = getActivity();
        if (activity == null) return;

        // Posted to the UI thread so billing callbacks can call it whatever thread they run on.
        activity.runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(message);
            builder.setNeutralButton("OK", null);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

        // OK with a list handles each purchase, and ITEM_ALREADY_OWNED only logs. Every other
        // outcome, including a user cancelling the flow, shows "Purchase failed".
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null){
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // Already purchased

            Log.e(TAG, "Item already purchased");
        } else {
            alert("Purchase failed");
        }
    }

    private void handlePurchase(Purchase purchase) {
        // Only PURCHASED items are applied and acknowledged; a PENDING purchase is skipped here.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Membership is saved before acknowledging, so it is recorded even if the acknowledge
            // call later fails.
            applyPurchase(purchase);

            // Already-acknowledged purchases are not sent again; the response goes to
            // onAcknowledgePurchaseResponse.
            if(!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams.Builder params = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken());
                mBillingClient.acknowledgePurchase(params.build(), this);
            }
        }
    }

    private void applyPurchase(Purchase purchase) {

        // Every product grants the premium membership
        switch (purchase.getSku()) {
            case SKU_JOURNEY:
            case SKU_BE_PREMIUM:
            case SKU_LIFELONG:
                mLantazoViewModel.saveMembership("premiumuser");
                break;
        }

        // recreate rebuilds the host activity and its fragments after the membership change; it is
        // skipped when detached.
        if (getActivity() == null) return;

        getActivity().recreate();
    }
}
