/*
 * Backs a grid of chat attachments. getView resolves each FileMedia's file from its Message,
 * classifies it by MIME as image, audio, video or document, and fills a recycled cell with a
 * thumbnail, a duration or an upper-cased name label. A tap broadcasts an image request, opens PDF
 * and video viewers, plays audio in a dialog, or copies the file and hands the copy to
 * QtmHelper.openFile. Audio state (player, seek bar, remaining-time text, replay button and the
 * static playing flag) is shared by playAudio, progressUpdater, stopPlayback, onAudioFocusChange
 * and the listeners given to each dialog.
 */
package com.albeto.messenger.ui.media;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.albeto.QtmHelper;
import com.albeto.messenger.R;
import com.albeto.messenger.utils.FileCopyCallback;
import com.albeto.messenger.entities.Attachment;
import com.albeto.messenger.persistence.MessageFileResolver;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.albeto.messenger.reader.image.process.ImageDisplayListeners;
import com.albeto.messenger.services.QTMMessageService;
import com.albeto.messenger.ui.VideoPlayerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Registers itself as the focus listener in playAudio, so focus changes from other apps arrive at
 * onAudioFocusChange and can end playback.
 */
public final class MediaAdapter extends BaseAdapter implements AudioManager.OnAudioFocusChangeListener {

    /**
     * Stored as passed, not copied, and read by position in getCount, getItem, getView and each
     * click handler.
     */
    ArrayList<FileMedia> mediaList;
    ImageLoader imageLoader;
    ImageLoaderConfiguration imageLoaderConfig;
    ImageLoadingListener imageListener;
    /**
     * Replaced with a one-element array on each image or video bind; it holds the URI last loaded.
     */
    String[] imagePaths;
    DisplayImageOptions displayOptions;
    Activity activity;
    int selectedType = 0;
    QTMMessageService messageService;
    String defaultTime = "0";
    String emptyText = "";

    public MediaAdapter(Activity activity, QTMMessageService messageService, ArrayList<com.albeto.messenger.ui.media.FileMedia> mediaList) {
        this.activity = activity;
        this.mediaList = mediaList;
        this.messageService = messageService;
        // Only one decoded size of each image is kept in the memory cache, and the LIFO queue
        // makes the most recently requested cells, the ones just scrolled into view, decode first.
        ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(activity).denyCacheImageMultipleSizesInMemory();
        configBuilder.writeDebugLogs();
        imageLoaderConfig = configBuilder.imageDownloader(new BaseImageDownloader(activity))
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();

        // ImageLoader is a process-wide singleton shared with every other screen that uses it.
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(imageLoaderConfig);
        imageListener = new ImageDisplayListeners.DisplayOnceListener();

        DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
        optionsBuilder.showImageOnLoading(null);
        optionsBuilder.showImageForEmptyUri(R.drawable.colors);
        optionsBuilder.showImageOnFail(R.drawable.colors);
        // Clears a recycled cell's old bitmap before loading starts, so a reused view does not
        // keep the previous item's picture while the new one decodes.
        optionsBuilder.resetViewBeforeLoading(true);
        optionsBuilder.imageScaleType(ImageScaleType.EXACTLY);
        // RGB_565 stores two bytes per pixel instead of four, halving bitmap memory and dropping
        // alpha.
        DisplayImageOptions.Builder configuredBuilder = optionsBuilder.bitmapConfig(Bitmap.Config.RGB_565);
        configuredBuilder.cacheInMemory(true);
        configuredBuilder.cacheOnDisk(true);
        // Applies the EXIF orientation so rotated camera photos display upright.
        configuredBuilder.considerExifParams(true);
        displayOptions = configuredBuilder.build();


    }

