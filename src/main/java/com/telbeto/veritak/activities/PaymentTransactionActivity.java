/*
 * Hosts ShoppingBagFragment in a full-screen container under a styled toolbar. onCreate sets up
 * the toolbar, then the container, which immediately shows the fragment. The toolbar home button
 * does the same as the system back button.
 */
package com.telbeto.veritak.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.FrameLayout;

import com.telbeto.veritak.R;
import com.telbeto.veritak.activities.base.ReceiverBaseActivity;
import com.telbeto.veritak.core.DeviceRegistrationRequest;
import com.telbeto.veritak.fragments.ShoppingBagFragment;

public class PaymentTransactionActivity extends ReceiverBaseActivity {

    FrameLayout container;

    /**
     * Reads container's id, so container must already be assigned; setupContainer does that just
     * before calling here.
     */
    private void showFragment(Fragment fragment){
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        ft.replace(container.getId(), fragment);
        ft.commit();
    }

    private void setupToolbar(){

        Toolbar toolbar = (Toolbar)findViewById(R.id.pt_toolbar);
        setSupportActionBar(toolbar);

        // Guarded because getSupportActionBar can return null, for example when no toolbar was
        // set.
        if(getSupportActionBar() != null){
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        DeviceRegistrationRequest.applyToolbarBackground(toolbar);
        DeviceRegistrationRequest.applyBoldSecondaryText(findViewById(R.id.pt_toolbar_title));
        DeviceRegistrationRequest.tintNavigationIcon(toolbar);
    }

    private void setupContainer(){
        container = (FrameLayout) findViewById(R.id.pt_container);
        showFragment(new ShoppingBagFragment());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_transaction);

        setupToolbar();
        setupContainer();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()){

            case android.R.id.home:
                // Home goes through onBackPressed, so both exits behave the same.
                onBackPressed();
                break;

        }

        return super.onOptionsItemSelected(item);
    }
}
