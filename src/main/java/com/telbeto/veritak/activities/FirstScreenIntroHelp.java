/*
 * The intro slides (IntroPagerAdapter pages): registration step B, and Help from the home menu.
 * The button moves to the next slide and closes on the last; closing completes step B while the
 * device registration is still going on.
 */
package com.telbeto.veritak.activities;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.telbeto.veritak.R;
import com.telbeto.veritak.activities.base.ReceiverBaseActivity;
import com.telbeto.veritak.adapters.IntroPagerAdapter;
import com.telbeto.veritak.core.LKStorage;

public class FirstScreenIntroHelp extends ReceiverBaseActivity {
    ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_screen_intro_help);

        pager = (ViewPager) findViewById(R.id.fsih_pager);
        pager.setAdapter(new IntroPagerAdapter(getSupportFragmentManager(), this));

        findViewById(R.id.fsih_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pager.getCurrentItem() < pager.getAdapter().getCount() - 1)
                    pager.setCurrentItem(pager.getCurrentItem() + 1, true);
                else
                    onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        LKStorage storage = new LKStorage(this);
        if (!storage.isDeviceRegCompleted())
            storage.completeStep("B");
        super.onBackPressed();
    }
}