    /**
     * Static, so it is shared by every MediaAdapter; PlayerDismissListener also reads and clears
     * it. It gates playAudio and keeps progressUpdater rescheduling.
     */
    static boolean playing;
    SeekBar seekBar;
    TextView txt_duration;
    ImageView replayButton;
    private int duration;
    /**
     * Null when no clip is loaded; playAudio creates it, and stopPlayback, the dismiss listener or
     * a failed start release it and set it back to null.
     */
    MediaPlayer mediaPlayer;
    private int currentPosition;

    /**
     * A Handler built without a Looper argument posts to the thread that constructs the adapter;
     * MediaGridFragment builds it in onActivityCreated, on the main thread, where the seek bar and
     * text may be changed.
     */
    private Handler handler = new Handler();
    /**
     * Polls the player every 100 ms while playing is true and shows remaining time; once playing
     * turns false the next run neither updates nor reposts, which ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (playing) {
                currentPosition = mediaPlayer.getCurrentPosition();
                seekBar.setProgress(currentPosition);
                // Remaining time in ms, e.g. duration 125000 and position 29500 give 95500, shown
                // as "1 min, 35 sec": 95 whole seconds minus 60 for the one whole minute.
                double lastDuration = duration - currentPosition;
                txt_duration.setText(
                        String.format("%d min, %d sec",
                                TimeUnit.MILLISECONDS.toMinutes((long) lastDuration),
                                TimeUnit.MILLISECONDS.toSeconds((long) lastDuration) -
                                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) lastDuration))));

                handler.postDelayed(this, 100);
            }
        }
    };

    @Override
    public int getCount() {
        return mediaList.size();
    }

    @Override
    public Object getItem(int position) {
        return mediaList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Prepares a throwaway MediaPlayer synchronously on the calling thread, here the grid's bind
     * path, just to read the clip length; any failure to open or prepare yields "00:00".
     */
    private static String getDurationFromPlayer(String filePath) {
        StringBuilder aDuration = new StringBuilder();
        String formattedDuration = "00:00";
        MediaPlayer mediaPlayer1 = null;
        try {
            mediaPlayer1 = new MediaPlayer();
            mediaPlayer1.setDataSource(filePath);
            mediaPlayer1.prepare();
            long millis = mediaPlayer1.getDuration();
            mediaPlayer1.release();

            // Minutes wrap at 60 and hours are dropped, e.g. 3725000 ms is 3725 s, giving seconds
            // 5 and minutes 62 % 60 = 2, so "02:05".
            int seconds = (int) (millis / 1000) % 60;
            int minutes = (int) ((millis / (1000 * 60)) % 60);
            String mins = minutes < 10 ? "0" + minutes : String.valueOf(minutes);
            String secs = seconds < 10 ? "0" + seconds : String.valueOf(seconds);
            aDuration.append(mins).append(":").append(secs);
            formattedDuration = aDuration.toString();
        } catch (Exception e) {
            if (mediaPlayer1 != null) mediaPlayer1.release();
        }
        return formattedDuration;
    }

    /**
     * Reads the length from container metadata instead of preparing a player and formats it like
     * getDurationFromPlayer; a missing duration key makes parseLong throw, and that or any other
     * failure returns "00:00".
     */
    private static String getDurationFromMetadata(String filePath) {
        StringBuilder aDuration = new StringBuilder();
        String formattedDuration = "00:00";
        try {
            MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
            metaRetriever.setDataSource(
                    filePath);
            String durationText = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            metaRetriever.release();
            Long millis = Long.parseLong(durationText);
            int seconds = (int) (millis / 1000) % 60;
            int minutes = (int) ((millis / (1000 * 60)) % 60);
            String mins = minutes < 10 ? "0" + minutes : String.valueOf(minutes);
            String secs = seconds < 10 ? "0" + seconds : String.valueOf(seconds);

            aDuration.append(mins).append(":").append(secs);
            formattedDuration = aDuration.toString();
        } catch (Exception e) {
        }
        return formattedDuration;
    }


