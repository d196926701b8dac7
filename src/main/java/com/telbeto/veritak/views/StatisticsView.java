/*
 * Shows delivery statistics for one campaign in a slide-in panel. show() sends a statistics
 * request through the session, then reads the counts back from the local store and fills progress
 * bars. While no sent count is stored yet, it reloads every five seconds, up to ten times.
 * statsVisible and retryCount are shared between show(), hide(), reset() and the delayed retry
 * runnables, so a retry that fires after the panel is hidden does nothing. Tapping the panel hides
 * it.
 */
package com.telbeto.veritak.views;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.telbeto.veritak.R;
import com.telbeto.veritak.callbacks.ResultListener;
import com.telbeto.veritak.core.DeviceRegistrationRequest;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LocalDataStore;

public class StatisticsView {
	public Context context;
	public View view;

    ResultListener callback;

	/**
	 * Taken from the app-wide session when the object is built, so LKApp.instance must already
	 * exist at construction time.
	 */
	public DeviceRegistrationRequest settings = LKApp.instance.session;

	/**
	 * Counts delayed reloads since the last show(); loadStatistics stops retrying and shows a
	 * toast once it reaches 10.
	 */
	public int retryCount = 0;

	/**
	 * Read by the delayed retry runnable, so that a retry firing after hide() or reset() neither
	 * reloads nor shows a toast.
	 */
	public boolean statsVisible = false;

	/**
	 * campaignId selects the stored statistics row, while kastId is only sent in the request built
	 * by sendStatistics().
	 */
	public long campaignId;
	public long kastId;

	public Typeface iconFont;

	public StatisticsView(Context context, View view, long campaignId, long kastId) {
		// The context is cast to ResultListener, so a context that does not implement it fails
		// here with a ClassCastException.
		this(context, view, campaignId, kastId, (ResultListener)context);
	}

	/**
	 * For a host that takes no result (the channel statistics panel).
	 */
	protected StatisticsView(Context context, View view, long campaignId, long kastId, ResultListener callback) {
		this.context = context;
		this.callback = callback;
		this.view = view;
		this.campaignId = campaignId;
		this.kastId = kastId;
		iconFont = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
		setupListeners();
	}

