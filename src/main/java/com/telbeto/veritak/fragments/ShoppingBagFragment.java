/*
 * Shows the stored shopping bag as a list and sends its contents to a payment screen. onCreateView
 * inflates the layout and calls setupViews, which reads cart rows from LocalDataStore, fills a
 * CartAdapter and shows the pay row with the bag's formatted total only while items remain.
 * shoppingBagId, taken from the first stored row, is shared by the total display, the transaction
 * record and the amount lookup on payment. Tapping pay records a new transaction id on the bag,
 * builds a JSON item list and starts PaymentGatewayActivity with request code 301.
 * onActivityResult turns the returned paymentStatus into a toast, a status dialog or leaving the
 * screen.
 */
package com.telbeto.veritak.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.telbeto.veritak.R;
import com.telbeto.veritak.activities.PaymentGatewayActivity;
import com.telbeto.veritak.adapters.CartAdapter;
import com.telbeto.veritak.core.DeviceRegistrationRequest;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LocalDataStore;
import com.telbeto.veritak.models.CartItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShoppingBagFragment extends Fragment {

    View rootView;
    ListView transactionList;
    CartAdapter adapter;
    /**
     * Stays 0 until loadShoppingBagItems finds a row; the total text and the pay handler both look
     * the bag up by this id.
     */
    long shoppingBagId = 0;

    private void setupViews() {
        transactionList = (ListView) rootView.findViewById(R.id.transaction_list);
        // The list shows the layout's android.R.id.empty view by itself whenever the adapter has
        // no rows.
        transactionList.setEmptyView(rootView.findViewById(android.R.id.empty));

        DeviceRegistrationRequest.applyStyle(rootView.findViewById(R.id.btn_pay), 3);

        ArrayList<CartItem> cartItems = loadShoppingBagItems();
        // The adapter reports whether any items remain after a change, so removing the last item
        // hides the pay row.
        adapter = new CartAdapter(getActivity(), cartItems, new CartAdapter.OnCartChangedListener() {
            @Override
            public void onCartChanged(boolean itemsLeft) {
                setPayButtonVisible(itemsLeft);
            }
        });
        transactionList.setAdapter(adapter);

        // Sets the starting state from the loaded list; for example zero rows hides the pay row
        // and skips the total lookup.
        setPayButtonVisible(cartItems.size() > 0);
        rootView.findViewById(R.id.btn_pay).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String amountCurrency = new LocalDataStore(getActivity()).getFormattedAmount(shoppingBagId, true);
                // Expects the formatted amount as "value currency" separated by a space, e.g.
                // "12.50 USD" splits into "12.50" and "USD"; without a space index 1 does not
                // exist and the split throws.
                String amount = amountCurrency.split(" ")[0];
                String currency = amountCurrency.split(" ")[1];

                String lkTransactionId = DeviceRegistrationRequest.generateRandomId();
                // Rereads the store at click time rather than using the adapter's list, so the
                // JSON matches what is stored.
                String items = buildItemJson(loadShoppingBagItems());

                // save the transaction
                new LocalDataStore(getActivity()).setPaymentTransactionId(shoppingBagId, lkTransactionId);

                // open the payment gateway
                Bundle bundle = new Bundle();
                bundle.putString("lkTransId", lkTransactionId);
                bundle.putString("amount", amount);
                bundle.putString("currency", currency);
                bundle.putInt("paymentType", 3);
                bundle.putString("itemJsonArray", items);
                Intent intent = new Intent(getActivity(), PaymentGatewayActivity.class);
                intent.putExtra("paymentBundle", bundle);
                // 301 is the request code that onActivityResult matches to read the payment
                // outcome.
                startActivityForResult(intent, 301);
            }
        });
    }

    /**
     * The OK button has no listener, so tapping it only dismisses the dialog.
     */
    private void showStatusDialog(String messages) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        dialogBuilder.setTitle("Status");
        dialogBuilder.setMessage(messages);
        dialogBuilder.setPositiveButton("OK", null);
        dialogBuilder.create().show();
    }

    /**
     * Builds one CartItem per stored row, looking each column up by name, and takes shoppingBagId
     * from the first row. An empty cursor returns an empty list and leaves shoppingBagId
     * unchanged.
     */
    private ArrayList<CartItem> loadShoppingBagItems() {
        ArrayList<CartItem> cartItems = new ArrayList<CartItem>();
        Cursor cartItemCursor = new LocalDataStore(LKApp.instance).getShoppingBag();
        // moveToFirst is false on an empty cursor, which skips the do-while that would otherwise
        // read a missing row.
        if (cartItemCursor.moveToFirst()) {
            shoppingBagId = cartItemCursor.getLong(cartItemCursor
                    .getColumnIndex("ShoppingBagId"));
            do {
                cartItems.add(new CartItem(cartItemCursor.getLong(cartItemCursor
                        .getColumnIndex("_id")), cartItemCursor
                        .getLong(cartItemCursor.getColumnIndex("ShoppingBagId")),
                        cartItemCursor.getString(cartItemCursor
                                .getColumnIndex("ItemCode")), cartItemCursor
                        .getString(cartItemCursor
                                .getColumnIndex("ItemDescription")),
                        cartItemCursor.getString(cartItemCursor
                                .getColumnIndex("AddedDate")), cartItemCursor
                        .getInt(cartItemCursor.getColumnIndex("Quantity")),
                        cartItemCursor.getString(cartItemCursor
                                .getColumnIndex("Amount")), cartItemCursor
                        .getInt(cartItemCursor.getColumnIndex("Status")),
                        cartItemCursor.getString(cartItemCursor
                                .getColumnIndex("Currency"))));
                cartItemCursor.moveToNext();
            } while (cartItemCursor.isAfterLast() == false);
        }
        // Closed on both the empty and the filled path once every row has been copied out.
        cartItemCursor.close();
        return cartItems;
    }

    /**
     * Turns each item into an object whose totalamount is amount times quantity, e.g. "2.50" and 3
     * give "7.5"; the amount must parse as a double. If a put fails, the object keeps the keys set
     * before it and is still added.
     */
    public String buildItemJson(ArrayList<CartItem> items) {
        JSONArray itemList = new JSONArray();
        JSONObject itemObj;
        for (CartItem item : items) {
            itemObj = new JSONObject();
            try {
                itemObj.put("amount", item.amount);
                itemObj.put("quantity", item.quantity);
                itemObj.put("itemcode", item.itemCode);
                itemObj.put("currency", item.currency);
                itemObj.put("productdesc", item.description);
                itemObj.put("dateadded", item.addedDate);
                itemObj.put("totalamount", String.valueOf(Double.parseDouble(item.amount) * item.quantity));
            } catch (JSONException e) {
            }
            itemList.put(itemObj);
        }
        return itemList.toString();
    }

    /**
     * Reads the bag's formatted total from the store each time the row is shown, so it reflects
     * the current shoppingBagId.
     */
    public void setPayButtonVisible(boolean show) {
        if (show) {
            rootView.findViewById(R.id.rl_pay_btn).setVisibility(View.VISIBLE);
            ((TextView) rootView.findViewById(R.id.tp_amount)).setText(new LocalDataStore(getActivity())
                    .getFormattedAmount(shoppingBagId, true));
        } else {
            rootView.findViewById(R.id.rl_pay_btn).setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 301 is acted on; any other code falls through to the empty default.
        switch (requestCode) {

            case 301:
                // A missing paymentStatus reads as 0 and lands in the default branch with the
                // failure toast; status 1 means success and status 3 shows the returned message.
                switch (data.getIntExtra("paymentStatus", 0)) {
                    case 1:
                        LKApp.instance.session.showToast("Payment Successful.", 0);
                        // Leaves this screen once the payment succeeds.
                        getActivity().onBackPressed();
                        break;
                    case 3:
                        showStatusDialog(data.getStringExtra("statusMessage"));
                        break;
                    default:
                        LKApp.instance.session.showToast("Payment Unsuccessful", 0);
                        break;
                }

                break;

            default:
                break;
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated before setupViews, which looks every view up through rootView.
        rootView = inflater.inflate(R.layout.fragment_shopping_bag, container,
                false);
        setupViews();
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}
