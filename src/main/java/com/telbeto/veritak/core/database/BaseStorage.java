/*
 * Decides which screen to open at launch, driven by a locally stored registration sequence string
 * of step letters. updateRegistrationSequence builds that string from resource flags, session
 * state and BaseConfig. launchNextScreen takes the letter after the last completed step with
 * getCharAfter, maps it to an activity and starts it with FLAG_ACTIVITY_NEW_TASK. When no letter
 * follows, it marks device registration complete and calls itself again, now taking the registered
 * branch, which picks the profile form, a pending screen, a notification target or home. The
 * sequence only advances when completeStep records a new letter.
 */
package com.telbeto.veritak.core.database;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.telbeto.veritak.R;
import com.telbeto.veritak.activities.EmailVerificationActivity;
import com.telbeto.veritak.activities.FirstActivity;
import com.telbeto.veritak.activities.FirstScreenIntroHelp;
import com.telbeto.veritak.activities.HomeActivity;
import com.telbeto.veritak.activities.IntroWhitelist;
import com.telbeto.veritak.activities.KastChatActivity;
import com.telbeto.veritak.activities.MobileVerificaionActivity;
import com.telbeto.veritak.activities.PendingActivity;
import com.telbeto.veritak.activities.ProfileActivity;
import com.telbeto.veritak.activities.SettingMapsActivity;
import com.telbeto.veritak.activities.UnreadActivity;
import com.telbeto.veritak.activities.UserAppRoleChooserActivity;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LocalDataStore;
import com.telbeto.veritak.models.CompanySettings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public abstract class BaseStorage {

    /**
     * Used for string resources, for each LocalDataStore and for startActivity.
     */
    private Context context = null;

    public BaseStorage(Context context) {
        this.context = context;
    }

    private void markDeviceRegCompleted(boolean status) {
        LocalDataStore local = new LocalDataStore(context);
        local.setDeviceRegCompleted(status);
    }

    /**
     * Returns the one character after the first occurrence of search in seq. With seq "ABCF":
     * search "B" gives "C"; search "F", the last letter, gives ""; a search that is not found
     * gives idx -1 and so the first letter "A"; an empty search matches at 0 and gives "B". An
     * empty seq gives "".
     */
    private String getCharAfter(String seq, String search) {

        int idx = seq.indexOf(search);
        if (seq.length() > 0 && idx + 1 != seq.length()) {
            char charAfter = seq.charAt(idx + 1);
            return Character.toString(charAfter);
        } else return "";
    }

    private String getRegistrationSequence() {
        LocalDataStore local = new LocalDataStore(context);
        return local.getRegistrationSequence();
    }

    private String getCompletedRegStep() {
        LocalDataStore local = new LocalDataStore(context);
        return local.getCompletedRegStep();
    }

    public void completeStep(String status) {
        LocalDataStore local = new LocalDataStore(context);
        local.setCompletedRegStep(status);
    }

    public boolean isDeviceRegCompleted() {
        LocalDataStore local = new LocalDataStore(context);
        return local.isDeviceRegCompleted();
    }

    /**
     * Returns false while any mandatory step is unfinished: mobile or email verification, location
     * verification, an app role when roles exist, or a profile form when forms are shown by
     * config. Otherwise the outcome depends only on the update-timestamp check below.
     */
    public boolean isConfigComplete() {
        if ((LKApp.instance.session.isMobileVerified == 0 && LKApp.instance.session.isMobileVerificationMandatory) ||
                (LKApp.instance.session.isEmailVerificationMandatory && !LKApp.instance.session.isEmailVerified) ||
                (LKApp.instance.session.isLocationVerificationMandatory && LKApp.instance.session.isLocationVerified == 0) ||
                (LKApp.instance.session.hasAppRoles && LKApp.instance.session.userAppRole == 0) ||
                (LKApp.instance.session.contact.formId != 0 && context.getString(R.string.config_showprofileform).equals("1"))) {
            return false;
        } else if (LKApp.instance.session.updateCheckEnabled == 1) {
            // With update checks on and a received stamp present, both stamps are parsed as
            // "yyyy-MM-dd HH:mm:ss".
            if (!LKApp.instance.session.lastReceivedUpdate.isEmpty()) {
                String myLastUpdate = LKApp.instance.session.getLastUpdate();
                String myLastReceiveUpdate = LKApp.instance.session.lastReceivedUpdate;
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    Date d3 = format.parse(myLastUpdate);
                    Date d2 = format.parse(myLastReceiveUpdate);
                    // A received stamp earlier than the local last update returns false; equal
                    // stamps give compareTo 0 and return true. Any parse failure, such as an empty
                    // local stamp, also returns true.
                    if (d2.compareTo(d3) < 0) {
                        return false;
                    } else {
                        return true;
                    }
                } catch (Exception exc) {
                    return true;
                }
            } else return true;
        } else return true;
    }

    /**
     * Builds the screen for a launch from a notification, using the extras kept on LKApp.instance.
     * Any exception, including a null bundle or a null msgtype reaching the switch, falls back to
     * home with the SubscribedChannel fragment, the same as a normal launch.
     */
    private Intent buildNotificationIntent() {
        Intent intentToStart = null;

        Bundle extras = LKApp.instance.notificationExtras;
        try {
            String notificationType = extras.getString("msgtype");
            String selectedCmdId = "";
            switch (notificationType) {
                case "KAST_CHAT":
                    // For ctt 5 the thread is looked up by "cmdid", otherwise by "ctid".
                    if (extras.getInt("ctt") == 5)
                        selectedCmdId = (extras.getString("cmdid"));
                    else
                        selectedCmdId = (extras.getString("ctid"));

                    LocalDataStore local = new LocalDataStore(LKApp.instance);
                    Cursor cursor = local.getChatThread(selectedCmdId);

                    try {
                    // An empty cursor leaves intentToStart null, so launchNextScreen starts
                    // nothing. The finally block closes the cursor on every path.
                    if (cursor.getCount() > 0) {
                        intentToStart = new Intent(LKApp.instance, KastChatActivity.class);
                        intentToStart.putExtra("requestFrom", "Notification");
                        intentToStart.putExtra("pthreadid", cursor.getLong(cursor.getColumnIndex("_id")));
                        intentToStart.putExtra("kastid", cursor.getLong(cursor.getColumnIndex("KastID")));
                        intentToStart.putExtra("channelid", cursor.getLong(cursor.getColumnIndex("ChannelID")));
                        intentToStart.putExtra("threadtype", cursor.getInt(cursor.getColumnIndex("ThreadType")));

                        // Title and subtitle by thread type: 1 gives creator name and title; 2
                        // gives title and channel name; 3 gives creator name and channel name; 4
                        // gives channel name and handle. Any other type adds the creator name,
                        // destination DID and creator number.
                        if (cursor.getInt(cursor.getColumnIndex("ThreadType")) == 1 || cursor.getInt(cursor.getColumnIndex("ThreadType")) == 2) {
                            if (cursor.getInt(cursor.getColumnIndex("ThreadType")) == 1) {
                                intentToStart.putExtra("title", cursor.getString(cursor.getColumnIndex("ThreadCreatorName")));
                                intentToStart.putExtra("titlesub", cursor.getString(cursor.getColumnIndex("Title")));
                            } else {
                                intentToStart.putExtra("title", cursor.getString(cursor.getColumnIndex("Title")));
                                intentToStart.putExtra("titlesub", cursor.getString(cursor.getColumnIndex("ChannelName")));
                            }
                        } else if (cursor.getInt(cursor.getColumnIndex("ThreadType")) == 3 || cursor.getInt(cursor.getColumnIndex("ThreadType")) == 4) {
                            if (cursor.getInt(cursor.getColumnIndex("ThreadType")) == 3) {
                                intentToStart.putExtra("title", cursor.getString(cursor.getColumnIndex("ThreadCreatorName")));
                                intentToStart.putExtra("titlesub", cursor.getString(cursor.getColumnIndex("ChannelName")));
                            } else {
                                intentToStart.putExtra("title", cursor.getString(cursor.getColumnIndex("ChannelName")));
                                intentToStart.putExtra("titlesub", cursor.getString(cursor.getColumnIndex("ChannelHandle")));
                            }
                        } else {
                            intentToStart.putExtra("title", cursor.getString(cursor.getColumnIndex("ThreadCreatorName")));
                            intentToStart.putExtra("onetoonedestdid", cursor.getString(cursor.getColumnIndex("ThreadCreatorDID")));
                            String titleSub = cursor.getString(cursor.getColumnIndex("ThreadCreatorNo"));

                            // Status 2 shows the number as is. Otherwise the middle is masked:
                            // "abcdef12" becomes "abcdXX12". The class [[a-z][0-9]] is the union
                            // of lowercase letters and digits, so characters such as '+' or
                            // capitals stay. A value shorter than six characters makes substring
                            // throw, which lands in the outer catch.
                            if (cursor.getInt(cursor.getColumnIndex("ChatThreadOneToOneStatus")) == 2) {
                                intentToStart.putExtra("titlesub", titleSub);
                            } else {
                                // Mask the middle of the number, keeping the first four and last two characters
                                titleSub = titleSub.substring(0, 4) + titleSub.substring(4, titleSub.length() - 2).replaceAll("[[a-z][0-9]]", "X") + titleSub.substring(titleSub.length() - 2, titleSub.length());
                                intentToStart.putExtra("titlesub", titleSub);
                            }
                        }
                    }
                    } finally {
                        cursor.close();
                    }
                    break;
                // Any other message type opens the unread list.
                default:
                    intentToStart = new Intent(LKApp.instance, UnreadActivity.class);
                    intentToStart.putExtra("requestFrom", "Notification");
                    break;
            }
        } catch (Exception exp) {
            intentToStart = new Intent(context, HomeActivity.class);
            intentToStart.putExtra("FragmentToPlace", "SubscribedChannel");
        }
        return intentToStart;
    }

    /**
     * Builds the letters in a fixed order from A to H, always starting with "A". With intro help
     * on, mobile verification mandatory and app roles present, and nothing else, it gives "ABCF".
     * getCharAfter walks this string, so steps run in this order and a letter left out is skipped.
     * The H check reads BaseConfig as it stands when this is called.
     */
    public void updateRegistrationSequence() {
        String regSequence = "A";
        if (context.getString(R.string.config_hasintrohelp).equals("1")) regSequence += "B";
        if (context.getString(R.string.config_show_mobile_reg).equals("1") || LKApp.instance.session.isMobileVerificationMandatory) regSequence += "C";
        if (context.getString(R.string.config_show_email_reg).equals("1") || LKApp.instance.session.isEmailVerificationMandatory) regSequence += "D";
        if (LKApp.instance.session.isLocationVerificationMandatory) regSequence += "E";
        if (LKApp.instance.session.hasAppRoles) regSequence += "F";

        LocalDataStore local = new LocalDataStore(context);
        if (local.hasProfileForm()) regSequence += "G";
        // H is added only when the app code check passes, the gallery is enabled in resources,
        // BaseConfig.hideGallery is 0, and appTheme is 0 or 1.
        if (!context.getString(R.string.config_appcode).equals("LIMEKAST") &&
                context.getString(R.string.config_show_gallery).equals("1") && BaseConfig.hideGallery == 0 &&
                (BaseConfig.appTheme == 0 || BaseConfig.appTheme == 1))
            regSequence += "H";

        local.setRegistrationSequence(regSequence);
    }

    /**
     * Each call starts at most one activity itself, and recursive calls start their own. The
     * method always returns true.
     */
    public boolean launchNextScreen() {
        Intent startIntent = null;
        if (isDeviceRegCompleted()) {
            // A pending profile-form update takes priority over the registration-status checks.
            if (LKApp.instance.session.contact.formId != 0 && LKApp.instance.session.contact.needUpdate && LKApp.instance.session.contact.formId != 0 &&
                    context.getString(R.string.config_showprofileform).equals("1")) {
                LKApp.instance.session.contact.load(new LocalDataStore(context).getProfileCursor());
                LKApp.instance.session.loadSettingsFromDb();
                startIntent = new Intent(context, ProfileActivity.class);
                startIntent.putExtra("FROM", ProfileActivity.LaunchSource.Flash.toString());
                startIntent.putExtra("needFormUpdate", true);
            } else if (LKApp.instance.session.deviceRegistrationStatus == 1 || LKApp.instance.session.deviceRegistrationStatus == 2) {

                if (LKApp.preferences.getBoolean("device_blocked", false)) {
                    startIntent = new Intent(context, PendingActivity.class);
                    startIntent.putExtra("isMultipleDeviceBlock", true);

                } else {
                    if (LKApp.instance.openedFromNotification) {
                        startIntent = buildNotificationIntent();
                    } else {
                        startIntent = new Intent(context, HomeActivity.class);
                        startIntent.putExtra("FragmentToPlace", "SubscribedChannel");
                    }
                }
            } else {
                startIntent = new Intent(context, PendingActivity.class);
                startIntent.putExtra("isMultipleDeviceBlock", false);
            }

        } else {
            LocalDataStore localDataStore = new LocalDataStore(LKApp.instance);
            String sequence = getRegistrationSequence();
            // The next screen is the letter after the last completed step in the stored sequence.
            String nextScreenSequence = getCharAfter(sequence, getCompletedRegStep());

            switch (nextScreenSequence) {
                case "B":
                    startIntent = new Intent(context, FirstScreenIntroHelp.class);
                    break;
                case "C":
                    ArrayList<CompanySettings> settingsList = localDataStore.getCompanySettings(1);
                    // With no company settings for type 1, the mobile step opens FirstActivity
                    // instead of mobile verification.
                    if (settingsList == null || settingsList.size() == 0) {
                        startIntent = new Intent(context, FirstActivity.class);
                        startIntent.putExtra("FromPending", true);

                    } else {
                        startIntent = new Intent(context, MobileVerificaionActivity.class);
                        startIntent.putExtra("FromPending", true);
                    }
                    break;
                case "D":
                    startIntent = new Intent(context, EmailVerificationActivity.class);
                    startIntent.putExtra("FromPending", true);
                    break;
                case "F":
                    LKApp.instance.session.loadSettingsFromDb();
                    startIntent = new Intent(context, UserAppRoleChooserActivity.class);
                    startIntent.putExtra("requestFrom", "Registration");
                    break;
                case "E":
                    startIntent = new Intent(context, SettingMapsActivity.class);
                    startIntent.putExtra("activityFrom","Flash");
                    break;
                case "G":
                    LKApp.instance.session.contact.load(new LocalDataStore(context).getProfileCursor());
                    LKApp.instance.session.loadSettingsFromDb();
                    if (LKApp.instance.session.contact.formId != 0 &&
                            context.getString(R.string.config_showprofileform).equals("1")) {
                        startIntent = new Intent(context, ProfileActivity.class);
                        startIntent.putExtra("FROM", ProfileActivity.LaunchSource.Flash.toString());
                        startIntent.putExtra("needFormUpdate", false);
                    } else {
                        completeStep("G");
                        launchNextScreen();
                    }
                    break;
                case "H":
                    // Registration statuses 3 to 6 show PendingActivity instead of the whitelist
                    // intro.
                    if (LKApp.instance.session.deviceRegistrationStatus == 3 || LKApp.instance.session.deviceRegistrationStatus == 4 || LKApp.instance.session.deviceRegistrationStatus == 5 || LKApp.instance.session.deviceRegistrationStatus == 6) {
                        startIntent = new Intent(context, PendingActivity.class);
                        startIntent.putExtra("isMultipleDeviceBlock", false);

                    } else {
                        startIntent = new Intent(context, IntroWhitelist.class);
                        startIntent.putExtra("isFromIntro", true);
                    }
                    break;
                // Reached, for example, when the stored completed step does not occur in the
                // sequence, because getCharAfter then returns the first letter. No screen is
                // started.
                case "A":

                    break;
                // Reached for "" (the last step is done, or the sequence is empty) and for any
                // unknown letter. For example, sequence "AB" with completed step "B" gives "", so
                // registration is marked complete and the recursive call takes the registered
                // branch.
                default:
                    markDeviceRegCompleted(true);
                    launchNextScreen();
                    break;

            }
        }
        // startActivity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK, so the flag
        // is added to whichever intent was chosen.
        if (startIntent != null) {
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(startIntent);
        }
        return true;
    }
}
