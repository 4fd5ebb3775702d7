/*
 * Backs a swipeable pager that shows one page per media attachment of a message list. Each page
 * resolves its file path, picks a kind from the MIME type (image, audio, video or document) and
 * fills a shared page layout. Images load through the Universal Image Loader, while audio, video
 * and documents get an icon, a thumbnail or a duration label. Tapping a page resolves the
 * attachment again and opens it in the in-app PDF viewer, the video player activity, an audio
 * dialog or an external app. The audio dialog, playAudio and the progressUpdater runnable all
 * share the adapter's player, seek bar and duration fields, so those views must be assigned before
 * playback starts.
 */
package com.albeto.messenger.ui.media;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.albeto.QtmHelper;
import com.albeto.messenger.R;
import com.albeto.messenger.persistence.MessageFileResolver;
import com.albeto.messenger.entities.Attachment;
import com.albeto.messenger.entities.Message;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.albeto.messenger.reader.image.process.ImageDisplayListeners;
import com.albeto.messenger.reader.image.process.TouchImageView;
import com.albeto.messenger.services.QTMMessageService;
import com.albeto.messenger.ui.VideoPlayerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The pager creates and destroys pages; the adapter keeps only the list and the inflated root
 * views, and it never recycles page views.
 */
public final class MediaSliderAdapter extends PagerAdapter {

