/*
 * Shows one stored kast in a fragment. bindKastView reads the kast's row from LocalDataStore,
 * fills the title, text, contact, location, link, payment and classification views, and sets up a
 * ThumbMediaPlayer for any attached media; when the kast carries a form, it loads a FormView
 * through loadForm. The form page calls back through the JsBridge listener in formCallback, which
 * routes media picks, payments, cart additions, location requests and submissions into the
 * fragment, mostly by posting work onto uiHandler. Picked or captured media passes through
 * onActivityResult to an image, audio, video or PDF editor, and the edited file returns to the
 * form on request 1022. Local broadcasts, registered in onResume and removed in onPause, update
 * the player's download state and finish submissions that were waiting for a location.
 */
package com.telbeto.veritak.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telbeto.veritak.R;
import com.telbeto.veritak.activities.AudioEditorActivity;
import com.telbeto.veritak.activities.CabinetListActivity;
import com.telbeto.veritak.activities.ChannelViewActivity;
import com.telbeto.veritak.activities.ChatThreadList;
import com.telbeto.veritak.activities.DirectoryActivity;
import com.telbeto.veritak.activities.DocBrowserActivity;
import com.telbeto.veritak.activities.HomeActivity;
import com.telbeto.veritak.activities.ImageEditorActivity;
import com.telbeto.veritak.activities.KastActivity;
import com.telbeto.veritak.activities.KastChatActivity;
import com.telbeto.veritak.activities.MapActivity;
import com.telbeto.veritak.activities.NewKastContentActivity;
import com.telbeto.veritak.activities.PDFEditorActivity;
import com.telbeto.veritak.activities.PaymentGatewayActivity;
import com.telbeto.veritak.activities.ProfileActivity;
import com.telbeto.veritak.activities.VideoEditorActivity;
import com.telbeto.veritak.callbacks.CountListener;
import com.telbeto.veritak.callbacks.ItemListener;
import com.telbeto.veritak.core.DeviceRegistrationRequest;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LocalDataStore;
import com.telbeto.veritak.core.ServerConfig;
import com.telbeto.veritak.dialog.StatusUpdateDialog;
import com.telbeto.veritak.download.DownloadItem;
import com.telbeto.veritak.download.DownloadManager;
import com.telbeto.veritak.models.BaseRecord;
import com.telbeto.veritak.models.FormFile;
import com.telbeto.veritak.models.MediaItem;
import com.telbeto.veritak.models.Subscription2;
import com.telbeto.veritak.utils.LocationTracker;
import com.telbeto.veritak.utils.FormDownloadTask;
import com.telbeto.veritak.utils.ImageHelper;
import com.telbeto.veritak.utils.JsBridge;
import com.telbeto.veritak.utils.MediaManager;
import com.telbeto.veritak.utils.ProfileXmlBuilder;
import com.telbeto.veritak.views.AudioPlayer;
import com.telbeto.veritak.views.AudioPlayer2;
import com.telbeto.veritak.views.FormView;
import com.telbeto.veritak.views.KastApprovalPanel;
import com.telbeto.veritak.views.KastFooterPanel;
import com.telbeto.veritak.views.ThumbMediaPlayer;
import com.google.android.gms.maps.model.LatLng;
import com.joanzapata.iconify.widget.IconButton;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class ContactFragment extends Fragment implements CountListener, ThumbMediaPlayer.ActionListener {

    /**
     * Static, so every instance of this fragment shares one dialog. It stays null until about a
     * second after the first onCreate, which is why every caller checks for null before showing
     * it. The static dismissProgress closes it from anywhere.
     */
    private static ProgressDialog progressDialog;

    /**
     * Set in onAttach(Activity). The code casts it to ItemListener without checking and, in some
     * places, to KastActivity, so the hosting activity must implement ItemListener.
     */
    public Activity activity;
    /**
     * Survey state for this kast, fetched in loadForm. submitForm reads its startMillis, so a form
     * must have been loaded before anything is submitted.
     */
    Subscription2 formData;

    DeviceRegistrationRequest session;
    LocalDataStore dbHelper;

    /**
     * kastId is the local row id taken from the fragment arguments in onCreateView. It is also the
     * item id the download broadcasts carry, which is how the receivers pick out this kast.
     * channelId is the local channel id, which bindKastView reads and which names the media
     * folder.
     */
    long kastId;
    long channelId;

    public View rootView;
    public Typeface iconTypeface;

    /**
     * Any non-zero value makes bindKastView attach a KastApprovalPanel to the view.
     */
    int approvalStatus;
    ThumbMediaPlayer thumbMediaPlayer;

    String originChannel = "";
    /**
     * 1 lets the user select the title and text after a long press and enables the share menu
     * item; it also marks the media item as shareable.
     */
    int isShareable;

    String channelHandle;
    String channelName;
    String channelLogo;
    String channelCategory;
    int authorType = 0;
    String sourceUrl = "";
    String kastedBy = "";
    int subscriberAuthType;
    int channelType;

    /**
     * Created only when the kast has an author type, a source URL or a sender. The scroll listener
     * hides this panel's popup while the kast scrolls.
     */
    KastFooterPanel sourceBanner;
    /**
     * Server-side ids of the kast and its channel. Together with formServerId, they are the key
     * that LocalDataStore uses for saved forms, payments and surveys.
     */
    long kastServerId;
    long serverChannelId;
    boolean canDelete = false;

    /* kast data */
    int urlPath;
    /**
     * Media fields that bindKastView reads and copies into the MediaItem built by
     * setupThumbMediaPlayer and successReceiver. mediaPath is a file name inside the channel's
     * folder under the app files directory, for example <filesDir>/LK/<channelId>/<mediaPath>.
     */
    int urlType;
    String mediaPath;
    String mediaUrl; /* remote URL of media */
    int isPreview;
    int mediaSize;
    long mediaDuration;

    /**
     * Link target read by bindKastView. linkType 1 opens a channel, 2 a form and 3 another kast.
     * linkedChannelId is stored as text and parsed to a long only when the link is tapped, and
     * linkId holds the form or kast server id.
     */
    String linkedChannelId = "";
    int linkType = 0;
    long linkId = 0L;

    /**
     * requestFrom comes from the fragment arguments, and the value AutoSubmitForm makes loadForm
     * replay a stored payment into the form. latitude and longitude stay empty strings until
     * requestLocation or locationReceiver fills them, and submitForm sends them unchanged.
     */
    private String requestFrom = "";
    private String latitude = "";
    private String longitude = "";

    /**
     * When classificationId is non-zero, the options menu switches to the kast menu; when both ids
     * are non-zero, the classification detail line is shown.
     */
    long classificationId;
    long classificationStatusId;

    // form data
    long formServerId;

    /**
     * Set only when the kast has a form server id. Every bridge callback that posts work onto
     * uiHandler touches it. uiHandler is created only in loadForm, which runs only after formView
     * has been set.
     */
    FormView formView = null;

    /**
     * Created lazily on the main looper by loadForm. While it is null, bridge callbacks that would
     * post UI work are silently dropped.
     */
    Handler uiHandler = null;
    /**
     * True while the editable formHtml is loaded. When it is false, onPageLoaded injects the data
     * read-only.
     */
    boolean formEditable = false;
    /**
     * formHtml is the editable form body, formViewHtml the read-only body and formFieldsXml the
     * field definition, all read from the stored form row. formXml holds the current answer data.
     * It starts as the saved form XML or the kast description, and each submission from the page
     * replaces it.
     */
    String formHtml = "";
    String formViewHtml = "";
    String formFieldsXml = "";
    String formXml;
    /**
     * Set by pickMedia or pickMediaLimited. Both are passed back with the edited file on request
     * 1022, so the form knows which field the media belongs to and what kind it is.
     */
    String uploadTag = "";
    int uploadType = 0;
    /**
     * paymentType 1 labels the save button "pay" until the form has been saved. paymentType 2,
     * when payments are enabled, shows the pay icon. The description, amount and currency fill the
     * bundle that the icon builds.
     */
    int paymentType = 0;
    String paymentDescription = "";
    String paymentAmount = "0";
    String paymentCurrency = "";
    /**
     * 1 means started, 2 downloaded and 3 failed, as set by the download receivers. The starting
     * value is the kast's IsMediaDownloading column.
     */
    int mediaDownloadState;
    Bundle savedState;
    private Context appContext;
    /**
     * Last value passed to setUserVisibleHint. onAttach checks it, so a visibility hint that
     * arrives before attachment still reaches the activity.
     */
    boolean userVisible;

    /**
     * Receives calls from the form page through JsBridge. Methods that touch views post a Runnable
     * onto uiHandler so the work runs on the main looper, whatever thread the bridge calls from.
     * If uiHandler is still null, those requests are ignored.
     */
    JsBridge.JsBridgeListener formCallback = new JsBridge.JsBridgeListener() {

        @Override
        public void openUserProfile() {
            // Opens the user's own profile in its settings mode.
            Intent add = new Intent(getActivity(), ProfileActivity.class);
            add.putExtra("FROM", ProfileActivity.LaunchSource.Settings.toString());
            startActivity(add);
        }

        @Override
        public void pickMedia(int type, String tag) {
            // The requesting field and media type are remembered first, because the chosen file
            // returns through several activity results before the 1022 case in handleMediaResult
            // needs them.
            uploadTag = tag;
            uploadType = type;

            // Type 1 is a photo, 2 a video, 3 audio and 4 a document. Any other type records the
            // tag and type but opens nothing.
            switch (type) {
                case 1:
                    showAddPhotoDialog();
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

                default:
                    break;
            }
        }

        @Override
        public void pickMediaLimited(int type, String tag, int limitSource) {
            uploadTag = tag;
            uploadType = type;

            switch (type) {
                case 1:
                    if (limitSource == 0) {
                        showAddPhotoDialog();
                    } else {
                        takePhoto();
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

                default:
                    break;
            }
        }

        @Override
        public void openKast(long serverKastId) {
            // A request for the kast already on screen is ignored. Otherwise the server id is
            // mapped to a local id, where 0 means the kast is not stored locally, and the kast is
            // opened with channel id 0.
            if (kastServerId != serverKastId) {
                long openKastId = new LocalDataStore(LKApp.instance).getKastIdByServerId(serverKastId);
                if (openKastId != 0) {
                    ContactFragment.this.openKast(openKastId, 0L);
                } else {
                    LKApp.instance.session.showToast(getString(R.string.no_kast_found), Toast.LENGTH_SHORT);
                }
            }
        }

        @Override
        public void submitForm(String data) {
            // Stores the page's data in formXml, then runs the fragment's submitForm on the main
            // looper with an empty key, so no form status is updated. Exceptions thrown there,
            // including encoding failures, are swallowed.
            formXml = data;

            if (uiHandler != null) {
                uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            ContactFragment.this.submitForm("");
                        } catch (Exception e) {}
                    }
                });
            }
        }

        @Override
        public void updateFormStatus(String variable, int value) {
            new LocalDataStore(LKApp.instance).updateFormStatus(variable, value);
        }

        @Override
        public void openForm(String handle, String version) {
            // Resolves the handle to a local channel id and then to a server id, and resolves the
            // version to a form server id. These lookups are independent, so a failed one shows up
            // only in the checks below.
            long channelId_ = new LocalDataStore(LKApp.instance).getChannelIdByHandle(handle);
            long serverChannelId = new LocalDataStore(LKApp.instance).getServerChannelId(channelId_);
            long formServerId = new LocalDataStore(LKApp.instance).getFormServerIdByVersion(version);

            // The form opens only when the channel is subscribed, allows form submission and has
            // the form file stored; each failed check shows its own toast.
            if (new LocalDataStore(getContext()).isChannelSubscribed(serverChannelId)) {
                if (new LocalDataStore(getContext()).canSubmitForms(serverChannelId)) {
                    FormFile formItem = new LocalDataStore(LKApp.instance).getFormFile(formServerId, serverChannelId);

                    if (formItem != null) {
                        openNewKastContent(formItem, serverChannelId);
                    } else {
                        LKApp.instance.session.showToast(getString(R.string.form_not_found), Toast.LENGTH_SHORT);
                    }
                } else {
                    LKApp.instance.session.showToast(getString(R.string.form_cannot_submit), Toast.LENGTH_SHORT);
                }
            } else {
                LKApp.instance.session.showToast(getString(R.string.channel_not_subscribed), Toast.LENGTH_SHORT);
            }
        }

        @Override
        public void loadUserProfileData(final String requestKey, final String propertyNames, int leaveOut) {
            // Builds the profile fields minus those named by leaveOut and URL-encodes them. '+' is
            // then turned into '%20' so spaces are not read as plus signs; for example 'a b'
            // encodes to 'a+b' and is sent as 'a%20b'. If encoding fails, an empty string is
            // injected.
            String userProfileXml = "";
            try {
                userProfileXml = URLEncoder.encode(new ProfileXmlBuilder(LKApp.instance).getProfileField(leaveOut), "UTF-8")
                        .replace("+", "%20");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            if (uiHandler != null) {
                final String profileXml = userProfileXml;
                uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        // Runs on the main looper because injecting into the page touches the
                        // FormView.
                        formView.injectUserProfile(profileXml, requestKey, propertyNames);
                    }
                });
            }
        }

        @Override
        public void openPaymentGateway(String lkTransId, String amount, String currency, String formXML) {
            // Records a pending payment of type 1, with status 0 and no gateway id, before the
            // gateway opens, so the transaction exists locally whatever the gateway does. The
            // result comes back as request 301 in onActivityResult.
            Bundle paymentData = new Bundle();

            paymentData.putLong("kastServerId", kastServerId);
            paymentData.putLong("channelServerId", serverChannelId);
            paymentData.putLong("formServerId", formServerId);
            paymentData.putString("formXMLData", formXML);
            paymentData.putString("lkTransId", lkTransId);
            paymentData.putString("gwTransId", "");
            paymentData.putInt("paymentStatus", 0);
            paymentData.putInt("formSubmitStatus", 1);
            paymentData.putString("amount", amount);
            paymentData.putString("currency", currency);
            paymentData.putInt("paymentType", 1);
            paymentData.putString("itemJsonArray", "");

            new LocalDataStore(LKApp.instance).savePayment(paymentData);

            startPayment(paymentData);
        }

        @Override
        public void addToBag(String itemCode, String itemDesc, String quantity, String price, String currency) {
            // The bag amount is the unit price times the quantity; for example, price "2.5" and
            // quantity "3" give 7.5, stored as "7.5". An empty price gives "0". A non-numeric
            // price or quantity throws here.
            String total = "0";
            if (!price.isEmpty())
                total = String.valueOf((Double.parseDouble(price) * Integer.parseInt(quantity)));

            Bundle shoppingBagBundle = new Bundle();
            shoppingBagBundle.putLong("kastServerId", kastServerId);
            shoppingBagBundle.putLong("channelServerId", serverChannelId);
            shoppingBagBundle.putLong("formServerId", formServerId);
            shoppingBagBundle.putString("formXMLData", formXml);
            shoppingBagBundle.putString("amount", total);
            shoppingBagBundle.putString("currency", currency);

            // addShoppingBag returning 0 is treated as a currency clash: the user gets a toast and
            // no item is added.
            long bagId = new LocalDataStore(LKApp.instance).addShoppingBag(shoppingBagBundle);
            if (bagId != 0) {
                Bundle itemBundle = new Bundle();
                itemBundle.putLong("shoppingbagid", bagId);
                itemBundle.putString("itemcode", itemCode);
                itemBundle.putString("itemdesc", itemDesc);
                itemBundle.putInt("quantity", Integer.parseInt(quantity));
                // The item keeps the unit price, while the bag above keeps the total.
                itemBundle.putString("amount", price);
                itemBundle.putString("currency", currency);

                new LocalDataStore(LKApp.instance).addShoppingBagItem(itemBundle);
                LKApp.instance.session.showToast("Added to Cart", Toast.LENGTH_SHORT);
            } else {
                LKApp.instance.session.showToast("Cannot add Different Currency", Toast.LENGTH_SHORT);
            }

            // The cart refresh runs on the main looper whether or not the item was added, and only
            // when the host is a KastActivity.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            if (activity instanceof KastActivity) {
                                ((KastActivity) activity).setupShoppingBag();
                            }
                        } catch (Exception e) {}
                    }
                });
            }
        }

        @Override
        public void requestLocation() {
            // Shows the shared progress dialog if it exists. If a position is available, it is
            // stored and validation resumes at once. Otherwise LKApp is flagged as waiting and
            // location updates start, and locationReceiver finishes the submission when a position
            // arrives.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        LatLng location = getCurrentLatLng();
                        if (progressDialog != null && !progressDialog.isShowing()) {
                            try {
                                progressDialog.show();
                            } catch (Exception e) {}
                        }

                        if (location != null) {
                            latitude = String.valueOf(location.latitude);
                            longitude = String.valueOf(location.longitude);

                            try {
                                // The second argument tells the form whether a saved copy already
                                // exists for this kast, channel and form.
                                formView.submitValidations(true, new LocalDataStore(LKApp.instance).hasSavedForm(kastServerId, serverChannelId, formServerId));
                            } catch (Exception e) {}
                        } else {
                            LKApp.instance.awaitingLocation = true;
                            LKApp.instance.startSyncManager();
                        }
                    }
                });
            }
        }

        @Override
        public void showMessage(String message) {
            LKApp.instance.session.showToast(message, Toast.LENGTH_SHORT);
        }

        @Override
        public void submitFormWithKey(String data, final String key) {
            formXml = data;
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            ContactFragment.this.submitForm(key);
                        } catch (Exception e) {}
                    }
                });
            }
        }

        @Override
        public void onDataLoaded() {
        }

        @Override
        public void openChannel(String handle) {
            // A handle with no local channel resolves to 0 and shows the not-subscribed toast
            // instead of opening anything.
            long channelId_ = new LocalDataStore(LKApp.instance).getChannelIdByHandle(handle);
            long serverChannelId = new LocalDataStore(LKApp.instance).getServerChannelId(channelId_);
            String channelName = new LocalDataStore(LKApp.instance).getChannelName(serverChannelId);

            if (channelId_ != 0) {
                ContactFragment.this.openChannel(channelId_, serverChannelId, channelName);
            } else {
                LKApp.instance.session.showToast(getString(R.string.channel_not_subscribed), Toast.LENGTH_SHORT);
            }
        }

        @Override
        public void getUserProfile(final String authKey, final String requestedKey) {
            String userProfileXml = "";
            try {
                userProfileXml = URLEncoder.encode(new ProfileXmlBuilder(LKApp.instance).buildProfileXml(), "UTF-8")
                        .replace("+", "%20");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            if (uiHandler != null) {
                final String profileXml = userProfileXml;
                uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        formView.sendUserProfile(profileXml, authKey, requestedKey);
                    }
                });
            }
        }

        @Override
        public void onPageLoaded() {
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        formView.injectData(formXml, !formEditable);
                    }
                });
            }
        }
    };

    /**
     * Each download receiver ignores broadcasts whose itemId is not kastId, because the download
     * broadcasts are not limited to this kast. A missing itemId reads as 0.
     */
    BroadcastReceiver startedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long itemId = intent.getLongExtra("itemId", 0L);
            if (itemId == kastId) {
                mediaDownloadState = 1;
                thumbMediaPlayer.setMediaStatus(mediaDownloadState);
            }
        }
    };

    /**
     * On success, rebuilds the player's single-item media list using the file path from the
     * broadcast, whereas setupThumbMediaPlayer builds the path from mediaPath. The title is read
     * again from the view, so it must still hold the kast title.
     */
    BroadcastReceiver successReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long itemId = intent.getLongExtra("itemId", 0L);
            if (itemId == kastId) {
                mediaDownloadState = 2;

                MediaItem item = new MediaItem();
                item.itemId = (int) kastId;
                item.urlType = urlType;
                item.mediaUrl = mediaUrl;
                item.urlPath = urlPath;
                item.mediaSize = mediaSize;
                item.downloadState = mediaDownloadState;
                item.localPath = intent.getStringExtra("itemPath");
                item.previewPath = getContext().getFilesDir() + "/LK/" + channelId + "/" + kastId + "pv.png";
                item.duration = mediaDuration;
                item.url = ((TextView) rootView.findViewById(R.id.f_mk_MsgTitle)).getText().toString();
                item.fileName = channelName;
                item.durationMs = serverChannelId;
                item.sizeBytes = kastServerId;
                item.kind = MediaItem.MediaKind.KAST_MEDIA;
                item.isShareable = (isShareable == 1);

                ArrayList<MediaItem> bList = new ArrayList<MediaItem>();
                bList.add(item);
                thumbMediaPlayer.setMediaList(bList, ContactFragment.this, false);
            }
        }
    };

    BroadcastReceiver failedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long itemId = intent.getLongExtra("itemId", 0L);
            if (itemId == kastId) {
                mediaDownloadState = 3;
                thumbMediaPlayer.setMediaStatus(mediaDownloadState);
            }
        }
    };

    BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long itemId = intent.getLongExtra("itemId", 0L);
            if (itemId == kastId) {
                int downloaded = intent.getIntExtra("itemDownloaded", 0);
                // Size defaults to 1 so that a broadcast without it does not divide by zero. For
                // example, 512 of 2048 bytes gives 51200 / 2048 = 25 percent.
                int size = intent.getIntExtra("itemSize", 1);

                int progress = (int) ((long) downloaded * 100 / size);
                thumbMediaPlayer.setProgressBar(progress);
            }
        }
    };

    /**
     * Acts only while LKApp is waiting for a position requested by requestLocation. It stores the
     * coordinates and resumes validation, stops updates unless location tracking is on, and clears
     * the waiting flag so later updates are ignored.
     */
    BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (LKApp.instance.awaitingLocation && formView != null) {
                latitude = intent.getStringExtra("latitude");
                longitude = intent.getStringExtra("longitude");

                formView.submitValidations(true, new LocalDataStore(LKApp.instance).hasSavedForm(kastServerId, serverChannelId, formServerId));

                if (!new LocalDataStore(context).isTrackingLocation()) {
                    LKApp.instance.stopSyncManager();
                }
                LKApp.instance.awaitingLocation = false;
            }
        }
    };

    /**
     * Each picked or captured item goes to the matching editor with request 1022 and upload type
     * 3. The editor's result returns to case 1022, which hands the edited file to the form
     * together with the uploadType and uploadTag saved by the bridge. Results that are not OK or
     * have no data are ignored.
     */
    private void handleMediaResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                case 1017: {
                    // The camera intent here sets no output file, so the result carries only a
                    // bitmap in its extras; it is saved as a PNG to get a file path for the
                    // editor.
                    Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                    String imagePath = new ImageHelper(getActivity()).saveBitmapAsPng(bitmap);
                    if (imagePath == null) {
                        break;
                    }

                    Intent intent1 = new Intent(activity, ImageEditorActivity.class);
                    intent1.putExtra("selectedmedia", imagePath);
                    intent1.putExtra("formId", formServerId);
                    intent1.putExtra("channelId", serverChannelId);
                    intent1.putExtra("uploadtype", 3);
                    intent1.putExtra("deviceId", LKApp.instance.session.deviceId);
                    startActivityForResult(intent1, 1022);
                    break;
                }
                case 1018: {
                    // Both branches resolve the path the same way. They use the MediaStore DATA
                    // column when the query returns a cursor, and the URI's own path when it
                    // returns null.
                    if (Build.VERSION.SDK_INT >= 10) {
                        Uri uri = data.getData();
                        String[] projection = { MediaStore.Images.Media.DATA };
                        Cursor cursor = activity.getContentResolver().query(uri, projection, null, null, null);

                        String picturePath;
                        if (cursor != null) {
                            cursor.moveToFirst();
                            picturePath = cursor.getString(cursor.getColumnIndex(projection[0]));
                            cursor.close();
                        } else {
                            picturePath = uri.getPath();
                        }

                        Intent intent = new Intent(activity, ImageEditorActivity.class);
                        intent.putExtra("selectedmedia", picturePath);
                        intent.putExtra("formId", formServerId);
                        intent.putExtra("channelId", serverChannelId);
                        intent.putExtra("uploadtype", 3);
                        intent.putExtra("deviceId", LKApp.instance.session.deviceId);
                        startActivityForResult(intent, 1022);
                        break;
                    }

                    Uri uri = data.getData();
                    String[] projection = { MediaStore.Images.Media.DATA };
                    Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);

                    String picturePath;
                    if (cursor != null) {
                        cursor.moveToFirst();
                        picturePath = cursor.getString(cursor.getColumnIndex(projection[0]));
                        cursor.close();
                    } else {
                        picturePath = uri.getPath();
                    }

                    Intent intent2 = new Intent(activity, ImageEditorActivity.class);
                    intent2.putExtra("selectedmedia", picturePath);
                    intent2.putExtra("formId", formServerId);
                    intent2.putExtra("channelId", serverChannelId);
                    intent2.putExtra("uploadtype", 3);
                    intent2.putExtra("deviceId", LKApp.instance.session.deviceId);
                    startActivityForResult(intent2, 1022);
                    break;
                }
                case 1020: {
                    // Audio picked on request 1020 is resolved like an image and sent to the audio
                    // editor.
                    Uri uri = data.getData();
                    String[] projection = { MediaStore.Images.Media.DATA };
                    Cursor cursor = activity.getContentResolver().query(uri, projection, null, null, null);

                    String picturePath;
                    if (cursor != null) {
                        cursor.moveToFirst();
                        picturePath = cursor.getString(cursor.getColumnIndex(projection[0]));
                        cursor.close();
                    } else {
                        picturePath = uri.getPath();
                    }

                    Intent audioEditorIntent = new Intent(activity, AudioEditorActivity.class);
                    audioEditorIntent.putExtra("selectedmedia", picturePath);
                    audioEditorIntent.putExtra("formId", formServerId);
                    audioEditorIntent.putExtra("channelId", serverChannelId);
                    audioEditorIntent.putExtra("uploadtype", 3);
                    audioEditorIntent.putExtra("deviceId", LKApp.instance.session.deviceId);
                    startActivityForResult(audioEditorIntent, 1022);
                    break;
                }
                case 1021: {
                    // Video picked on request 1021 is resolved the same way and sent to the video
                    // editor.
                    Uri uri = data.getData();
                    String[] projection = { MediaStore.Images.Media.DATA };
                    Cursor cursor = activity.getContentResolver().query(uri, projection, null, null, null);

                    String picturePath;
                    if (cursor != null) {
                        cursor.moveToFirst();
                        picturePath = cursor.getString(cursor.getColumnIndex(projection[0]));
                        cursor.close();
                    } else {
                        picturePath = uri.getPath();
                    }

                    Intent intent3 = new Intent(activity, VideoEditorActivity.class);
                    intent3.putExtra("selectedmedia", picturePath);
                    intent3.putExtra("formId", formServerId);
                    intent3.putExtra("channelId", serverChannelId);
                    intent3.putExtra("uploadtype", 3);
                    intent3.putExtra("deviceId", LKApp.instance.session.deviceId);
                    startActivityForResult(intent3, 1022);
                    break;
                }
                case 1019: {
                    // The document browser returns the picked file's path as the result data; it
                    // goes to the PDF editor.
                    Intent pdfEditorIntent = new Intent(activity, PDFEditorActivity.class);
                    pdfEditorIntent.putExtra("selectedmedia", data.getData().getPath());
                    pdfEditorIntent.putExtra("formId", formServerId);
                    pdfEditorIntent.putExtra("channelId", serverChannelId);
                    pdfEditorIntent.putExtra("deviceId", LKApp.instance.session.deviceId);
                    startActivityForResult(pdfEditorIntent, 1022);
                    break;
                }
                case 1022: {
                    // The editor returns the final file under "url", which goes into the form
                    // field recorded in uploadTag.
                    String imgPath = data.getStringExtra("url");
                    formView.setGalleryMedia(imgPath, uploadType, uploadTag);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * linkedToId is always the linked channel's server id. linkFormServerId is the form server id
     * for type 2 and the kast server id for type 3.
     */
    private void openLinkedTarget(int linkType, long linkedToId, long linkFormServerId) {
        switch (linkType) {
            case 1: {
                // A subscribed channel opens normally. An unsubscribed but available channel opens
                // in ChannelViewActivity marked as not subscribed. Otherwise a channel-not-found
                // toast is shown.
                long labelId = new LocalDataStore(LKApp.instance).getChannelIdByServerId(linkedToId);

                if (new LocalDataStore(getContext()).isChannelSubscribed(linkedToId)) {
                    openChannel(labelId, linkedToId, new LocalDataStore(LKApp.instance).getChannelName(linkedToId));
                    break;
                }
                if (new LocalDataStore(LKApp.instance).isChannelAvailable(linkedToId)) {
                    Intent intent = new Intent(getContext(), ChannelViewActivity.class);
                    intent.putExtra("channelID", labelId);
                    intent.putExtra("isSubscribed", false);
                    startActivity(intent);
                    break;
                }
                LKApp.instance.session.showToast(getString(R.string.toast_chnlnotfound), Toast.LENGTH_SHORT);
                break;
            }

            case 2:
                // Forms open only from subscribed channels that allow submission, with a separate
                // toast for each failed check.
                if (new LocalDataStore(getContext()).isChannelSubscribed(linkedToId)) {
                    if (new LocalDataStore(getContext()).canSubmitForms(linkedToId)) {
                        FormFile formItem = new LocalDataStore(LKApp.instance).getFormFile(linkFormServerId, linkedToId);
                        if (formItem != null) {
                            openNewKastContent(formItem, linkedToId);
                        } else {
                            LKApp.instance.session.showToast(getString(R.string.form_not_found), Toast.LENGTH_SHORT);
                        }
                    } else {
                        LKApp.instance.session.showToast(getString(R.string.form_cannot_submit), Toast.LENGTH_SHORT);
                    }
                } else {
                    LKApp.instance.session.showToast(getString(R.string.channel_not_subscribed), Toast.LENGTH_SHORT);
                }
                break;

            case 3:
                // The kast opens only if its channel is subscribed and the kast is stored locally;
                // a local id of 0 means it is missing.
                if (new LocalDataStore(getContext()).isChannelSubscribed(linkedToId)) {
                    long linkedKastId = new LocalDataStore(LKApp.instance).getKastIdByServerId(linkFormServerId);
                    if (linkedKastId != 0) {
                        openKast(linkedKastId, 0L);
                    } else {
                        LKApp.instance.session.showToast(getString(R.string.no_kast_found), Toast.LENGTH_SHORT);
                    }
                } else {
                    LKApp.instance.session.showToast(getString(R.string.channel_not_subscribed), Toast.LENGTH_SHORT);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Keeps only the part of the crop output after /LK/imageprocesser/ and rebuilds the path under
     * this app's files directory. For example, an output ending in /LK/imageprocesser/123456
     * becomes <filesDir>/LK/imageprocesser/123456. The editor is then started with request 5.
     */
    private void handleCropResult(int resultCode, Intent result) {
        if (resultCode == Activity.RESULT_OK) {
            String[] chunks = Crop.getOutput(result).toString().split("/LK/imageprocesser/");
            String imagePath = chunks[chunks.length - 1];
            String picturePath = activity.getFilesDir() + "/LK/imageprocesser/" + imagePath;

            Intent intent1 = new Intent(activity, ImageEditorActivity.class);
            intent1.putExtra("selectedmedia", picturePath);
            intent1.putExtra("formId", formServerId);
            intent1.putExtra("channelId", serverChannelId);
            intent1.putExtra("uploadtype", 3);
            intent1.putExtra("deviceId", session.deviceId);
            startActivityForResult(intent1, 5);
        }
    }

    private void cropPickedImage(Uri data) {
        // The LK folder and the LK/imageprocesser folder are created one level at a time, because
        // File.mkdir does not create missing parents.
        File LKHomeDir = new File(activity.getFilesDir() + "/LK");
        if (!LKHomeDir.exists())
            LKHomeDir.mkdir();

        File LKImageProcesserDir = new File(activity.getFilesDir() + "/LK/imageprocesser");
        if (!LKImageProcesserDir.exists())
            LKImageProcesserDir.mkdir();

        // The crop destination is named after the current time in milliseconds, which keeps names
        // distinct between crops.
        Uri destination = Uri.fromFile(new File(activity.getFilesDir() + "/LK/imageprocesser", Long.toString(System.currentTimeMillis())));

        // A compressed copy of the picked image is cropped, not the original. A failure to start
        // the crop is only printed.
        Uri compressUri = new MediaManager(activity).compressImageToFile(data, false);

        try {
            Crop.of(compressUri, destination).start(activity);
        } catch (Exception ae) {
            ae.printStackTrace();
        }
    }

    private void startPayment(Bundle paymentData) {
        // The gateway receives the whole payment bundle and answers on request 301.
        Intent pgIntent = new Intent(getActivity(), PaymentGatewayActivity.class);
        pgIntent.putExtra("paymentBundle", paymentData);
        startActivityForResult(pgIntent, 301);
    }

    private void openNewKastContent(FormFile formItem, long channelLocalId) {
        // formItem.version is used as the form's server channel id. It is mapped to the local
        // channel id whose row supplies the handle, category, logo and author types, while the
        // channel name is looked up with channelLocalId.
        long labelId = new LocalDataStore(LKApp.instance).getChannelIdByServerId(formItem.version);
        String channelName = new LocalDataStore(LKApp.instance).getChannelName(channelLocalId);

        Cursor chCursor = new LocalDataStore(LKApp.instance).getChannel(labelId);

        Intent intent = new Intent(getActivity(), NewKastContentActivity.class);

        Bundle b = new Bundle();
        b.putString("channelName", channelName);
        b.putLong("serverChannelID", formItem.version);
        b.putLong("channelID", labelId);
        b.putString("channelHandle", chCursor.getString(chCursor.getColumnIndexOrThrow("ChannelHandle")));
        b.putString("channelcategory", chCursor.getString(chCursor.getColumnIndexOrThrow("ChannelCategory")));
        b.putString("channelIconURL", chCursor.getString(chCursor.getColumnIndexOrThrow("ChannelLogo")));
        b.putInt("subscriberAuthType", chCursor.getInt(chCursor.getColumnIndexOrThrow("SubscriberAuthorType")));
        b.putInt("authorType", chCursor.getInt(chCursor.getColumnIndexOrThrow("AuthorType")));
        b.putInt("channelType", chCursor.getInt(chCursor.getColumnIndexOrThrow("ChannelType")));
        b.putInt("kastType", 1);
        chCursor.close();

        // The activity opens on its form tab with the form item and kast type 1.
        intent.putExtra("intentparam", b);
        intent.putExtra("isFormTab", true);
        intent.putExtra("formItem", formItem);

        startActivity(intent);
    }

    /**
     * Static so that code without a fragment reference can close the shared dialog; it does
     * nothing if the dialog was never created or is already hidden.
     */
    public static void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    private void takePhoto() {
        // Returns as request 1017 with only a thumbnail bitmap in the extras.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intent, 1017);
    }

    private void openDocBrowser() {
        // The document browser answers on request 1019.
        Intent intent = new Intent(getActivity(), DocBrowserActivity.class);
        startActivityForResult(intent, 1019);
    }

    private void pickImage() {
        // Library images return as request 1018 and go to the image editor.
        Intent intent = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, 1018);
    }

    private void pickVideo() {
        // Videos return as request 1021 and go to the video editor.
        Intent intent = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, 1021);
    }

    private void showAddPhotoDialog() {
        // The click handler compares option text, so renaming an entry in options without changing
        // the comparisons makes that entry do nothing.
        final CharSequence[] options = { "Take Photo", "Choose from Library", "Cancel" };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Add Photo!");
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (options[item].equals("Take Photo")) {
                    takePhoto();
                } else if (options[item].equals("Choose from Library")) {
                    pickImage();
                } else if (options[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });

        builder.show();
    }

    private LatLng getCurrentLatLng() {
        // Returns null when location is off on the device, the user has turned location sharing
        // off, or LKApp has no location provider; requestLocation then waits for a broadcast
        // instead.
        if (new LocationTracker(appContext).isLocationEnabled() && !new DeviceRegistrationRequest(appContext).requestLocationIfDisabled()
                && LKApp.instance.syncManager != null) {
            return LKApp.instance.syncManager.getLatLng();
        }

        return null;
    }

    // Paid forms that were not submitted yet show "pay" instead of "send".
    private void updateSaveButtonLabel() {
        // hasSavedForm checks the kast, channel and form server ids, so once this form has been
        // saved the label goes back to "send".
        if (paymentType == 1 && !new LocalDataStore(LKApp.instance).hasSavedForm(kastServerId, serverChannelId, formServerId)) {
            ((Button) rootView.findViewById(R.id.saveForm)).setText(getString(R.string.pay));
        } else {
            ((Button) rootView.findViewById(R.id.saveForm)).setText(getString(R.string.send));
        }
    }

    // Closes the footer popup while the kast scrolls.
    public void addScrollListener() {
        // The hide is posted through a new Handler rather than run inside the scroll callback, and
        // only when a footer exists and its popup is showing.
        rootView.findViewById(R.id.scview).getViewTreeObserver()
                .addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (sourceBanner != null) {
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (sourceBanner.popup != null && sourceBanner.popup.statsVisible) {
                                sourceBanner.popup.hide();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Switches a read-only form into edit mode. Descendants may take focus, the save button shows
     * its pay or send label, cancel is hidden, and the activity is told the flag is off.
     * pageLoaded is reset before the editable HTML is loaded, and the timeout is set again for
     * this kast.
     */
    @Override
    public void onCount(int count) {
        ((ViewGroup) rootView.findViewById(R.id.parent)).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        rootView.findViewById(R.id.saveForm).setVisibility(View.VISIBLE);
        updateSaveButtonLabel();
        rootView.findViewById(R.id.cancelForm).setVisibility(View.GONE);
        formEditable = true;

        ((ItemListener) activity).onFlagChanged(false);

        formView.pageLoaded = false;
        formView.loadFormData(formHtml, false);

        formView.setTimeout(kastServerId);
    }

    /**
     * Opens a kast marked as coming from chat, using request 24.
     */
    public void openKast(long kastId, long channelId) {
        Intent intent = new Intent(getActivity(), KastActivity.class);
        intent.putExtra("kastID", kastId);
        intent.putExtra("channelID", channelId);
        intent.putExtra("requestFrom", "Chat");

        startActivityForResult(intent, 24);
    }

    /**
     * Routes on the channel row's ChannelType. Types 1 and 2 open the kast inbox and 3 the form
     * gallery in HomeActivity, 4 and 5 open chat, 6 the cabinet list and 7 the directory. Other
     * types, or a missing row, do nothing. titleSub comes from the AccountHandle column and
     * channelHandle from the ChannelHandle column.
     */
    public void openChannel(long channelId, long channelServerId, String channelName) {
        Cursor cursor = new LocalDataStore(LKApp.instance).getChannel(channelId);

        if (cursor.moveToFirst()) {
            int channelType = cursor.getInt(cursor.getColumnIndex("ChannelType"));
            String titleSub = cursor.getString(cursor.getColumnIndex("AccountHandle"));
            String channelHandle = cursor.getString(cursor.getColumnIndex("ChannelHandle"));
            String channelCategory = cursor.getString(cursor.getColumnIndex("ChannelCategory"));
            String channelLogo = cursor.getString(cursor.getColumnIndex("ChannelLogo"));
            String channelDesc = cursor.getString(cursor.getColumnIndex("ChannelDesc"));
            int subscriberAuthType = cursor.getInt(cursor.getColumnIndex("SubscriberAuthorType"));
            int authorType = cursor.getInt(cursor.getColumnIndex("AuthorType"));

            switch (channelType) {
                case 1:
                case 2: {
                    Intent intent = new Intent(getActivity(), HomeActivity.class);
                    intent.putExtra("FragmentToPlace", "KastInbox");
                    intent.putExtra("channelServerID", channelServerId);
                    intent.putExtra("channelID", channelId);
                    intent.putExtra("channelName", channelName);
                    intent.putExtra("channelDesc", channelDesc);
                    intent.putExtra("openInbox", true);

                    startActivity(intent);
                    break;
                }

                case 3: {
                    Intent intent2 = new Intent(getActivity(), HomeActivity.class);
                    intent2.putExtra("FragmentToPlace", "FormGalleryFrag");
                    intent2.putExtra("channelServerID", channelServerId);
                    intent2.putExtra("channelID", channelId);
                    intent2.putExtra("channelName", channelName);
                    intent2.putExtra("channelDesc", channelDesc);
                    intent2.putExtra("openInbox", true);

                    startActivity(intent2);
                    break;
                }

                case 4:
                case 5: {
                    // With no threads, a new chat starts with thread id 0; with exactly one, its
                    // _id is reused; with more, the thread list opens. threadtype is 4 for channel
                    // type 4 and 3 for type 5.
                    Cursor threadCursor = new LocalDataStore(getActivity()).getChatThreads(channelId);
                    if (threadCursor.getCount() == 0) {
                        Intent intent3 = new Intent(getActivity(), KastChatActivity.class);
                        intent3.putExtra("pthreadid", 0);
                        intent3.putExtra("kastid", 0);
                        intent3.putExtra("title", channelName);
                        intent3.putExtra("channelid", channelId);
                        intent3.putExtra("titlesub", titleSub);

                        if (channelType == 4)
                            intent3.putExtra("threadtype", 4);
                        else
                            intent3.putExtra("threadtype", 3);

                        startActivityForResult(intent3, 26);
                    } else if (threadCursor.getCount() == 1) {
                        threadCursor.moveToFirst();
                        Intent intent3 = new Intent(getActivity(), KastChatActivity.class);
                        intent3.putExtra("pthreadid", threadCursor.getLong(threadCursor.getColumnIndex("_id")));
                        intent3.putExtra("kastid", 0);
                        intent3.putExtra("title", channelName);
                        intent3.putExtra("channelid", channelId);
                        intent3.putExtra("titlesub", titleSub);

                        if (channelType == 4)
                            intent3.putExtra("threadtype", 4);
                        else
                            intent3.putExtra("threadtype", 3);

                        startActivityForResult(intent3, 26);
                    } else {
                        Intent intent3 = new Intent(getActivity(), ChatThreadList.class);
                        intent3.putExtra("kastid", 0);
                        intent3.putExtra("title", channelName);
                        intent3.putExtra("channelid", channelId);

                        startActivityForResult(intent3, 26);
                    }

                    threadCursor.close();
                    break;
                }

                case 6: {
                    Intent intent4 = new Intent(getActivity(), CabinetListActivity.class);
                    intent4.putExtra("title", channelName);
                    intent4.putExtra("channelid", channelId);
                    intent4.putExtra("channelHandle", channelHandle);

                    startActivityForResult(intent4, 26);
                    break;
                }

                case 7: {
                    Intent intent5 = new Intent(getActivity(), DirectoryActivity.class);
                    intent5.putExtra("title", channelName);
                    intent5.putExtra("channelid", channelId);
                    intent5.putExtra("channelHandle", channelHandle);
                    intent5.putExtra("channelcategory", channelCategory);
                    intent5.putExtra("channelIconURL", channelLogo);
                    intent5.putExtra("subscriberAuthType", subscriberAuthType);
                    intent5.putExtra("authorType", authorType);
                    intent5.putExtra("channelType", channelType);

                    startActivityForResult(intent5, 26);
                    break;
                }

                default:
                    break;
            }
        }

        cursor.close();
    }

    /**
     * Reads the kast row and sets almost every per-kast field the rest of the fragment uses, so it
     * must run before the menu, receivers or form callbacks rely on them. It assumes view is
     * rootView, because setupThumbMediaPlayer and loadForm read views through rootView.
     */
    public void bindKastView(long kastId, View view) {
        Cursor cursor = dbHelper.getKast(kastId);

        TextView mTitle = (TextView) view.findViewById(R.id.f_mk_MsgTitle);
        TextView mgText = (TextView) view.findViewById(R.id.f_mk_Msgtext);
        TextView mTime = (TextView) view.findViewById(R.id.f_mk_CreatedOn);
        TextView linkedItem = (TextView) view.findViewById(R.id.f_mk_linked);
        TextView morebackground = (TextView) view.findViewById(R.id.f_mk_actionbackground);
        TextView callNow = (TextView) view.findViewById(R.id.f_mk_callnow);
        TextView megNow = (TextView) view.findViewById(R.id.f_mk_megnow);
        view.findViewById(R.id.f_mk_richtext).setVisibility(View.GONE);
        TextView morelocationViewId = (TextView) view.findViewById(R.id.f_mk_viewlocation);
        IconButton payItem = (IconButton) view.findViewById(R.id.fki_in_kast_pay);

        // The title must be set before setupThumbMediaPlayer, because that method copies it from
        // the view into the MediaItem.
        mTitle.setText(cursor.getString(cursor.getColumnIndexOrThrow("Title")));
        mgText.setText(cursor.getString(cursor.getColumnIndexOrThrow("Description")));

        channelId = cursor.getLong(cursor.getColumnIndexOrThrow("ChannelID"));
        kastServerId = cursor.getLong(cursor.getColumnIndexOrThrow("KastServerID"));
        urlPath = cursor.getInt(cursor.getColumnIndexOrThrow("URLPath"));
        urlType = cursor.getInt(cursor.getColumnIndexOrThrow("URLType"));
        mediaPath = cursor.getString(cursor.getColumnIndexOrThrow("MediaPath"));
        mediaUrl = cursor.getString(cursor.getColumnIndexOrThrow("URL"));
        isPreview = cursor.getInt(cursor.getColumnIndexOrThrow("IsPreviewMedia"));
        mediaSize = cursor.getInt(cursor.getColumnIndexOrThrow("MediaSize"));
        mediaDuration = cursor.getLong(cursor.getColumnIndexOrThrow("MediaDuration"));
        approvalStatus = cursor.getInt(cursor.getColumnIndexOrThrow("ApprovalStatus"));
        serverChannelId = cursor.getLong(cursor.getColumnIndexOrThrow("KastsChannelServerID"));
        authorType = cursor.getInt(cursor.getColumnIndexOrThrow("AuthorType"));
        sourceUrl = cursor.getString(cursor.getColumnIndexOrThrow("SourceURL"));
        kastedBy = cursor.getString(cursor.getColumnIndexOrThrow("KastedBy"));
        originChannel = cursor.getString(cursor.getColumnIndexOrThrow("OrginKastChannel"));
        isShareable = cursor.getInt(cursor.getColumnIndexOrThrow("IsKastShareable"));
        canDelete = (cursor.getInt(cursor.getColumnIndexOrThrow("CanDelete")) == 1);

        // The created date is shown through the session's date formatter, after the "created on"
        // label.
        mTime.setText(getString(R.string.createdon) + "- "
                + session.formatDateTime(cursor.getString(cursor.getColumnIndexOrThrow("CreatedOn"))));

        final String locationLat = cursor.getString(cursor.getColumnIndexOrThrow("LocationLat"));
        final String locationLong = cursor.getString(cursor.getColumnIndexOrThrow("LocationLong"));
        final String callBackNumber = cursor.getString(cursor.getColumnIndexOrThrow("CallBackNumber"));
        String chatMobileNumber = cursor.getString(cursor.getColumnIndexOrThrow("chatmobilenumber"));
        int kastChatType = cursor.getInt(cursor.getColumnIndex("KastChatType"));

        // With an empty callback number, the call action stays hidden. A tap opens the dialer with
        // the number already filled in and records action 3 for this kast and channel.
        if (!callBackNumber.isEmpty()) {
            morebackground.setVisibility(View.VISIBLE);
            callNow.setVisibility(View.VISIBLE);

            callNow.setTypeface(this.iconTypeface);
            megNow.setTypeface(this.iconTypeface);

            callNow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent callIntent = new Intent(Intent.ACTION_DIAL);
                    callIntent.setData(Uri.parse("tel:" + callBackNumber));
                    startActivity(callIntent);

                    session.sendAck(3, kastServerId, serverChannelId);
                }
            });
        }

        // Any non-zero chat type shows the message action. A tap opens the kast chat only when the
        // host is a KastActivity.
        if (kastChatType != 0) {
            megNow.setTypeface(this.iconTypeface);
            megNow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (activity instanceof KastActivity) {
                        ((KastActivity) activity).openChat();
                    }
                }
            });

            if (kastChatType == 4 && !chatMobileNumber.isEmpty() && !chatMobileNumber.equals(LKApp.instance.session.mobileNumber)) {
                morebackground.setVisibility(View.VISIBLE);
                megNow.setVisibility(View.VISIBLE);
            } else {
                morebackground.setVisibility(View.VISIBLE);
                megNow.setVisibility(View.VISIBLE);
            }
        }

        // Only the latitude is checked for emptiness. Both strings are passed unchanged to
        // MapActivity, and the tap records action 5.
        if (!locationLat.isEmpty()) {
            morebackground.setVisibility(View.VISIBLE);
            morelocationViewId.setVisibility(View.VISIBLE);
            morelocationViewId.setTypeface(this.iconTypeface);

            morelocationViewId.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent mapIntent = new Intent(getActivity(), MapActivity.class);
                    mapIntent.putExtra("activityFrom", "Message");
                    mapIntent.putExtra("locationLat", locationLat);
                    mapIntent.putExtra("locationLong", locationLong);
                    startActivity(mapIntent);

                    session.sendAck(5, kastServerId, serverChannelId);
                }
            });
        }

        // Read before setupThumbMediaPlayer so the player starts in the stored download state.
        mediaDownloadState = cursor.getInt(cursor.getColumnIndexOrThrow("IsMediaDownloading"));
        setupThumbMediaPlayer();

        // The footer appears when any source detail exists. If it binds, a spacer of five newlines
        // is shown so the footer does not cover the end of the text.
        if (authorType != 0 || !sourceUrl.isEmpty() || !kastedBy.isEmpty()) {
            sourceBanner = new KastFooterPanel(getActivity(), view, this.kastId, authorType, kastedBy, sourceUrl, kastServerId, serverChannelId, originChannel);

            if (sourceBanner.bindFooter()) {
                TextView shiftCompl = (TextView) view.findViewById(R.id.f_mk_Msgtextbottomspace);
                shiftCompl.setVisibility(View.VISIBLE);
                shiftCompl.setText("\n\n\n\n\n");
            }
        }

        if (approvalStatus != 0) {
            new KastApprovalPanel(getActivity(), view, this.kastId);
        }

        // ShowKastUID 1 shows the server id prefixed with '#', for example "#42".
        if (cursor.getInt(cursor.getColumnIndexOrThrow("ShowKastUID")) == 1) {
            ((TextView) view.findViewById(R.id.f_mk_uniqueid)).setText("#" + kastServerId);
            view.findViewById(R.id.f_mk_uniqueid).setVisibility(View.VISIBLE);
        }

        // Text selection starts off. A long press turns it on only for shareable kasts and shows a
        // toast otherwise. The listener returns false, so the long press is not consumed.
        if (Build.VERSION.SDK_INT >= 11) {
            ((TextView) view.findViewById(R.id.f_mk_Msgtext)).setTextIsSelectable(false);
        }
        mgText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (isShareable == 1) {
                    if (Build.VERSION.SDK_INT >= 11) {
                        ((TextView) v.findViewById(R.id.f_mk_Msgtext)).setTextIsSelectable(true);
                    }
                } else {
                    session.showToast(getString(R.string.toast_kastnoshare), Toast.LENGTH_SHORT);
                }
                return false;
            }
        });

        if (Build.VERSION.SDK_INT >= 11) {
            ((TextView) view.findViewById(R.id.f_mk_MsgTitle)).setTextIsSelectable(false);
        }
        mTitle.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (isShareable == 1) {
                    if (Build.VERSION.SDK_INT >= 11) {
                        ((TextView) v.findViewById(R.id.f_mk_MsgTitle)).setTextIsSelectable(true);
                    }
                } else {
                    session.showToast(getString(R.string.toast_kastnoshare), Toast.LENGTH_SHORT);
                }
                return false;
            }
        });

        // getColumnIndex is used from here on, unlike the columns above, which use
        // getColumnIndexOrThrow.
        classificationId = cursor.getLong(cursor.getColumnIndex("KastClassificationID"));
        classificationStatusId = cursor.getLong(cursor.getColumnIndex("KastClassificationStatusID"));

        paymentType = cursor.getInt(cursor.getColumnIndex("PaymentType"));
        paymentDescription = cursor.getString(cursor.getColumnIndex("PaymentDesc"));
        paymentAmount = cursor.getString(cursor.getColumnIndex("PaymentAmount"));
        paymentCurrency = cursor.getString(cursor.getColumnIndex("PaymentCurrency"));

        // A non-zero form server id makes this kast show a form instead of its text.
        formServerId = cursor.getLong(cursor.getColumnIndex("ServerFromId"));

        channelName = cursor.getString(cursor.getColumnIndex("ChannelName"));
        channelHandle = cursor.getString(cursor.getColumnIndex("ChannelHandle"));
        channelCategory = cursor.getString(cursor.getColumnIndex("ChannelCategory"));
        channelLogo = cursor.getString(cursor.getColumnIndex("ChannelLogo"));
        subscriberAuthType = cursor.getInt(cursor.getColumnIndex("SubscriberAuthorType"));
        channelType = cursor.getInt(cursor.getColumnIndex("ChannelType"));

        this.linkedChannelId = cursor.getString(cursor.getColumnIndexOrThrow("LinkedChannelId"));
        this.linkType = cursor.getInt(cursor.getColumnIndexOrThrow("LinkType"));
        this.linkId = cursor.getLong(cursor.getColumnIndexOrThrow("LinkID"));

        // A locally saved answer takes priority; otherwise the kast's description is used as the
        // form data.
        if (new LocalDataStore(LKApp.instance).hasSavedForm(kastServerId, serverChannelId, formServerId)) {
            formXml = new LocalDataStore(LKApp.instance).getSavedFormXml(kastServerId, serverChannelId, formServerId);
        } else {
            formXml = cursor.getString(cursor.getColumnIndexOrThrow("Description"));
        }

        // The cursor closes here, so everything below works only from the fields just read.
        cursor.close();

        // The pay icon appears only for payment type 2 when the server configuration enables
        // payments.
        if (paymentType == 2 && ServerConfig.isPaymentEnabled == 1) {
            payItem.setVisibility(View.VISIBLE);
            payItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap creates a new transaction id and saves a payment of type 2, with
                    // status 0, before the gateway opens on request 301.
                    String transid = DeviceRegistrationRequest.generateRandomId();

                    Bundle paymentData = new Bundle();
                    paymentData.putLong("kastServerId", kastServerId);
                    paymentData.putLong("channelServerId", serverChannelId);
                    paymentData.putLong("formServerId", formServerId);
                    paymentData.putString("formXMLData", formXml);
                    paymentData.putString("lkTransId", transid);
                    paymentData.putString("gwTransId", "");
                    paymentData.putInt("paymentStatus", 0);
                    paymentData.putInt("formSubmitStatus", 1);
                    paymentData.putString("amount", paymentAmount);
                    paymentData.putString("currency", paymentCurrency);
                    paymentData.putInt("paymentType", 2);
                    paymentData.putString("itemJsonArray", "");

                    new LocalDataStore(LKApp.instance).savePayment(paymentData);

                    startPayment(paymentData);
                }
            });
        } else {
            payItem.setVisibility(View.GONE);
        }

        // The link icon's glyph depends on whether the link points to a channel, a form or a kast.
        // An unknown non-zero type still shows the icon with its default text.
        if (linkType != 0) {
            switch (linkType) {
                case 1:
                    linkedItem.setText(R.string.linked_channel_icon);
                    break;

                case 2:
                    linkedItem.setText(R.string.linked_form_icon);
                    break;

                case 3:
                    linkedItem.setText(R.string.linked_kast_icon);
                    break;

                default:
                    break;
            }
            linkedItem.setVisibility(View.VISIBLE);
            linkedItem.setTypeface(this.iconTypeface);

            linkedItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((KastActivity) getActivity()).releaseMedia();
                    // linkedChannelId must parse as a long. The host's media is released first,
                    // and the cast assumes the host is a KastActivity.
                    openLinkedTarget(linkType, Long.parseLong(linkedChannelId), linkId);
                }
            });
        } else {
            linkedItem.setVisibility(View.GONE);
        }

        // The classification line needs both ids, while the menu switch in onCreateOptionsMenu
        // needs only classificationId.
        if (classificationId != 0 && classificationStatusId != 0) {
            String classificationDetail = dbHelper.getClassificationDetail(classificationId, classificationStatusId);

            ((TextView) view.findViewById(R.id.classificationDetail)).setText(classificationDetail);
            view.findViewById(R.id.classificationDetail).setVisibility(View.VISIBLE);
        }

        // The plain text is hidden and the FormView takes its place. loadForm(false) leaves the
        // activity's flag untouched on this first load.
        if (formServerId != 0) {
            view.findViewById(R.id.f_mk_Msgtext).setVisibility(View.GONE);
            formView = (FormView) view.findViewById(R.id.formPlayer);
            formView.setVisibility(View.VISIBLE);
            loadForm(false);
        }

        // The bottom action button is always hidden here.
        view.findViewById(R.id.fki_bottomactionbtn).setVisibility(View.GONE);
    }

    /**
     * Builds a download of this kast's media into a folder named after the channel id, with
     * startTime and endTime carrying the channel and kast ids. A record whose downloadState is 1 is
     * only queued; any other count shows progress and goes to replaceAndStart.
     */
    @Override
    public void onActionClick(BaseRecord bItem) {
        DownloadItem item = new DownloadItem();
        item.itemId = kastId;
        item.type = 2;
        item.url = mediaUrl;
        item.folder = String.valueOf(channelId);
        item.startTime = channelId;
        item.endTime = kastId;
        item.updatePath();

        if (bItem.downloadState == 1) {
            DownloadManager.enqueue(item, ServerConfig.awsConfigured);
        } else {
            thumbMediaPlayer.showDownloadProgress();
            DownloadManager.replaceAndStart(item, true, ServerConfig.awsConfigured);
        }
    }

    /**
     * Saves the answer locally, marks the survey with status 1 and the coordinates, and sends the
     * answer as a type 56 message. It then updates the form status if a key was given and reloads
     * the form. It needs formData from a previous loadForm.
     */
    void submitForm(String formKey) throws UnsupportedEncodingException {
        dbHelper.saveKastFormXml(kastId, formXml);
        dbHelper.updateSurveyStatus(formData.startMillis, 1, latitude, longitude);

        // Only formXml is URL-encoded. The device id, survey id and coordinates are inserted
        // unchanged, so coordinates that were never set produce empty lat and lon elements.
        String xmlData = "<lkkast>"
                + "<mtype>56</mtype><deviceid>" + LKApp.instance.session.deviceId + "</deviceid>"
                + "<surveyid>" + formData.startMillis + "</surveyid>"
                + "<fieldxmltemplate>" + URLEncoder.encode(formXml, "UTF-8") + "</fieldxmltemplate>"
                + "<lat>" + latitude + "</lat><lon>" + longitude + "</lon></lkkast>";

        // For example, kastedBy "abc" and form server id 42 give "SURVEYUPDATEabc42".
        String uniquekastid = "SURVEYUPDATE" + kastedBy + formServerId;

        LKApp.instance.session.sendAckRequest(xmlData, 56, uniquekastid, true, "");

        // An empty key, as sent by the bridge's submitForm, skips the status update; otherwise the
        // key's status becomes 4.
        if (!formKey.isEmpty()) {
            new LocalDataStore(LKApp.instance).updateFormStatus(formKey, 4);
        }
        LKApp.instance.session.showToast(getString(R.string.form_update_requested), Toast.LENGTH_SHORT);

        // Reloading with mData true first tells the activity the flag is off. The progress dialog,
        // which requestLocation may have shown, is closed last.
        loadForm(true);
        dismissProgress();
    }

    /**
     * mData is true when reloading after a submission, so the activity's flag is reset and, for
     * trial-only forms, set again. The callback must be attached before any page loads, so that
     * onPageLoaded can inject the data.
     */
    void loadForm(boolean mData) {
        if (mData) {
            ((ItemListener) activity).onFlagChanged(false);
        }

        if (uiHandler == null)
            uiHandler = new Handler(getActivity().getMainLooper());
        formView.setCallBack(formCallback);
        Cursor formCursor = new LocalDataStore(LKApp.instance).getForm(formServerId);

        String formName = "";
        String thumbnail = "";
        int fxdstatus = 0;
        int bhdstatus = 0;
        int vhdstatus = 0;
        boolean thumbfound = false;
        // If no form row exists, thumbfound stays false and the form renders locally with whatever
        // bodies the fields already hold, instead of downloading.
        if (formCursor.moveToFirst()) {
            formHtml = formCursor.getString(formCursor.getColumnIndex("HtmlDataBody"));
            formViewHtml = formCursor.getString(formCursor.getColumnIndex("ViewHtmlDataBody"));
            formFieldsXml = formCursor.getString(formCursor.getColumnIndex("XmlDataField"));

            formName = formCursor.getString(formCursor.getColumnIndex("FormName"));
            thumbnail = formCursor.getString(formCursor.getColumnIndex("FormThumbnail"));
            fxdstatus = formCursor.getInt(formCursor.getColumnIndex("FieldDownloadStatus"));
            bhdstatus = formCursor.getInt(formCursor.getColumnIndex("BodyDownloadStatus"));
            vhdstatus = formCursor.getInt(formCursor.getColumnIndex("ViewBodyDownloadStatus"));
            thumbfound = true;
        }
        formCursor.close();

        // An expiry date shows the "closed on" line. A watermark is added only when the form has
        // expired and is not trial-only.
        formData = new LocalDataStore(LKApp.instance).getSurvey(kastServerId, serverChannelId);
        if (formData.hasExpiry) {
            rootView.findViewById(R.id.f_mk_expired_on).setVisibility(View.VISIBLE);
            ((TextView) rootView.findViewById(R.id.f_mk_expired_on)).setText(getString(R.string.closedon) + "- "
                    + session.formatDateTime(formData.expiryDate));

            if (!formData.trialOnly && formData.expired) {
                rootView.findViewById(R.id.watermark).setVisibility(View.VISIBLE);
                ((TextView) rootView.findViewById(R.id.watermark)).setText(getString(R.string.poll_notparticpated));
            } else {
                rootView.findViewById(R.id.watermark).setVisibility(View.GONE);
            }
        } else {
            rootView.findViewById(R.id.f_mk_expired_on).setVisibility(View.GONE);
        }

        // && binds tighter than ||, so the form renders now when all three parts are downloaded,
        // when no row was found, or when the device is offline. For example, statuses 1, 1 and 0
        // on an online device with a row start FormDownloadTask instead.
        if (fxdstatus != 0 && bhdstatus != 0 && vhdstatus != 0 || !thumbfound || !LKApp.instance.session.isNetworkConnected()) {

            // An expired form shows the read-only body with save and cancel visible and editing
            // off.
            if (formData.expired) {
                // Block focus so the text can be selected
                ((ViewGroup) rootView.findViewById(R.id.parent)).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

                rootView.findViewById(R.id.formControls).setVisibility(View.GONE);
                rootView.findViewById(R.id.saveForm).setVisibility(View.VISIBLE);
                updateSaveButtonLabel();
                rootView.findViewById(R.id.cancelForm).setVisibility(View.VISIBLE);
                formEditable = false;
                formView.loadFormData(formViewHtml, true);
                formView.setTimeout(kastServerId);
            } else {
                ((TextView) rootView.findViewById(R.id.cancelForm)).setText(R.string.update);
                // Not expired: the cancel button becomes "update". A trial-only form shows the
                // read-only body without save or cancel, and any other form loads the editable
                // body.
                rootView.findViewById(R.id.formControls).setVisibility(View.VISIBLE);
                if (formData.trialOnly) {
                    rootView.findViewById(R.id.saveForm).setVisibility(View.GONE);
                    rootView.findViewById(R.id.cancelForm).setVisibility(View.GONE);
                    if (mData) {
                        ((ItemListener) activity).onFlagChanged(true);
                    }
                    formEditable = false;
                    formView.loadFormData(formViewHtml, true);
                    formView.setTimeout(kastServerId);
                } else {
                    rootView.findViewById(R.id.saveForm).setVisibility(View.VISIBLE);
                    updateSaveButtonLabel();
                    rootView.findViewById(R.id.cancelForm).setVisibility(View.GONE);
                    formEditable = true;

                    formView.pageLoaded = false;

                    formView.loadFormData(formHtml, false);
                    formView.setTimeout(kastServerId);
                }

                // A trial-only form, or missing survey data, validates with both flags true.
                // Otherwise the second flag reports whether a saved copy exists.
                rootView.findViewById(R.id.saveForm).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        formView.pageLoaded = false;
                        if (formData == null || formData.trialOnly) {
                            formView.submitValidations(true, true);
                        } else {
                            formView.submitValidations(false, new LocalDataStore(LKApp.instance).hasSavedForm(kastServerId, serverChannelId, formServerId));
                        }
                    }
                });

                // Let the form components take focus
                ((ViewGroup) rootView.findViewById(R.id.parent)).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            }

        } else {
            // Hands the current bodies and download statuses to FormDownloadTask. The fragment
            // renders nothing until the download completes.
            Bundle formBundle = new Bundle();
            formBundle.putLong("formid", formServerId);
            formBundle.putString("formhtml", formHtml);
            formBundle.putString("viewhtml", formViewHtml);
            formBundle.putString("formfieldsxml", formFieldsXml);
            formBundle.putString("formname", formName);
            formBundle.putString("formthumbnail", thumbnail);
            formBundle.putInt("fxdstatus", fxdstatus);
            formBundle.putInt("bhdstatus", bhdstatus);
            formBundle.putInt("vhdstatus", vhdstatus);

            new FormDownloadTask(formBundle, new FormDownloadTask.FormDownloadListener() {

                @Override
                public void onFormDownloaded(long serverFormId) {
                    // The form reloads only if the finished download is still this fragment's
                    // form.
                    if (formServerId == serverFormId) {
                        loadForm(false);
                    }
                }
            }, activity);
        }

        // Only when opened as AutoSubmitForm: the first stored payment for this kast, channel and
        // form is replayed into the form with its transaction id, amount, currency and status.
        if ("AutoSubmitForm".equals(requestFrom)) {
            Cursor cursor = new LocalDataStore(LKApp.instance).getPayment(kastServerId, serverChannelId, formServerId);
            if (cursor.moveToFirst()) {
                formView.postPayProcess(cursor.getString(cursor.getColumnIndex("LKTransID")),
                        cursor.getString(cursor.getColumnIndex("Amount")),
                        cursor.getString(cursor.getColumnIndex("AmountCurrency")),
                        cursor.getInt(cursor.getColumnIndex("PaymentStatus")));
            }

            cursor.close();
        }
    }

    public void pickAudio() {
        // Audio returns as request 1020 and goes to the audio editor.
        Intent intent = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, 1020);
    }

    /**
     * Builds the single media item for the player from the fields bindKastView set. The file path
     * is <filesDir>/LK/<channelId>/<mediaPath>, and the preview is <kastId>pv.png in the same
     * folder.
     */
    protected void setupThumbMediaPlayer() {
        thumbMediaPlayer = ((ThumbMediaPlayer) rootView.findViewById(R.id.ThumbMedia));

        MediaItem item = new MediaItem();
        item.itemId = (int) kastId;
        item.urlType = urlType;
        item.mediaUrl = mediaUrl;
        item.urlPath = urlPath;
        item.mediaSize = mediaSize;
        item.downloadState = mediaDownloadState;
        item.localPath = getContext().getFilesDir() + "/LK/" + channelId + "/" + mediaPath;
        item.previewPath = getContext().getFilesDir() + "/LK/" + channelId + "/" + kastId + "pv.png";
        item.duration = mediaDuration;
        item.url = ((TextView) rootView.findViewById(R.id.f_mk_MsgTitle)).getText().toString();
        item.fileName = channelName;
        item.durationMs = serverChannelId;
        item.sizeBytes = kastServerId;
        item.kind = MediaItem.MediaKind.KAST_MEDIA;
        item.isShareable = (isShareable == 1);

        ArrayList<MediaItem> bList = new ArrayList<MediaItem>();
        bList.add(item);

        thumbMediaPlayer.setMediaList(bList, this, false);
    }

    /** KAST_STATE_UPDATE or KAST_STATISTICS of this kast: the state line and the open statistics are read again. */
    BroadcastReceiver kastUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getLongExtra("serverkastid", 0) != kastServerId) return;
            Cursor cursor = dbHelper.getKast(kastId);
            if (cursor.moveToFirst()) classificationStatusId = cursor.getLong(cursor.getColumnIndex("KastClassificationStatusID"));
            cursor.close();
            if (classificationId != 0 && classificationStatusId != 0) {
                ((TextView) rootView.findViewById(R.id.classificationDetail)).setText(dbHelper.getClassificationDetail(classificationId, classificationStatusId));
                rootView.findViewById(R.id.classificationDetail).setVisibility(View.VISIBLE);
            }
            if (sourceBanner != null && sourceBanner.popup != null && sourceBanner.popup.statsVisible) sourceBanner.popup.loadStatistics(false);
        }
    };

    /**
     * Download state and location updates arrive as local broadcasts; each receiver filters by its
     * action string.
     */
    void registerReceivers() {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getContext());
        manager.registerReceiver(startedReceiver, new IntentFilter("DownloadManager.Action.Started"));
        manager.registerReceiver(successReceiver, new IntentFilter("DownloadManager.Action.Success"));
        manager.registerReceiver(failedReceiver, new IntentFilter("DownloadManager.Action.Failed"));
        manager.registerReceiver(progressReceiver, new IntentFilter("DownloadManager.Action.Progress"));
        manager.registerReceiver(locationReceiver, new IntentFilter("LOCATION_UPDATE"));
        manager.registerReceiver(kastUpdateReceiver, new IntentFilter("LK.KAST.CLASSIFICATION.UPDATE"));
    }

    /**
     * Removes every receiver added in registerReceivers, so the fragment gets no broadcasts while
     * paused.
     */
    void unregisterReceivers() {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getContext());
        manager.unregisterReceiver(startedReceiver);
        manager.unregisterReceiver(successReceiver);
        manager.unregisterReceiver(failedReceiver);
        manager.unregisterReceiver(progressReceiver);
        manager.unregisterReceiver(locationReceiver);
        manager.unregisterReceiver(kastUpdateReceiver);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Request 301 is the payment gateway. Status 1 shows a success toast, 3 shows none, and
     * anything else is reported as unsuccessful; in every case the result is passed to the form's
     * postPayProcess. Requests 1017 to 1022 reach handleMediaResult only when OK with data, 6709
     * goes to handleCropResult, and 9162 crops the returned image.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);

        switch (requestCode) {
            case 301:
                switch (result.getIntExtra("paymentStatus", 0)) {
                    case 1:
                        LKApp.instance.session.showToast("Payment Successful. Please wait...", Toast.LENGTH_SHORT);
                        break;
                    case 3:
                        break;
                    default:
                        LKApp.instance.session.showToast("Payment Unsuccessful", Toast.LENGTH_SHORT);
                        break;
                }
                formView.postPayProcess(result.getStringExtra("transid"), result.getStringExtra("amount"),
                        result.getStringExtra("currency"), result.getIntExtra("paymentStatus", 0));
                break;

            case 1017:
            case 1018:
            case 1019:
            case 1020:
            case 1021:
            case 1022:
                if (resultCode == Activity.RESULT_OK && result != null) {
                    handleMediaResult(requestCode, resultCode, result);
                }
                break;

            case 6709:
                handleCropResult(resultCode, result);
                break;

            case 9162:
                if (resultCode == Activity.RESULT_OK) {
                    cropPickedImage(result.getData());
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onAttach(Activity thumbtac) {
        super.onAttach(thumbtac);

        // Keeps the host activity for the casts to ItemListener and KastActivity used throughout
        // the class.
        activity = thumbtac;

        // Covers a visibility hint that arrived before attachment, when setUserVisibleHint had no
        // activity to notify.
        if (userVisible) {
            ((ItemListener) activity).onItemSelected(this);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Keeps the context that getCurrentLatLng and the progress dialog use.
        appContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The store and session are ready before onCreateView binds the kast, which relies on
        // both.
        dbHelper = new LocalDataStore(getActivity());
        session = LKApp.instance.session;

        // The icon font loaded here is applied to the call, message, location and link actions in
        // bindKastView.
        Typeface iconTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fontawesome-webfont.ttf");
        this.iconTypeface = iconTypeface;

        // needed for the toolbar menu handling
        setHasOptionsMenu(true);

        // Runs a second later with the context saved by onAttach. A new dialog is created only if
        // none exists yet or the shared one belongs to another activity, while the message,
        // non-cancelable flag and key listener are applied again each time. Back still closes it
        // even though it is not cancelable.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (progressDialog == null || progressDialog.getOwnerActivity() != activity) {
                    progressDialog = new ProgressDialog(appContext);
                    progressDialog.setOwnerActivity(activity);
                }

                progressDialog.setMessage("Please wait...");
                progressDialog.setCancelable(false);
                progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            progressDialog.dismiss();
                            return true;
                        }
                        return false;
                    }
                });
            }
        }, 1000L);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Depends on classificationId, which bindKastView sets; until the kast is bound it is 0
        // and the plain layout is used.
        super.onCreateOptionsMenu(menu, inflater);

        // A classified kast hides the activity's share and delete buttons, aligns the do and undo
        // buttons to the right with one shared params object, and inflates the kast menu. Share
        // and delete are disabled when the kast is not shareable or cannot be deleted.
        if (classificationId != 0) {
            getActivity().findViewById(R.id.a_kast_share_button).setVisibility(View.GONE);
            getActivity().findViewById(R.id.a_kast_delete_button).setVisibility(View.GONE);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getActivity().findViewById(R.id.a_kast_bm_buttondo).getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            getActivity().findViewById(R.id.a_kast_bm_buttondo).setLayoutParams(params);
            getActivity().findViewById(R.id.a_kast_bm_buttonundo).setLayoutParams(params);

            inflater.inflate(R.menu.kast_fragment_menu, menu);

            if (isShareable == 0) {
                menu.findItem(R.id.menu_item_share).setEnabled(false);
            }

            if (!canDelete) {
                menu.findItem(R.id.menu_item_delete).setEnabled(false);
            }
        } else {
            // An unclassified kast shows the activity's own buttons again and clears the right
            // alignment.
            getActivity().findViewById(R.id.a_kast_share_button).setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.a_kast_delete_button).setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getActivity().findViewById(R.id.a_kast_bm_buttondo).getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            getActivity().findViewById(R.id.a_kast_bm_buttondo).setLayoutParams(params);
            getActivity().findViewById(R.id.a_kast_bm_buttonundo).setLayoutParams(params);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // kastID and requestFrom must be in the arguments. rootView is assigned before binding,
        // because bindKastView's helpers read through rootView.
        kastId = getArguments().getLong("kastID");
        requestFrom = getArguments().getString("requestFrom");
        savedState = savedInstanceState;

        rootView = inflater.inflate(R.layout.new_fragment_msg, container, false);
        bindKastView(kastId, rootView);

        addScrollListener();

        return this.rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Share and delete are forwarded only to a KastActivity host. The duplicate item opens the
        // status dialog only when the network is available. The item is always passed on to super.
        switch (item.getItemId()) {
            case R.id.menu_item_share:
                if (getActivity() instanceof KastActivity) {
                    ((KastActivity) getActivity()).toggleShareMenu();
                }
                break;

            case R.id.menu_item_delete:
                if (getActivity() instanceof KastActivity) {
                    ((KastActivity) getActivity()).confirmDelete();
                }
                break;

            case R.id.menu_item_duplicate:
                if (LKApp.instance.session.isNetworkConnected()) {
                    new StatusUpdateDialog(getActivity(), classificationId, kastServerId).showStatusDialog(classificationStatusId);
                }
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Receivers are removed on every pause and added again on resume, matching the visible
        // part of the lifecycle.
        super.onPause();
        unregisterReceivers();
    }

    @Override
    public void onResume() {
        super.onResume();

        registerReceivers();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // If either audio player's current item is this kast, its position, playing flag and file
        // path are saved under "mpBundle". If both match, the AudioPlayer entry overwrites the
        // AudioPlayer2 one.
        if (AudioPlayer2.mediaPlayer != null && kastId == AudioPlayer2.currentPlayer.messageId) {
            Bundle mpBundle = new Bundle();
            mpBundle.putInt("seekto", AudioPlayer2.currentPlayer.seekBar.getProgress());
            if (AudioPlayer2.mediaPlayer.isPlaying())
                mpBundle.putInt("isplaying", 1);
            else
                mpBundle.putInt("isplaying", 0);

            mpBundle.putString("filepathname", AudioPlayer2.currentPlayer.filePath);

            bundle.putBundle("mpBundle", mpBundle);
        }

        if (AudioPlayer.mediaPlayer != null && kastId == AudioPlayer.activePlayer.track.itemId) {
            Bundle mpBundle = new Bundle();
            mpBundle.putInt("seekto", AudioPlayer.activePlayer.seekBar.getProgress());
            if (AudioPlayer.mediaPlayer.isPlaying())
                mpBundle.putInt("isplaying", 1);
            else
                mpBundle.putInt("isplaying", 0);

            mpBundle.putString("filepathname", AudioPlayer.activePlayer.track.localPath);

            bundle.putBundle("mpBundle", mpBundle);
        }

        super.onSaveInstanceState(bundle);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The flag is recorded even before attachment, so onAttach can send the notice later.
        userVisible = isVisibleToUser;

        // When the fragment becomes visible and is attached, the activity is told it is the
        // selected item.
        if (isVisibleToUser && activity != null) {
            ((ItemListener) activity).onItemSelected(this);
        }
    }
}