	public void setupListeners() {
		// Tapping anywhere on the panel root hides it.
		view.findViewById(R.id.kaststatistics).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				hide();
			}
		});
	}

	/**
	 * pbtag 1 to 6 selects one bar, its percent label and its divider line; any other value
	 * changes nothing. The percent is rounded down by integer division: 7 delivered of 9 sent
	 * gives 700 / 9 = 77. A totalcount of zero would throw ArithmeticException, which is why
	 * loadStatistics only calls this when SentCount > 0.
	 */
	public void updateProgressBar(int pbtag, int totalcount, int currentcount, String progresstext, boolean animate) {
		switch (pbtag) {
			case 1:
				int progressvaluepb1	= currentcount*100/totalcount;

				((LKTextProgressBar)view.findViewById(R.id.ks_pb1)).setText(progresstext);

				if(animate) {
					animateProgress((LKTextProgressBar)view.findViewById(R.id.ks_pb1), progressvaluepb1);
				} else {
					((LKTextProgressBar)view.findViewById(R.id.ks_pb1)).setProgress(progressvaluepb1);
				}

				((TextView)view.findViewById(R.id.ks_pb1text)).setText(Integer.toString(progressvaluepb1)+"%");

				// The bar, its label and its divider are only made visible once a value has been
				// set.
				view.findViewById(R.id.ks_pb1).setVisibility(View.VISIBLE);
				view.findViewById(R.id.ks_pb1text).setVisibility(View.VISIBLE);
				view.findViewById(R.id.line1).setVisibility(View.VISIBLE);
				break;
			case 2:
				int progressvaluepb2	= currentcount*100/totalcount;

				((LKTextProgressBar)view.findViewById(R.id.ks_pb2)).setText(progresstext);

				if(animate) {
					animateProgress((LKTextProgressBar)view.findViewById(R.id.ks_pb2), progressvaluepb2);
				} else {
					((LKTextProgressBar)view.findViewById(R.id.ks_pb2)).setProgress(progressvaluepb2);
				}

				((TextView)view.findViewById(R.id.ks_pb2text)).setText(Integer.toString(progressvaluepb2)+"%");

				view.findViewById(R.id.ks_pb2).setVisibility(View.VISIBLE);
				view.findViewById(R.id.ks_pb2text).setVisibility(View.VISIBLE);
				view.findViewById(R.id.line2).setVisibility(View.VISIBLE);
				break;
			case 3:
				int progressvaluepb3	= currentcount*100/totalcount;

				((LKTextProgressBar)view.findViewById(R.id.ks_pb3)).setText(progresstext);

				if(animate) {
					animateProgress((LKTextProgressBar)view.findViewById(R.id.ks_pb3), progressvaluepb3);
				} else {
					((LKTextProgressBar)view.findViewById(R.id.ks_pb3)).setProgress(progressvaluepb3);
				}

				((TextView)view.findViewById(R.id.ks_pb3text)).setText(Integer.toString(progressvaluepb3)+"%");

				view.findViewById(R.id.ks_pb3).setVisibility(View.VISIBLE);
				view.findViewById(R.id.ks_pb3text).setVisibility(View.VISIBLE);
				view.findViewById(R.id.line3).setVisibility(View.VISIBLE);
				break;
			case 4:
				int progressvaluepb4	= currentcount*100/totalcount;

				((LKTextProgressBar)view.findViewById(R.id.ks_pb4)).setText(progresstext);

				if(animate) {
					animateProgress((LKTextProgressBar)view.findViewById(R.id.ks_pb4), progressvaluepb4);
				} else {
					((LKTextProgressBar)view.findViewById(R.id.ks_pb4)).setProgress(progressvaluepb4);
				}

				((TextView)view.findViewById(R.id.ks_pb4text)).setText(Integer.toString(progressvaluepb4)+"%");

				view.findViewById(R.id.ks_pb4).setVisibility(View.VISIBLE);
				view.findViewById(R.id.ks_pb4text).setVisibility(View.VISIBLE);
				view.findViewById(R.id.line4).setVisibility(View.VISIBLE);
				break;
			case 5:
				int progressvaluepb5	= currentcount*100/totalcount;

				((LKTextProgressBar)view.findViewById(R.id.ks_pb5)).setText(progresstext);

				if(animate) {
					animateProgress((LKTextProgressBar)view.findViewById(R.id.ks_pb5), progressvaluepb5);
				} else {
					((LKTextProgressBar)view.findViewById(R.id.ks_pb5)).setProgress(progressvaluepb5);
				}

				((TextView)view.findViewById(R.id.ks_pb5text)).setText(Integer.toString(progressvaluepb5)+"%");

				view.findViewById(R.id.ks_pb5).setVisibility(View.VISIBLE);
				view.findViewById(R.id.ks_pb5text).setVisibility(View.VISIBLE);
				view.findViewById(R.id.line5).setVisibility(View.VISIBLE);
				break;
			case 6:
				int progressvaluepb6	= currentcount*100/totalcount;

				((LKTextProgressBar)view.findViewById(R.id.ks_pb6)).setText(progresstext);

				if(animate) {
					animateProgress((LKTextProgressBar)view.findViewById(R.id.ks_pb6), progressvaluepb6);
				} else {
					((LKTextProgressBar)view.findViewById(R.id.ks_pb6)).setProgress(progressvaluepb6);
				}

				((TextView)view.findViewById(R.id.ks_pb6text)).setText(Integer.toString(progressvaluepb6)+"%");

				view.findViewById(R.id.ks_pb6).setVisibility(View.VISIBLE);
				view.findViewById(R.id.ks_pb6text).setVisibility(View.VISIBLE);
				view.findViewById(R.id.line6).setVisibility(View.VISIBLE);
				break;
			default:
				break;
		}
	}

	/**
	 * The timer runs for percent × 50 ms with 1 ms ticks, and each tick adds 2. Updates stop once
	 * progress passes percent, so the last value drawn is the largest even number not above it:
	 * for 77 the bar ends at 76.
	 */
	public void animateProgress(final LKTextProgressBar bar, final int percent) {
		new CountDownTimer(percent * 50, 1) {
			int progress = 0;

			@Override
			public void onTick(long millisRemaining) {
				progress += 2;

				if(progress > percent) {
					return;
				}

				// The runnable reads the progress field when it runs, not when it is posted, so it
				// may draw a value later than the one from this tick.
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						bar.setProgress(progress);
					}
				});
			}

			@Override
			public void onFinish() {}
		}.start();
	}

	/**
	 * Only SentCount, DeliveredCount and ReadCount from the first row are used. The other four
	 * reads discard their values but still throw IllegalArgumentException if one of those columns
	 * is missing.
	 */
	public void loadStatistics(boolean firsttime) {
		Cursor c = readStatistics();

		// An empty cursor changes nothing and schedules no retry; the cursor is still closed
		// below.
		if(c.getCount()>0) {
			c.moveToFirst();

			int SentCount						= c.getInt(c.getColumnIndexOrThrow("SentCount"));
			int DeliveredCount					= c.getInt(c.getColumnIndexOrThrow("DeliveredCount"));
			int ReadCount						= c.getInt(c.getColumnIndexOrThrow("ReadCount"));
			c.getInt(c.getColumnIndexOrThrow("CallBackCount"));
			c.getInt(c.getColumnIndexOrThrow("LocationViewCount"));
			c.getInt(c.getColumnIndexOrThrow("URLViewCount"));
			c.getInt(c.getColumnIndexOrThrow("MediaPlayedCount"));

			// SentCount is the denominator for both bars. A zero count is treated as "results not
			// stored yet" and takes the retry path.
			if(SentCount>0) {
				view.findViewById(R.id.ks_progress).setVisibility(View.GONE);

				((TextView)view.findViewById(R.id.ks_sentcount)).setText(context.getResources().getString(R.string.sent)+" : "+Integer.toString(SentCount));
				view.findViewById(R.id.line0).setVisibility(View.VISIBLE);

				// Bar 1 shows delivered out of sent and bar 2 shows read out of sent. Only the
				// first load animates; retries set the values directly.
				updateProgressBar(1, SentCount, DeliveredCount, context.getResources().getString(R.string.read)+" : "+Integer.toString(DeliveredCount), firsttime);
				updateProgressBar(2, SentCount, ReadCount, context.getResources().getString(R.string.ack)+" : "+Integer.toString(ReadCount), firsttime);
			} else {
				// With a 5 s delay per retry, the spinner stays up for about 50 s before the
				// failure toast.
				if(retryCount < 10) {
					view.findViewById(R.id.ks_progress).setVisibility(View.VISIBLE);

					retryLoad();
				} else {
					view.findViewById(R.id.ks_progress).setVisibility(View.GONE);

					settings.showToast(context.getString(R.string.toast_statunable), Toast.LENGTH_SHORT);
				}
			}
		}

		c.close();
	}

	protected Cursor readStatistics() {
		return new LocalDataStore(context).getKastStatistics(campaignId);
	}

	/**
	 * After 5000 ms there are three outcomes. If the device is online and the panel is still
	 * visible, the retry count goes up and the statistics reload without animation. If the device
	 * is offline but the panel is visible, the spinner is hidden and a toast is shown, without
	 * counting a retry. If the panel is hidden, nothing happens.
	 */
	public void retryLoad() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if(settings.isNetworkConnected() && statsVisible) {
					retryCount++;

					loadStatistics(false);
				} else if(statsVisible) {
					view.findViewById(R.id.ks_progress).setVisibility(View.GONE);

					settings.showToast(context.getString(R.string.toast_statunable), Toast.LENGTH_SHORT);
				}
			}
		}, 5000);
	}

	/**
	 * The request is sent before the local store is read, so the first load may see old or empty
	 * counts, and the retry loop then picks up the answer. The retry count is reset here, so each
	 * opening gets the full number of retries.
	 */
	public void show() {
		// Must be set before loadStatistics, because any retry it schedules checks this flag.
		statsVisible = true;

		retryCount = 0;

		sendStatistics();

		loadStatistics(true);

		view.findViewById(R.id.kaststatistics).setVisibility(View.VISIBLE);
		
		AnimationSet set = (AnimationSet) AnimationUtils.loadAnimation(context, R.anim.statisticsup);
        view.findViewById(R.id.kaststatistics).setAnimation(set);
	}

	/**
	 * The slide-down animation is attached before the view becomes invisible, and
	 * clearAnimationDelayed removes it 400 ms later.
	 */
	public void hide() {
		AnimationSet set = (AnimationSet) AnimationUtils.loadAnimation(context, R.anim.statisticsdown);
        view.findViewById(R.id.kaststatistics).setAnimation(set);

		view.findViewById(R.id.kaststatistics).setVisibility(View.INVISIBLE);

		statsVisible = false;

		clearAnimationDelayed();
	}

	/**
	 * Hides the panel at once with no animation and stops any pending retry from acting.
	 */
	public void reset() {
		view.findViewById(R.id.kaststatistics).clearAnimation();
		view.findViewById(R.id.kaststatistics).setVisibility(View.INVISIBLE);

		statsVisible = false;
	}

	public void sendStatistics() {
		// The message type 12 appears both in the XML body and as the second argument to
		// sendAckRequest.
		String xmlstring	= "<lkkast><mtype>12</mtype><deviceid>"+settings.deviceId+"</deviceid><kastid>"+kastId+"</kastid></lkkast>";

		settings.sendAckRequest(xmlstring, 12, "KAST_STAT", true, "");
	}

	public void clearAnimationDelayed() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				view.findViewById(R.id.kaststatistics).clearAnimation();
			}
		}, 400);
	}
}
