/*
 * Shows a swipeable pager of channel search results that opens at the tapped position, with an
 * optional button to share the current channel as a text link. onCreate reads the result list, the
 * server channel ID and the start position from the launching intent and hands them to the pager
 * adapter. Leaving by back or by the home arrow returns result code 1 with the extras bundle and
 * the requestFrom value. Both exits are held back while LKApp.requestInProgress is set.
 */
package com.telbeto.veritak.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.telbeto.veritak.R;
import com.telbeto.veritak.activities.base.ReceiverBaseActivity;
import com.telbeto.veritak.adapters.TextSearchPagerAdapter;
import com.telbeto.veritak.core.DeviceRegistrationRequest;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.models.ContactDetails;
import com.telbeto.veritak.views.LKViewPager;

import java.util.ArrayList;

public class SubscribeActivity extends ReceiverBaseActivity {
    TextSearchPagerAdapter pagerAdapter;
    LKViewPager viewPager;
    ArrayList<ContactDetails> results;
    /**
     * Created empty in onCreate and copied whole into the result intent by finishWithResult.
     */
    public Bundle extras;
    public String requestFrom;
    Typeface iconTypeface;
    public String title = "";
    /**
     * Read from the application object when the activity is constructed, so LKApp.instance must already
     * exist by then.
     */
    public DeviceRegistrationRequest deviceRequest = LKApp.instance.session;

    public void setupShareButton() {
        Button btn = findViewById(R.id.a_cv_share_button);
        btn.setTypeface(iconTypeface);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareChannel();
            }
        });
    }

    /**
     * Uses the pager's current page as an index into results, so pager pages and list entries must
     * stay in the same order. The link is the configured deep-link prefix followed directly by the
     * channel's handle, sent as plain text through the system chooser.
     */
    void shareChannel() {
        ContactDetails contactDetails = results.get(viewPager.getCurrentItem());
        String filterStr = "Have you subscribed to '" + contactDetails.name + "' channel on " + deviceRequest.appName + " yet?";
        String textToShare = filterStr + "\n\n" + "Tap here to subscribe " + getString(R.string.config_deeplinkurl) + "" + contactDetails.handle;

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, "Share using"));
    }

    /**
     * Every normal exit returns result code 1, and requestFrom is echoed back unchanged alongside
     * the extras.
     */
    public void finishWithResult() {
        Intent data = new Intent();
        data.putExtras(extras);
        data.putExtra("requestFrom", requestFrom);
        setResult(1,
                data);
        finish();
    }

    @Override
    public void onBackPressed() {
        // While a request is running, back only shows a wait message, and that toast is cancelled
        // after 500 ms.
        if (!LKApp.requestInProgress)
            finishWithResult();
        else {
            final Toast toast = Toast.makeText(this, "Your request is in progress, please wait.", Toast.LENGTH_SHORT);
            toast.show();
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    toast.cancel();
                }
            }, 500);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        extras = new Bundle();
        setContentView(R.layout.activity_subscribe);
        iconTypeface = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");
        Intent i_ntent = getIntent();
        long channelID = i_ntent.getLongExtra("serverChannelID", 0);
        int position = i_ntent.getIntExtra("position", 0);
        requestFrom = i_ntent.getStringExtra("requestFrom");
        // The toolbar title shows the requestFrom string, not a channel name, and the action bar's
        // own title is blanked below so only the custom text view shows text.
        title = requestFrom;

        results = (ArrayList<ContactDetails>) i_ntent.getSerializableExtra("SearchArrayList");

        viewPager = findViewById(R.id.a_Subscribe_pager);
        pagerAdapter = new TextSearchPagerAdapter(getSupportFragmentManager(), this, results, channelID, position);

        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(position, true);

        Toolbar toolbar = findViewById(R.id.a_subscribe_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
        DeviceRegistrationRequest.applyToolbarBackground(toolbar);
        DeviceRegistrationRequest.tintNavigationIcon(toolbar);
        DeviceRegistrationRequest.applyBoldSecondaryText(findViewById(R.id.a_cv_toolbar_title));
        DeviceRegistrationRequest.applyStyle(findViewById(R.id.a_cv_share_button), 3);

        deviceRequest.setStatusBarColorBlack(this);


        Button btn = findViewById(R.id.a_cv_share_button);
        btn.setTypeface(iconTypeface);

        TextView textView = findViewById(R.id.a_cv_toolbar_title);
        textView.setText(title);

        // The share button is shown and wired only when the config string is exactly "1"; any
        // other value hides it.
        if (getString(R.string.config_enablechannelshare).equals("1")) {
            findViewById(R.id.a_cv_share_button).setVisibility(View.VISIBLE);
            setupShareButton();
        } else
            findViewById(R.id.a_cv_share_button).setVisibility(View.GONE);


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_settings:
                return super.onOptionsItemSelected(item);
            case android.R.id.home:
                if (LKApp.requestInProgress) {
                    final Toast toast = Toast.makeText(this, "Your request is in progress, please wait.", Toast.LENGTH_SHORT);
                    toast.show();
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            toast.cancel();
                        }
                    }, 500);
                    // Returning false reports the home tap as not handled while the request is
                    // still running.
                    return false;
                } else
                    finishWithResult();
            // There is no break after finishWithResult, so the home case falls through here and
            // returns the superclass result.
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
