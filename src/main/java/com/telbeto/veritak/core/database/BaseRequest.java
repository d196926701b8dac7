/*
 * Holds the device's registration and session settings in memory and gives request subclasses a
 * set of shared helpers. A subclass supplies the URL, tag and API key. registerDevice sends the
 * registration through HttpRequest, and onResult writes the returned settings into LocalDataStore
 * through saveDeviceSettings. loadSettingsFromDb then copies the settings row and the profile back
 * into the public fields, so those fields hold server values only after it has run. Acks are
 * stored first and then sent over ConnectionHolder; one static main-thread timer, shared by all
 * instances, broadcasts a lost-connection intent when no ack comes back within 20 seconds. Static
 * helpers paint views with colors from ServerConfig, and the rest reports network state, formats
 * UTC timestamps, builds device-info XML and starts or stops LimeKastService.
 */
package com.telbeto.veritak.core.database;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.CompoundButtonCompat;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.telbeto.veritak.R;
import com.telbeto.veritak.core.ConnectionHolder;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LKStorage;
import com.telbeto.veritak.core.LimeKastService;
import com.telbeto.veritak.core.LocalDataStore;
import com.telbeto.veritak.core.ServerConfig;
import com.telbeto.veritak.network.callback.RequestCallback;
import com.telbeto.veritak.network.request.HttpRequest;
import com.telbeto.veritak.models.Contact2;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.firebase.iid.FirebaseInstanceId;
import com.loopj.android.http.RequestParams;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseRequest implements RequestCallback {
	/**
	 * The config holds colors as bare hex, so "#" is put in front: "FF0000" becomes "#FF0000".
	 * Color.parseColor throws IllegalArgumentException for a string it cannot parse, and every
	 * styling helper below that reads ServerConfig colors fails the same way.
	 */
	public static ColorDrawable toColorDrawable(String styleName) {
		return new ColorDrawable(Color.parseColor("#" + styleName));
	}

	public static void applyToolbarBackground(Toolbar toolbar) {

		// setBackground exists only from API 16. Older releases have just the deprecated
		// setBackgroundDrawable, so both branches are kept.
		if (Build.VERSION.SDK_INT >= 16) {
			toolbar.setBackground(toColorDrawable(ServerConfig.navBgColor));
		} else {
			toolbar.setBackgroundDrawable(toColorDrawable(ServerConfig.navBgColor));
		}

	}

	/**
	 * The view must be a TextView or a subclass, or the cast throws ClassCastException. Bold is
	 * applied on top of the view's current typeface, so its font family stays as it is.
	 */
	public static void applyBoldSecondaryText(View view) {
		((TextView) view).setTextColor(Color.parseColor("#"
				+ ServerConfig.navTextColor));
		((TextView) view).setTypeface(
				((TextView) view).getTypeface(), Typeface.BOLD);
	}

	/**
	 * Works like applyBoldSecondaryText, but takes the navigation icon color instead of the
	 * navigation text color.
	 */
	public static void applyAccentText(View view) {
		((TextView) view).setTextColor(Color.parseColor("#"
				+ ServerConfig.navIconColor));
		((TextView) view).setTypeface(
				((TextView) view).getTypeface(), Typeface.BOLD);
	}

	public static void tintOverflowIcon(Toolbar toolbar) {
		// When the toolbar has no overflow icon, nothing is changed.
		Drawable drawable = toolbar.getOverflowIcon();
		if (drawable != null) {
			// Wrapping lets DrawableCompat apply a tint on every API level. mutate gives this
			// drawable its own state, so the tint does not spread to other views that share the
			// same drawable resource.
			drawable = DrawableCompat.wrap(drawable);
			DrawableCompat.setTint(drawable.mutate(), Color.parseColor("#"
					+ ServerConfig.navTextColor));
			toolbar.setOverflowIcon(drawable);
		}
	}

	public static void tintNavigationIcon(Toolbar toolbar) {
		// Same wrap, mutate and tint steps as tintOverflowIcon, applied to the navigation icon; a
		// null icon is left alone.
		Drawable drawable = toolbar.getNavigationIcon();
		if (drawable != null) {
			drawable = DrawableCompat.wrap(drawable);
			DrawableCompat.setTint(drawable.mutate(), Color.parseColor("#"
					+ ServerConfig.navTextColor));
			toolbar.setNavigationIcon(drawable);
		}
	}

	/**
	 * elementType picks how the theme color is used. 1 sets the text color. 2 and 8 set a solid
	 * background, and 2 also sets the button text color. 3 fills and strokes a shape background
	 * and uses bold button text. 4 filters the existing background. 5 strokes it only. 6 colors
	 * tabs, 7 tints a checkbox, and 9 builds a state background. Any other value does nothing.
	 * Each case casts the view to the type it needs, so a view of the wrong kind throws
	 * ClassCastException.
	 */
	public static void applyStyle(View view, int elementType) {
		switch (elementType) {
			case 1:
				((TextView) view).setTextColor(Color.parseColor("#" + ServerConfig.appThemeColor));
				break;
			case 2:
				if (Build.VERSION.SDK_INT >= 16) {
					view.setBackground(toColorDrawable(ServerConfig.appThemeColor));
				} else {
					view.setBackgroundDrawable(toColorDrawable(ServerConfig.appThemeColor));
				}
				((TextView) view).setTextColor(Color.parseColor("#" + ServerConfig.buttonTextColor));
				break;
			// getCurrent returns the drawable that is active now, so this works for a plain
			// GradientDrawable and for a selector whose current item is one. The change reaches
			// only that item, and the stroke is 1 pixel wide.
			case 3:
				((GradientDrawable) view.getBackground().getCurrent()).setColor(Color.parseColor("#" + ServerConfig.appThemeColor));
				((GradientDrawable) view.getBackground().getCurrent()).setStroke(1, Color.parseColor("#" + ServerConfig.appThemeColor));
				((TextView) view).setTextColor(Color.parseColor("#" + ServerConfig.buttonTextColor));
				((TextView) view).setTypeface(((TextView) view).getTypeface(), Typeface.BOLD);
				break;
			case 4:
				// mutate keeps the filter from reaching other views that share the background.
				// SRC_ATOP keeps the background's alpha, so its shape stays and its colors are
				// replaced.
				view.getBackground().mutate().setColorFilter(Color.parseColor("#" + ServerConfig.appThemeColor), PorterDuff.Mode.SRC_ATOP);
				break;
			case 5:
				((GradientDrawable) view.getBackground().getCurrent()).setStroke(1, Color.parseColor("#" + ServerConfig.appThemeColor));
				break;
			// The indicator and the selected tab's text use the theme color, and unselected tab
			// text is white.
			case 6:
				((TabLayout) view).setSelectedTabIndicatorColor(Color.parseColor('#' + ServerConfig.appThemeColor));
				((TabLayout) view).setTabTextColors(Color.WHITE, Color.parseColor('#' + ServerConfig.appThemeColor));
				break;
			case 7:
				// CheckBox.setButtonTintList exists only from API 21, so older releases go through
				// CompoundButtonCompat.
				if (Build.VERSION.SDK_INT < 21)
					CompoundButtonCompat.setButtonTintList(((CheckBox) view), ColorStateList.valueOf(Color.parseColor("#" + ServerConfig.appThemeColor)));
				else
					((CheckBox) view).setButtonTintList(ColorStateList.valueOf(Color.parseColor("#" + ServerConfig.appThemeColor)));
				break;
			case 8:
				if (Build.VERSION.SDK_INT >= 16) {
					view.setBackground(toColorDrawable(ServerConfig.appThemeColor));
				} else {
					view.setBackgroundDrawable(toColorDrawable(ServerConfig.appThemeColor));
				}
				break;
			case 9:
				// StateListDrawable uses the first entry whose states match, in the order they
				// were added. The empty state set matches everything, so it must stay last as the
				// fallback; placed earlier it would hide the pressed, focused and selected colors.
				StateListDrawable states = new StateListDrawable();
				states.addState(new int[]{android.R.attr.state_pressed},
						new ColorDrawable(Color.parseColor("#" + ServerConfig.appThemeColor)));
				states.addState(new int[]{android.R.attr.state_focused},
						new ColorDrawable(Color.parseColor("#" + ServerConfig.appThemeColor)));
				states.addState(new int[]{android.R.attr.state_selected},
						new ColorDrawable(Color.parseColor("#" + ServerConfig.appThemeColor)));
				states.addState(new int[]{},
						new ColorDrawable(LKApp.instance.getResources().getColor(R.color.bottom_bar_icon_color)));
				view.setBackgroundDrawable(states);
				break;
		}
	}

	/**
	 * The public fields below mirror columns of the settings row that loadSettingsFromDb reads.
	 * Until a row is found they keep the defaults set in the constructor, or stay null or zero
	 * where the constructor sets none.
	 */
	public String userEmail;
	public long userAppRole;
	public String urlEmailRegistration;
	public String urlEmailVerification;
	public boolean isEmailVerificationMandatory;
	public boolean isEmailVerified;
	/**
	 * Filled from the column that saveDeviceSettings writes from the response's "status" value,
	 * which becomes 0 when the key is absent.
	 */
	public int deviceRegistrationStatus;
	public String deviceRegStatusMsg;

	public boolean hasAppRoles;
	public String urlAppRoleUpdate;
	public int minAppVersion, currentAppVersion, appUpdateType;
	public String webPwd, webUserId, xmppDeliveryAckUserId, xmppReadAckUserId, xmppCallBackAckUserId,
			xmppLocationClickAckUserId, xmppSystemAckUserId, xmppSourceClickAckUserId, minAppVersionExpiryDate, urlAppUpgrade, appUpdateInfo;
	public String urlSearch, urlSubscribe, urlUnSubscribe, serverDeviceId, urlPollSubmit, urlLocationUpdate,
			urlMobileVerification, locationUpdatedOn, urlMobileSendToServer, urlMobileSendCodeToServer,
			xmppServerDomain, urlSpecialChannel, urlChannelCategory, urlNewKast, urlNewPoll, profilePhotoMPath, profilePhotoUrl, chatMediaUrl, profilePhotoUrlUpload;
	/**
	 * Stored as integer flags and read with getInt, unlike the boolean flags next to them, which
	 * are compared with 1 while loading.
	 */
	public int xmppServerPort, xmppXslRequired, isLocationVerified, channelSearchMethod;
	public boolean isMobileVerificationMandatory, isLocationVerificationMandatory;
	public String jsClintUrl, jsMobileClintVersion, firstName, lastName, channelSubscribersUrl;														public boolean jsAvailableOffline;

	/**
	 * The row id that insertChannel returns for the master channel created during registration.
	 */
	public long systemChannelId;
	public String appCode, appName, appVersion;
	public String locationLat, locationLong;
	/**
	 * Used for resources, for each new LocalDataStore and for system services.
	 * requestLocationSettings casts it to Activity when the user must resolve location settings.
	 */
	private Context context;
	public String deviceBlockInfo;
	public String deviceId, mobileNumber, fcmToken, xmppUserId, xmppPassword, xmppServer;
	/**
	 * Set by setAppUserName or from the AppUserName column. getDisplayName falls back to it.
	 */
	private String appUserName;
	public String deviceKey;
	public int isMobileVerified;
	public Contact2 contact;
	/**
	 * Integer on/off flags. The constructor sets receiveMessages, sendMessages and
	 * accessWebservices to 1 and the rest to 0. sendAckRequest checks
	 * LKApp.instance.session.sendMessages, not this instance's field.
	 */
	public int receiveMessages, sendMessages, accessWebservices, downloadMediaOnWifi, isIntroEscaped, showCatSearch;
	/**
	 * registerDevice sets this flag and LKApp.isConnecting to true; no code in this class sets
	 * either back.
	 */
	public boolean isConnecting;
	public boolean isAppMuted;
	public boolean isNotificationEnabled;
	/**
	 * Static, so there is at most one pending ack timeout across all instances. sendAckRequest
	 * arms it; the ack callback and the timer itself clear it.
	 */
	static Handler pendingHandler = null;
	/**
	 * Set by registerDevice. onResult checks it for null before use; onError calls it without a
	 * check.
	 */
	protected StatusListener statusListener;
	// Update check read by BaseStorage.isConfigComplete: the server's last received location update
	// ("yyyy-MM-dd HH:mm:ss", "" when none) against the local one; off (0) until enabled.
	public int updateCheckEnabled = 0;
	public String lastReceivedUpdate = "";
	/**
	 * Sets up defaults so the instance can be used before loadSettingsFromDb runs. It reads the
	 * app code, the app name and the channel search method from string resources; Integer.parseInt
	 * throws NumberFormatException if the configured search method is not an integer.
	 */
	public BaseRequest(Context context) {
		this.statusListener = null;
		this.deviceKey = null;
		this.deviceId = null;
		this.fcmToken = null;
		this.appUserName = "";
		this.isMobileVerified = 0;
		this.mobileNumber = "";
		this.urlSearch = null;
		this.urlSubscribe = null;
		this.urlUnSubscribe = null;
		this.xmppServer = null;
		this.xmppUserId = "";
		this.xmppPassword = "";
		this.urlAppRoleUpdate = null;
		this.xmppDeliveryAckUserId = null;
		this.xmppReadAckUserId = null;
		this.xmppCallBackAckUserId = null;
		this.xmppLocationClickAckUserId = null;
		this.xmppSourceClickAckUserId = null;
		this.xmppSystemAckUserId = null;

		this.receiveMessages = 1;
		this.sendMessages = 1;
		this.accessWebservices = 1;
		this.downloadMediaOnWifi = 0;
		this.isConnecting = false;
		this.isIntroEscaped = 0;
		this.showCatSearch = 0;
		this.isAppMuted = false;
		this.isNotificationEnabled = true;

		this.jsClintUrl = "";
		this.jsMobileClintVersion = "0";
		this.jsAvailableOffline = false;
		this.contact = null;
		this.isEmailVerificationMandatory = false;
		this.isMobileVerificationMandatory = false;
		this.isLocationVerificationMandatory = false;
		this.isEmailVerified = false;

		this.deviceRegistrationStatus = 0;
		this.deviceRegStatusMsg = "";
		this.hasAppRoles = false;

		this.context = context;
		this.appCode = context.getResources().getString(R.string.config_appcode);
		this.appName = context.getResources().getString(R.string.config_appname);
		this.appVersion = "3.57";
		this.channelSearchMethod = Integer.parseInt(context.getResources().getString(R.string.config_channelsearchmethod));

	}

	/**
	 * Supplied by each subclass. registerDevice passes the three values straight to HttpRequest.
	 */
	protected abstract String getUrl();

	protected abstract String getTag();

	protected abstract String getApiKey();

	public void setAutoOrientation(Activity activity, boolean setorientation) {
		// true locks the screen to the sensor variant of its current orientation, so it can flip
		// 180 degrees but not switch between portrait and landscape. false hands control back to
		// the user's setting.
		if (setorientation) {
			if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				// code for landscape mode
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			} else {
				// code for portrait mode
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			}
		} else {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		}
	}

	public void setAppUserName(String username) {
		this.appUserName = username;
	}

	public void setStatusBarColorBlack(Activity activity) {
		// Post Lollipop
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = activity.getWindow();
			// The window must draw system bar backgrounds and must not have translucent status
			// set, or setStatusBarColor has no visible effect. Below Lollipop nothing changes.
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor
					(activity.getResources().getColor(R.color.black));
		}
	}

	public void loadSettingsFromDb() {
		// Only the first settings row is read, and an empty table leaves every field as it was.
		// getColumnIndexOrThrow throws IllegalArgumentException when a column is missing, while
		// the columns read through getColumnIndex do not throw at the index lookup.
		LocalDataStore locStore = new LocalDataStore(context);
		Cursor c;
		c = locStore.getSettingsCursor();
		if (c.getCount() != 0) {
			c.moveToFirst();

			this.deviceId = c.getString(c.getColumnIndexOrThrow("DeviceID"));
			this.deviceKey = c.getString(c.getColumnIndexOrThrow("DeviceKey"));
			this.isMobileVerified = c.getInt(c.getColumnIndexOrThrow("IsMobileNoVerified"));
			this.mobileNumber = c.getString(c.getColumnIndexOrThrow("MobileNo"));
			this.appUserName = c.getString(c.getColumnIndexOrThrow("AppUserName"));
			this.locationLat = c.getString(c.getColumnIndexOrThrow("LocationLat"));
			this.locationLong = c.getString(c.getColumnIndexOrThrow("LocationLong"));

			this.xmppUserId = c.getString(c.getColumnIndexOrThrow("XmppUserID"));
			this.xmppPassword = c.getString(c.getColumnIndexOrThrow("XmppPWD"));
			this.xmppServer = c.getString(c.getColumnIndexOrThrow("XmppServer"));

			this.urlSearch = c.getString(c.getColumnIndexOrThrow("URLSearch"));
			this.urlSubscribe = c.getString(c.getColumnIndexOrThrow("URLSubscribe"));
			this.urlUnSubscribe = c.getString(c.getColumnIndexOrThrow("URLUnSubscribe"));
			this.serverDeviceId = c.getString(c.getColumnIndexOrThrow("ServerDeviceID"));
			this.fcmToken = c.getString(c.getColumnIndexOrThrow("FcmToken"));
			this.urlPollSubmit = c.getString(c.getColumnIndexOrThrow("URLPollSubmit"));
			this.urlLocationUpdate = c.getString(c.getColumnIndexOrThrow("URLLocationUpdate"));
			this.urlMobileVerification = c.getString(c.getColumnIndexOrThrow("URLMobileVerification"));
			this.systemChannelId = c.getLong(c.getColumnIndexOrThrow("SystemChannelID"));
			this.isLocationVerified = c.getInt(c.getColumnIndexOrThrow("IsLocationVerified"));
			this.locationUpdatedOn = c.getString(c.getColumnIndexOrThrow("LocationUpdatedOn"));
			this.urlMobileSendToServer = c.getString(c.getColumnIndexOrThrow("URLMobileSendToServer"));
			this.urlMobileSendCodeToServer = c.getString(c.getColumnIndexOrThrow("URLMobileSendCodeToServer"));
			this.xmppServerDomain = c.getString(c.getColumnIndexOrThrow("XmppServerDomain"));
			this.xmppServerPort = c.getInt(c.getColumnIndexOrThrow("XmppServerPort"));
			this.xmppXslRequired = c.getInt(c.getColumnIndexOrThrow("XmppXSLRequired"));
			this.xmppDeliveryAckUserId = c.getString(c.getColumnIndexOrThrow("XmppDeliveryAckUserID"));
			this.xmppReadAckUserId = c.getString(c.getColumnIndexOrThrow("XmppReadAckUserID"));
			this.xmppCallBackAckUserId = c.getString(c.getColumnIndexOrThrow("XmppCallBackAckUserID"));
			this.xmppLocationClickAckUserId = c.getString(c.getColumnIndexOrThrow("XmppLocationClickAckUserID"));
			this.xmppSourceClickAckUserId = c.getString(c.getColumnIndexOrThrow("XmppSourceClickAckUserID"));
			this.urlSpecialChannel = c.getString(c.getColumnIndexOrThrow("URLSpecialChannel"));
			this.webUserId = c.getString(c.getColumnIndexOrThrow("WebUserID"));
			this.webPwd = c.getString(c.getColumnIndexOrThrow("WebPwd"));
			this.xmppSystemAckUserId = c.getString(c.getColumnIndexOrThrow("xmppSystemAckUser"));
			this.urlChannelCategory = c.getString(c.getColumnIndexOrThrow("URLChannelCategory"));
			this.minAppVersion = c.getInt(c.getColumnIndexOrThrow("MinAppversion"));
			this.minAppVersionExpiryDate = c.getString(c.getColumnIndexOrThrow("MinAppversionExperiryDate"));
			this.urlAppUpgrade = c.getString(c.getColumnIndexOrThrow("URLAppUpgrade"));
			this.currentAppVersion = c.getInt(c.getColumnIndexOrThrow("CurrentAppVersion"));
			this.appUpdateType = c.getInt(c.getColumnIndexOrThrow("AppUpdateType"));
			this.appUpdateInfo = c.getString(c.getColumnIndexOrThrow("AppUpdateInfo"));
			this.receiveMessages = c.getInt(c.getColumnIndexOrThrow("ReceiveMessages"));
			this.sendMessages = c.getInt(c.getColumnIndexOrThrow("SendMessages"));
			this.accessWebservices = c.getInt(c.getColumnIndexOrThrow("AccessWebservices"));
			this.deviceBlockInfo = c.getString(c.getColumnIndexOrThrow("DeviceBlockInfo"));
			this.downloadMediaOnWifi = c.getInt(c.getColumnIndexOrThrow("DownloadMediaOnWifi"));
			this.urlNewKast = c.getString(c.getColumnIndexOrThrow("URLNewKast"));
			this.urlNewPoll = c.getString(c.getColumnIndexOrThrow("URLNewPoll"));
			this.isIntroEscaped = c.getInt(c.getColumnIndexOrThrow("IsIntroEscaped"));
			this.showCatSearch = c.getInt(c.getColumnIndexOrThrow("ShowCatSearch"));
			this.profilePhotoMPath = c.getString(c.getColumnIndexOrThrow("ProfilePhotoMPath"));
			this.profilePhotoUrl = c.getString(c.getColumnIndexOrThrow("ProfilePhotoURL"));
			this.chatMediaUrl = c.getString(c.getColumnIndexOrThrow("ChatMediaURL"));
			this.profilePhotoUrlUpload = c.getString(c.getColumnIndexOrThrow("ProfilePhotoURLUpload"));
			// These flags are stored as integers and read back as booleans; only the value 1
			// counts as true.
			this.isEmailVerificationMandatory = c.getInt(c.getColumnIndex("isEmailVerificationMandatory")) == 1;
			this.isLocationVerificationMandatory = c.getInt(c.getColumnIndex("isLocationVerificationMandatory")) == 1;
			this.isMobileVerificationMandatory = c.getInt(c.getColumnIndex("isMobileVerificationMandatory")) == 1;
			this.isEmailVerified = c.getInt(c.getColumnIndex("isEmailVerified")) == 1;
			this.userEmail = c.getString(c.getColumnIndex("UserEmail"));

			this.userAppRole = c.getLong(c.getColumnIndex("UserAppRole"));
			this.urlEmailRegistration = c.getString(c.getColumnIndex("UrlEmailRegistration"));
			this.urlEmailVerification = c.getString(c.getColumnIndex("UrlEmailVerification"));
			this.deviceRegistrationStatus = c.getInt(c.getColumnIndex("DeviceRegistrationStatus"));
			this.deviceRegStatusMsg = c.getString(c.getColumnIndex("DeviceRegStatusMsg"));
			this.hasAppRoles = c.getInt(c.getColumnIndex("HasAppRoles")) == 1;
			this.urlAppRoleUpdate = c.getString(c.getColumnIndex("UrlAppRoleUpdate"));
			this.jsClintUrl = c.getString(c.getColumnIndexOrThrow("JSClintUrl"));
			this.jsMobileClintVersion =
					c.getString(c.getColumnIndexOrThrow("JsMobileClintVersion"));
			this.jsAvailableOffline = c.getInt(c.getColumnIndexOrThrow("JSAvailableOffline")) == 1;
			this.firstName = c.getString(c.getColumnIndexOrThrow("FirstName"));
			this.lastName = c.getString(c.getColumnIndexOrThrow("LastName"));
			this.channelSubscribersUrl = c.getString(c.getColumnIndexOrThrow("GetChannelSubscribersUrl"));
			this.isAppMuted = c.getInt(c.getColumnIndexOrThrow("IsAppMuted")) == 1;
			this.isNotificationEnabled = c.getInt(c.getColumnIndexOrThrow("IsNotificationEnabled")) == 1;
			// An empty stored version becomes "0", the same as the constructor default.
			if (jsMobileClintVersion.isEmpty()) {
				jsMobileClintVersion = "0";
			}

		}
		// The cursor is closed before the variable is reused for the profile cursor.
		c.close();
		// Profile

		contact = new Contact2();

		c = locStore.getProfileCursor();

		contact.load(c);
		c.close();

		// Runs only when LKApp reports that Play Services are available. The token is fetched on a
		// separate thread at minimum priority, so the caller does not wait, and the returned value
		// is discarded.
		if (LKApp.instance.checkPlayServices(LKApp.instance)) {
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					FirebaseInstanceId.getInstance().getToken();
				}
			});
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
		}

	}

	public String generateDeviceId() {
		String serial = null;
		String i_emei = null;
		String m_device = null;

		// Build.SERIAL and ANDROID_ID are read only above API 8. On older releases both stay null
		// and become placeholders below.
		if (Build.VERSION.SDK_INT > 8) {
			serial = Build.SERIAL;
		}

		if (Build.VERSION.SDK_INT > 8) {
			i_emei = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}

		// Colons are stripped so the MAC part holds only its hex digits.
		m_device = getMacAddress();
		if (m_device != null) {
			m_device = m_device.replace(":", "");
		}

		// Each missing part becomes a one-letter placeholder, and the key is the three parts
		// joined. With all three missing the key is "SIM", which triggers the random fallback.
		if (serial == null)
			serial = "S";

		if (i_emei == null)
			i_emei = "I";

		if (m_device == null)
			m_device = "M";

		String uniquekey = serial + i_emei + m_device;
		if ("SIM".equals(uniquekey)) {
			// No hardware identifier available, fall back to random digits
			int fromval = 1111111, toval = 9999999;
			Random rand = new Random();
			// nextInt(8888889) gives 0 to 8888888; adding 1111111 gives 1111111 to 9999999, so
			// each number always has seven digits. The fallback key is "RN" plus 14 digits, 16
			// characters in all, and it changes on every call.
			int randomNum1 = rand.nextInt((toval - fromval) + 1) + fromval;
			int randomNum2 = rand.nextInt((toval - fromval) + 1) + fromval;
			uniquekey = "RN" + Integer.toString(randomNum1) + Integer.toString(randomNum2);
		}
		return uniquekey;
	}

	public boolean requestLocationIfDisabled(){
		boolean bLocationEnabled = false;
		// Returns true only when the GPS and network providers are both off, and then also starts
		// the location settings request. It returns false when either provider is on.
		LocationManager locationManager = (LocationManager) LKApp.instance.getSystemService(Context.LOCATION_SERVICE);
		boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		if(isGPSEnabled || isNetworkEnabled){
			bLocationEnabled = false;
		} else {
			bLocationEnabled = true;
			requestLocationSettings();
		}
		return bLocationEnabled;
	}

	/**
	 * Starts device registration. The listener is kept for onResult and onError. A token that is
	 * non-empty is saved locally before the request; otherwise an empty notificationkey is sent.
	 */
	public void registerDevice(StatusListener statusListener) {
		this.statusListener = statusListener;
		String uniquekey = null;
		// A null or empty token is sent as "", and only a non-empty token is saved through
		// saveFcmToken.
		String FcmToken = FirebaseInstanceId.getInstance().getToken();
		if (FcmToken != null && !FcmToken.isEmpty()) {
			LocalDataStore ldata = new LocalDataStore(context);
			ldata.saveFcmToken(FcmToken, 1);
		} else {
			FcmToken = "";
		}

		// Both flags are set before the request goes out and are not cleared by this method or by
		// onResult.
		isConnecting = true;
		LKApp.isConnecting = true;
		LocalDataStore ldata = new LocalDataStore(context);
		showToast(context.getString(R.string.toast_connecting) + " " + appName + "....", Toast.LENGTH_SHORT);
		// For app code "LIMEKAST" the device key is the bare generated id. Any other code is put
		// in front of it, so code "ABC" and id "RNxxxx" give "ABCRNxxxx".
		if (appCode.equals("LIMEKAST"))
			uniquekey = generateDeviceId();
		else
			uniquekey = appCode + generateDeviceId();
		// Form parameters for the registration call: the device key, a fixed device type, the push
		// token, empty country and language codes, and the app's code and version.
		RequestParams params = new RequestParams();

		params.put("device", uniquekey);
		params.put("devicetype", 3);
		params.put("notificationkey", FcmToken);
		params.put("isoccode", "");
		params.put("isolang", "");
		params.put("appcode", appCode);
		params.put("appversion", appVersion);

		HttpRequest hrequest = new HttpRequest(context, getTag(), getApiKey(), params, getUrl(), this);
		// The key is passed along with the request and comes back as extraInfo in onResult, where
		// it is stored as DeviceID.
		hrequest.executeTagged(uniquekey);
	}

	/**
	 * Inserts one blank ProfileTable row with zero form and role ids, so the profile cursor that
	 * loadSettingsFromDb reads finds a row after a fresh registration.
	 */
	protected void insertEmptyProfile(LocalDataStore locStore) {
		ContentValues values = new ContentValues();
		values.put("FullName", "");
		values.put("FirstName", "");
		values.put("LastName", "");
		values.put("CountryCode", "");
		values.put("MobileNum", "");
		values.put("Email", "");
		values.put("Latitude", "");
		values.put("Longitude", "");
		values.put("FormData", "");
		values.put("FormVersion", Integer.valueOf(0));
		values.put("FormID", Integer.valueOf(0));
		values.put("AppRoleID", Integer.valueOf(0));
		locStore.getDatabase().insert("ProfileTable", null, values);
	}

	/**
	 * Clears the old settings, then creates the master channel, writes one LK_Settings row,
	 * inserts a blank profile and stores app roles, server app settings and custom profile fields.
	 * getString and getLong throw JSONException for a missing required key; that is caught and the
	 * method returns false. Optional keys use opt* getters, which give 0 or "" instead.
	 */
	protected boolean saveDeviceSettings(JSONObject data, String DeviceID) {
		boolean isData = true;
		LocalDataStore local = new LocalDataStore(context);
		local.clearSettings();
		ContentValues values;
		try {
			Bundle jbundle = new Bundle();
			// The channel bundle takes its id, name, handle, description and logo from the
			// response. The handle fills both channelHandle and AccountHandle, and the other
			// entries are fixed values for the master channel.
			jbundle.putLong("serverChannelID", data.getLong("channelid"));
			jbundle.putString("channelName", data.getString("channelname"));
			jbundle.putString("channelHandle", data.getString("channelhandle"));
			jbundle.putString("AccountHandle", data.getString("channelhandle"));
			jbundle.putString("channelDescription", data.getString("channeldescription"));
			jbundle.putString("channelIconURL", data.getString("channellogo"));
			jbundle.putInt("isMobileVerifcationRequired", 0);
			jbundle.putInt("SubsApprRequired", 0);
			jbundle.putString("pwd", "");
			jbundle.putInt("authorType", 0);
			jbundle.putString("channelcategory", "Master Channel");
			jbundle.putInt("isshareable", 0);
			jbundle.putInt("islocr", 0);
			jbundle.putInt("ChannelType", 1);
			// The new channel's row id is stored as SystemChannelID, which links the settings row
			// to that channel.
			Long sysChannelId = local.insertChannel(jbundle, true);
			values = new ContentValues();
			values.put("ServerDeviceID", data.getString("deviceid"));
			values.put("DeviceID", DeviceID);
			values.put("DeviceKey", data.getString("devicekey"));
			// Each registration writes the mobile number as unverified and sets UserAppRole and
			// HasAppRoles to 0, whatever was stored before.
			values.put("IsMobileNoVerified", "0");
			values.put("XmppUserID", data.getString("xusername"));
			values.put("XmppPWD", data.getString("xpassword"));
			values.put("XmppServer", data.getString("xserver"));
			values.put("GCMKey", "");
			values.put("SystemChannelID", sysChannelId);
			values.put("URLSearch", data.getString("urlsearch"));
			values.put("URLSubscribe", data.getString("urlsubscribe"));
			values.put("URLUnSubscribe", data.getString("urlunsubscribe"));
			values.put("URLMobileVerification", data.getString("urlverifymobile"));
			values.put("URLMobileSendToServer", data.getString("urladdmobilenumber"));
			values.put("URLMobileSendCodeToServer", data.getString("urlmobileverification"));
			values.put("URLLocationUpdate", data.getString("urllocationupdate"));
			values.put("URLPollSubmit", data.getString("urlpollsubmit"));
			values.put("XmppServerDomain", data.getString("xserverdomain"));
			values.put("XmppServerPort", data.getString("xserverport"));
			values.put("XmppXSLRequired", data.getString("xsslrequired"));
			values.put("XmppDeliveryAckUserID", data.getString("deliveryack"));
			values.put("XmppReadAckUserID", data.getString("readack"));
			values.put("XmppCallBackAckUserID", data.getString("callbackack"));
			values.put("XmppSourceClickAckUserID", data.getString("urlack"));
			values.put("XmppLocationClickAckUserID", data.getString("locationack"));
			values.put("xmppSystemAckUser", data.getString("systemack"));
			values.put("WebUserID", data.getString("webuserid"));
			values.put("WebPwd", data.getString("webpwd"));
			values.put("URLSpecialChannel", data.getString("urlspecialchannel"));
			values.put("URLChannelCategory", data.getString("urlchannelcategorydetails"));
			values.put("URLNewKast", data.getString("urlkastmessage"));
			values.put("URLNewPoll", data.getString("urlkastpoll"));
			values.put("ProfilePhotoURLUpload", data.getString("urlprofilephoto"));
			values.put("ChatMediaURL", data.getString("urlchatmedia"));
			values.put("isEmailVerificationMandatory",
					data.optInt("isemailneedtobeverified", 0));
			values.put("isLocationVerificationMandatory",
					data.optInt("islocationneedtobeverified", 0));
			values.put("isMobileVerificationMandatory",
					data.optInt("ismobilenumberneedtobeverified", 0));
			values.put("DeviceRegistrationStatus", data.optInt("status", 0));

			values.put("UrlEmailRegistration",
					data.optString("urladdemail"));
			values.put("UrlEmailVerification",
					data.optString("urlemailverification"));
			values.put("UserAppRole", 0);
			values.put("HasAppRoles", 0);
			values.put("UrlAppRoleUpdate", data.optString("urlapproleupdate"));
			values.put("GetChannelSubscribersUrl", data.optString("urlchannelsubscribers"));

			SQLiteDatabase db = local.getWritableDatabase();
			db.insert("LK_Settings", null, values);

			insertEmptyProfile(local);

			// optJSONArray and optJSONObject return null when the key is absent, and that null is
			// passed on unchanged.
			local.saveAppRoleFormMapping(data.optJSONArray("approle_form_mapping"));

			local.saveAppRoleCategories(data.optJSONArray("approlecat"));

			new ServerConfig().applyServerSettings(data.optJSONObject("appsettings"));
			local.saveProfileCustomFields(data.optJSONArray("profilecustomfields"));

		} catch (JSONException e) {
			isData = false;
		}
		return isData;
	}

	/**
	 * Returns true unless the bundle has a nonzero serverkastid and a nonzero uid that is not
	 * above the stored uid. For example, stored uid "12" with received "15" gives true, and
	 * received "9" gives false. Both uids are compared as doubles.
	 */
	public boolean isNewerKast(Bundle bundle) {
		boolean isNewer = true;
		if (bundle.containsKey("serverkastid") && bundle.getLong("serverkastid") != 0L) {
			// The stored uid is looked up by server kast id and parsed as a double, so it must be
			// numeric text.
			Double storedUid = Double.parseDouble(new LocalDataStore(LKApp.instance)
					.getKastUid(bundle.getLong("serverkastid")));
			Double receivedUid;
			if (bundle.containsKey("uid")) {
				if (bundle.getString("uid").isEmpty()) {
					receivedUid = Double.parseDouble("0");
				} else {
					receivedUid = Double.parseDouble(bundle.getString("uid"));
				}
			} else {
				receivedUid = Double.parseDouble("0");
			}
			// A missing or zero uid is always treated as newer
			if (receivedUid.doubleValue() != Double.parseDouble("0")) {
				isNewer = receivedUid > storedUid;
			}
		}
		return isNewer;
	}

	@Override
	public void onProgress(String url, long current, long total) {
	}

	@Override
	public void onResult(String url, JSONObject response, String extraInfo) {
		boolean bDeviceSaved;
		try {
			// Status values 1, 2 and 3 are all treated as accepted. Any other value falls to the
			// error below. A missing StatusValue or Data key throws JSONException, which also ends
			// in that error.
			if (response.getInt("StatusValue") == 1 || response.getInt("StatusValue") == 2 || response.getInt("StatusValue") == 3) {
				bDeviceSaved = this.saveDeviceSettings(response.getJSONObject("Data"), extraInfo);
				if (statusListener != null) {
					if (bDeviceSaved) {
						statusListener.onSuccess();
					} else {
						statusListener.showError(context.getString(R.string.toast_devicenoreg));
					}
				}
				// Returning here skips the fallback error, so the listener hears exactly one
				// outcome per response.
				return;
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		if (statusListener != null) {
			statusListener.showError(context.getString(R.string.toast_devicenoreg));
		}
	}

	public static String generateRandomId() {
		String pre = null, post = null;
		double randomId;
		// Math.random() * 9999 + 1000 lies in [1000, 10999), and floor gives 1000 to 10998, so the
		// number has four or five digits. The same number goes on both sides of the millisecond
		// timestamp: 4321 gives "4321" + time + "4321".
		randomId = Math.floor(Math.random() * 9999.0 + 1000.0);
		long time = System.currentTimeMillis();

		pre = String.valueOf(Math.round(randomId));
		post = String.valueOf(Math.round(randomId));
		return String.valueOf(pre + "" + time + "" + post);

	}

	/**
	 * Sends "KAST.CHAT.MSG_STAT" with the chat id as ctid, the message uid as cmuid and a fixed
	 * status of 1. Nothing is sent while LKApp.instance is null.
	 */
	public void broadcastChatMsgStatus(String cuid, String muid) {
		if (LKApp.instance != null) {
			Intent intent = new Intent();
			intent.setAction("KAST.CHAT.MSG_STAT");
			intent.putExtra("ctid", cuid);
			intent.putExtra("status", 1);
			intent.putExtra("cmuid", muid);
			LKApp.instance.sendBroadcast(intent);
		}
	}

	/**
	 * atype 1 to 5 picks the ack: content is an lkkast XML message whose mtype equals atype, with
	 * this device id and the kast id, sent only if the matching LocalDataStore check allows it.
	 * For example, atype 2 for kast 77 builds
	 * "<lkkast><mtype>2</mtype><deviceid>…</deviceid><kastid>77</kastid></lkkast>" with uid
	 * READ_RECP. Types 1 and 2 pass false for storing to the database, types 3 to 5 pass true, and
	 * any other atype does nothing.
	 */
	public void sendAck(int atype, long kId, long channelId) {
		LocalDataStore ldatastore = new LocalDataStore(context);
		String content;
		String toJid;
		boolean isAllowed;

		switch (atype) {
			case 1:
				content = "<lkkast><mtype>1</mtype><deviceid>" + deviceId + "</deviceid><kastid>" + Long.toString(kId) + "</kastid></lkkast>";
				toJid = xmppDeliveryAckUserId;
				isAllowed = ldatastore.canSendDeliveryAck(kId, channelId);
				if (isAllowed) {
					sendAckRequest(content, 1, "DEL_RECP", false, "");
				}
				break;
			case 2:
				content = "<lkkast><mtype>2</mtype><deviceid>" + deviceId + "</deviceid><kastid>" + Long.toString(kId) + "</kastid></lkkast>";
				toJid = xmppReadAckUserId;
				isAllowed = ldatastore.canSendReadAck(kId, channelId);
				if (isAllowed) {
					sendAckRequest(content, 2, "READ_RECP", false, "");
				}
				break;
			case 3:
				content = "<lkkast><mtype>3</mtype><deviceid>" + deviceId + "</deviceid><kastid>" + Long.toString(kId) + "</kastid></lkkast>";
				toJid = xmppCallBackAckUserId;
				isAllowed = ldatastore.canSendCallbackAck(kId, channelId);
				if (isAllowed) {
					sendAckRequest(content, 3, "CALLBACK_RECP", true, "");
				}
				break;
			case 4:
				content = "<lkkast><mtype>4</mtype><deviceid>" + deviceId + "</deviceid><kastid>" + Long.toString(kId) + "</kastid></lkkast>";
				toJid = xmppSourceClickAckUserId;
				isAllowed = ldatastore.canSendSourceClickAck(kId, channelId);
				if (isAllowed) {
					sendAckRequest(content, 4, "INFOSOURCE_RECP", true, "");
				}
				break;
			case 5:
				content = "<lkkast><mtype>5</mtype><deviceid>" + deviceId + "</deviceid><kastid>" + Long.toString(kId) + "</kastid></lkkast>";
				toJid = xmppLocationClickAckUserId;
				isAllowed = ldatastore.canSendLocationClickAck(kId, channelId);
				if (isAllowed) {
					sendAckRequest(content, 5, "KASTLOCVIEW_RECP", true, "");
				}
				break;
			default:
		}
	}

	/**
	 * Stores the ack, applies the pre-send status change, sends it and then either records the
	 * failure or arms the shared timeout.
	 */
	public void sendAckRequest(String content, int atype, String uid, boolean b_storetodb, String extrainfo) {
		// When the session has sending turned off, nothing is stored, sent or timed.
		if (LKApp.instance.session.sendMessages == 0)
			return;
		long row;
		ContentValues cvalues = new ContentValues();
		cvalues.put("UID", uid);
		cvalues.put("Content", content);
		cvalues.put("AckType", atype);
		cvalues.put("ToJID", xmppSystemAckUserId);
		cvalues.put("ExtraInfo", extrainfo);
		LocalDataStore ldatastore = new LocalDataStore(context);
		// The row is inserted before sending, so its id can go to ConnectionHolder and be updated
		// if the send fails. b_storetodb is passed through to insertAck.
		row = ldatastore.insertAck(cvalues, b_storetodb);
		handleAckSent(content, atype, uid, extrainfo);
		// Every ack is addressed to xmppSystemAckUserId, whatever its type.
		boolean bSent = ConnectionHolder.sendChatMessage(xmppSystemAckUserId, content, row, atype, uid, extrainfo,
				new AckListener() {
					@Override
					public void onAck(String atr_content, int atr_type, String atr_ack_uid, String atr_extra) {
						// Any ack that arrives cancels the shared timeout, even one that belongs
						// to a different message than the one that armed it.
						if (pendingHandler != null) {
							pendingHandler.removeCallbacksAndMessages(null);
							pendingHandler = null;
						}
						markAckDelivered(atr_content, atr_type, atr_ack_uid, atr_extra);
					}
				});
		if (!bSent) {
			// A send that fails right away updates the stored row's status with the values 2 and 0
			// and does not start a timeout.
			new LocalDataStore(LKApp.instance).updateAckStatus(row, 2, 0);
		} else {
			// Wait for the ack; report a lost connection if none arrives in time
			if (pendingHandler == null) {
				Log.v("CONFIG", "new Handler");
				pendingHandler = new Handler(Looper.getMainLooper());
				pendingHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						Intent snIntent = new Intent();
						snIntent.setAction("LKLostInternet");
						snIntent.putExtra("From", "ErrorOnConnection");
						Log.v("CONFIG", "BroadKast Send");
						// The handler is cleared before broadcasting, so the next successful send
						// can arm a new timer.
						pendingHandler = null;
						LKApp.instance.sendBroadcastCompat(snIntent, false);
					}
				}, 20000);

			}
		}
	}

	/**
	 * Only the chat ack types 25 and 26 are handled: their chat ack status is set to 0 before
	 * sending and a status broadcast goes out. Other types, including sendAck's 1 to 5, are
	 * ignored.
	 */
	public void handleAckSent(String content, int atype, String uid, String extrainfo) {
		switch (atype) {
			case 25:
				LocalDataStore lstore = new LocalDataStore(context);
				lstore.updateChatAckStatus(uid, 0);
				broadcastChatMsgStatus(extrainfo, uid);
				break;
			case 26:
				LocalDataStore dataStore = new LocalDataStore(context);
				dataStore.updateChatAckStatus(uid, 0);
				broadcastChatMsgStatus(extrainfo, uid);
				break;
		}
	}

	/**
	 * The delivered counterpart of handleAckSent: for types 25 and 26 it sets the chat ack status
	 * to 1 and broadcasts; other types are ignored.
	 */
	public void markAckDelivered(String content, int atype, String uid, String extrainfo) {
		switch (atype) {
			case 25:
				LocalDataStore lstore = new LocalDataStore(context);
				lstore.updateChatAckStatus(uid, 1);
				broadcastChatMsgStatus(extrainfo, uid);
				break;
			case 26:
				LocalDataStore dataStore = new LocalDataStore(context);
				dataStore.updateChatAckStatus(uid, 1);
				broadcastChatMsgStatus(extrainfo, uid);
				break;
		}
	}

	/**
	 * When Wi-Fi is off, it is switched on to read the MAC and switched off again. Any exception
	 * gives null, which generateDeviceId turns into the "M" placeholder.
	 */
	public String getMacAddress() {
		String mAddress = null;
		try {
			WifiManager wifiMan = (WifiManager) context.getSystemService(
					Context.WIFI_SERVICE);
			if (wifiMan.isWifiEnabled()) {
				mAddress = wifiMan.getConnectionInfo().getMacAddress();
			} else {
				wifiMan.setWifiEnabled(true);
				mAddress = wifiMan.getConnectionInfo().getMacAddress();
				wifiMan.setWifiEnabled(false);
			}
		} catch (Exception ex) {
			mAddress = null;
		}
		return mAddress;
	}

	@Override
	public void onError(String message, int messageCode, String errorMsg, String extraInfo) {
		// 601 and 602 pass the request's own error message through
		String appStr;
		// Expects registerDevice to have set statusListener before the request fails.
		switch (messageCode) {
			case 601:
			case 602:
				appStr = errorMsg;
				break;
			default:
				appStr = context.getString(R.string.toast_timeout);
		}

		statusListener.showError(appStr);
	}

	/**
	 * onSuccess follows a saved registration. showError gets a message the user can read when the
	 * server rejects the device, when saving fails or when the request fails.
	 */
	public interface StatusListener {
		public void onSuccess();

		public void showError(String message);
	}

	/**
	 * Passed to ConnectionHolder.sendChatMessage. sendAckRequest's version cancels the shared
	 * timeout and then calls markAckDelivered.
	 */
	public interface AckListener {
		public void onAck(String content, int atype, String uid, String extra);
	}

	public void showToast(String message, int time) {
		// Inflates toast_template and puts the message into its toast_msg view. time is given to
		// Toast.setDuration, as with LENGTH_SHORT or LENGTH_LONG.
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View layout = inflater.inflate(R.layout.toast_template, null);

		TextView text = (TextView) layout.findViewById(R.id.toast_msg);
		text.setText(message);

		Toast toast = new Toast(context);
		toast.setDuration(time);
		toast.setView(layout);
		toast.show();
	}

	public String formatDateTime(String inputDate) {
		// Parses the input as UTC in "yyyy-MM-dd HH:mm:ss" and reformats it in the device's zone;
		// input that cannot be parsed comes back unchanged. For example, 14:05:00 UTC shows as
		// "7:35 PM, " plus the date in a UTC+5:30 zone, and the pattern keeps two spaces after the
		// comma.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat sqlFormatter = new SimpleDateFormat("h:mm a,  MMM dd-yyyy");
		Date date = new Date();
		String outDate = inputDate;

		try {
			formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			date = formatter.parse(inputDate);
			sqlFormatter.setTimeZone(TimeZone.getDefault());
			outDate = sqlFormatter.format(date);

		} catch (ParseException e1) {
		}

		return outDate;
	}

	/**
	 * Uses the same pattern and zone that formatDateTime parses, so its output can be passed to
	 * formatDateTime.
	 */
	public String getCurrentTimestamp() {
		SimpleDateFormat dtFormat;
		dtFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		dtFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date date = new Date();
		return dtFormat.format(date);
	}

	/**
	 * Returns false and shows the no-network toast when isNetworkConnected finds no connection.
	 */
	public boolean ensureNetwork() {
		boolean isNetAvailable = true;
		// Check network availability and display Toast
		if (!isNetworkConnected()) {
			showToast(context.getString(R.string.toast_nonw), Toast.LENGTH_LONG);
			isNetAvailable = false;
		}
		return isNetAvailable;
	}

	public boolean isNetworkConnected() {
		ConnectivityManager cm =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		// getActiveNetworkInfo returns null when there is no default network, and that counts as
		// disconnected.
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		boolean isConnected = activeNetwork != null &&
				activeNetwork.isConnected();
		return isConnected;
	}

	/**
	 * Whether the app's task registry (BaseApplication.activeItems: downloads and uploads in
	 * progress) holds any task.
	 */
	public boolean isTaskManagerRunning() {
		return !BaseApplication.activeItems.isEmpty();
	}

	/**
	 * Whether remote images and previews may be fetched now: with "download media on Wi-Fi" set,
	 * only on Wi-Fi, otherwise on any connection.
	 */
	public boolean canLoadImages() {
		// For example, with downloadMediaOnWifi set to 1 on mobile data, getNetworkType returns 2
		// and images are not loaded.
		return downloadMediaOnWifi == 1 ? getNetworkType() == 1 : isNetworkConnected();
	}

	public void startServiceIfStopped() {
		// Depends on LimeKastService's static isRunning flag. The service is started only while
		// the flag is false, and stopLimeKastService stops it only while the flag is true.
		if (!LimeKastService.isRunning) {
			Intent dialogIntent = new Intent(context, LimeKastService.class);
			context.startService(dialogIntent);
		}
	}

	public void stopLimeKastService() {
		if (LimeKastService.isRunning) {
			Intent dialogIntent = new Intent(context, LimeKastService.class);
			context.stopService(dialogIntent);
		}
	}

	/**
	 * Returns 1 for Wi-Fi, 2 for mobile, 3 for mobile while roaming and 0 for neither. Wi-Fi is
	 * checked first, so it wins when both are connected.
	 */
	public int getNetworkType() {
		Context context = this.context;
		// Get the type of network first
		Context context2 = this.context;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wn = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mn = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		if (wn.isConnected()) {
			return 1; // WiFi
		} else if (mn != null && mn.isConnected()) {
			if (mn.isRoaming()) {
				return 3; // mobile, roaming
			} else {
				return 2; // mobile
			}
		} else {
			return 0;
		}
	}

	/**
	 * Groups the telephony network types into "2G", "3G" and "4G"; any type not listed returns
	 * "Unknown".
	 */
	public String getNetworkGeneration() {
		TelephonyManager tm = (TelephonyManager) context.
				getSystemService(Context.TELEPHONY_SERVICE);

		switch (tm.getNetworkType()) {
			case TelephonyManager.NETWORK_TYPE_1xRTT:
				return "2G";
			case TelephonyManager.NETWORK_TYPE_CDMA:
				return "2G";
			case TelephonyManager.NETWORK_TYPE_EDGE:
				return "2G";
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
				return "3G";
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
				return "3G";
			case TelephonyManager.NETWORK_TYPE_GPRS:
				return "2G";
			case TelephonyManager.NETWORK_TYPE_HSDPA:
				return "3G";
			case TelephonyManager.NETWORK_TYPE_HSPA:
				return "3G";
			case TelephonyManager.NETWORK_TYPE_HSUPA:
				return "3G";
			case TelephonyManager.NETWORK_TYPE_UMTS:
				return "3G";
			case TelephonyManager.NETWORK_TYPE_EHRPD:
				return "3G";
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
				return "3G";
			case TelephonyManager.NETWORK_TYPE_HSPAP:
				return "3G";
			case TelephonyManager.NETWORK_TYPE_IDEN:
				return "2G";
			case TelephonyManager.NETWORK_TYPE_LTE:
				return "4G";
			// Unknown
			case TelephonyManager.NETWORK_TYPE_UNKNOWN:
			default:
				return "Unknown";
		}
	}

	/**
	 * Builds an mtype 8 lkkast message with the OS name and version from system properties, the
	 * maker and model, the app and database versions and the current UTC time. The fcmToken
	 * argument goes into the date element. If building throws, a second message is built with
	 * empty device type, OS, maker and model, and the other fields stay the same.
	 */
	public String buildDeviceInfoXml(String fcmToken) {
		String zipMsg = null;
		String os_version;
		try {

			String os_name = System.getProperty("os.name");
			os_version = System.getProperty("os.version");
			String device_make = Build.MANUFACTURER;
			String device_model = Build.MODEL;

			zipMsg = "<lkkast>" + "<mtype>8</mtype>" + "<deviceid>" + deviceId + "</deviceid>" +
					"<devicetype>3</devicetype>" + "<osversion>" + os_name + "-" + os_version + "</osversion>" + "<devicemake>" + device_make + "</devicemake>" + "<devicemodel>" + device_model + "</devicemodel>" +
					"<appversion>" + appVersion + "</appversion>" + "<dbversion>" + LocalDataStore.DB_VERSION + "</dbversion>" + "<lastseen>" + getCurrentTimestamp() + "</lastseen>" + "<date>" + fcmToken + "</date>" +
					"<appcode>" + appCode + "</appcode>" + "<appname>" + appName + "</appname>" + "</lkkast>";

		} catch (Exception ex) {
			zipMsg = "<lkkast>" + "<mtype>8</mtype>" + "<deviceid>" + deviceId + "</deviceid>" +
					"<devicetype></devicetype>" + "<osversion></osversion>" + "<devicemake></devicemake>" + "<devicemodel></devicemodel>" +
					"<appversion>" + appVersion + "</appversion>" + "<dbversion>" + LocalDataStore.DB_VERSION + "</dbversion>" + "<lastseen>" + getCurrentTimestamp() + "</lastseen>" + "<date>" + fcmToken + "</date>" +
					"<appcode>" + appCode + "</appcode>" + "<appname>" + appName + "</appname>" + "</lkkast>";
		}
		return zipMsg;
	}

	public boolean hasStoredSession() {
		LKStorage lkStorage = new LKStorage(context);
		// Delegates to LKStorage, which reports whether device registration has been completed.
		return lkStorage.isDeviceRegCompleted();
	}

	public String getDisplayName() {
		// When nameFormat is nonzero, the first and last names are joined and trimmed: first "X"
		// with a null last name gives "X", and both blank falls back to appUserName. When
		// nameFormat is 0, appUserName comes first if it is not blank.
		if (ServerConfig.nameFormat != 0) {
			if (firstName != null && !firstName.trim().isEmpty() || lastName != null && !lastName.trim().isEmpty()) {
				return ((firstName != null ? firstName : "") + " " + (lastName != null ? lastName : "")).trim();
			} else {
				return appUserName;
			}
		} else {
			String displayName = appUserName != null && !appUserName.trim().
					isEmpty() ? appUserName : (firstName != null ?
					firstName : " " + lastName != null ?
					lastName : "");
			return displayName;
		}
	}

	/**
	 * The user's id on the server, which is the numeric device id handed out at registration
	 * (ServerDeviceID). Before registration, or for a non-numeric value, it is 0.
	 */
	public long getUserId() {
		try {
			// Surrounding spaces are trimmed before parsing, so " 42 " gives 42 and "abc" gives 0.
			return serverDeviceId == null ? 0 : Long.parseLong(serverDeviceId.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public String getLastUpdate() {
		// Returns the stored LocationUpdatedOn text as it is, without parsing it.
		return locationUpdatedOn;
	}

	/**
	 * Forgets the registration held in memory and the stored preferences; clearAppData deletes the
	 * database and files right after.
	 */
	public void reset() {
		// Only the fields below are reset. URLs, flags and the other settings keep their values
		// until loadSettingsFromDb runs again, and contact becomes an empty Contact2.
		LKApp.preferences.edit().clear().apply();
		deviceId = null;
		deviceKey = null;
		fcmToken = null;
		xmppUserId = "";
		xmppPassword = "";
		xmppServer = null;
		isMobileVerified = 0;
		deviceRegistrationStatus = 0;
		contact = new Contact2();
	}

	/**
	 * Created once per instance. While it exists, later calls to requestLocationSettings do
	 * nothing.
	 */
	private GoogleApiClient googleApiClient;

	private void requestLocationSettings() {
		if (googleApiClient == null) {
			// Builds and connects the Play Services client. Connection callbacks are empty, and a
			// failure is only logged with its error code.
			googleApiClient = new GoogleApiClient.Builder(context)
					.addApi(LocationServices.API)
					.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
						@Override
						public void onConnected(Bundle arg0) {

						}

						@Override
						public void onConnectionSuspended(int arg0) {

						}
					})
					.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
						@Override
						public void onConnectionFailed(ConnectionResult connectionResult) {
							Log.v("Location error ", "" + connectionResult.getErrorCode());
						}
					}).build();
			googleApiClient.connect();

			// Asks for balanced-power accuracy with updates every 30 seconds and at most every 5
			// seconds. setAlwaysShow asks for the settings dialog without its "never" option.
			LocationRequest locationRequest = LocationRequest.create();
			locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
			locationRequest.setInterval(30 * 1000);
			locationRequest.setFastestInterval(5 * 1000);
			LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
					.addLocationRequest(locationRequest);
			builder.setAlwaysShow(true);


			com.google.android.gms.common.api.PendingResult result =
					LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
			result.setResultCallback(new ResultCallback() {
				@Override
				public void onResult(Result result) {

					final Status status = ((LocationSettingsResult) result).getStatus();
					// Only RESOLUTION_REQUIRED is handled; other status codes leave nothing to do.
					// The dialog's outcome goes to the activity's onActivityResult under request
					// code 201, and a failure to start it is ignored.
					switch (status.getStatusCode()) {
						case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
							try {
								// The callers make this request with their activity, which opens
								// the dialog.
								status.startResolutionForResult((Activity) context, 201);
							} catch (IntentSender.SendIntentException e) {

							}
							break;
					}
				}
			});

		}
	}

}