    /**
     * Cells are recycled: the first inflation caches child views in a ViewHolder kept as the
     * view's tag and later calls reuse it, so each branch below has to reset the images and
     * visibility of the views it relies on.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.gridow_photos, parent, false);
            holder = new ViewHolder();
            holder.durationText = (TextView) convertView.findViewById(R.id.txt_duration);
            holder.typeText = (TextView) convertView.findViewById(R.id.txt_type);
            holder.thumbnailImage = (ImageView) convertView.findViewById(R.id.img1);
            holder.overlayImage = (ImageView) convertView.findViewById(R.id.img2);
            holder.fileTypeIcon = (ImageView) convertView.findViewById(R.id.file_type_icon);
            holder.clickLayout = (LinearLayout) convertView.findViewById(R.id.lrClick);
            holder.downLayout = (RelativeLayout) convertView.findViewById(R.id.down_layout);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();

        }

        com.albeto.messenger.entities.Message message = mediaList.get(position).message;
        // A null MIME becomes empty, so none of the contains checks match and the item is treated
        // like a missing file.
        String mime = mediaList.get(position).mime != null ? mediaList.get(position).mime : "";

        String path = mediaList.get(position).path;

        // The file shown is the one resolved from the Message, not the path stored in FileMedia.
        File imgPath = MessageFileResolver.getFile(mediaList.get(position).message);
        int attachmentType = 0;
        // A type is picked only when the file exists, and the first substring match wins:
        // "application/pdf" gives 4, "image/jpeg" gives 1, and an existing file with any other
        // MIME stays at 0.
        if (new File(imgPath.getAbsolutePath()).exists()) {
            if (mime.contains("image")) {
                attachmentType = 1;
            } else if (mime.contains("audio")) {
                attachmentType = 2;
            } else if (mime.contains("video")) {
                attachmentType = 3;
            } else if (mime.contains("text") || mime.contains("application")) {
                attachmentType = 4;
            }
        }

        String imagesPath = "";
        String vidPath = "";
        if (attachmentType == 0) {
            // Missing file: show the placeholder drawable as an image
            attachmentType = 1;
            imagesPath = "drawable://2130837597";

        } else if (attachmentType == 1) {
            // Universal Image Loader picks its decoder from the URI scheme, so local images need
            // the file scheme prefix.
            imagesPath = "file:///" + imgPath.getAbsolutePath();

        } else if (attachmentType == 3) {
            vidPath = "file:///" + imgPath.getAbsolutePath();

        }
        switch (attachmentType) {
            case 0:
                break;
            case 1:  //IMAGES
                imagePaths = new String[1];
                imagePaths[0] = imagesPath;
                final ImageView thumbnail = holder.thumbnailImage;
                // Loading is asynchronous; this listener is used instead of the imageListener
                // field for this call and, on failure, forces the colors drawable onto the
                // captured view.
                imageLoader.displayImage(imagePaths[0], holder.thumbnailImage, displayOptions, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String uri, View view) {
                    }

                    @Override
                    public void onLoadingComplete(String uri, View view, Bitmap bitmap) {

                    }

                    @Override
                    public void onLoadingFailed(String uri, View view, FailReason failReason) {
                        thumbnail.setImageDrawable(activity.getResources().getDrawable(R.drawable.colors));
                    }

                    @Override
                    public void onLoadingCancelled(String uri, View view) {

                    }
                });
                // Images hide the overlay icon and the bottom strip that audio, video and document
                // cells show.
                holder.thumbnailImage.setVisibility(View.VISIBLE);
                holder.overlayImage.setVisibility(View.GONE);
                holder.downLayout.setVisibility(View.GONE);
                break;
            case 2: //AUDIO
                // Audio cells use a color fill with a headset overlay instead of a thumbnail.
                holder.thumbnailImage.setImageDrawable(activity.getResources().getDrawable(R.color.aud));
                holder.overlayImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_headset_white_36dp));
                holder.thumbnailImage.setVisibility(View.VISIBLE);
                holder.overlayImage.setVisibility(View.VISIBLE);
                holder.downLayout.setVisibility(View.VISIBLE);
                holder.fileTypeIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_send_voice_away));

                // The length is read on every bind by preparing the file, so scrolling back over
                // audio cells repeats that work.
                holder.durationText.setText(getDurationFromPlayer(imgPath.getAbsolutePath()));
                holder.fileTypeIcon.setVisibility(View.VISIBLE);
                holder.durationText.setVisibility(View.VISIBLE);
                holder.typeText.setVisibility(View.GONE);
                break;
            case 3: // VIDEOS
                vidPath = "file:///" + imgPath.getAbsolutePath();
                imagePaths = new String[1];
                imagePaths[0] = vidPath;
                ImageSize targetSize = new ImageSize(90, 90);


                // The frame is decoded synchronously for a 90x90 target cropped to fill it, not
                // into the cell's view; the shared displayOptions stay unchanged.
                Bitmap bm = imageLoader.loadImageSync(imagePaths[0], targetSize, displayOptions);
                // A null bitmap means no frame could be decoded; the fallback shows the colors
                // drawable but keeps the same icon and duration strip.
                if (bm != null) {
                    holder.thumbnailImage.setImageBitmap(bm);
                    holder.thumbnailImage.setVisibility(View.VISIBLE);
                    holder.overlayImage.setVisibility(View.GONE);
                    holder.downLayout.setVisibility(View.VISIBLE);
                    holder.fileTypeIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_videocam_black_18dp));

                    holder.durationText.setText(getDurationFromMetadata(imgPath.getAbsolutePath()));

                    holder.fileTypeIcon.setVisibility(View.VISIBLE);
                    holder.durationText.setVisibility(View.VISIBLE);
                    holder.typeText.setVisibility(View.GONE);

                } else {
                    holder.thumbnailImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.colors));
                    holder.thumbnailImage.setVisibility(View.VISIBLE);
                    holder.overlayImage.setVisibility(View.GONE);
                    holder.downLayout.setVisibility(View.VISIBLE);
                    holder.fileTypeIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_videocam_black_18dp));
                    holder.durationText.setText(getDurationFromMetadata(imgPath.getAbsolutePath()));
                    holder.fileTypeIcon.setVisibility(View.VISIBLE);
                    holder.durationText.setVisibility(View.VISIBLE);
                    holder.typeText.setVisibility(View.GONE);
                }

                break;
            case 4: // OTHERS
                QtmHelper.getInstance(activity);

                // The label is QtmHelper.lastSegment of the file name, upper-cased.
                String name = QtmHelper.lastSegment(new File(imgPath.getAbsolutePath()).getName());
                name = name.toUpperCase();
                holder.thumbnailImage.setImageDrawable(activity.getResources().getDrawable(R.color.fil));
                holder.overlayImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_insert_drive_file_white_36dp));
                holder.thumbnailImage.setVisibility(View.VISIBLE);
                holder.overlayImage.setVisibility(View.VISIBLE);
                holder.downLayout.setVisibility(View.VISIBLE);
                holder.fileTypeIcon.setVisibility(View.GONE);
                holder.durationText.setVisibility(View.GONE);
                holder.typeText.setVisibility(View.VISIBLE);
                holder.typeText.setText(name);
                break;
        }

        // Copied to finals because the anonymous click listener captures them; images carry the
        // file URI, or the placeholder URI for a missing file, and all other types carry the
        // absolute path.
        final int finalAttachmentType = attachmentType;
        final String finalPath = attachmentType == 1 ? imagesPath : imgPath.getAbsolutePath();
        holder.clickLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The entry is read again at click time from the position this cell was bound to.
                com.albeto.messenger.entities.Message message = mediaList.get(position).message;
                if (finalAttachmentType == 1) {
                    Intent intent = new android.content.Intent();
                    // Images are not opened here: only the file name is broadcast with this
                    // action, for a receiver elsewhere to show it.
                    intent.setAction("com.albeto.messenger.ui.activity_image.show_image");
                    intent.putExtra("fileName", new File(finalPath).getName());
                    activity.sendBroadcast(intent);
                } else {

                    // Existence is checked again because the file may be deleted between binding
                    // and the tap.
                    Attachment file = MessageFileResolver.getFile(message);
                    if (!file.exists()) {
                        Toast.makeText(activity, R.string.file_deleted, android.widget.Toast.LENGTH_SHORT).show();
                    } else {
                        Intent openIntent = new Intent(Intent.ACTION_VIEW);
                        String mime1 = file.getMimeType();
                        if (mime1 == null) {
                            mime1 = "*/*";
                        }
                        android.content.Intent newIntent = new android.content.Intent(Intent.ACTION_VIEW)
                                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                        if (mime1.equalsIgnoreCase("application/pdf")) {

                            Uri uri = Uri.parse(file.getAbsolutePath());
                            final Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.putExtra("fileName", message.getFileName());
                            intent.setClass(activity, MuPDFActivity.class);
                            intent.setDataAndType(uri, "application/pdf");
                            try {
                                activity.startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                openIntent.setDataAndType(Uri.fromFile(file), mime1);
                                if (activity.getPackageManager().queryIntentActivities(openIntent, 0).size() == 0) {
                                    openIntent.setDataAndType(Uri.fromFile(file), "*/*");
                                }
                                try {
                                    activity.startActivity(openIntent);
                                } catch (ActivityNotFoundException ex) {
                                    android.widget.Toast.makeText(activity, R.string.no_application_found_to_open_file, android.widget.Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else if (mime1.contains("video")) {
                            // Videos play in VideoPlayerActivity, which receives only the absolute
                            // path.
                            Intent intent = new Intent(activity, VideoPlayerActivity.class);
                            intent.putExtra("filePath", file.getAbsolutePath());
                            activity.startActivity(intent);
                        } else if (mime1.contains("audio")) {
                            // The dialog's views are stored in adapter fields below, so
                            // progressUpdater, stopPlayback and the seek listener act on the most
                            // recently opened dialog.
                            String path = file.getAbsolutePath();

                            final AlertDialog.Builder dlgAlertPlay = new AlertDialog.Builder(activity);

                            LayoutInflater inflater = LayoutInflater.from(activity);
                            View convertView = inflater.inflate(R.layout.dialog_play_audio, null);
                            TextView txt_audioName = (TextView) convertView.findViewById(R.id.tv_audio_name);
                            txt_duration = (TextView) convertView.findViewById(R.id.tv_audio_duratn);
                            replayButton = (ImageView) convertView.findViewById(R.id.iv_replay);
                            seekBar = (SeekBar) convertView.findViewById(R.id.seekbar);

                            dlgAlertPlay.setView(convertView);
                            // Both controls start inert; playAudio enables seeking, and replay
                            // becomes clickable only after stopPlayback.
                            replayButton.setClickable(false);
                            seekBar.setClickable(false);

                            replayButton.setOnClickListener(new ReplayClickListener(MediaAdapter.this, path));
                            final AlertDialog alertDialog = dlgAlertPlay.setTitle(activity.getString(R.string.action_play_audio)).create();
                            // Closing the dialog stops and releases the player through
                            // PlayerDismissListener, so audio does not outlive the dialog.
                            alertDialog.setOnDismissListener(new PlayerDismissListener(MediaAdapter.this));
                            alertDialog.show();

                            try {
                                MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                                metaRetriever.setDataSource(path);
                                String artist = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                                String title = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);

                                metaRetriever.release();
                                // The title is used only when both the title and artist tags
                                // exist; otherwise the label reads "Unknown".
                                if (title == null || artist == null) {
                                    txt_audioName.setText("Unknown");
                                } else {
                                    txt_audioName.setText(title);
                                }

                                playAudio(path);

                            } catch (Exception e) {
                                // A metadata failure closes the dialog; playAudio reports its own
                                // playback errors with a toast instead of throwing here.
                                alertDialog.dismiss();
                                Toast.makeText(activity, "Unable to play", android.widget.Toast.LENGTH_SHORT).show();
                            }
                        } else {


                            // Other files are copied to a local path derived from the message's
                            // file path, then playerCallback opens the copy or reports the error.
                            File destinationFile = MessageFileResolver.getLocalFile(message.getFilePath());
                            QtmHelper.copyFile(file, destinationFile, playerCallback);
                        }
                    }
                }

            }
        });


        return convertView;
    }

    /**
     * One callback shared by every copy started from this adapter.
     */
    final FileCopyCallback playerCallback = new FileCopyCallback() {
        @Override
        public void onError() {
            Toast.makeText(activity, "Error in file opening", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCopied(Attachment source, File copy) {
            QtmHelper.openFile(activity, source, copy);
        }
    };

    /**
     * Holds one cell's child views so getView skips repeated findViewById calls on reuse.
     */
    private static final class ViewHolder {
        TextView durationText;
        TextView typeText;
        ImageView thumbnailImage, overlayImage, fileTypeIcon;
        LinearLayout clickLayout;
        RelativeLayout downLayout;
    }

    /**
     * Ends a clip on completion or lost focus. It expects a dialog to have been opened, since it
     * uses seekBar and replayButton, and a live player. Clearing playing stops progressUpdater on
     * its next run, and re-enabling replay lets the same clip start again.
     */
    public void stopPlayback() {
        ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
        mediaPlayer.release();
        mediaPlayer = null;
        playing = false;
        seekBar.setProgress(0);
        replayButton.setVisibility(View.VISIBLE);
        replayButton.setClickable(true);
        seekBar.setClickable(false);
    }

    /**
     * Does nothing while the static playing flag is set, so a replay tap mid-clip is ignored.
     * Focus is requested before the path is checked; playing becomes true only after start
     * succeeds, and the completion listener hands the end of the clip to stopPlayback.
     */
    void playAudio(String path) {
        if (!playing) {
            AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            if (!TextUtils.isEmpty(path)) {

                try {

                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setDataSource(path);
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                    duration = mediaPlayer.getDuration();
                    // Seek bar units are milliseconds, so progress can be set straight from
                    // getCurrentPosition.
                    seekBar.setMax(duration);
                    seekBar.setClickable(true);
                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Only user drags seek, and only while playing; progress set by
                            // progressUpdater arrives with fromUser false and is ignored here.
                            if (fromUser) {
                                if (playing) {
                                    mediaPlayer.seekTo(progress);
                                    seekBar.setProgress(progress);
                                }
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {

                        }
                    });

                    // The first progress update comes 100 ms after start; progressUpdater then
                    // keeps reposting itself.
                    handler.postDelayed(progressUpdater, 100);
                    replayButton.setVisibility(View.INVISIBLE);
                    replayButton.setClickable(false);
                    playing = true;
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            stopPlayback();
                        }
                    });

                } catch (Exception e) {
                    // After a failed setDataSource, prepare or start, the half-built player is
                    // released and nulled, and playing stays false so another attempt can run.
                    mediaPlayer.release();
                    mediaPlayer = null;
                    android.widget.Toast.makeText(activity, "Can't play it", android.widget.Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            } else {
                android.widget.Toast.makeText(activity, "Oops! Something went wrong.",
                        android.widget.Toast.LENGTH_SHORT).show();
            }


        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Permanent and transient loss both stop and release the player rather than pausing it, so
        // regaining focus later does not resume the clip; other focus changes are ignored.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                if (mediaPlayer != null && mediaPlayer.isPlaying())
                    mediaPlayer.start();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    stopPlayback();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    stopPlayback();
                }
                break;
        }
    }
}
