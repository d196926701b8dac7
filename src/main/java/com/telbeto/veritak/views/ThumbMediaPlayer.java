/*
 * Shows one media entry from a caller-owned list and sends taps and long-presses on it to
 * full-screen viewers, external apps, download callbacks or selection toggling. setMediaList and
 * setMediaListAt store the list, listener and index, clear the children through hideAll and then
 * call refreshView. refreshView branches on urlType and urlPath to show a YouTube thumbnail, a
 * Glide-loaded image, the AudioPlayer child, or a file-type icon or gallery detail row. Download
 * status comes back in through setMediaStatus, showDownloadProgress and setProgressBar, which
 * toggle the action button, loader and donut progress. Selection state lives in each item's
 * isLocal flag and the static selectionMode, and both are read again on every refreshView and
 * click.
 */
package com.telbeto.veritak.views;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.telbeto.veritak.R;
import com.telbeto.veritak.activities.AudioPlayerActivity;
import com.telbeto.veritak.activities.FullScreenImageAMainActivity;
import com.telbeto.veritak.activities.FullScreenVideoActivity;
import com.telbeto.veritak.activities.YoutubeActivity;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.ServerConfig;
import com.telbeto.veritak.models.BaseRecord;
import com.telbeto.veritak.models.MediaItem;
import com.telbeto.veritak.utils.CircleTransform;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;
import com.joanzapata.iconify.widget.IconButton;
import com.joanzapata.iconify.widget.IconTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Compound view that shows one entry of mediaList (at currentIndex) as a YouTube thumbnail, an
 * image or video thumbnail, an inline audio player, or a document icon. What it shows depends on
 * the item's urlType, urlPath and downloadState. Callers must set a list through setMediaList or
 * setMediaListAt before any refresh, click or status update, because those all read
 * mediaList.get(currentIndex).
 */
