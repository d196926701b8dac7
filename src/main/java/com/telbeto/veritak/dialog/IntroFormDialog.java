/*
 * Shows a dialog that hosts a FormView loaded with intro form content, and answers the form's
 * bridge callbacks: picking media, supplying profile data, opening channels, kasts and other
 * forms, and submitting. showIntroDialog stores the callback, content and ids before showing.
 * onAttach captures the context and a main-looper Handler, and onCreateView builds the form and
 * wires its buttons. A media request records the target field and type, then launches a picker
 * under a request code. onActivityResult passes the result to handleMediaResult, which resolves a
 * file path and opens an editor under code 1022. The editor's returned "url" is written back into
 * the recorded field, and a submission is posted to the listener before the dialog dismisses.
 */
package com.telbeto.veritak.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.telbeto.veritak.R;
import com.telbeto.veritak.activities.AudioEditorActivity;
import com.telbeto.veritak.activities.CabinetListActivity;
import com.telbeto.veritak.activities.ChatThreadList;
import com.telbeto.veritak.activities.DirectoryActivity;
import com.telbeto.veritak.activities.DocBrowserActivity;
import com.telbeto.veritak.activities.HomeActivity;
import com.telbeto.veritak.activities.ImageEditorActivity;
import com.telbeto.veritak.activities.KastActivity;
import com.telbeto.veritak.activities.KastChatActivity;
import com.telbeto.veritak.activities.NewKastContentActivity;
import com.telbeto.veritak.activities.PDFEditorActivity;
import com.telbeto.veritak.activities.ProfileActivity;
import com.telbeto.veritak.activities.VideoEditorActivity;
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
 * Instance state is set in three places: showIntroDialog sets the content and ids, onAttach sets
 * the context and handler, and onCreateView sets the form view. Bridge callbacks then read all of
 * it.
 */
public class IntroFormDialog extends DialogFragment {
    /**
     * Assigned in onCreateView. Media results and profile replies are all written into it, so they
     * rely on the view having been created.
     */
    FormView formView;
    /**
     * Set in onAttach and used to build intents, the photo chooser and content-resolver queries.
     */
    Context context;

    /**
     * The fields must be set before show(), because onCreateView loads introContent into the form.
     * formServerId and channelId are later forwarded to every media editor as "formId" and
     * "channelId".
     */
    public void showIntroDialog(FragmentManager fm, String tag, String introContent, long formServerId, long channelId, Callback callbak){
        this.listener = callbak;
        this.introContent = introContent;
        this.formId = formServerId;
        this.channelId = channelId;
        show(fm, tag);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the six media request codes go on to handleMediaResult. Results for codes 24 and
        // 26, used by openKast and openChannel, are ignored here.
        if(requestCode == 1017 ||
                requestCode == 1018 ||
                requestCode == 1021 ||
                requestCode == 1020 ||
                requestCode == 1019 ||
                requestCode == 1022){
            handleMediaResult(requestCode, resultCode, data);
        }
    }
    /**
     * No output location is supplied, so the result carries only a Bitmap in the "data" extra, and
     * case 1017 reads that.
     */
    private void launchCamera(){
        Intent i = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(i, 1017);
    }

