/*
 * Presents three in-app products and runs Google Play Billing purchases and restores for them.
 * onAttach fills skuIds with the three product ids in a fixed order. onResume builds a
 * BillingClient and connects it, and a successful connection queries product details, whose prices
 * are written onto the buttons and kept in skuDetailsList. A button click maps to an index into
 * skuIds and launches the billing flow for the matching SkuDetails. Completed purchases come back
 * through onPurchasesUpdated, which unlocks the feature through the shared view model, recreates
 * the activity and acknowledges unacknowledged purchases, while messages are shown as dialogs
 * posted to the UI thread.
 */
package app.favorites;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.cardview.widget.CardView;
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
import com.zalrefen.sing.R;

import com.zalrefen.sing.Interface.HomeActivityInterface;

import premium.PremiumStatus;

import ui.viewmodel.LantaZoViewModel;

import java.util.ArrayList;
import java.util.List;

/**
 * This fragment shows the available in-app purchase offers.
 */
public class PremiumFragment extends Fragment implements
    PurchasesUpdatedListener,
    AcknowledgePurchaseResponseListener {

    /**
     * Host activity, set in onAttach, which throws if the host does not implement
     * HomeActivityInterface; cleared in onDetach.
     */
    private HomeActivityInterface listener;

    /**
     * Activity-scoped view model, so the premium state unlocked here is the same instance other
     * users of this activity's ViewModelProvider get.
     */
    private LantaZoViewModel viewModel;

    private Button removeAdsButton, premiumButton, lifelongButton;

    private CardView removeAdsCard, premiumCard;

    /**
     * Product ids whose positions are the indices passed to launchPurchaseFlow: 0 remove ads, 1
     * premium, 2 lantazo_journey_partner. The list is raw, so items are cast to String when read.
     */
    private List skuIds = new ArrayList<>();

    /**
     * Built anew on each onResume; null until the first resume, which restorePurchases checks for.
     */
    private BillingClient billingClient;

    /**
     * Details from the last successful query; empty until then, so a click before the query
     * completes finds no match and launches nothing.
     */
    private List skuDetailsList = new ArrayList<>();

    @Override
    public View onCreateView(
        LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View purchaseLayout = inflater.inflate(
            R.layout.fragment_premium,
            container,
            false
        );

        FragmentActivity activity = getActivity();
        // Scoping to the activity rather than the fragment shares this instance with anything else
        // asking the same activity's provider.
        viewModel = new ViewModelProvider(activity).get(LantaZoViewModel.class);

        // Get Buttons
        removeAdsButton = purchaseLayout.findViewById(R.id.payment_button_remove_ads);
        premiumButton = purchaseLayout.findViewById(R.id.payment_button_be_premium);
        lifelongButton = purchaseLayout.findViewById(R.id.payment_button_lifelong);

        removeAdsCard = purchaseLayout.findViewById(R.id.inventory_remove_ads);
        premiumCard = purchaseLayout.findViewById(R.id.inventory_be_premium);

        removeAdsButton.setOnClickListener(clickListener);
        premiumButton.setOnClickListener(clickListener);
        lifelongButton.setOnClickListener(clickListener);

        // Back button
        View back = purchaseLayout.findViewById(R.id.back);
        back.setOnClickListener(view -> onBackClicked(view));

        View restoreButton = purchaseLayout.findViewById(R.id.payment_button_restore);
        restoreButton.setOnClickListener(view -> onRestoreClick(view));

        // Premium users keep only the lifelong button visible; the check runs once per view
        // creation, so a change is seen after the activity is recreated.
        if (viewModel.isPremiumUser()) {
            premiumCard.setVisibility(View.GONE);
            removeAdsCard.setVisibility(View.GONE);
        }

        return purchaseLayout;
    }

    // Clicker

    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {

            // Purchases start only when PremiumStatus reports 0 for this activity; any other
            // status makes every button a no-op. Each button id maps to the skuIds index of its
            // product.
            if (PremiumStatus.getInstance().getStatus(requireActivity()) == 0) {
                switch (v.getId()) {
                    case R.id.payment_button_remove_ads:
                        launchPurchaseFlow(0);
                        break;

                    case R.id.payment_button_be_premium:
                        launchPurchaseFlow(1);
                        break;

                    case R.id.payment_button_lifelong:
                        launchPurchaseFlow(2);
                        break;
                }
            }
        }
    };

    // Billing

    /**
     * Query in-app product packages
     */
    private void queryInAppProducts() {
        // Query for the available in-app products

        if (billingClient.isReady()) {
            // Only runs when connected; it is called from onBillingSetupFinished, and the results
            // arrive asynchronously in onSkuDetails.
            SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(skuIds)
                .setType(BillingClient.SkuType.INAPP)
                .build();
            billingClient.querySkuDetailsAsync(params, this::onSkuDetails);
        }
    }

    /**
     * Show the prices of the queried in-app products
     */
    private void onSkuDetails(BillingResult result, List skus) {
        // On a non-OK response skuDetailsList keeps its previous content and the buttons keep
        // their layout text.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // Kept for launchPurchaseFlow, which looks up the SkuDetails of a clicked product in
            // this list.
            skuDetailsList = skus;

            if (skus != null) {
                String buttonText;

                for (SkuDetails skuDetails : (List<SkuDetails>) skus) {
                    buttonText = skuDetails.getPrice();

                    // Each known product id writes its formatted price onto its own button; ids
                    // not listed are ignored.
                    switch (skuDetails.getSku()) {
                        case "lantazo_remove_ads": {
                            removeAdsButton.setText(buttonText);
                        }
                        break;

                        case "lantazo_premium": {
                            premiumButton.setText(buttonText);
                        }
                        break;

                        case "lantazo_journey_partner": {
                            lifelongButton.setText(buttonText);
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Trigger SKU purchase flow
     */
    private void launchPurchaseFlow(int product) {

        FragmentActivity activity = getActivity();

        // The billing flow needs a live activity to host its UI, so a detached fragment does
        // nothing.
        if (activity == null) {
            return;
        }

        // product is the index chosen by the click listener; for example 1 gives lantazo_premium,
        // and the loop launches the flow with the first detail whose sku equals it.
        String skuId = (String) skuIds.get(product);
        for (SkuDetails skuDetails : (List<SkuDetails>) skuDetailsList) {
            if (skuId.equals(skuDetails.getSku())) {
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .build();
                billingClient.launchBillingFlow(activity, billingFlowParams);
                break;
            }
        }
    }

    private void restorePurchases() {
        // billingClient exists only after onResume has run startBillingConnection.
        if (billingClient == null) {
            showMessage("Error occurred");
            return;
        }
        // Asks Play for in-app purchases owned by the account; the results arrive in
        // onPurchasesRestored.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, this::onPurchasesRestored);

    }

    private void onPurchasesRestored(BillingResult result, List purchases) {
        // First pass: for each acknowledged purchase in an OK result, show a message and recreate
        // the activity so the premium state is applied on restart.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if (purchases != null) {
                for (Purchase purchase : (List<Purchase>) purchases) {
                    if (purchase.isAcknowledged()) {
                        showMessage("Membership restored...");
                        // Restart to apply premium status
                        Activity activity = getActivity();
                        if (activity != null) {
                            activity.recreate();
                        }
                    }
                }
            }
        }

        // Second pass, run whatever the response code: each acknowledged purchase unlocks
        // premiumuser, and the checks go lifelong, then premium, then remove ads, so a purchase
        // listing several of these ids takes the first matching branch.
        if (purchases != null) {
            for (Purchase purchase : (List<Purchase>) purchases) {
                if (purchase.isAcknowledged()) {
                    List<String> skuList = purchase.getSkus();
                    if (skuList.contains("lantazo_journey_partner")) {
                        viewModel.unlockFeature("premiumuser");
                        showMessage("Plus Membership restored...");
                    } else if (skuList.contains("lantazo_premium")) {
                        viewModel.unlockFeature("premiumuser");
                        showMessage("Plus Membership restored...");
                    } else if (skuList.contains("lantazo_remove_ads")) {
                        viewModel.unlockFeature("premiumuser");
                        showMessage("Premium Membership restored...");
                    }
                }
            }
        }
    }

    /**
     * Billing library callback for purchase updates.
     *
     * @param billingResult - Response Code values
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult,
                                   List purchases) {
        // A successful flow with purchases hands each one to handlePurchase; ITEM_ALREADY_OWNED is
        // only logged, and every other code, user cancellation included, shows the failure dialog.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : (List<Purchase>) purchases) {
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            Log.e("FragmentPremium", "Item already purchased");
        } else {
            // Something went wrong
            showMessage("Purchase failed");
        }
    }

    private void startBillingConnection() {

        // BillingClient needs a context; without one no client is built and billingClient keeps
        // its previous value.
        if (getContext() == null) {
            return;
        }

        // Listen to connection events with google play billing
        billingClient = BillingClient.newBuilder(getContext())
            .enablePendingPurchases()
            .setListener(this)
            .build();

        billingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Sets up products query upon successful connection
                if (billingResult.getResponseCode() ==
                    BillingClient.BillingResponseCode.OK) {
                    // Prices are fetched only after a successful setup; a failed setup leaves the
                    // buttons with layout text and skuDetailsList empty.
                    queryInAppProducts();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Disconnection is only logged; the next onResume builds and connects a new
                // client.
                Log.e("FragmentPremium", "onBillingServiceDisconnected");
            }
        });
    }

    private void handlePurchase(Purchase purchase) {

        // Only the PURCHASED state is handled; purchases in any other state are skipped here.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // The feature is unlocked before acknowledgement, and the acknowledgement result only
            // decides whether the success dialog appears.
            handlePremiumPurchase(purchase);

            // Purchase is not yet acknowledged
            if (!purchase.isAcknowledged()) {

                AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

                // The purchase token identifies what to acknowledge; the response arrives in
                // onAcknowledgePurchaseResponse.
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
            }

        }
    }

    private void handlePremiumPurchase(Purchase purchase) {
        // Every product unlocks the same premiumuser feature; the activity is then recreated so
        // its UI is rebuilt with the new state.
        viewModel.unlockFeature("premiumuser");

        if (getActivity() == null) {
            return;
        }
        getActivity().recreate();
    }

    /**
     * Callback for acknowledgePurchase
     *
     * @param billingResult
     */
    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        // Only an OK acknowledgement shows a message; other codes are silent.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            showMessage("Purchase successful");
        }
    }

    // Dialog & Notifications

    private void showDialog(String message) {

        // Called only through showMessage, which supplies the UI thread and checks for an attached
        // activity first.
        AlertDialog.Builder dialog =
            new AlertDialog.Builder(getContext());
        dialog.setMessage(message);
        dialog.setNeutralButton("OK", null);
        dialog.create().show();
    }

    private void showMessage(String message) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Billing callbacks report through this method; posting to the UI thread makes sure the
        // dialog is built there.
        activity.runOnUiThread(() -> showDialog(message));
    }

    // Privates
    private void onBackClicked(View view) {
        getParentFragmentManager().popBackStack();
    }

    private void onRestoreClick(View view) {
        // Like purchasing, restoring runs only when PremiumStatus reports 0.
        if (PremiumStatus.getInstance().getStatus(requireActivity()) == 0) {
            restorePurchases();
        }

    }

    // Lifecycle

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Attempt to connect the hosting context with the
        // interface to notify it of view interaction actions
        if (context instanceof HomeActivityInterface) {
            listener = (HomeActivityInterface) context;
        } else {
            // Failing fast here means listener is non-null for as long as the fragment is
            // attached.
            throw new RuntimeException(context.toString() +
                " must implement HomeActivityInterface");
        }
        super.onAttach(context);

        // Inventory.
        skuIds.add("lantazo_remove_ads");
        // Insertion order fixes the indices used by the click listener: remove ads is 0, this
        // product 1 and the lifelong product 2.
        skuIds.add("lantazo_premium");
        skuIds.add("lantazo_journey_partner");
    }

    @Override
    public void onDetach() {

        super.onDetach();
        // Dropped so the fragment holds no reference to the detached activity.
        listener = null;
    }

    @Override
    public void onResume() {
        // A new client is built and connected on every resume, which also refreshes the prices.
        super.onResume();
        // Billing Client Connection.
        startBillingConnection();
    }
}