public class ThumbMediaPlayer extends RelativeLayout implements
        View.OnClickListener,
        AudioPlayer.PlaybackCompletionListener
{

    static ThumbMediaPlayer instance = null;
    /**
     * Created in initViews from the bundled font asset and applied to videoPlayButton so its label
     * renders in that font. It stays null in the layout editor because that branch is skipped
     * there.
     */
    Typeface iconTypeface;
    ImageView thumbnailView;
    IconTextView iconText;
    IconTextView mediaIndicator;
    Button videoPlayButton;
    /**
     * Donut progress whose maximum initViews sets to 100, so values passed to setProgressBar are
     * read on a 0 to 100 scale.
     */
    LKDonutProgress downloadProgress;
    IconButton actionButton;
    IconButton stopDownloadButton;
    ProgressBar loader;
    /**
     * Child audio player. It is bound to the current item only when that item is downloaded, and
     * it reports playback completion back to this view so the layout can be rebuilt.
     */
    AudioPlayer audioPlayer = null;
    RelativeLayout otherPlayerView, galleryDetail, youtubeController, youtubeIcon;
    YouTubeThumbnailView youtubeThumbnail;
    ProgressBar youtubeLoader = null;
    /**
     * Cleared by refreshView and set by the YouTube thumbnail callbacks. The controller click opens YoutubeActivity only
     * while it is true.
     */
    boolean youtubeReady = false;
    IconTextView galleryIcon;
    IconTextView networkErrorLabel;

    TextView galleryTitle;
    TextView gallerySubTitle;
    TextView galleryDate;
    TextView gallerySize;
    boolean initialized = false;
    /**
     * Holds the caller's list itself, not a copy. Changes made here to downloadState and isLocal
     * land in the caller's MediaItem objects, and the whole list is handed to the full-screen
     * image activity.
     */
    ArrayList<MediaItem> mediaList;
    /**
     * Index of the shown item. setMediaListAt sets it and setMediaList leaves it as it was, so a
     * view bound only through setMediaList shows entry 0.
     */
    int currentIndex = 0;
    /**
     * Set only by setMediaList. setMediaListAt keeps the previous value, and setMediaStatus passes
     * the current value back in.
     */
    boolean circleCrop;
    /**
     * Set only by setMediaListAt. In gallery mode, audio and documents appear as detail rows, and
     * thumbnails and rows accept long-press selection.
     */
    boolean galleryMode;
    /**
     * Receives the item when the download action or stop button is tapped. If it is null, those
     * taps do nothing.
     */
    ActionListener listener;
    /**
     * Public and static, so one value is shared by every instance. A long-press on any item sets
     * it. While it is true, taps on thumbnails and detail rows toggle selection instead of opening
     * media, and the video play button does nothing.
     */
    public static boolean selectionMode = false;
    /**
     * selectionStatus covers image and video thumbnails, and selectionStatusDetail covers detail
     * rows. Both start hidden in initViews.
     */
    View selectionStatus, selectionStatusDetail;
    /**
     * Optional. It is told currentIndex on each long-press select and each tap toggle.
     */
    SelectionListener selectionListener = null;

    /**
     * Implemented by the owner to react to the download and stop buttons. The argument is always
     * the current MediaItem.
     */
    public interface ActionListener {
        void onActionClick(BaseRecord record);
    }

    /**
     * position is the currentIndex of the view whose selection changed. The new state is in that
     * item's isLocal.
     */
    public interface SelectionListener{
        void onItemSelected(int position);
    }

    /**
     * Each constructor ends in initViews, so the same layout is inflated and wired however the
     * view is created.
     */
    public ThumbMediaPlayer(Context context) {
        super(context);
        initViews();
    }

    public ThumbMediaPlayer(Context context, AttributeSet attrib) {
        super(context, attrib);
        initViews();
    }

    public ThumbMediaPlayer(Context context, AttributeSet attrib, int defStyle){
        super(context, attrib, defStyle);
        initViews();
    }

    /**
     * Parse a YouTube Video and playlist ID out of a URL
     */
    private ArrayList parseYoutubeIds(String youtubeShortUrl) {
        // The lookbehind requires one of the four prefixes right before the match, and the match
        // stops at the first #, & or ?. For text ending in watch?v=abc&list=PL1 it yields abc. If
        // nothing matches, the video ID becomes the literal "error".
        String regex = "(?<=youtu.be/|watch\\?v=|/videos/|embed\\/)[^#\\&\\?]*";
        Pattern compiledPattern = Pattern.compile(regex);
        Matcher matcher = compiledPattern.matcher(youtubeShortUrl);
        String videoId = matcher.find() ? matcher.group() : "error";
        String playlistId = "";
        try {
            // Takes the second &-separated segment and the text after list= in it, so
            // watch?v=abc&list=PL1 gives PL1. With no & or no list= in that segment, indexing [1]
            // throws and the empty catch keeps the playlist ID empty; watch?v=a&t=5&list=X
            // therefore also gives an empty ID.
            playlistId = youtubeShortUrl.split("&")[1].split("list=")[1];
        } catch (Exception ex) {}

        // Index 0 holds the video ID and index 1 the playlist ID. Callers cast both to String, and
        // an empty playlist ID means single-video handling.
        ArrayList tmp = new ArrayList();
        tmp.add(videoId);
        tmp.add(playlistId);

        return tmp;
    }

    public static void placeholder(){

    }

    private void openFile( BaseRecord record){
        try{
            // record.localPath must be a local file path, and it must lie under a path the app's
            // FileProvider shares. Otherwise getUriForFile throws, and the generic "cannot open"
            // toast is shown.
            File targetFile = new File(  record.localPath );
            // getUriForFile looks up the provider registered under this authority, which is the
            // package name plus .fileprovider. If none is found it throws, and the generic catch
            // below shows its toast.
            String authority = getContext().getApplicationContext().getPackageName() + ".fileprovider";
            Uri rUri = FileProvider.getUriForFile(getContext(), authority, targetFile);
            // Open the file with the MIME type of its extension
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The extension is the text after the last dot. With no dot, lastIndexOf returns -1
            // and the whole localPath is used as the extension, so the MIME type is probably null.
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    record.localPath.substring ( record.localPath.lastIndexOf(".")+1, record.localPath.length() ));
            intent.setDataAndType(rUri, mimeType);
            // The file is shared as a content URI rather than a path, so the receiving app needs
            // this grant to read it.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getContext().startActivity(intent);
        }
        catch (ActivityNotFoundException e){
            LKApp.instance.session.showToast(getContext().getString(R.string.toast_file_unable),Toast.LENGTH_SHORT);
        }
        catch (Exception e){
            LKApp.instance.session.showToast(getContext().getString(R.string.toast_file_noopen),Toast.LENGTH_SHORT);
        }
    }

    /**
     * Thumbnail items (urlPath 1 image, 2 video) use the selectionStatus overlay. Detail rows
     * use selectionStatusDetail. For video, the play button is hidden while the item is selected
     * so it does not cover the overlay.
     */
    private void setSelectionVisible(boolean flag){
        if(flag) {
            if( mediaList.get(currentIndex).urlPath == 2)
                videoPlayButton.setVisibility( GONE);

            if( mediaList.get(currentIndex).urlPath == 1 || mediaList.get(currentIndex).urlPath == 2)
                selectionStatus.setVisibility(VISIBLE);
            else
                selectionStatusDetail.setVisibility(VISIBLE);
        }
        else{
            selectionStatus.setVisibility(GONE);
            selectionStatusDetail.setVisibility(GONE);
            if( mediaList.get(currentIndex).urlPath == 2)
                videoPlayButton.setVisibility( VISIBLE);
        }
    }

    private void initViews(){
        // Inflates into this RelativeLayout as the parent, so every findViewById below searches
        // the inflated children.
        inflate(getContext(), R.layout.thumb_mediaplayer_view_layout, this);
        otherPlayerView = (RelativeLayout) findViewById(R.id.other_player_view);
        thumbnailView = (ImageView)findViewById(R.id.playerImageView);
        iconText = (IconTextView)findViewById(R.id.icnTxt);
        mediaIndicator = (IconTextView)findViewById(R.id.mediaIndicator);
        videoPlayButton = (Button)findViewById(R.id.videoPlayBtn);
        downloadProgress = (LKDonutProgress)findViewById(R.id.progress);
        loader = (ProgressBar)findViewById(R.id.loader);
        actionButton = (IconButton)findViewById(R.id.actionButton);
        stopDownloadButton = (IconButton)findViewById(R.id.stopDownload);
        audioPlayer = (AudioPlayer)findViewById(R.id.audioPlayer);
        galleryDetail = (RelativeLayout)findViewById(R.id.galleryDetail);
        youtubeThumbnail = (YouTubeThumbnailView)findViewById(R.id.youtube_thumbnail_view);
        youtubeController = (RelativeLayout)findViewById(R.id.rl_youtube_controller);
        youtubeIcon = (RelativeLayout)findViewById(R.id.rl_youtube_icon);
        networkErrorLabel = (IconTextView)findViewById(R.id.network_error_label);
        youtubeLoader = (ProgressBar)findViewById(R.id.yt_loader);

        galleryIcon = (IconTextView)findViewById(R.id.glIcnTxt);
        galleryTitle = (TextView)findViewById(R.id.glTitile);
        gallerySubTitle = (TextView)findViewById(R.id.glSubTitile);
        galleryDate = (TextView)findViewById(R.id.glDate);
        gallerySize = (TextView)findViewById(R.id.glSize);

        selectionStatus = findViewById(R.id.selectionStatus);
        selectionStatusDetail = findViewById(R.id.selectionStatusDtail);

        // The selection overlays and the gallery row start hidden. refreshView shows them again
        // only for items that need them.
        selectionStatus.setVisibility(GONE);
        selectionStatusDetail.setVisibility(GONE);

        galleryDetail.setVisibility( GONE);
        // isInEditMode is true in the layout editor. Asset loading, progress setup and click
        // wiring are skipped there so the preview can render.
        if( !isInEditMode() ){
            videoPlayButton.setOnClickListener(this);

            iconTypeface =  Typeface.createFromAsset( getContext().getAssets(), "fontawesome-webfont.ttf" );
            videoPlayButton.setTypeface( iconTypeface );
            downloadProgress.setMax( 100);

            actionButton.setOnClickListener(this);
            stopDownloadButton.setOnClickListener(this);
        }
        youtubeController.setOnClickListener(this);
    }

    /**
     * Writes the download status into downloadState: 1 means downloading, 2 means available,
     * anything else means not downloaded. The whole view is then rebuilt through setMediaList,
     * which also re-applies the current circleCrop.
     */
    public void setMediaStatus(int status){
        // Writes into the shared MediaItem, so the caller's list sees the new state as well.
        mediaList.get(currentIndex).downloadState = status;
        // Passing the stored listener and circleCrop rebuilds with unchanged settings.
        // currentIndex and galleryMode stay as they are because setMediaList does not touch them.
        setMediaList(mediaList, listener,circleCrop);
    }

    @Override
    public void onPlaybackComplete( MediaItem media ){
        // Compares references, so only the exact MediaItem object at currentIndex triggers a
        // rebuild. An equal copy, or a completion for an item no longer shown, is ignored.
        if( mediaList.get(currentIndex) == media )
            refreshView();
    }

    /**
     * path is a local file path and name a remote URL. The local file is shown when it exists;
     * otherwise the remote URL is tried.
     */
    void loadImage( String path,String name ){
        if ( new File(path).exists() ) {
            thumbnailView.setVisibility(VISIBLE);
            iconText.setVisibility(GONE);
            // Memory and disk caching are turned off for local files. Each load then decodes the
            // file from disk, so a file rewritten at the same path is not hidden behind a cached
            // bitmap.
            if (circleCrop)
                Glide.with(getContext())
                      .fromFile()
                      .skipMemoryCache(true)
                      .diskCacheStrategy(DiskCacheStrategy.NONE)
                      .transform(new CircleTransform(getContext()))
                      .load(new File(path))
                      .into(thumbnailView);
            else
                Glide.with(getContext())
                      .fromFile()
                      .skipMemoryCache(true)
                      .diskCacheStrategy(DiskCacheStrategy.NONE)
                      .load(new File(path))
                      .into(thumbnailView);

        }
        else {

            // When AWS storage is configured, only URLs on the configured bucket's S3 host are
            // fetched. Any other name gets the invalid-image icon and no request. Without that
            // configuration, every URL is fetched.
            if( ServerConfig.awsConfigured){
                if( name.contains(ServerConfig.awsBucketName + ".s3.amazonaws.com")){
                    loadImageUrl(name, circleCrop);
                }
                else{
                    thumbnailView.setVisibility(GONE);
                    iconText.setText(R.string.invalid_image_icon);
                    iconText.setVisibility(VISIBLE);
                }
            }
            else{
                loadImageUrl(name, circleCrop);
            }
        }
    }

    /**
     * circleCrop selects circular cropping of the remote image.
     */
    void loadImageUrl( String url, boolean circleCrop ){
        // Remote loads keep Glide's default caching, unlike the local-file path, so repeated binds
        // of the same URL can be served from cache.
        thumbnailView.setVisibility(VISIBLE);
        if( circleCrop )
            Glide.with( getContext())
                    .load(url)
                    .transform(new CircleTransform(getContext()))
                    .into(thumbnailView);
        else
            Glide.with( getContext())
                    .load(url)
                    .into(thumbnailView);
    }

    /**
     * Shows entry at of list and sets gallery mode, keeping the earlier circleCrop. hideAll runs
     * before the fields change, so refreshView starts from a cleared set of children.
     */
    public void setMediaListAt( ArrayList<MediaItem> list,ActionListener cActionListener,int at,boolean gallery ){

        initialized=true;
        hideAll();
        mediaList = list;
        listener = cActionListener;
        currentIndex = at;
        galleryMode = gallery;
        refreshView();
    }

    /**
     * Binds a list without changing currentIndex or galleryMode. setMediaStatus relies on this to
     * redraw the same item in the same mode.
     */
    public void setMediaList( ArrayList<MediaItem> list,ActionListener cActionListener,boolean crop ){

        initialized=true;
        circleCrop=crop;
        hideAll();
        mediaList = list;
        listener = cActionListener;
        refreshView();
    }

    /**
     * duration is in milliseconds and is truncated to whole seconds. Under a minute gives "00:SS",
     * so 7 000 gives "00:07". Under an hour gives unpadded minutes and two-digit seconds, so 125
     * 000 gives "2:05". From an hour on, seconds are dropped and the result is hours and leftover
     * minutes: 3 725 000 is 3725 s and 62 min, which gives "1:02".
     */
    public String formatDuration( int duration ){
        int _duration = duration / 1000;
        String tmp;
        int leftSecs, mins, hours;

        if( _duration > 59 ){
            mins = _duration / 60;
            if( mins > 59 ){
                hours = mins / 60;
                leftSecs = mins % 60;
                tmp = String.valueOf(hours) +":"+( leftSecs > 9 ?
                        String.valueOf(leftSecs):("0"+leftSecs));
            }
            else{
                leftSecs = _duration % 60;
                tmp = String.valueOf(mins) +":"+( leftSecs > 9 ?
                        String.valueOf(leftSecs):("0"+leftSecs));
            }
        }
        else{
            tmp = "00:"+( _duration > 9 ? String.valueOf(_duration):("0")+String.valueOf(_duration));
        }
        return tmp;
    }

    /**
     * Resets the children that refreshView turns on case by case. It also drops click listeners,
     * so a rebound view keeps no handlers from an earlier item. The YouTube views and the
     * selection overlays are not touched here, because refreshView sets them itself.
     */
    void hideAll(){
        iconText.setVisibility( GONE);
        mediaIndicator.setVisibility(GONE);
        videoPlayButton.setVisibility(GONE);
        downloadProgress.setVisibility(GONE);
        loader.setVisibility(GONE);
        audioPlayer.setVisibility(GONE);
        actionButton.setVisibility(GONE);
        stopDownloadButton.setVisibility(GONE);

        iconText.setOnClickListener(null);
        thumbnailView.setOnClickListener(null);
        galleryDetail.setVisibility(GONE);
        galleryDetail.setOnClickListener(null);
    }

    /**
     * Driven by downloadState: 1 means a download is in progress, 2 means downloaded, and anything
     * else means not yet downloaded. For audio (urlPath 3) the action button shows only an icon.
     * For other types it also shows the size.
     */
    void updateDownloadState(){
        // Reads only the current item's state. refreshView calls it for urlType 2 before the
        // per-type switch, which may then change more controls.
        switch(mediaList.get(currentIndex).downloadState) {

            case 1 :
                actionButton.setVisibility(GONE);
                stopDownloadButton.setVisibility(VISIBLE);
                downloadProgress.setVisibility(VISIBLE);
                break;

            // actionButton is not touched here. In a rebuild through setMediaList or
            // setMediaListAt, hideAll has already hidden it.
            case 2 :
                downloadProgress.setVisibility(GONE);
                stopDownloadButton.setVisibility(GONE);
                break;
            default :
                downloadProgress.setVisibility(GONE);
                stopDownloadButton.setVisibility(GONE);

                if(mediaList.get(currentIndex).urlPath == 3)
                    actionButton.setText(getResources().getString(R.string.audio_download_icn));
                else
                    actionButton.setText(String.format(getResources().getString(R.string.download_icn) + getMediaSizeText()));

                actionButton.setVisibility(VISIBLE);
                break;
        }
    }

    /**
     * urlType 1 is a YouTube entry and urlType 2 is a local or downloadable media entry. Any other
     * urlType can only be hidden. The urlPath value then chooses the kind of media. Note that
     * setVisibility(GONE) hides this whole view, not just one child.
     */
    protected void refreshView(){//Refresh Media
        // Made visible first because an earlier bind may have hidden the whole view. A case below
        // hides it again for urlPath 0 or an unsupported YouTube path.
        setVisibility(View.VISIBLE);

        if (mediaList.get(currentIndex).urlType == 1) {
            otherPlayerView.setVisibility(View.GONE);
            youtubeController.setVisibility(View.VISIBLE);

            switch (mediaList.get(currentIndex).urlPath) {
                case 5: //  YOUTUBE
                    // The spinner shows until a thumbnail callback fires. youtubeReady stays false
                    // until then, so a tap on the controller does nothing while loading.
                    youtubeLoader.setVisibility(View.VISIBLE);
                    youtubeReady = false;
                    networkErrorLabel.setVisibility(View.GONE);
                    youtubeIcon.setVisibility(View.GONE);

                    // The outcome arrives through the listener below. Nothing after this call in
                    // refreshView waits for it.
                    youtubeThumbnail.initialize("YOUR_YOUTUBE_API_KEY",
                            new YouTubeThumbnailView.OnInitializedListener() {

                                @Override
                                public void onInitializationFailure(YouTubeThumbnailView arg0, YouTubeInitializationResult error) {
                                    // The failure result is formatted into the player_error string
                                    // and shown as a long toast.
                                    String errorMessage = String.format(getContext().getString(R.string.player_error), error.toString());
                                    LKApp.instance.session.showToast(errorMessage, Toast.LENGTH_LONG);
                                    youtubeReady = false;
                                }

                                @Override
                                public void onInitializationSuccess(YouTubeThumbnailView arg0, final YouTubeThumbnailLoader loader) {
                                    //Parse out the video ids of a youtube video
                                    ArrayList videoIds = parseYoutubeIds(mediaList.get(currentIndex).mediaUrl);
                                    //Playlist
                                    if (!((String) videoIds.get(1)).isEmpty()) {
                                        loader.setPlaylist((String) videoIds.get(1));
                                    }
                                    //Single video
                                    else {
                                        loader.setVideo((String) videoIds.get(0));
                                    }

                                    loader.setOnThumbnailLoadedListener(new YouTubeThumbnailLoader.OnThumbnailLoadedListener() {
                                        @Override
                                        public void onThumbnailError(YouTubeThumbnailView arg0, YouTubeThumbnailLoader.ErrorReason arg1) {
                                            // Both outcomes release the loader once the single
                                            // thumbnail has resolved. On error, the network label
                                            // replaces the spinner and taps stay disabled.
                                            loader.release();
                                            youtubeLoader.setVisibility(View.GONE);
                                            networkErrorLabel.setVisibility(View.VISIBLE);
                                            youtubeReady = false;
                                        }

                                        @Override
                                        public void onThumbnailLoaded(YouTubeThumbnailView arg0, String videoId) {
                                            loader.release();
                                            youtubeLoader.setVisibility(View.GONE);
                                            youtubeIcon.setVisibility(View.VISIBLE);
                                            // This flag is what lets onClick open YoutubeActivity
                                            // for this item.
                                            youtubeReady = true;
                                        }
                                    });
                                }
                            });
                    break;
                default:
                    // Any other urlPath under urlType 1 hides the whole view.
                    setVisibility(View.GONE);
                    break;
            }
        } else if (mediaList.get(currentIndex).urlType == 2) {
            otherPlayerView.setVisibility(View.VISIBLE);
            youtubeController.setVisibility(View.GONE);
            // Runs before the type switch, so download controls reflect downloadState for every
            // urlType 2 item, including audio and documents.
            updateDownloadState();

            switch (mediaList.get(currentIndex).urlPath) {

                case 0 : //  HIDE
                    setVisibility(View.GONE);
                    break;
                case 1 : //  IMAGE
                    // A downloaded image (downloadState 2) is shown from its localPath and opens
                    // full screen on tap. Otherwise the previewPath is tried, falling back to the
                    // remote mediaUrl.
                    if (mediaList.get(currentIndex).downloadState == 2) {
                        // thumbnailView gets the click listener only for downloaded images, so
                        // tapping an image that is not downloaded does nothing.
                        thumbnailView.setOnClickListener(this);
                        if (galleryMode){
                            // A long-press turns on selection mode for all instances, marks this
                            // item through isLocal, shows its overlay and notifies the selection
                            // listener.
                            thumbnailView.setLongClickable(true);
                            thumbnailView.setOnLongClickListener(new OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {
                                    selectionMode = true;
                                    mediaList.get(currentIndex).isLocal = true;
                                    setSelectionVisible(true);
                                    if( selectionListener != null )
                                        selectionListener.onItemSelected(currentIndex);
                                    return true;
                                }
                            });
                        }
                        // "pv" is appended to the remote mediaUrl in every image and video case.
                        loadImage(mediaList.get(currentIndex).localPath,
                                mediaList.get(currentIndex).mediaUrl + "pv");
                    }
                    else
                        loadImage(mediaList.get(currentIndex).previewPath,
                                ( mediaList.get(currentIndex).mediaUrl + "pv"));
                    break;
                case 2 : // VIDEO
                    // A downloaded video still shows the previewPath thumbnail, not the video
                    // file. Only the play button and the gallery-mode handlers depend on the
                    // download.
                    if( mediaList.get(currentIndex).downloadState == 2 ){
                        loadImage(mediaList.get(currentIndex).previewPath,
                                mediaList.get(currentIndex).mediaUrl + "pv");
                        videoPlayButton.setVisibility(VISIBLE);

                        if (galleryMode){
                            thumbnailView.setLongClickable(true);
                            // Outside gallery mode, only the play button opens a downloaded video.
                            // In gallery mode the thumbnail also routes to onClick, which opens
                            // the video or toggles selection.
                            thumbnailView.setOnClickListener(this);
                            thumbnailView.setOnLongClickListener(new OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {
                                    videoPlayButton.setVisibility(GONE);
                                    selectionMode = true;
                                    mediaList.get(currentIndex).isLocal = true;
                                    setSelectionVisible(true);
                                    if( selectionListener != null )
                                        selectionListener.onItemSelected(currentIndex);
                                    return true;
                                }
                            });
                        }
                    }
                    else{
                        loadImage(mediaList.get(currentIndex).previewPath,
                                mediaList.get(currentIndex).mediaUrl + "pv");
                        // A video that is not downloaded shows only its preview, with no play
                        // button.
                        videoPlayButton.setVisibility(GONE);
                    }
                    break;
                case 3 : // AUDIO
                    // showAudioPlayer makes the audio child visible and binds it when downloaded.
                    // Gallery mode then hides it again and shows the detail row instead.
                    showAudioPlayer();
                    if ( galleryMode ) {
                        galleryDetail.setOnClickListener(this);
                        thumbnailView.setVisibility(GONE);
                        audioPlayer.setVisibility(GONE);
                        galleryDetail.setVisibility(VISIBLE);

                        // Title and subtitle come from url and fileName. The date text is
                        // thumbnailUrl passed through formatDateTime.
                        galleryTitle.setText(mediaList.get(currentIndex).url);
                        gallerySubTitle.setText(mediaList.get(currentIndex).fileName);
                        galleryDate.setText(LKApp.instance.session.formatDateTime(mediaList.get(currentIndex).thumbnailUrl));
                        // duration is formatted as a duration in milliseconds.
                        gallerySize.setText(formatDuration((int) mediaList.get(currentIndex).duration));

                        galleryIcon.setText(R.string.media_type_audio_icn);
                        galleryIcon.setTextColor(getResources().getColor(R.color.green));

                        galleryDetail.setLongClickable(true);
                        galleryDetail.setOnLongClickListener(new OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                selectionMode = true;
                                mediaList.get(currentIndex).isLocal = true;
                                setSelectionVisible(true);
                                if( selectionListener != null )
                                    selectionListener.onItemSelected(currentIndex);
                                return true;
                            }
                        });
                    }
                    break;
                case 4: // PDF

                    // In gallery mode the PDF, DOC, EXCEL and POWERPOINT cases all build the same
                    // detail row and differ only in icon and colour. A tap opens the file or
                    // toggles selection, and a long-press selects.
                    if (galleryMode) {
                        galleryDetail.setOnClickListener(this);
                        thumbnailView.setVisibility(GONE);
                        audioPlayer.setVisibility(GONE);
                        galleryDetail.setVisibility(VISIBLE);

                        galleryTitle.setText(mediaList.get(currentIndex).url);
                        gallerySubTitle.setText(mediaList.get(currentIndex).fileName);
                        galleryDate.setText(LKApp.instance.session.formatDateTime(mediaList.get(currentIndex).thumbnailUrl));
                        // For documents, the size column shows getMediaSizeText rather than a
                        // duration.
                        gallerySize.setText(getMediaSizeText());

                        galleryIcon.setText(R.string.media_type_pdf_icn);
                        galleryIcon.setTextColor(Color.parseColor("#FFCC5E56"));

                        galleryDetail.setLongClickable(true);
                        galleryDetail.setOnLongClickListener(new OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                selectionMode = true;
                                mediaList.get(currentIndex).isLocal = true;
                                setSelectionVisible(true);
                                if( selectionListener != null )
                                    selectionListener.onItemSelected(currentIndex);
                                return true;
                            }
                        });
                    } else {
                        // Outside gallery mode, a large icon replaces the thumbnail. Only when the
                        // item is downloaded does it get its type colour and a click handler that
                        // opens the file. Otherwise it is drawn in black_overlay and taps do
                        // nothing, since openFile needs the local file.
                        thumbnailView.setVisibility(View.GONE);
                        iconText.setText(R.string.media_type_pdf_icn);
                        iconText.setVisibility(VISIBLE);
                        if( mediaList.get(currentIndex).downloadState == 2 ){

                            iconText.setTextColor(Color.parseColor("#FFCC5E56"));
                            iconText.setOnClickListener(this);
                        }
                        else
                            iconText.setTextColor(getResources().getColor(R.color.black_overlay));
                    }
                    break;

                // Same structure as the PDF case, using the doc icon and word_file_type colour.
                case 7://DOC
                    if (galleryMode) {
                        galleryDetail.setOnClickListener(this);
                        thumbnailView.setVisibility(GONE);
                        audioPlayer.setVisibility(GONE);
                        galleryDetail.setVisibility(VISIBLE);

                        galleryTitle.setText(mediaList.get(currentIndex).url);
                        gallerySubTitle.setText(mediaList.get(currentIndex).fileName);
                        galleryDate.setText(LKApp.instance.session.formatDateTime(mediaList.get(currentIndex).thumbnailUrl));
                        gallerySize.setText(getMediaSizeText());

                        galleryIcon.setText(R.string.media_type_doc_icn);
                        galleryIcon.setTextColor(getResources().getColor(R.color.word_file_type));

                        galleryDetail.setLongClickable(true);
                        galleryDetail.setOnLongClickListener(new OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                selectionMode = true;
                                mediaList.get(currentIndex).isLocal = true;
                                setSelectionVisible(true);
                                if( selectionListener != null )
                                    selectionListener.onItemSelected(currentIndex);
                                return true;
                            }
                        });
                    } else {
                        thumbnailView.setVisibility(View.GONE);
                        iconText.setText(R.string.media_type_doc_icn);
                        iconText.setVisibility(VISIBLE);
                        if( mediaList.get(currentIndex).downloadState == 2 ){

                            iconText.setTextColor(getResources().getColor(R.color.word_file_type));
                            iconText.setOnClickListener(this);
                        }
                        else
                            iconText.setTextColor(getResources().getColor(R.color.black_overlay));
                    }
                    break;

                // Same structure as the PDF case, using the excel icon and colour resources.
                case 8://EXCEL
                    if (galleryMode) {
                        galleryDetail.setOnClickListener(this);
                        thumbnailView.setVisibility(GONE);
                        audioPlayer.setVisibility(GONE);
                        galleryDetail.setVisibility(VISIBLE);

                        galleryTitle.setText(mediaList.get(currentIndex).url);
                        gallerySubTitle.setText(mediaList.get(currentIndex).fileName);
                        galleryDate.setText(LKApp.instance.session.formatDateTime(mediaList.get(currentIndex).thumbnailUrl));
                        gallerySize.setText(getMediaSizeText());

                        galleryIcon.setText(R.string.media_type_excel_icn);
                        galleryIcon.setTextColor(getResources().getColor(R.color.excel_file_type));

                        galleryDetail.setLongClickable(true);
                        galleryDetail.setOnLongClickListener(new OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                selectionMode = true;
                                mediaList.get(currentIndex).isLocal = true;
                                setSelectionVisible(true);
                                if( selectionListener != null )
                                    selectionListener.onItemSelected(currentIndex);
                                return true;
                            }
                        });
                    } else {
                        thumbnailView.setVisibility(View.GONE);
                        iconText.setText(R.string.media_type_excel_icn);
                        iconText.setVisibility(VISIBLE);
                        if( mediaList.get(currentIndex).downloadState == 2 ){

                            iconText.setTextColor(getResources().getColor(R.color.excel_file_type));
                            iconText.setOnClickListener(this);
                        }
                        else
                            iconText.setTextColor(getResources().getColor(R.color.black_overlay));
                    }
                    break;

                // Same structure as the PDF case, using the powerpoint icon and colour resources.
                case 9://POWERPOINT
                    if (galleryMode) {
                        galleryDetail.setOnClickListener(this);
                        thumbnailView.setVisibility(GONE);
                        audioPlayer.setVisibility(GONE);
                        galleryDetail.setVisibility(VISIBLE);

                        galleryTitle.setText(mediaList.get(currentIndex).url);
                        gallerySubTitle.setText(mediaList.get(currentIndex).fileName);
                        galleryDate.setText(LKApp.instance.session.formatDateTime(mediaList.get(currentIndex).thumbnailUrl));
                        gallerySize.setText(getMediaSizeText());

                        galleryIcon.setText(R.string.media_type_powerpoint_icn);
                        galleryIcon.setTextColor(getResources().getColor(R.color.powerpoint_file_type));

                        galleryDetail.setLongClickable(true);
                        galleryDetail.setOnLongClickListener(new OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                selectionMode = true;
                                mediaList.get(currentIndex).isLocal = true;
                                setSelectionVisible(true);
                                if( selectionListener != null )
                                    selectionListener.onItemSelected(currentIndex);
                                return true;
                            }
                        });
                    } else {
                        thumbnailView.setVisibility(View.GONE);
                        iconText.setText(R.string.media_type_powerpoint_icn);
                        iconText.setVisibility(VISIBLE);
                        if( mediaList.get(currentIndex).downloadState == 2 ){

                            iconText.setTextColor(getResources().getColor(R.color.powerpoint_file_type));
                            iconText.setOnClickListener(this);
                        }
                        else
                            iconText.setTextColor(getResources().getColor(R.color.black_overlay));
                    }
                    break;
                // Other urlPath values under urlType 2 show only what updateDownloadState turned
                // on.
                default:
                    break;
            }
        } else {
            // Items of any other urlType are hidden for urlPath 0. Otherwise they are left with
            // the controls hideAll cleared.
            switch (mediaList.get(currentIndex).urlPath) {

                case 0 : //  HIDE
                    setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }

        // Re-applies selection after every rebuild, so a selected item keeps its overlay when
        // setMediaStatus or onPlaybackComplete redraws it. As in setSelectionVisible, urlPath 1
        // and 2 use the thumbnail overlay and everything else uses the detail overlay.
        if(galleryMode && mediaList.get(currentIndex).isLocal){

            if( mediaList.get(currentIndex).urlPath == 1 || mediaList.get(currentIndex).urlPath == 2)
                selectionStatus.setVisibility(VISIBLE);
            else
                selectionStatusDetail.setVisibility(VISIBLE);
        }
        else{
            selectionStatusDetail.setVisibility(GONE);
            selectionStatus.setVisibility(GONE);
        }
    }

    /**
     * Hides the thumbnail and gallery row and shows the player. The player is bound to the item,
     * and its completion callback wired, only when downloadState is 2. Otherwise it is shown
     * without being bound to this item.
     */
    void showAudioPlayer(){

        galleryDetail.setVisibility(GONE);
        thumbnailView.setVisibility(GONE);
        audioPlayer.setVisibility(VISIBLE);
        if (mediaList.get(currentIndex).downloadState == 2 ){

            audioPlayer.bindViews( mediaList.get(currentIndex));
            audioPlayer.setupControls();
            audioPlayer.completionListener = this;
        }
    }

    /**
     * Switches from the action button to the indeterminate loader. setProgressBar hides the loader
     * again once a numeric progress value arrives.
     */
    public void showDownloadProgress(){
        actionButton.setVisibility(GONE);
        downloadProgress.setVisibility(GONE);
        loader.setVisibility(VISIBLE);
    }

    /**
     * mediaSize is treated as a byte count and integer division truncates. 1 500 000 bytes gives
     * "1464 Kb", 5 242 880 gives "5 Mb", 1 to 1024 bytes gives "1 Kb", and 0 gives "unknown".
     */
    public String getMediaSizeText(){
        String tmp;
        if( mediaList.get(currentIndex).mediaSize > 1024){
            // Each division by 1024 truncates. 2 097 151 bytes gives 2047 here and then "1 Mb".
            int mb = mediaList.get(currentIndex).mediaSize/1024;
            if(mb >= 1024)
                tmp = (mb/1024) +" Mb";
            else
                tmp = mb+" Kb";
        }
        else{
            if(mediaList.get(currentIndex).mediaSize == 0)
                tmp = "unknown";
            else
                tmp =  "1 Kb";
        }
        return tmp;
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // Dispatches on the clicked child's id. Each child reaches this method only in the states
        // where refreshView or initViews attached this listener.
        switch (v.getId()) {

            case R.id.playerImageView:

                if (selectionMode) {//Selection Mode: toggle selection
                    // Flips isLocal and redraws only the overlay. The listener is notified either
                    // way, so it has to read isLocal to know whether the item was selected or
                    // deselected.
                    mediaList.get(currentIndex).isLocal = !mediaList.get(currentIndex).isLocal;
                    setSelectionVisible(mediaList.get(currentIndex).isLocal);
                    if( selectionListener != null )
                        selectionListener.onItemSelected(currentIndex);
                }
                else{
                    // Images open the full-screen viewer with the whole list and the current
                    // position. Anything else reaching this branch, such as a gallery video, opens
                    // the video activity with just this item.
                    if (mediaList.get(currentIndex).urlPath == 1) {

                        intent = new Intent(getContext(), FullScreenImageAMainActivity.class);
                        intent.putExtra("mediaData", mediaList);
                        intent.putExtra("mediaDataPosition", currentIndex);
                        intent.putExtra("mediaFromGallery", galleryMode);
                        getContext().startActivity(intent);
                    } else {
                        intent = new Intent(getContext(), FullScreenVideoActivity.class);
                        intent.putExtra("mediaData", mediaList.get(currentIndex));
                        getContext().startActivity(intent);
                    }
                }

                break;

            case R.id.icnTxt:
                // Attached only for downloaded documents outside gallery mode, so localPath is
                // expected to point at the file.
                openFile(mediaList.get(currentIndex));
                break;

            case R.id.videoPlayBtn:

                // Ignored while selection mode is on, so the play button cannot open a video
                // during selection.
                if( !selectionMode ){
                    intent = new Intent(getContext(), FullScreenVideoActivity.class);
                    intent.putExtra("mediaData", mediaList.get(currentIndex));
                    getContext().startActivity(intent);
                }
                break;

            // Stop and start both go to the same callback. The listener decides what to do from
            // the item's downloadState.
            case R.id.stopDownload:

                if( listener!=null )
                    listener.onActionClick( mediaList.get(currentIndex) );
                break;

            case R.id.actionButton:

                if( listener!=null )
                    listener.onActionClick( mediaList.get(currentIndex) );
                break;

            case R.id.galleryDetail:
                if( !selectionMode ) {
                    // Audio opens AudioPlayerActivity with the item under the GalleryParam extra.
                    // Every other detail-row type goes through openFile.
                    if (mediaList.get(currentIndex).urlPath == 3) {
                        Intent audioIntent = new Intent(getContext(), AudioPlayerActivity.class);
                        audioIntent.putExtra("GalleryParam", mediaList.get(currentIndex));
                        getContext().startActivity(audioIntent);
                    }
                    else
                        openFile(mediaList.get(currentIndex));
                } else {//Selection Mode
                    mediaList.get(currentIndex).isLocal = !mediaList.get(currentIndex).isLocal;
                    setSelectionVisible(mediaList.get(currentIndex).isLocal);
                    if( selectionListener != null )
                        selectionListener.onItemSelected(currentIndex);
                }
                break;
            case R.id.rl_youtube_controller:
                // Taps before a thumbnail has loaded, or after a load error, are ignored. The IDs
                // are parsed again from mediaUrl, so videoid may be "error" and playlistid may be
                // empty.
                if (youtubeReady)
                {
                    intent = new Intent(getContext(), YoutubeActivity.class);

                    ArrayList videoIds = parseYoutubeIds(mediaList.get(currentIndex).mediaUrl);
                    intent.putExtra("videoid", (String) videoIds.get(0));
                    intent.putExtra("playlistid", (String) videoIds.get(1));
                    getContext().startActivity(intent);
                }
                break;
        }
    }

    /**
     * progress is on the 0 to 100 scale set in initViews. The first call hides the indeterminate
     * loader, and every call hides the action button and shows the donut.
     */
    public void setProgressBar( int progress  ){
        if (loader.getVisibility() == View.VISIBLE)
            loader.setVisibility(View.GONE);

        actionButton.setVisibility(GONE);
        downloadProgress.setVisibility(VISIBLE);
        downloadProgress.setProgress(progress);
    }

    /**
     * Replaces any earlier listener, and null turns off selection callbacks.
     */
    public void setSelectionListner(SelectionListener listener){
        selectionListener = listener;
    }
}