    private void showPhotoChooser(){
        // Choices are matched by comparing these exact label strings in onClick, so any label
        // change must be made in both places.
        final CharSequence[] items = { "Take Photo","Choose from Library","Cancel" };
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
        builder.setTitle("Add Photo!");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals("Take Photo")) {
                    launchCamera();
                } else if (items[item].equals("Choose from Library")) {
                    pickImage();
                } else if (items[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }
    /**
     * The result is resolved in case 1018 by querying the MediaStore DATA column for the returned
     * URI.
     */
    private void pickImage() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent,
                1018);
    }
    private void pickVideo() {
        Intent i = new Intent(Intent.ACTION_PICK,
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(i, 1021);
    }
    private void pickAudio() {
        Intent i = new Intent(Intent.ACTION_PICK,
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(i, 1020);
    }
    /**
     * The chosen document is not looked up through the content resolver. Case 1019 uses the
     * returned URI's path as it stands.
     */
    private void openDocBrowser(){
        Intent i = new Intent(context, DocBrowserActivity.class);
        startActivityForResult(i, 1019);
    }
    /**
     * Each picker result ends by opening an editor with request code 1022, and that editor's
     * result ends the chain. A result that is not RESULT_OK, or that has null data, is dropped
     * silently, so the form field is left unchanged on cancel.
     */
    private void handleMediaResult(int requestCode, int resultCode, Intent data){
        long channelId = this.channelId;
        if (resultCode == Activity.RESULT_OK) {
            if(data != null){
                switch(requestCode) {
                    // The editor returns the stored media's "url". It is applied with the
                    // mediaType and mediaFieldName saved when the pick started, so only the most
                    // recently requested field receives it.
                    case 1022:
                        String url = data.getStringExtra("url");
                        formView.setGalleryMedia(url, mediaType, mediaFieldName);
                        break;
                    case 1017:
                        // The camera thumbnail is saved as a PNG first. If saving returns null,
                        // the break skips the editor and nothing reaches the form.
                        Bitmap photo = (Bitmap) data.getExtras().get("data");
                        String imagePath = new ImageHelper(context).saveBitmapAsPng(photo);
                        if (imagePath == null) {
                            break;
                        }
                        Intent i = new Intent(context, ImageEditorActivity.class);
                        i.putExtra("selectedmedia", imagePath);
                        i.putExtra("formId", formId);
                        i.putExtra("channelId", channelId);
                        // The image, video and audio editors get uploadtype 3. The PDF branch
                        // below sends no uploadtype extra.
                        i.putExtra("uploadtype", 3);
                        i.putExtra("deviceId", LKApp.instance.session.deviceId);
                        startActivityForResult(i, 1022);
                        break;
                    case 1019:
                        Intent pdfIntent = new Intent(context, PDFEditorActivity.class);
                        // Passes the URI's path string directly as the selected file.
                        pdfIntent.putExtra("selectedmedia", data.getData().getPath());
                        pdfIntent.putExtra("formId", formId);
                        pdfIntent.putExtra("channelId", channelId);
                        pdfIntent.putExtra("deviceId", LKApp.instance.session.deviceId);
                        startActivityForResult(pdfIntent, 1022);
                        break;
                    case 1018:
                        // Both SDK branches resolve the path the same way. They query the DATA
                        // column, then fall back to the URI's own path when the resolver returns
                        // no cursor. The initial value of selectedImagePath is overwritten on both
                        // the cursor path and the fallback path.
                        if (Build.VERSION.SDK_INT < 10){
                            Uri selectedImageUri = data.getData();
                            String[] projection = { MediaStore.Images.Media.DATA };
                            Cursor cursor = context.getContentResolver().query(selectedImageUri, projection, null, null, null);
                            String selectedImagePath = "";
                            if (cursor != null) {
                                cursor.moveToFirst();
                                int column_index = cursor.getColumnIndex(projection[0]);
                                selectedImagePath = cursor.getString(column_index);
                                // The cursor is closed once the single value is read, before the
                                // editor is launched.
                                cursor.close();
                            }else{
                                selectedImagePath = selectedImageUri.getPath();
                            }
                            Intent intent = new Intent(context, ImageEditorActivity.class);
                            intent.putExtra("selectedmedia", selectedImagePath);
                            intent.putExtra("formId", formId);
                            intent.putExtra("channelId", channelId);
                            intent.putExtra("uploadtype", 3);
                            intent.putExtra("deviceId", LKApp.instance.session.deviceId);
                            startActivityForResult(intent, 1022);
                        }else if (Build.VERSION.SDK_INT >= 10){
                            Uri selectedImageUri = data.getData();
                            String[] projection = { MediaStore.Images.Media.DATA };
                            Cursor cursor = context.getContentResolver().query(selectedImageUri, projection, null, null, null);
                            String selectedImagePath = null;
                            if (cursor != null) {
                                cursor.moveToFirst();
                                int column_index = cursor.getColumnIndex(projection[0]);
                                selectedImagePath = cursor.getString(column_index);
                                cursor.close();
                            }else{
                                selectedImagePath = selectedImageUri.getPath();
                            }
                            Intent intent = new Intent(context, ImageEditorActivity.class);
                            intent.putExtra("selectedmedia", selectedImagePath);
                            intent.putExtra("formId", formId);
                            intent.putExtra("channelId", channelId);
                            intent.putExtra("uploadtype", 3);
                            intent.putExtra("deviceId", LKApp.instance.session.deviceId);
                            startActivityForResult(intent, 1022);
                        }
                        break;
                    case 1021:
                        Uri videoUri = data.getData();
                        // The video and audio queries also use the Images DATA constant. That
                        // column name is shared across MediaStore tables, so it names the
                        // file-path column of the video row too.
                        String[] videoprojection = { MediaStore.Images.Media.DATA };
                        Cursor videocursor = context.getContentResolver().query(videoUri, videoprojection, null, null, null);
                        String selectedVideoPath = "";
                        if (videocursor != null) {
                            videocursor.moveToFirst();
                            int videocolumn_index = videocursor.getColumnIndex(videoprojection[0]);
                            selectedVideoPath = videocursor.getString(videocolumn_index);
                            videocursor.close();
                        }else{
                            selectedVideoPath = videoUri.getPath();
                        }
                        Intent videoIntent = new Intent(context, VideoEditorActivity.class);
                        videoIntent.putExtra("selectedmedia", selectedVideoPath);
                        videoIntent.putExtra("formId", formId);
                        videoIntent.putExtra("channelId", channelId);
                        videoIntent.putExtra("uploadtype", 3);
                        videoIntent.putExtra("deviceId", LKApp.instance.session.deviceId);
                        startActivityForResult(videoIntent, 1022);
                        break;
                    case 1020:
                        Uri audioUri = data.getData();
                        String[] audioprojection = { MediaStore.Images.Media.DATA };
                        Cursor audiocursor = context.getContentResolver().query(audioUri, audioprojection, null, null, null);
                        String selectedAudioPath = "";
                        if (audiocursor != null) {
                            audiocursor.moveToFirst();
                            int audiocolumn_index = audiocursor.getColumnIndex(audioprojection[0]);
                            selectedAudioPath = audiocursor.getString(audiocolumn_index);
                            audiocursor.close();
                        }else{
                            selectedAudioPath = audioUri.getPath();
                        }
                        Intent audioIntent = new Intent(context, AudioEditorActivity.class);
                        audioIntent.putExtra("selectedmedia", selectedAudioPath);
                        audioIntent.putExtra("formId", formId);
                        audioIntent.putExtra("channelId", channelId);
                        audioIntent.putExtra("uploadtype", 3);
                        audioIntent.putExtra("deviceId", LKApp.instance.session.deviceId);
                        startActivityForResult(audioIntent, 1022);
                        break;
                }
            }
        }
    }
    /**
     * kastId is a local id; the bridge's openKast converts from a server id first. Request code 24
     * is not among the codes onActivityResult forwards, so whatever KastActivity returns is
     * ignored.
     */
    public void openKast(long kastId, long channelServerId) {
        Intent i = new Intent(context, KastActivity.class);
        i.putExtra("kastID", kastId);
        i.putExtra("channelID", channelServerId);
        i.putExtra("requestFrom", "Chat");
        startActivityForResult(i, 24);
    }
    /**
     * The local channel id, and the "serverChannelID" extra, are taken from formFile.version. The
     * channel name is looked up from the channelID argument. Each lookup builds a fresh
     * LocalDataStore.
     */
    private void openNewKastContent(FormFile formFile, long channelID) {
        long channelLocalId = new LocalDataStore(LKApp.instance).getChannelIdByServerId(formFile.version);
        String channelName = new LocalDataStore(LKApp.instance).getChannelNameByServerId(channelID);
        Cursor channelCursor = new LocalDataStore(LKApp.instance).getChannelCursor(channelLocalId);

        Intent i = new Intent(getActivity(), NewKastContentActivity.class);
        Bundle args = new Bundle();
        args.putString("channelName", channelName);
        args.putLong("serverChannelID", formFile.version);
        args.putLong("channelID", channelLocalId);
        // Columns are read at the cursor's current position. getColumnIndexOrThrow throws if any
        // named column is missing from the cursor.
        args.putString("channelHandle", channelCursor.getString(channelCursor.getColumnIndexOrThrow("ChannelHandle")));
        args.putString("channelcategory", channelCursor.getString(channelCursor.getColumnIndexOrThrow("ChannelCategory")));
        args.putString("channelIconURL", channelCursor.getString(channelCursor.getColumnIndexOrThrow("ChannelLogo")));
        args.putInt("subscriberAuthType", channelCursor.getInt(channelCursor.getColumnIndexOrThrow("SubscriberAuthorType")));
        args.putInt("authorType", channelCursor.getInt(channelCursor.getColumnIndexOrThrow("AuthorType")));
        args.putInt("channelType", channelCursor.getInt(channelCursor.getColumnIndexOrThrow("ChannelType")));
        // Close only after the last column read, because every read above uses this cursor.
        channelCursor.close();
        args.putInt("kastType", 1);
        // The channel fields travel together in a nested Bundle under "intentparam". The flag and
        // the FormFile itself are separate extras.
        i.putExtra("intentparam", args);
        i.putExtra("isFormTab", true);
        i.putExtra("formItem", formFile);
        startActivity(i);
    }

    /**
     * channelid is the local id. channelNames is what the screens show as the title, while
     * channelName is filled from the AccountHandle column and used only as the chat subtitle. If
     * the cursor has no row, nothing is launched and the cursor is still closed.
     */
    public void openChannel(long channelid, long channelServerID, String channelNames) {
        String channelName = "";
        String channelHandle = "";
        // Defaults such as "All" only matter if a column read returns null. When there is no row,
        // none of these values are used.
        String channelCategory = "All";
        String channelLogo = "";
        String channelDesc = "";
        int SubscriberAuthType = 0;
        int AuthorType = 0;
        int channelType = 0;
        Cursor singleChannelCursor = new LocalDataStore(LKApp.instance).getChannelCursor(channelid);
        if (singleChannelCursor.moveToFirst()) {
            channelType = singleChannelCursor.getInt(singleChannelCursor.getColumnIndex("ChannelType"));
            channelName = singleChannelCursor.getString(singleChannelCursor.getColumnIndex("AccountHandle"));
            channelHandle = singleChannelCursor.getString(singleChannelCursor.getColumnIndex("ChannelHandle"));
            channelCategory = singleChannelCursor.getString(singleChannelCursor.getColumnIndex("ChannelCategory"));
            channelLogo = singleChannelCursor.getString(singleChannelCursor.getColumnIndex("ChannelLogo"));
            channelDesc = singleChannelCursor.getString(singleChannelCursor.getColumnIndex("ChannelDesc"));
            SubscriberAuthType = singleChannelCursor.getInt(singleChannelCursor.getColumnIndex("SubscriberAuthorType"));
            AuthorType = singleChannelCursor.getInt(singleChannelCursor.getColumnIndex("AuthorType"));
            // Routing by channel type works as follows. Types 1 and 2 open HomeActivity on the
            // kast inbox, type 3 on the form gallery, types 4 and 5 open chat, type 6 opens the
            // cabinet list and type 7 the directory. Any other value launches nothing.
            switch (channelType) {
                case 1:
                case 2:
                    Intent intent = new Intent(context, HomeActivity.class);
                    intent.putExtra("FragmentToPlace", "KastInbox");
                    intent.putExtra("channelServerID", channelServerID);
                    intent.putExtra("channelID", channelid);
                    intent.putExtra("channelName", channelNames);
                    intent.putExtra("channelDesc", channelDesc);
                    intent.putExtra("openInbox", true);
                    startActivity(intent);
                    break;
                case 3:
                    Intent ass = new Intent(context, HomeActivity.class);
                    ass.putExtra("FragmentToPlace", "FormGalleryFrag");
                    ass.putExtra("channelServerID", channelServerID);
                    ass.putExtra("channelID", channelid);
                    ass.putExtra("channelName", channelNames);
                    ass.putExtra("channelDesc", channelDesc);
                    ass.putExtra("openInbox", true);
                    startActivity(ass);
                    break;
                case 4:
                case 5:
                    // The number of local chat threads picks the screen. With 0 threads, a chat
                    // opens with pthreadid 0. With exactly 1, that thread's _id is opened. With
                    // more than 1, the thread list is shown.
                    Cursor threadCurCheck = new LocalDataStore(context).getChatThreadsCursor(channelid);

                    if (threadCurCheck.getCount() == 0) {
                        Intent ChatDetailsActivity = new Intent(context, KastChatActivity.class);
                        ChatDetailsActivity.putExtra("pthreadid", 0);
                        ChatDetailsActivity.putExtra("kastid", 0);
                        ChatDetailsActivity.putExtra("title", channelNames);
                        ChatDetailsActivity.putExtra("channelid", channelid);
                        ChatDetailsActivity.putExtra("titlesub", channelName);

                        // Channel type 4 maps to threadtype 4, and the only other type reaching
                        // here, 5, maps to threadtype 3.
                        if (channelType == 4) {
                            ChatDetailsActivity.putExtra("threadtype", 4);
                        } else {
                            ChatDetailsActivity.putExtra("threadtype", 3);
                        }
                        startActivityForResult(ChatDetailsActivity, 26);
                    } else if (threadCurCheck.getCount() == 1) {
                        long pthreadid = 0;
                        threadCurCheck.moveToFirst();
                        pthreadid = threadCurCheck.getLong(threadCurCheck.getColumnIndex("_id"));
                        Intent ChatDetailsActivity = new Intent(context, KastChatActivity.class);
                        ChatDetailsActivity.putExtra("pthreadid", pthreadid);
                        ChatDetailsActivity.putExtra("kastid", 0);
                        ChatDetailsActivity.putExtra("title", channelNames);
                        ChatDetailsActivity.putExtra("channelid", channelid);
                        ChatDetailsActivity.putExtra("titlesub", channelName);
                        if (channelType == 4) {
                            ChatDetailsActivity.putExtra("threadtype", 4);
                        } else {
                            ChatDetailsActivity.putExtra("threadtype", 3);
                        }
                        startActivityForResult(ChatDetailsActivity, 26);
                    } else if (threadCurCheck.getCount() > 1) {
                        Intent ChatDetailsActivity = new Intent(context, ChatThreadList.class);
                        ChatDetailsActivity.putExtra("kastid", 0);
                        ChatDetailsActivity.putExtra("title", channelNames);
                        ChatDetailsActivity.putExtra("channelid", channelid);
                        startActivityForResult(ChatDetailsActivity, 26);
                    }
                    // Closed after every count branch, including the case where no branch matched.
                    threadCurCheck.close();
                    break;
                case 7:
                    Intent DirectoryList = new Intent(context, DirectoryActivity.class);
                    DirectoryList.putExtra("title", channelNames);
                    DirectoryList.putExtra("channelid", channelid);
                    DirectoryList.putExtra("channelHandle", channelHandle);
                    DirectoryList.putExtra("channelcategory", channelCategory);
                    DirectoryList.putExtra("channelIconURL", channelLogo);
                    DirectoryList.putExtra("subscriberAuthType", SubscriberAuthType);
                    DirectoryList.putExtra("authorType", AuthorType);
                    DirectoryList.putExtra("channelType", channelType);
                    startActivityForResult(DirectoryList, 26);
                    break;
                case 6:
                    Intent cabinetList = new Intent(context, CabinetListActivity.class);
                    cabinetList.putExtra("title", channelNames);
                    cabinetList.putExtra("channelid", channelid);
                    cabinetList.putExtra("channelHandle", channelHandle);
                    startActivityForResult(cabinetList, 26);
                    break;
            }
        }
        singleChannelCursor.close();
    }

    /**
     * onSubmitted receives the raw data string the form passes to submitForm. onExpand fires from
     * the expand button. The dialog dismisses after either one.
     */
    public interface Callback{
        public void onSubmitted(String params);
        public void onExpand();
    }

    /**
     * May be null, for example when show() is called directly instead of showIntroDialog. Every
     * use checks for null first.
     */
    Callback listener;
    String introContent;
    /**
     * Bridge callbacks post form updates and listener calls through this handler, so those run on
     * the main looper. It stays null until onAttach, and each post checks it.
     */
    Handler mainHandler;
    /**
     * The field name and media type of the latest pick request. pickMedia and pickMediaLimited
     * overwrite them, and case 1022 reads them. Until the first pick they are "" and 0.
     */
    String mediaFieldName = "";
    int mediaType = 0;
    /**
     * Filled by showIntroDialog and otherwise 0. Both are copied into each editor intent.
     */
    long formId = 0;
    long channelId = 0;
    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        this.context = context;
        // The handler is bound to the attaching context's main looper, so posted runnables touch
        // formView on the UI thread.
        mainHandler = new Handler(context.getMainLooper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.intro_from_dialog, container, false);
        formView = (FormView) v.findViewById(R.id.introForm);
        // The bridge listener is registered before loadFormData is called, so callbacks from the
        // loaded form find it in place.
        formView.setCallBack(new JsBridge.JsBridgeListener() {
            @Override
            public void onPageLoaded() {

            }

            @Override
            public void onDataLoaded() {

            }

            @Override
            public void openUserProfile() {
                Intent settings = new Intent(context, ProfileActivity.class);
                settings.putExtra("FROM", ProfileActivity.LaunchSource.Settings.toString());
                startActivity(settings);
            }

            @Override
            public void submitFormWithKey(String key, String dataKey) {

            }

            @Override
            public void loadUserProfileData(final String key, final String dataKey, int level) {
                // Gets the profile field for the given level and URL-encodes it as UTF-8.
                // URLEncoder turns a space into '+' and a literal '+' into %2B, so the replace
                // affects only spaces. For example, "a b" becomes "a+b" and then "a%20b". If
                // encoding fails, an empty string is sent.
                String data = "";
                try {
                    data = URLEncoder.encode(new ProfileXmlBuilder(LKApp.instance).getProfileField(level),"UTF-8").replace("+", "%20");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if(mainHandler != null){
                    final String sendData = data;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // key and dataKey are passed back unchanged, so the form can match the
                            // reply to its request.
                            formView.injectUserProfile(sendData,key, dataKey);
                        }
                    });
                }
            }

            @Override
            public void updateFormStatus(String formId, int action) {

            }

            @Override
            public void openPaymentGateway(String currency, String storeHandle, String ISSUEKEY, String amountString) {

            }

            @Override
            public void pickMedia(int mediaType, String elementName) {
                // The target field is recorded before launching, because the result arrives later
                // through onActivityResult. Type 1 opens the photo chooser, 2 video, 3 audio and 4
                // the document browser. Any other type is recorded but launches nothing.
                mediaFieldName = elementName;
                IntroFormDialog.this.mediaType = mediaType;
                switch(mediaType){
                    case 1:
                        showPhotoChooser();
                        break;
                    case 2:
                        pickVideo();
                        break;
                    case 3:
                        pickAudio();
                        break;
                    case 4:
                        openDocBrowser();
                        break;
                }
            }
            @Override
            public void pickMediaLimited(int mediaType, String elementName, int mediaWay) {
                mediaFieldName = elementName;
                IntroFormDialog.this.mediaType = mediaType;
                // Same as pickMedia except for photos. mediaWay 0 offers the chooser, and any
                // other value goes straight to the camera.
                switch(mediaType){
                    case 1:
                        if(mediaWay == 0) {
                            showPhotoChooser();
                        }else{
                            launchCamera();
                        }
                        break;
                    case 2:
                        pickVideo();
                        break;
                    case 3:
                        pickAudio();
                        break;
                    case 4:
                        openDocBrowser();
                        break;
                }
            }
            @Override
            public void openForm(String channelHandle, String formKey) {
                // The handle is mapped to a local channel id, then to a server id, and the form
                // key to a form server id. The checks run in order: subscribed, then allowed to
                // submit, then form found. Each failure shows its own toast.
                long c_id = new LocalDataStore(LKApp.instance).getChannelIdByHandle(channelHandle);
                long channelServerID = new LocalDataStore(LKApp.instance).getChannelServerId(c_id);
                long formServerId = new LocalDataStore(LKApp.instance).getFormServerId(formKey);
                if(new LocalDataStore(LKApp.instance).isChannelSubscribed(channelServerID)){
                    if(new LocalDataStore(LKApp.instance).canSubmitForm(channelServerID)){
                        FormFile f = new LocalDataStore(LKApp.instance).getForm(formServerId, channelServerID);
                        if(f != null){
                            // The resolved server channel id is passed as channelID, which
                            // openNewKastContent uses only to look up the channel name.
                            openNewKastContent(f, channelServerID);
                        }else{
                            LKApp.instance.session.showToast(getString(R.string.form_not_found), Toast.LENGTH_SHORT);
                        }
                    }else{
                        LKApp.instance.session.showToast(getString(R.string.form_cannot_submit), Toast.LENGTH_SHORT);
                    }
                }else{
                    LKApp.instance.session.showToast(getString(R.string.channel_not_subscribed), Toast.LENGTH_SHORT);
                }
            }
            @Override
            public void addToBag(String currencyCode, String channelHandle,String ISSUEKEY, String amountValue, String customData) {

            }
            @Override
            public void requestLocation() {

            }
            @Override
            public void openChannel(String channelHandle) {
                // A local id of 0 is treated as no local channel and shows the not-subscribed
                // toast. The server id and name lookups run before that check.
                long channelId = new LocalDataStore(LKApp.instance).getChannelIdByHandle(channelHandle);
                long channelServerID = new LocalDataStore(LKApp.instance).getChannelServerId(channelId);
                String channelName = new LocalDataStore(LKApp.instance).getChannelNameByServerId(channelServerID);
                if(channelId != 0) {
                    IntroFormDialog.this.openChannel(channelId, channelServerID, channelName);
                }else{
                    LKApp.instance.session.showToast(context.getString(R.string.channel_not_subscribed), Toast.LENGTH_SHORT);
                }
            }
            @Override
            public void openKast(long kastToOpen) {
                // The server kast id is mapped to a local id, and 0 means no local kast. The
                // channel server id is passed as 0.
                long kast_id = new LocalDataStore(LKApp.instance).getKastIdByServerId(kastToOpen);
                if(kast_id != 0) {
                    IntroFormDialog.this.openKast(kast_id, 0);
                }else{
                    LKApp.instance.session.showToast(context.getString(R.string.no_kast_found), Toast.LENGTH_SHORT);
                }
            }
            @Override
            public void submitForm(final String data) {
                // The listener call is posted to the main looper, while dismiss() runs at once, so
                // the dialog is dismissed before onSubmitted runs. If mainHandler is null, the
                // listener is never called, but the dialog still dismisses.
                if(listener != null){
                    if(mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSubmitted(data);
                            }
                        });
                    }
                    dismiss();
                }else{
                    dismiss();
                }
            }
            @Override
            public void getUserProfile(String message, String formId) {
                String data = "";
                try {
                    // Sends the whole profile XML, with the same encoding as loadUserProfileData.
                    // message and formId are echoed back to the form with it.
                    data = URLEncoder.encode(new ProfileXmlBuilder(LKApp.instance).buildProfileXml(),"UTF-8").replace("+", "%20");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if(mainHandler != null){
                    final String sendData = data;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            formView.sendUserProfile(sendData, message, formId);
                        }
                    });
                }
            }
            @Override
            public void showMessage(String message) {
                LKApp.instance.session.showToast(message, Toast.LENGTH_SHORT);
            }
        });
        // pageLoaded is reset before the intro content is loaded into the view, and the timeout is
        // set to 0 after the load call.
        formView.pageLoaded = false;
        formView.loadFormData(introContent, false);
        formView.setTimeout(0L);
        v.findViewById(R.id.submit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runs the form's validations instead of reading data here. Submitted data reaches
                // the listener only through the bridge's submitForm callback.
                formView.submitValidations(true, false);
            }
        });
        v.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses without notifying the listener.
                dismiss();
            }
        });
        // getDialog() is non-null here only because the fragment is shown as a dialog through
        // show().
        getDialog().setTitle(R.string.fill_intro);
        v.findViewById(R.id.expand_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is notified first, then the dialog dismisses whether or not a
                // listener is set.
                if(listener != null){
                    listener.onExpand();
                }
                dismiss();
            }
        });
        return v;
    }
}
