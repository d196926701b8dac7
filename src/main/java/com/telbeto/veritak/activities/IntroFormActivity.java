/*
 * Lets the user fill in and submit an intro form shown in a FormView, and returns the submitted
 * form data to the calling activity. The form's JsBridge listener sends requests back to this
 * activity: profile data, adding items to the shopping bag, opening channels, kasts or forms, and
 * picking media. A media pick goes through a picker, the camera or the document browser, then
 * through an image, video, audio or PDF editor started with request 1022. The editor's "url"
 * result is written into the form field saved in pendingFieldName/pendingFieldType. Every exit
 * path runs through onBackPressed, which calls setResultWithData first, so the caller always gets
 * a result code and the "introdata" extra.
 */
package com.telbeto.veritak.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.telbeto.veritak.R;
import com.telbeto.veritak.activities.base.ReceiverBaseActivity;
import com.telbeto.veritak.core.DeviceRegistrationRequest;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LocalDataStore;
import com.telbeto.veritak.models.FormFile;
import com.telbeto.veritak.utils.ImageHelper;
import com.telbeto.veritak.utils.JsBridge;
import com.telbeto.veritak.utils.ProfileXmlBuilder;
import com.telbeto.veritak.views.FormView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Activity that hosts one intro form. It reads its ids from the launching Intent in onCreate, and
 * its result is built only in setResultWithData.
 */
public class IntroFormActivity extends ReceiverBaseActivity {
    private Toolbar toolbar;
    FormView formView;
    Handler handler;
    /**
     * Field name and media type of the form field waiting for media. Both are set by
     * pickMedia/pickMediaLimited before any picker starts, and read when the editor returns with
     * request 1022, so a second pick overwrites the first field's target.
     */
    String pendingFieldName = "";
    int pendingFieldType = 0;
    /**
     * Form and channel server ids from the launching Intent (0 if absent). They are forwarded to
     * every media editor and used when building shopping bag rows.
     */
    long formId = 0;
    long channelServerId = 0;
    String introId;
    /**
     * Form data handed over by the page's submitForm call. It stays null until then, and
     * setResultWithData uses it to pick the result code.
     */
    String introData = null;

    /**
     * Second stage of the media flow. Picker, camera and document browser results (1017, 1018,
     * 1019, 1020, 1021) are turned into a file path and passed to the matching editor activity
     * under request 1022. A 1022 result carries the edited file's "url", which goes to the pending
     * form field. Codes without a case here fall through to default and do nothing.
     */
    private void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Copy of channelServerId passed to the editors as "channelId".
        long channelId = channelServerId;