    /**
     * Backing list whose size is the page count. Click handlers read it by page index at tap time,
     * so it must not shrink while pages are shown.
     */
    ArrayList<FileMedia> mediaList;
    ImageLoader imageLoader;
    ImageLoaderConfiguration imageLoaderConfig;
    DisplayImageOptions displayOptions;
    ImageLoadingListener loadingListener;
    QTMMessageService messageService;
    /**
     * This field is static, so every adapter instance shares one playing flag. It gates playAudio
     * and keeps the progress loop alive.
     */
    static boolean isPlaying = false;
    /**
     * Length of the current track in milliseconds, also used as the seek bar maximum.
     */
    int duration;
    /**
     * Last playback position read by progressUpdater, in milliseconds.
     */
    int position;
    String[] paths;
    /**
     * Bound to the looper of the thread that constructs the adapter. The updater runs on that
     * thread and changes views, so that thread must be the UI thread.
     */
    Handler handler = new Handler();
    Activity activity;
    /**
     * These views belong to the most recently opened audio dialog. Each audio tap reassigns them,
     * and progressUpdater and playAudio act on the latest ones.
     */
    TextView durationText;
    ImageView replayButton;
    SeekBar seekBar;
    MediaPlayer mediaPlayer;
    /**
     * Polls the player every 100 ms while isPlaying is true, moving the seek bar and showing the
     * time left. Once isPlaying is false it does not post itself again, which ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (isPlaying) {
                position = mediaPlayer.getCurrentPosition();
                seekBar.setProgress(position);
                // Remaining time is split into whole minutes and leftover seconds: with duration
                // 95000 and position 20000, 75000 ms gives 1 min and 75 - 60 = 15 sec.
                double timeRemaining = duration - position;
                durationText.setText(String.format("%d min, %d sec", TimeUnit.MILLISECONDS.toMinutes((long) timeRemaining), TimeUnit.MILLISECONDS.toSeconds((long) timeRemaining) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) timeRemaining))));
                handler.postDelayed(this, 100);
            }
        }
    };
    int index = 0;


    /**
     * Configures the process-wide ImageLoader singleton and the display options used for image
     * pages.
     */
    public MediaSliderAdapter(Activity activity, QTMMessageService messageService, ArrayList<FileMedia> mediaList) {
        super();
        this.activity = activity;
        this.mediaList = mediaList;
        this.messageService = messageService;
        // Keeps only one decoded size of each image in the memory cache.
        ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(activity).denyCacheImageMultipleSizesInMemory();
        configBuilder.writeDebugLogs();
        // Weak references let cached bitmaps be collected under memory pressure. LIFO makes the
        // newest request, usually the page just swiped to, load first.
        imageLoaderConfig = configBuilder.memoryCache(new WeakMemoryCache()).tasksProcessingOrder(QueueProcessingType.LIFO).build();
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(imageLoaderConfig);
        loadingListener = new ImageDisplayListeners.DisplayOnceListener();
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        // Null placeholders show nothing while loading, for an empty URI or on failure; the page's
        // progress bar signals loading instead.
        builder.showImageOnLoading(null);
        builder.showImageForEmptyUri(null);
        builder.showImageOnFail(null);
        // Clears the view before each load so a previous bitmap does not linger.
        builder.resetViewBeforeLoading(true);
        // Decoding downsamples by powers of two, and RGB_565 below uses 2 bytes per pixel instead
        // of 4, which cuts the memory taken by large photos.
        builder.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2);
        DisplayImageOptions.Builder builder2 = builder.bitmapConfig(Bitmap.Config.RGB_565);
        builder2.cacheInMemory(true);
        builder2.cacheOnDisk(true);
        // Honours EXIF orientation so rotated camera photos display upright.
        builder2.considerExifParams(true);
        displayOptions = builder2.build();
    }

    /**
     * Plain bundle of one page's views. instantiateItem looks them up once and its listeners
     * capture them; the bundle is not stored on the view or reused.
     */
    private static class ViewHolder {
        ProgressBar progressBar;
        TouchImageView image;
        LinearLayout imageContainer;
        TextView typeView;
        TextView durationView;
        ImageView firstIcon;
        ImageView secondIcon;
        ImageView fileTypeIcon;
        LinearLayout clickArea;
        RelativeLayout downloadLayout;
        RelativeLayout rootLayout;
    }

    /**
     * Reads the container's duration tag and formats it as mm:ss. Minutes wrap every hour and
     * hours are not shown: 125000 ms gives 125 s, so 05 seconds and 02 minutes, "02:05", while
     * 3725000 ms also gives "02:05". Any failure returns "00:00", including a missing tag that
     * makes parseLong throw.
     */
    private static String getDurationFromMetadata(String filePath) {
        MediaMetadataRetriever mediaMetadataRetriever;
        String mDuration = "00:00";
        try {
            mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(filePath);
            String durationText = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            mediaMetadataRetriever.release();
            Long milliseconds = Long.parseLong(durationText);
            int seconds = (int) (milliseconds / 1000) % 60;
            int minutes = (int) ((milliseconds / (1000 * 60)) % 60);
            StringBuilder mDurationBuilder = new StringBuilder();
            String secondsString = seconds < 10 ? "0" + seconds : "" + seconds;
            String minuteString = minutes < 10 ? "0" + minutes : "" + minutes;
            mDurationBuilder.append(minuteString).append(":").append(secondsString);
            mDuration = mDurationBuilder.toString();
        } catch (Exception e) {
        }
        return mDuration;
    }
    /**
     * Same mm:ss format as getDurationFromMetadata, but the duration comes from a prepared MediaPlayer. prepare() blocks
     * until the file is parsed. Any failure gives "00:00".
     */
    private static String getDurationFromPlayer(String filePath) {
        MediaPlayer mediaPlayer = null;
        String mDuration = "00:00";
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(filePath);
            mediaPlayer.prepare();

            long milliseconds = mediaPlayer.getDuration();
            // Released right after the duration is read so no decoder stays open. The catch
            // releases the player only if an earlier step failed.
            mediaPlayer.release();
            int seconds = (int) (milliseconds / 1000) % 60;
            int minutes = (int) ((milliseconds / (1000 * 60)) % 60);

            StringBuilder mDurationBuilder = new StringBuilder();
            String secondsString = seconds < 10 ? "0" + seconds : "" + seconds;
            String minuteString = minutes < 10 ? "0" + minutes : "" + minutes;

            mDurationBuilder.append(minuteString).append(":").append(secondsString);
            mDuration = mDurationBuilder.toString();
        } catch (Exception e) {
            if (mediaPlayer != null) mediaPlayer.release();
        }
        return mDuration;
    }

    @Override
    public int getCount() {
        return mediaList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are keyed by their root view, which instantiateItem returns.
        return view == object;
    }

    /**
     * Builds one page: it resolves the file path, classifies the file, fills the views for that
     * kind and attaches a click handler. The returned root view is the page key.
     */
    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.layout_images_slider_item, container, false);

        final ViewHolder holder = new ViewHolder();
        holder.progressBar = (ProgressBar) view.findViewById(R.id.pbimg);
        holder.image = (TouchImageView) view.findViewById(R.id.img);
        holder.imageContainer = (LinearLayout) view.findViewById(R.id.lrimg);
        holder.durationView = (TextView) view.findViewById(R.id.txt_duration);
        holder.typeView = (TextView) view.findViewById(R.id.txt_type);
        holder.firstIcon = (ImageView) view.findViewById(R.id.img1);
        holder.secondIcon = (ImageView) view.findViewById(R.id.img2);
        holder.fileTypeIcon = (ImageView) view.findViewById(R.id.file_type_icon);
        holder.clickArea = (LinearLayout) view.findViewById(R.id.lrClick);
        holder.downloadLayout = (RelativeLayout) view.findViewById(R.id.down_layout);
        holder.rootLayout = (RelativeLayout) view.findViewById(R.id.root_layout);

        FileMedia fileMedia = mediaList.get(position);
        final String key = fileMedia.message.uuid;
        // an unknown MIME type matches no kind; a message without a stored path is looked up by
        // the resolver
        final String mime = fileMedia.mime != null ? fileMedia.mime : "";
        String path = fileMedia.path != null ? fileMedia.path : MessageFileResolver.getFile(fileMedia.message).getAbsolutePath();
        // Relative paths are joined under the images directory for images and the files directory
        // for everything else, in a subfolder named by the conversation uuid. For example, "a.jpg"
        // with "image/jpeg" becomes <images dir>/<conversation uuid>/a.jpg.
        if (!path.startsWith("/") && mime.contains("image")) {
            File mediaDirs = new File(QtmHelper.getInstance(activity).getImagesDir());
            File f = new File(mediaDirs + File.separator + fileMedia.message.getConversationUuid(), path);
            path = f.getPath();
        } else if (!path.startsWith("/") && !mime.contains("image")) {
            File mediaDirs = new File(QtmHelper.getInstance(activity).getFilesDir());
            File f = new File(mediaDirs + File.separator + fileMedia.message.getConversationUuid(), path);
            path = f.getPath();
        }
        final String newPath = path;
        // 0: missing or unsupported, 1: image, 2: audio, 3: video, 4: document
        int type = 0;
        // Only an existing file gets a kind; a missing file stays 0 even when its MIME type is
        // known.
        if (new File(newPath).exists()) {
            if (mime.contains("image"))
                type = 1;
            else if (mime.contains("audio"))
                type = 2;
            else if (mime.contains("video"))
                type = 3;
            else if (mime.contains("text") || mime.contains("application"))
                type = 4;
        }
        final String imagePath;
        String imageUrl = type == 0 ? "drawable://" + R.drawable.loading_dots : type == 1 ? "file:///" + newPath : newPath;
        imagePath = imageUrl;

        // Kind 0 has no case here, so its views keep whatever the inflated layout gives them.
        switch (type) {
            case 1 :
                holder.imageContainer.setVisibility(View.VISIBLE);
                holder.rootLayout.setVisibility(View.GONE);
                final ProgressBar progressBar = holder.progressBar;

                paths = new String[1];
                paths[0] = imagePath;
                // Loads asynchronously. The listener only toggles this page's spinner, hiding it
                // on completion, failure and cancellation alike.
                imageLoader.displayImage(paths[0], holder.image, displayOptions, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String filePath, View imageView) {
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingComplete(String filePath, View imageView, Bitmap loadedImage) {
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingFailed(String filePath, View imageView, FailReason failReason) {
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingCancelled(String filePath, View imageView) {
                        progressBar.setVisibility(View.GONE);
                    }
                });
                break;
            case 2 :
                holder.imageContainer.setVisibility(View.GONE);
                holder.rootLayout.setVisibility(View.VISIBLE);
                // Audio pages show a colour block with a headset icon over it, plus the voice icon
                // and the length.
                holder.firstIcon.setImageDrawable(activity.getResources().getDrawable(R.color.aud));
                holder.secondIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_headset_white_36dp));
                holder.firstIcon.setVisibility(View.VISIBLE);
                holder.secondIcon.setVisibility(View.VISIBLE);
                holder.downloadLayout.setVisibility(View.VISIBLE);
                holder.fileTypeIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_send_voice_away));
                // Audio length is read with getDurationFromPlayer (MediaPlayer), video length with getDurationFromMetadata (metadata
                // retriever).
                holder.durationView.setText(getDurationFromPlayer(newPath));
                holder.fileTypeIcon.setVisibility(View.VISIBLE);
                holder.durationView.setVisibility(View.VISIBLE);
                holder.typeView.setVisibility(View.GONE);

                break;
            case 3 :
                holder.imageContainer.setVisibility(View.GONE);
                holder.rootLayout.setVisibility(View.VISIBLE);

                // Thumbnails are cached in the service map keyed by message uuid, so a re-created
                // page reuses them. A null thumbnail is not stored, so it is tried again next
                // time. A pager restored after its process was killed has no service yet, and
                // then caches nothing.
                Bitmap thumbnailBitmap = messageService != null ? messageService.videoThumbnails.get(key) : null;
                if (thumbnailBitmap == null) {
                    // MICRO_KIND asks for a small thumbnail. The result can be null for a file the
                    // platform cannot decode, and that case falls back to a bundled drawable
                    // below.
                    thumbnailBitmap = ThumbnailUtils.createVideoThumbnail(newPath, MediaStore.Video.Thumbnails.MICRO_KIND);
                    if (thumbnailBitmap != null && messageService != null) {
                        messageService.videoThumbnails.put(key, thumbnailBitmap);
                    }
                }
                final Bitmap finalThumbnailBitmap = thumbnailBitmap;

                if (finalThumbnailBitmap != null) {
                    holder.firstIcon.setImageBitmap(finalThumbnailBitmap);
                    holder.firstIcon.setVisibility(View.VISIBLE);
                    holder.secondIcon.setVisibility(View.GONE);
                } else {
                    holder.firstIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.colors));
                    holder.firstIcon.setVisibility(View.VISIBLE);
                    holder.secondIcon.setVisibility(View.GONE);
                }
                holder.downloadLayout.setVisibility(View.VISIBLE);
                holder.fileTypeIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_videocam_black_18dp));
                holder.durationView.setText(getDurationFromMetadata(newPath));
                holder.fileTypeIcon.setVisibility(View.VISIBLE);
                holder.durationView.setVisibility(View.VISIBLE);
                holder.typeView.setVisibility(View.GONE);

                break;
            case 4 :

                holder.imageContainer.setVisibility(View.GONE);
                holder.rootLayout.setVisibility(View.VISIBLE);
                QtmHelper helper = QtmHelper.getInstance(activity);
                // The label comes from the file name alone, not from the MIME type.
                String fileName = helper.lastSegment(new File(newPath).getName()).toUpperCase();
                holder.firstIcon.setImageDrawable(activity.getResources().getDrawable(R.color.fil));
                holder.secondIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_insert_drive_file_white_36dp));
                holder.firstIcon.setVisibility(View.VISIBLE);
                holder.secondIcon.setVisibility(View.VISIBLE);
                holder.downloadLayout.setVisibility(View.VISIBLE);
                holder.fileTypeIcon.setVisibility(View.GONE);
                holder.durationView.setVisibility(View.GONE);
                holder.typeView.setVisibility(View.VISIBLE);
                holder.typeView.setText(fileName);

                break;
        }

        // Every page gets this handler, whatever its kind. It reads the list and resolves the
        // attachment again at tap time, so a file deleted since the page was built shows a toast
        // instead of opening.
        holder.clickArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message msg = mediaList.get(position).message;
                Attachment attachment = MessageFileResolver.getFile(msg);
                if (!attachment.exists()) {
                    Toast.makeText(activity, R.string.file_deleted, Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    final String type = attachment.getMimeType();
                    final String t = type != null ? type : "*/*";

                    // Only the text/plain branch starts textIntent.
                    Intent textIntent = new Intent(Intent.ACTION_VIEW);
                    textIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // PDF is tested first and by exact match; video, audio and text/plain follow
                    // by substring. The order therefore decides which branch a type takes.
                    if (t.equalsIgnoreCase("application/pdf")) {
                        Uri uri = Uri.parse(attachment.getAbsolutePath());

                        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
                        pdfIntent.setClass(activity, MuPDFActivity.class);
                        pdfIntent.setDataAndType(uri, "application/pdf");

                        try {
                            activity.startActivity(pdfIntent);
                        } catch (ActivityNotFoundException e) {
                            intent.setDataAndType(Uri.fromFile(attachment), t);
                            List<?> list = activity.getPackageManager().queryIntentActivities(intent, 0);
                            if (list.size() == 0) {
                                intent.setDataAndType(Uri.fromFile(attachment), "*/*");
                            }
                            try {
                                activity.startActivity(intent);
                            } catch (ActivityNotFoundException ex) {
                                Toast.makeText(activity, R.string.no_application_found_to_open_file, Toast.LENGTH_SHORT).show();
                            }
                        }


                    }else if (t.contains("video")) {
                        // Video opens the in-app player with the absolute path in the "filePath"
                        // extra; this branch has no fallback.
                        Intent videoIntent = new Intent(activity, VideoPlayerActivity.class);
                        videoIntent.putExtra("filePath", attachment.getAbsolutePath());
                        activity.startActivity(videoIntent);
                    }
                    else if (t.contains("audio")) {
                        final String path = attachment.getAbsolutePath();
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        LayoutInflater inflater = LayoutInflater.from(activity);
                        View dialogView = inflater.inflate(R.layout.dialog_play_audio, null);
                        final TextView audioName = (TextView) dialogView.findViewById(R.id.tv_audio_name);
                        // These fields now point at this dialog's views. playAudio and
                        // progressUpdater read them, so they must be set before playAudio runs
                        // below.
                        durationText = (TextView) dialogView.findViewById(R.id.tv_audio_duratn);
                        replayButton = (ImageView) dialogView.findViewById(R.id.iv_replay);
                        seekBar = (SeekBar) dialogView.findViewById(R.id.seekbar);

                        builder.setView(dialogView);

                        // Replay and seeking stay disabled until playback starts; the completion
                        // listener later enables replay.
                        replayButton.setClickable(false);
                        seekBar.setClickable(false);
                        replayButton.setOnClickListener(new ReplayClickListener(MediaSliderAdapter.this, path));
                        final AlertDialog dialog = builder.setTitle(activity.getString(R.string.action_play_audio)).create();
                        dialog.setOnDismissListener(new PlayerDismissListener(MediaSliderAdapter.this));
                        // The dialog is shown before the metadata is read, so a read failure has
                        // to dismiss it.
                        dialog.show();

                        final String metaData;
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        String artist;
                        String title;
                        try {
                            retriever.setDataSource(path);
                            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                            title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                            retriever.release();
                        } catch (Exception e) {
                            // An unreadable file closes the dialog, as in the grid.
                            dialog.dismiss();
                            Toast.makeText(activity, "Unable to play", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // A two-line label needs both the title and the artist tag; if either is
                        // missing the label is "Unknown".
                        if (title != null && artist != null)
                            metaData = title + System.getProperty("line.separator") + artist;
                        else
                            metaData = "Unknown";

                        audioName.setText(metaData);
                        // Starts playback only if nothing is already playing, because playAudio
                        // checks the shared isPlaying flag.
                        playAudio(path);
                    } else if (t.contains("text/plain")) {
                        // Plain text is offered to viewers under the application/msword type, with
                        // CLEAR_TOP and NO_HISTORY so the viewer is not kept in the back stack. A
                        // failure falls back the same way as for PDF.
                        textIntent.setDataAndType(Uri.fromFile(attachment), "application/msword");
                        textIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        textIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                        try {
                            activity.startActivity(textIntent);
                        } catch (ActivityNotFoundException e) {
                            intent.setDataAndType(Uri.fromFile(attachment), t);
                            List<?> list = activity.getPackageManager().queryIntentActivities(intent, 0);
                            if (list.size() == 0) {
                                intent.setDataAndType(Uri.fromFile(attachment), "*/*");
                            }
                            try {
                                activity.startActivity(intent);
                            } catch (ActivityNotFoundException ex) {
                                Toast.makeText(activity, R.string.no_application_found_to_open_file, Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        intent.setDataAndType(Uri.fromFile(attachment), t);
                        List<?> list = activity.getPackageManager().queryIntentActivities(intent, 0);
                        if (list.size() == 0) {
                            intent.setDataAndType(Uri.fromFile(attachment), "*/*");
                        }
                        try {
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(activity, R.string.no_application_found_to_open_file, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });

        // The pager expects the page to be added to the container and returned as its key object.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast assumes the inflated page root is a RelativeLayout; any other root type throws
        // here.
        container.removeView((RelativeLayout) object);
    }

    /**
     * Plays the file in a new MediaPlayer and wires it to the current dialog's seek bar and
     * labels. It does nothing while isPlaying is true and shows a toast for an empty path.
     */
    final void playAudio(String path) {
        if (!isPlaying) {
            if (!TextUtils.isEmpty(path)) {
                try {
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setDataSource(path);
                    // prepare() blocks the calling thread until the file is parsed. Playback
                    // starts before the duration and seek bar are set up.
                    mediaPlayer.prepare();

                    mediaPlayer.start();

                    duration = mediaPlayer.getDuration();
                    // Seek bar units are milliseconds, so progress values map straight to player
                    // positions.
                    seekBar.setMax(duration);
                    seekBar.setClickable(true);

                    seekBar.setOnSeekBarChangeListener(
                            new SeekBar.OnSeekBarChangeListener() {
                                @Override
                                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                    // Only user drags during playback seek. The updater's own
                                    // setProgress calls have fromUser false, so they never feed
                                    // back into seekTo.
                                    if (fromUser && isPlaying) {
                                        mediaPlayer.seekTo(progress);
                                        seekBar.setProgress(progress);
                                    }
                                }

                                @Override
                                public void onStartTrackingTouch(SeekBar seekBar) {
                                }

                                @Override
                                public void onStopTrackingTouch(SeekBar seekBar) {
                                }
                            });

                    // The flag is set right after the first update is posted; that update runs 100
                    // ms later and by then reads true.
                    handler.postDelayed(progressUpdater, 100);
                    isPlaying = true;

                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer player) {
                            // On completion the player is released and cleared, and isPlaying
                            // drops so the updater stops. The bar then resets and replay becomes
                            // available.
                            mediaPlayer.release();
                            mediaPlayer = null;
                            isPlaying = false;
                            seekBar.setProgress(0);
                            replayButton.setClickable(true);
                            seekBar.setClickable(false);
                        }
                    });
                } catch (Exception e) {
                    // Failures in setDataSource, prepare or start land here before isPlaying is
                    // set. The flag therefore stays false, and a later tap can try again.
                    mediaPlayer.release();
                    mediaPlayer = null;
                    Toast.makeText(activity, "Can't play it.", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(activity, "Oops! Something went wrong.", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