        // A cancelled picker or editor, or one that returned no Intent, is ignored, so the pending
        // field keeps its old value.
        if (resultCode == RESULT_OK && data != null) {
            String selectedMedia = "";

            switch (requestCode) {
                case 1018:

                    if (Build.VERSION.SDK_INT < 10) {

                        String selectedMediaPath = "";

                        // Resolves the picked content Uri to a file path through the MediaStore
                        // DATA column.
                        Uri selectedMediaUri = data.getData();
                        String[] projectionImage = { MediaStore.Images.Media.DATA };
                        Cursor cursor2 = getContentResolver().query(
                                selectedMediaUri, projectionImage, null, null,
                                null);
                        // If the provider returns no cursor, the Uri's own path is used instead,
                        // so the editor may receive a path that is not a file path.
                        if (cursor2 != null) {
                            cursor2.moveToFirst();
                            int columnIndex6 = cursor2
                                    .getColumnIndex(projectionImage[0]);
                            selectedMediaPath = cursor2
                                    .getString(columnIndex6);
                            cursor2.close();
                            cursor2 = null;
                        } else {
                            selectedMediaPath = selectedMediaUri.getPath();
                        }

                        Intent imageEditorIntent = new Intent(IntroFormActivity.this,
                                ImageEditorActivity.class);
                        imageEditorIntent.putExtra("selectedmedia", selectedMediaPath);
                        imageEditorIntent.putExtra("formId", formId);
                        imageEditorIntent.putExtra("channelId", channelId);
                        imageEditorIntent.putExtra("uploadtype", 3);
                        imageEditorIntent.putExtra("deviceId",
                                LKApp.instance.session.deviceId);
                        // The editor is started for 1022 so that its result comes back into this
                        // method's 1022 case.
                        startActivityForResult(imageEditorIntent, 1022);

                    } else {
                        Uri selectedMediaUri = data.getData();

                        String[] projectionImage = { MediaStore.Images.Media.DATA };

                        Cursor cursor = getContentResolver().query(
                                selectedMediaUri, projectionImage, null, null,
                                null);

                        int column_index = 0;

                        if (cursor != null) {
                            cursor.moveToFirst();
                            column_index = cursor
                                    .getColumnIndex(projectionImage[0]);
                            selectedMedia = cursor.getString(column_index);
                            cursor.close();
                            cursor = null;
                        } else {
                            selectedMedia = selectedMediaUri.getPath();
                        }

                        Intent imageEditorIntent = new Intent(IntroFormActivity.this,
                                ImageEditorActivity.class);
                        imageEditorIntent.putExtra("selectedmedia", selectedMedia);
                        imageEditorIntent.putExtra("formId", formId);
                        imageEditorIntent.putExtra("channelId", channelId);
                        imageEditorIntent.putExtra("uploadtype", 3);
                        imageEditorIntent.putExtra("deviceId",
                                LKApp.instance.session.deviceId);
                        startActivityForResult(imageEditorIntent, 1022);
                    }

                    break;

                // Video picked from the gallery (request 1021). It is resolved to a path the same
                // way as an image, then handed to VideoEditorActivity.
                case 1021:
                    Uri selectedMediaUri = data.getData();
                    String[] projectionImage = { MediaStore.Images.Media.DATA };

                    Cursor cursor = getContentResolver().query(selectedMediaUri,
                            projectionImage, null, null, null);

                    if (cursor != null) {
                        cursor.moveToFirst();
                        int column_index = cursor
                                .getColumnIndex(projectionImage[0]);
                        selectedMedia = cursor.getString(column_index);
                        cursor.close();
                        cursor = null;
                    } else {
                        selectedMedia = selectedMediaUri.getPath();
                    }
                    Intent intVideoEditor = new Intent(IntroFormActivity.this,
                            VideoEditorActivity.class);
                    intVideoEditor.putExtra("selectedmedia", selectedMedia);
                    intVideoEditor.putExtra("formId", formId);
                    intVideoEditor.putExtra("channelId", channelId);
                    intVideoEditor.putExtra("uploadtype", 3);
                    intVideoEditor.putExtra("deviceId",
                            LKApp.instance.session.deviceId);
                    startActivityForResult(intVideoEditor, 1022);
                    break;

                // Audio picked from the gallery (request 1020), handed to AudioEditorActivity
                // after the same path lookup.
                case 1020:
                    Uri selectedAudioMediaUri = data.getData();
                    String[] projectionAudio = { MediaStore.Images.Media.DATA };

                    Cursor cursorAudio = getContentResolver().query(
                            selectedAudioMediaUri, projectionAudio, null, null,
                            null);

                    if (cursorAudio != null) {
                        cursorAudio.moveToFirst();
                        int column_index = cursorAudio
                                .getColumnIndex(projectionAudio[0]);
                        selectedMedia = cursorAudio.getString(column_index);
                        cursorAudio.close();
                        cursorAudio = null;
                    } else {
                        selectedMedia = selectedAudioMediaUri.getPath();
                    }
                    Intent intAudioEditor = new Intent(IntroFormActivity.this,
                            AudioEditorActivity.class);
                    intAudioEditor.putExtra("selectedmedia", selectedMedia);
                    intAudioEditor.putExtra("formId", formId);
                    intAudioEditor.putExtra("channelId", channelId);
                    intAudioEditor.putExtra("uploadtype", 3);
                    intAudioEditor.putExtra("deviceId",
                            LKApp.instance.session.deviceId);
                    startActivityForResult(intAudioEditor, 1022);
                    break;

                // Camera capture (1017). ACTION_IMAGE_CAPTURE without an output Uri returns a
                // Bitmap under the "data" extra. It is saved as a PNG through ImageHelper, and
                // that path goes to the image editor.
                case 1017:

                    Bundle extras = data.getExtras();
                    Bitmap bmpImage = (Bitmap) extras.get("data");
                    ImageHelper imgHelp = new ImageHelper(IntroFormActivity.this);
                    String imagepath = imgHelp.saveBitmapAsPng(bmpImage);
                    if (imagepath == null) {
                        break;
                    }

                    Intent intImageEditor = new Intent(IntroFormActivity.this,
                            ImageEditorActivity.class);
                    intImageEditor.putExtra("selectedmedia", imagepath);
                    intImageEditor.putExtra("formId", formId);
                    intImageEditor.putExtra("channelId", channelId);
                    intImageEditor.putExtra("uploadtype", 3);
                    intImageEditor.putExtra("deviceId",
                            LKApp.instance.session.deviceId);
                    startActivityForResult(intImageEditor, 1022);
                    break;

                // Document picked in DocBrowserActivity (1019), whose result data is the file's
                // path. It goes to PDFEditorActivity, which uploads it.
                case 1019:
                    Intent intPdfEditor = new Intent(IntroFormActivity.this,
                            PDFEditorActivity.class);
                    intPdfEditor.putExtra("selectedmedia", data.getData().getPath());
                    intPdfEditor.putExtra("formId", formId);
                    intPdfEditor.putExtra("channelId", channelId);
                    intPdfEditor.putExtra("deviceId",
                            LKApp.instance.session.deviceId);
                    startActivityForResult(intPdfEditor, 1022);
                    break;

                // Editor result. The returned "url" is written into the form field recorded when
                // the pick began.
                case 1022:
                    String filepath = data.getStringExtra("url");
                    formView.setGalleryMedia(filepath, pendingFieldType, pendingFieldName);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Opens NewKastContentActivity to fill in another form (formdata) in the channel it belongs
     * to. formdata.version is used as the channel's server id to find the local row and its
     * cursor. The channel name is looked up from the mChannelID argument instead. Channel handle,
     * category, logo and auth/channel types are copied from the cursor into the "intentparam"
     * bundle, and kastType is fixed at 1.
     */
    private void openNewKastContent(FormFile formdata, long mChannelID) {
        long mChannelIdD = new LocalDataStore(LKApp.instance).getChannelRowIdByServerId(formdata.version);
        String mChannelname = new LocalDataStore(LKApp.instance).getChannelName(mChannelID);

        Cursor channelCursor = new LocalDataStore(LKApp.instance).getChannelCursor(mChannelIdD);

        Intent intNewKastContent = new Intent(this, NewKastContentActivity.class);
        Bundle kastparams = new Bundle();
        kastparams.putString("channelName", mChannelname);
        kastparams.putLong("serverChannelID", formdata.version);
        kastparams.putLong("channelID", mChannelIdD);
        kastparams.putString("channelHandle", channelCursor.getString(channelCursor.getColumnIndexOrThrow("ChannelHandle")));
        kastparams.putString("channelcategory", channelCursor.getString(channelCursor.getColumnIndexOrThrow("ChannelCategory")));
        kastparams.putString("channelIconURL", channelCursor.getString(channelCursor.getColumnIndexOrThrow("ChannelLogo")));
        kastparams.putInt("subscriberAuthType", channelCursor.getInt(channelCursor.getColumnIndexOrThrow("SubscriberAuthorType")));
        kastparams.putInt("authorType", channelCursor.getInt(channelCursor.getColumnIndexOrThrow("AuthorType")));
        kastparams.putInt("channelType", channelCursor.getInt(channelCursor.getColumnIndexOrThrow("ChannelType")));
        channelCursor.close();

        kastparams.putInt("kastType", 1);
        intNewKastContent.putExtra("intentparam", kastparams);
        intNewKastContent.putExtra("isFormTab", true);
        intNewKastContent.putExtra("formItem", formdata);
        startActivity(intNewKastContent);
    }


    /**
     * Each launcher uses its own request code, and onActivityResult forwards only these codes:
     * camera 1017, doc browser 1019, image 1018, video 1021, audio 1020.
     */
    private void launchCamera() {
        startActivityForResult(new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE), 1017);
    }

    private void launchDocBrowser() {
        Intent intent = new Intent(this, DocBrowserActivity.class);
        startActivityForResult(intent, 1019);
    }

    private void launchImagePicker() {
        startActivityForResult(new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                1018);
    }

    private void launchVideoPicker() {
        startActivityForResult(new Intent(Intent.ACTION_PICK,
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI),
                1021);
    }

    private void launchAudioPicker() {
        startActivityForResult(new Intent(Intent.ACTION_PICK,
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI),
                1020);
    }

    /**
     * Offers camera or gallery for a photo field. Both choices go through handleActivityResult and
     * the image editor.
     */
    private void showAddPhotoDialog() {
        final CharSequence[] items = { "Take Photo",
                "Choose from Library", "Cancel" };

        AlertDialog.Builder builder = new AlertDialog.Builder(
                IntroFormActivity.this);
        builder.setTitle("Add Photo!");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {

                // Choices are matched by label text, so any change to the strings in items must
                // also be made here.
                if (items[item].equals("Take Photo")) {
                    launchCamera();
                } else if (items[item].equals("Choose from Library")) {
                    launchImagePicker();
                } else if (items[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Opens KastActivity for a local kast row id under request 24. onActivityResult does not
     * forward 24, so nothing happens when it returns.
     */
    public void openKast(long kastId, long mChannelIDNew) {
        Intent intKastActivity = new Intent(IntroFormActivity.this,
                KastActivity.class);
        intKastActivity.putExtra("kastID", kastId);
        intKastActivity.putExtra("channelID", mChannelIDNew);
        intKastActivity.putExtra("requestFrom", "Chat");
        startActivityForResult(intKastActivity, 24);
    }

    /**
     * Sends the user to the screen that fits the channel's ChannelType, read from its local row.
     * Types 1–2 open the home inbox and 3 opens the home form gallery. Types 4–5 open chat: with 0
     * or 1 threads, KastChatActivity opens directly (pthreadid 0 or the single thread's _ID); with
     * more, ChatThreadList opens. Type 6 opens a cabinet list and 7 a directory. Any other type
     * does nothing.
     */
    public void openChannel(long channelRowID, long channelID, String channelName) {
        Intent channelFilterRefresh;
        Cursor channelCursor = new LocalDataStore(LKApp.instance).getChannelCursor(channelRowID);
        // If the row is missing, moveToFirst fails, nothing is launched and only the cursor is
        // closed.
        if (channelCursor.moveToFirst()) {
            int channelType = channelCursor.getInt(channelCursor.getColumnIndex("ChannelType"));
            String thisChannelname = channelCursor.getString(channelCursor.getColumnIndex("AccountHandle"));
            String thisChannelHandle = channelCursor.getString(channelCursor.getColumnIndex("ChannelHandle"));
            String channelcategory = channelCursor.getString(channelCursor.getColumnIndex("ChannelCategory"));
            String channelIconURL = channelCursor.getString(channelCursor.getColumnIndex("ChannelLogo"));
            String thisChannelDesc = channelCursor.getString(channelCursor.getColumnIndex("ChannelDesc"));
            int subscriberAuthType = channelCursor.getInt(channelCursor.getColumnIndex("SubscriberAuthorType"));
            int authorType = channelCursor.getInt(channelCursor.getColumnIndex("AuthorType"));

            switch (channelType) {
                case 1:
                case 2:
                    channelFilterRefresh = new Intent(IntroFormActivity.this,
                            HomeActivity.class);
                    channelFilterRefresh
                            .putExtra("FragmentToPlace", "KastInbox");
                    channelFilterRefresh.putExtra("channelServerID", channelID);
                    channelFilterRefresh.putExtra("channelID", channelRowID);
                    channelFilterRefresh.putExtra("channelName", channelName);
                    channelFilterRefresh.putExtra("channelDesc", thisChannelDesc);
                    channelFilterRefresh.putExtra("openInbox", true);
                    startActivity(channelFilterRefresh);
                    break;

                case 3:
                    channelFilterRefresh = new Intent(IntroFormActivity.this,
                            HomeActivity.class);
                    channelFilterRefresh.putExtra("FragmentToPlace", "FormGalleryFrag");
                    channelFilterRefresh.putExtra("channelServerID", channelID);
                    channelFilterRefresh.putExtra("channelID", channelRowID);
                    channelFilterRefresh.putExtra("channelName", channelName);
                    channelFilterRefresh.putExtra("channelDesc", thisChannelDesc);
                    channelFilterRefresh.putExtra("openInbox", true);
                    startActivity(channelFilterRefresh);
                    break;

                case 4:
                case 5:
                    LocalDataStore dataStore = new LocalDataStore(IntroFormActivity.this);

                    Cursor threadCursor = dataStore.getThreadsCursor(channelRowID);

                    // The thread count decides where chat opens. For example, 0 threads starts a
                    // new thread with pthreadid 0, and 3 threads opens the list so the user can
                    // choose one.
                    if(threadCursor.getCount() == 0) {
                        Intent chatIntent = new Intent(IntroFormActivity.this,
                                KastChatActivity.class);
                        chatIntent.putExtra("pthreadid", 0);
                        chatIntent.putExtra("kastid", 0);
                        chatIntent.putExtra("title", channelName);
                        chatIntent.putExtra("channelid", channelRowID);
                        chatIntent.putExtra("titlesub", thisChannelname);

                        // Channel type 4 maps to threadtype 4, and type 5 maps to threadtype 3.
                        if(channelType == 4){
                            chatIntent.putExtra("threadtype", 4);
                        }
                        else {
                            chatIntent.putExtra("threadtype", 3);
                        }
                        startActivityForResult(chatIntent, 26);
                    }
                    else if(threadCursor.getCount() == 1) {
                        threadCursor.moveToFirst();
                        Intent chatIntent = new Intent(IntroFormActivity.this,
                                KastChatActivity.class);
                        chatIntent.putExtra("pthreadid",threadCursor.getLong(threadCursor.getColumnIndex(BaseColumns._ID)));
                        chatIntent.putExtra("kastid", 0);
                        chatIntent.putExtra("title", channelName);
                        chatIntent.putExtra("channelid", channelRowID);
                        chatIntent.putExtra("titlesub", thisChannelname);

                        if(channelType == 4){
                            chatIntent.putExtra("threadtype", 4);
                        }
                        else {
                            chatIntent.putExtra("threadtype", 3);
                        }
                        startActivityForResult(chatIntent, 26);
                    }
                    else {
                        Intent chatIntent = new Intent(IntroFormActivity.this,
                                ChatThreadList.class);
                        chatIntent.putExtra("kastid", 0);
                        chatIntent.putExtra("title", channelName);
                        chatIntent.putExtra("channelid", channelRowID);
                        startActivityForResult(chatIntent, 26);
                    }

                    // The thread cursor is closed after whichever branch ran. The channel cursor
                    // is closed below, whether or not a row was found.
                    threadCursor.close();
                    break;

                case 6:
                    Intent intKast = new Intent(IntroFormActivity.this,
                            CabinetListActivity.class);
                    intKast.putExtra("title", channelName);
                    intKast.putExtra("channelid", channelRowID);
                    intKast.putExtra("channelHandle", thisChannelHandle);
                    startActivityForResult(intKast, 26);
                    break;

                case 7:
                    Intent directoryIntent = new Intent(IntroFormActivity.this,
                            DirectoryActivity.class);
                    directoryIntent.putExtra("title", channelName);
                    directoryIntent.putExtra("channelid", channelRowID);
                    directoryIntent.putExtra("channelHandle", thisChannelHandle);
                    directoryIntent.putExtra("channelcategory", channelcategory);
                    directoryIntent.putExtra("channelIconURL", channelIconURL);
                    directoryIntent.putExtra("subscriberAuthType", subscriberAuthType);
                    directoryIntent.putExtra("authorType", authorType);
                    directoryIntent.putExtra("channelType", channelType);
                    startActivityForResult(directoryIntent, 26);
                    break;

                default:
                    break;
            }
        }

        channelCursor.close();
    }

    /**
     * Stores introData under "introdata" and picks the result code from it: a non-empty submission
     * gives 1, while null or "" gives 2. For example, backing out before submitting returns 2 with
     * a null extra.
     */
    void setResultWithData() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("introdata", introData);
        int result = (introData == null || introData.isEmpty()) ? 2 : 1;

        setResult(result, resultIntent);
    }

    /**
     * Only the media and editor request codes are routed to handleActivityResult. Codes such as 24
     * and 26 from the kast and channel screens are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1017 || requestCode == 1018 || requestCode == 1021
                || requestCode == 1020 || requestCode == 1019 || requestCode == 1022) {
            handleActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Shared exit point for the back key, the cancel button, the toolbar home button and
     * submitForm. The result must be set before super finishes the activity.
     */
    @Override
    public void onBackPressed() {
        setResultWithData();
        super.onBackPressed();
    }

    /**
     * Reads "introid", "formid" and "channelserverid" from the Intent and wires the form's JS
     * callbacks. It then loads the form and attaches the submit and cancel buttons.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro_form);

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        DeviceRegistrationRequest.applyToolbarBackground(toolbar);
        // Handler on the main looper. Bridge callbacks post their FormView work through it, so the
        // view is touched on the UI thread whatever thread the callback runs on.
        handler = new Handler(this.getMainLooper());


        introId = getIntent().getStringExtra("introid");
        formId = getIntent().getLongExtra("formid", 0);
        channelServerId = getIntent().getLongExtra("channelserverid", 0);

        formView = (FormView) findViewById(R.id.introForm);
        // Each override is called by the form page through JsBridge. Empty overrides mean that
        // request is accepted but has no effect on this screen.
        formView.setCallBack(new JsBridge.JsBridgeListener() {
            @Override
            public void loadUserProfileData(final String callback, final String dataKey, int option) {
                String data = "";
                try {
                    // The profile field is URL-encoded as UTF-8, and the encoder's '+' for spaces
                    // becomes "%20". For example, "New York" is sent as "New%20York". If encoding
                    // fails, an empty string is injected.
                    data = URLEncoder.encode(new ProfileXmlBuilder(LKApp.instance).getProfileField(option), "UTF-8");
                    data = data.replace("+", "%20");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                if(handler != null) {
                    final String xmlForPost = data;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            formView.injectUserProfile(xmlForPost, callback, dataKey);
                        }
                    });
                }
            }

            @Override
            public void requestLocation() {

            }

            @Override
            public void addToBag(String podID, String podName, String quantity, String amount, String currency) {
                // Line total is unit amount times quantity. For example, amount "2.5" with
                // quantity "3" gives "7.5", and an empty amount gives "0". Non-numeric text makes
                // parseDouble/parseInt throw.
                String mAmount = !(amount.isEmpty()) ? String.valueOf(Double.parseDouble(amount) * Integer.parseInt(quantity)) : "0";

                Bundle shoppingParams = new Bundle();
                shoppingParams.putLong("formServerId", formId);
                shoppingParams.putString("formXMLData", introData);
                shoppingParams.putString("amount", mAmount);
                shoppingParams.putString("currency", currency);

                // The bag row stores the line total together with the current introData. The item
                // row below stores the unit amount.
                long bagId = new LocalDataStore(LKApp.instance).addShoppingBag(shoppingParams);

                // A bag id of 0 means no bag row was made, reported as a currency mismatch, and no
                // item is added.
                if(bagId != 0) {
                    Bundle bagParams = new Bundle();
                    bagParams.putLong("shoppingbagid", bagId);
                    bagParams.putString("itemcode", podID);
                    bagParams.putString("itemdesc", podName);
                    bagParams.putInt("quantity", Integer.parseInt(quantity));
                    bagParams.putString("amount", amount);
                    bagParams.putString("currency", currency);

                    new LocalDataStore(LKApp.instance).addShoppingBagItem(bagParams);
                    LKApp.instance.session.showToast("Added to Cart", Toast.LENGTH_SHORT);
                }
                else {
                    LKApp.instance.session.showToast("Cannot add Different Currency", Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void openPaymentGateway(String typePP, String typepod, String formID, String poditemsid) {
            }

            @Override
            public void openChannel(String channelCode) {
                // All three lookups run before the check. A channel code that is not found gives
                // row id 0, which leads to the not-subscribed message.
                long channelRowID = new LocalDataStore(LKApp.instance).getChannelRowIdByCode(channelCode);
                long channelID = new LocalDataStore(LKApp.instance).getChannelServerId(channelRowID);
                String channelName = new LocalDataStore(LKApp.instance).getChannelName(channelID);

                if(channelRowID != 0) {
                    IntroFormActivity.this.openChannel(channelRowID, channelID, channelName);
                }
                else {
                    LKApp.instance.session.showToast(getString(R.string.channel_not_subscribed), Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void openUserProfile() {
                Intent intProfile = new Intent(IntroFormActivity.this,
                        ProfileActivity.class);
                intProfile.putExtra("FROM", ProfileActivity.LaunchSource.Settings.toString());
                startActivity(intProfile);
            }

            // Sends the whole profile XML to the page, encoded the same way as
            // loadUserProfileData, through sendUserProfile on the main thread.
            @Override
            public void getUserProfile(final String callback, final String v) {
                String data = "";
                try {
                    data = URLEncoder.encode(new ProfileXmlBuilder(LKApp.instance).buildProfileXml(), "UTF-8");
                    data = data.replace("+", "%20");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                if(handler != null) {
                    final String xmlForPost = data;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            formView.sendUserProfile(xmlForPost, callback, v);
                        }
                    });
                }
            }

            @Override
            public void onDataLoaded() {
            }

            // Like pickMedia, except a photo field with a non-zero limit goes straight to the
            // camera and skips the camera/gallery dialog. For example, limit 1 launches the camera
            // directly, while limit 0 shows the dialog.
            @Override
            public void pickMediaLimited(int mediaType, String fieldName, int limit) {
                pendingFieldName = fieldName;
                pendingFieldType = mediaType;

                // Media types: 1 photo, 2 video, 3 audio, 4 document. Other values leave the
                // pending field set but start nothing.
                switch (mediaType) {
                    case 1:
                        if (limit == 0) {
                            showAddPhotoDialog();
                        } else {
                            launchCamera();
                        }
                        break;

                    case 2:
                        launchVideoPicker();
                        break;

                    case 3:
                        launchAudioPicker();
                        break;

                    case 4:
                        launchDocBrowser();
                        break;

                    default:
                        break;
                }
            }

            @Override
            public void pickMedia(int mediaType, String fieldName) {
                pendingFieldName = fieldName;
                pendingFieldType = mediaType;

                switch (mediaType) {
                    case 1:
                        showAddPhotoDialog();
                        break;

                    case 2:
                        launchVideoPicker();
                        break;

                    case 3:
                        launchAudioPicker();
                        break;

                    case 4:
                        launchDocBrowser();
                        break;

                    default:
                        break;
                }
            }

            @Override
            public void openKast(long kastId) {
                // The server kast id is mapped to a local row. 0 means the kast is not stored
                // here, and it opens with channel id 0.
                long mKastRowId = new LocalDataStore(LKApp.instance)
                        .getKastRowId(kastId);

                if(mKastRowId != 0) {
                    IntroFormActivity.this.openKast(mKastRowId, 0L);
                }
                else {
                    LKApp.instance.session.showToast(getString(R.string.no_kast_found), Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void openForm(String channelCode, String formCode) {
                long channelRowId = new LocalDataStore(LKApp.instance).getChannelRowIdByCode(channelCode);
                long channelId = new LocalDataStore(LKApp.instance).getChannelServerId(channelRowId);
                long formId = new LocalDataStore(LKApp.instance).getFormIdByCode(formCode);

                // Checks run in order: channel subscribed, then form submission allowed, then the
                // form exists locally. Each failure shows its own message.
                if(new LocalDataStore(LKApp.instance)
                        .isChannelSubscribed(channelId)) {
                    if (new LocalDataStore(LKApp.instance)
                            .canSubmitForm(channelId)) {
                        FormFile formdata = new LocalDataStore(
                                LKApp.instance)
                                .getForm(formId, channelId);

                        if(formdata != null) {
                            openNewKastContent(formdata, channelId);
                        }
                        else {
                            LKApp.instance.session.showToast(getString(R.string.form_not_found), Toast.LENGTH_SHORT);
                        }
                    }
                    else {
                        LKApp.instance.session.showToast(getString(R.string.form_cannot_submit), Toast.LENGTH_SHORT);
                    }
                }
                else {
                    LKApp.instance.session.showToast(getString(R.string.channel_not_subscribed), Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void updateFormStatus(String kastCode, int status) {
            }

            @Override
            public void showMessage(String message) {
                LKApp.instance.session.showToast(message, Toast.LENGTH_SHORT);
            }

            // Stores the page's data and then leaves through onBackPressed, so the result code
            // becomes 1 for non-empty data. The exit is posted because this callback may not run
            // on the UI thread.
            @Override
            public void submitForm(String data) {
                introData = data;

                if(handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onBackPressed();
                        }
                    });
                }
            }

            @Override
            public void onPageLoaded() {
            }

            @Override
            public void submitFormWithKey(String channelKey, String data) {
            }
        });

        // pageLoaded is reset before loadFormData for introId. The timeout value is passed
        // straight to FormView.
        formView.pageLoaded = false;
        formView.loadFormData(introId, false);
        formView.setTimeout(0L);

        findViewById(R.id.submit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submit triggers the form's own validation. The data arrives later through the
                // submitForm callback.
                formView.submitValidations(true, false);
            }
        });

        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar up arrow leaves the same way as back, so the result is set.
            case android.R.id.home:
                onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
