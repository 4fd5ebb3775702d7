/*
 * Binds a conversation's message list to a RecyclerView with sticky day headers.
 * onCreateViewHolder inflates a sent or received layout according to getViewType. onBindViewHolder
 * picks a body for each message (download prompt, image, video thumbnail, file card or text) and
 * then fills in the bubble, the file size and the status line. Taps on media go to openFile, which
 * dispatches by MIME type to a PDF viewer, image viewer, video player, an audio dialog, or a
 * copy-then-open path through fileCallback. Audio playback shares mediaPlayer, the static
 * isAudioPlaying flag and the dialog's views: playAudio starts a clip, progressUpdater polls it
 * every 100 ms through handler, and stopAudio or AudioDismissListener tear it down.
 */
package com.albeto.messenger.ui.messages;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.albeto.QtmHelper;
import com.albeto.messenger.R;
import com.albeto.messenger.entities.Attachment;
import com.albeto.messenger.entities.Message;
import com.albeto.messenger.entities.MessageAttachment;
import com.albeto.messenger.persistence.MessageFileResolver;
import com.albeto.messenger.ui.FileMediaActivity;
import com.albeto.messenger.ui.MessageConversationActivity;
import com.albeto.messenger.ui.VideoPlayerActivity;
import com.albeto.messenger.ui.media.FileMedia;
import com.albeto.messenger.utils.BackgroundTask;
import com.albeto.messenger.utils.FileCopyCallback;
import com.albeto.messenger.utils.FileDisplayUtils;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 消息适配器
 */
public final class MessageAdapter extends RecyclerView.Adapter implements AudioManager.OnAudioFocusChangeListener, StickyRecyclerHeadersAdapter {
    /**
     * View types used as layout keys: 0 inflates message_sent, 1 inflates message_received.
     * getViewType returns these values, and returns 2 for message types 3 and 5, which
     * onCreateViewHolder shows with the received layout.
     */
    private static final int VIEW_TYPE_USER = 0;
    private static final int VIEW_TYPE_OTHER_USER = 1;
    /**
     * Set to the activity itself and passed to every message holder, so that row context menus are
     * built by the activity from the row's layout position.
     */
    MessageViewHolder.ContextMenuBuilder menuBuilder;
    public MessageConversationActivity activity;//消息会话上下文
    /**
     * Held by reference from the constructor. getItemCount and every bind read it live, so callers
     * that change the list must notify the adapter.
     */
    List<Message> messages = null;

    /**
     * These three views belong to the most recently opened audio dialog. openFile reassigns
     * them, and playAudio, stopAudio and progressUpdater act on whichever dialog was opened last.
     */
    private ImageView replayButton; // 音频播放图片
    private TextView durationText; // 音频时长
    private SeekBar seekBar; // 进度条
    /**
     * Playback position in milliseconds, as returned by getCurrentPosition, written by
     * progressUpdater on each tick.
     */
    private int position; // 当前播放位置
    /**
     * Clip length in milliseconds, set from getDuration in playAudio. progressUpdater subtracts
     * position from it to show the time remaining.
     */
    private int duration; // 音频总时长
    /**
     * When true, received rows get the white bubble, and darkBackground in onBindViewHolder is
     * false, so they use the dark text colours.
     */
    private boolean useWhiteBackground = false; // 是否使用白色背景
    private boolean indicateReceived = false;

    /**
     * Created with the Looper of the thread that builds the adapter. progressUpdater is posted
     * here, so it runs on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Created by playAudio and released and set to null by stopAudio or AudioDismissListener. It
     * is null whenever no clip is loaded.
     */
    public MediaPlayer mediaPlayer; // 音频播放器
    /**
     * Static, so it is shared by every adapter instance. playAudio sets it only after playback has
     * started. stopAudio and clearAudioPlaying reset it.
     */
    static boolean isAudioPlaying; // 声音是否播放
    private final BackgroundTask executor = new BackgroundTask();

    /**
     * The activity serves both as the context and as the context menu builder. Preferences are
     * read once here, so loadPreferences must be called again after they change.
     */
    public MessageAdapter(MessageConversationActivity activity, List<Message> messages) {
        this.activity = activity;
        this.menuBuilder = activity;
        this.messages = messages;
        loadPreferences();
    }

    // 加载用户偏好
    public void loadPreferences() {
        // Both flags are read from the "QTM" preferences file. Missing keys default to true for
        // indicate_received and false for use_white_background.
        indicateReceived = activity.getSharedPreferences("QTM", Context.MODE_PRIVATE)
                .getBoolean("indicate_received", true);
        useWhiteBackground = activity.getSharedPreferences("QTM", Context.MODE_PRIVATE)
                .getBoolean("use_white_background", false);
    }

    // 构造时间布局
    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        // Inflates the message_time layout. TimeViewHolder uses the one-argument holder
        // constructor, which looks up only dayText.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_time, parent, false);
        return new TimeViewHolder(this, view);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        Message message = messages.get(position);
        // The label is formatted from the row's timestamp. The cast below works because
        // TimeViewHolder extends MessageViewHolder.
        String day = FileDisplayUtils.getDateHeader(activity, message.getTimestamp());
        ((MessageViewHolder) holder).dayText.setText(day);
    }

    /**
     * The header id is the hash of the day label, so rows of one day share a header and the next
     * day starts a new one.
     */
    @Override
    public long getHeaderId(int position) {
        Message message = messages.get(position);
        String day = FileDisplayUtils.getDateHeader(activity, message.getTimestamp());
        // Two rows with the same day label yield equal ids, so the header library draws one header
        // over both of them.
        return day.hashCode();
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    // 视图类型：0 为发送布局，1 为接收布局
    @Override
    public int getItemViewType(int position) {
        // The view type is computed from the message each time and is not cached, so a change in
        // status can move a row between the sent and received layouts.
        Message message = messages.get(position);
        return getViewType(message);
    }

    // 加载视图
    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        MessageViewHolder viewHolder = null;
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // View type 2, which getViewType returns for message types 3 and 5, falls through to the
        // default case and gets the received layout.
        switch (viewType) {
            case VIEW_TYPE_USER: {
                View view = inflater.inflate(R.layout.message_sent, parent, false);
                viewHolder = new MessageViewHolder(view, menuBuilder);
                break;
            }
            case VIEW_TYPE_OTHER_USER:
            default: {
                View view = inflater.inflate(R.layout.message_received, parent, false);
                viewHolder = new MessageViewHolder(view, menuBuilder);
                break;
            }
        }
        return viewHolder;
    }

    // 消息绑定
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        MessageViewHolder holder = (MessageViewHolder) viewHolder;
        Message message = messages.get(position);
        // Recomputed from the message, so it matches the layout that onCreateViewHolder chose for
        // this row.
        int viewType = getViewType(message);
        // True only for received rows (view type 1) when the white background is off. Example:
        // viewType 1 with useWhiteBackground false gives white text through getTextColor.
        boolean darkBackground = viewType == 1 && !useWhiteBackground;
        MessageAttachment attachment = message.getAttachment();

        // Attachment code 519 is handled as if there were no attachment, so the row falls through
        // to the message-type checks below.
        if (attachment != null && attachment.getCode() != 519) {
            // download prompt and file size check prompt
            if (attachment.getCode() == 515) {
                // Codes 515 and 518 show a button whose tap calls activity.retryTransfer, labelled
                // with the download or check-size string for the media label.
                bindDownloadPrompt(holder, message, activity.getString(R.string.download_x_file, FileDisplayUtils.getMediaLabel(activity, message)));
            } else if (attachment.getCode() == 518) {
                bindDownloadPrompt(holder, message, activity.getString(R.string.check_x_filesize, FileDisplayUtils.getMediaLabel(activity, message)));
            } else {
                // Any other attachment code shows the first element of getFileInfo as italic,
                // non-selectable text. The null check covers layouts where findViewById found no
                // download button.
                String text = FileDisplayUtils.getFileInfo(activity, message).first;
                if (holder.downloadButton != null) {
                    holder.downloadButton.setVisibility(View.GONE);
                }
                holder.captionLayout.setVisibility(View.GONE);
                holder.videoLayout.setVisibility(View.GONE);
                holder.imageView.setVisibility(View.GONE);
                holder.videoIcon.setVisibility(View.GONE);
                holder.bodyText.setVisibility(View.VISIBLE);
                holder.bodyText.setText(text);
                holder.bodyText.setTextColor(getTextColor(darkBackground, false));
                holder.bodyText.setTypeface(null, Typeface.ITALIC);
                holder.bodyText.setTextIsSelectable(false);
            }
        } else if (message.getType() == 1) {
            // Type 1 messages are bound as images, with an optional caption and a tap that calls
            // openFile.
            bindImageMessage(holder, message);
        } else if (message.getType() == 2) {
            // For type 2, a positive width in the file stats sends the row through the image path
            // before the MIME type is looked at.
            Message.FileStats stats = message.getFileStats();
            // A type 2 message with a positive stats.width is shown like an image.
            if (stats.width > 0) {
                bindImageMessage(holder, message);
            } else {
                // Video MIME types show the thumbnail with a video icon overlay. A tap goes
                // through MediaClickListener to openFile.
                if (getMediaType(message) == 2) {
                    holder.videoLayout.setVisibility(View.GONE);
                    if (message.getCaption() != null && !message.getCaption().isEmpty()) {
                        holder.captionLayout.setVisibility(View.VISIBLE);
                        holder.captionText.setText(message.getCaption());
                    } else {
                        holder.captionLayout.setVisibility(View.GONE);
                    }
                    holder.imageView.setVisibility(View.VISIBLE);
                    holder.bodyText.setVisibility(View.GONE);
                    holder.downloadButton.setVisibility(View.GONE);
                    holder.videoIcon.setVisibility(View.VISIBLE);
                    activity.loadImage(message, holder.imageView);
                    holder.imageView.setOnClickListener(new MediaClickListener(this, message));
                } else {
                    // All other type 2 files show the file card in videoLayout, with an icon
                    // picked by media label and row side.
                    holder.captionLayout.setVisibility(View.GONE);
                    holder.imageView.setVisibility(View.GONE);
                    holder.bodyText.setVisibility(View.GONE);
                    holder.downloadButton.setVisibility(View.GONE);
                    holder.videoLayout.setVisibility(View.VISIBLE);
                    holder.videoIcon.setVisibility(View.GONE);

                    String mediaLabel = FileDisplayUtils.getMediaLabel(activity, message);
                    holder.downloadButton.setText(activity.getString(R.string.open_x_file, mediaLabel));
                    // This equals viewType, so received rows (1) get the green mic or black
                    // file icon and sent rows get the white ones.
                    int fileKind = getViewType(message);

                    // Compared case-insensitively with the localized audio string, so the audio
                    // icon depends on getMediaLabel returning that same text.
                    if (mediaLabel.equalsIgnoreCase(activity.getString(R.string.audio))) {
                        if (fileKind == 1) {
                            holder.fileIcon.setImageResource(R.drawable.ic_mic_green_36dp);
                        } else {
                            holder.fileIcon.setImageResource(R.drawable.ic_mic_white_36dp);
                        }
                    } else {
                        if (fileKind == 1) {
                            holder.fileIcon.setImageResource(R.drawable.ic_insert_drive_file_black_36dp);
                        } else {
                            holder.fileIcon.setImageResource(R.drawable.ic_insert_drive_file_white_36dp);
                        }
                    }

                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.infoLayout.getLayoutParams();
                    // A top margin of -5 pixels pulls the info row up toward the file card above
                    // it.
                    params.setMargins(0, -5, 0, 0);
                    holder.infoLayout.setLayoutParams(params);

                    // A tap opens the file. The long-click listener returns false, so the long
                    // press falls through to default handling.
                    holder.videoLayout.setOnClickListener(new FileClickListener(this, message));
                    holder.videoLayout.setOnLongClickListener(new FileLongClickListener(this));
                }
            }
        } else {
            // Messages that are neither images nor files: a PENDING_CHECK file state shows the
            // check-size prompt, and everything else is rendered as text.
            if (message.getFileState() == Message.MessageState.PENDING_CHECK) {
                bindDownloadPrompt(holder, message, activity.getString(R.string.check_x_filesize, FileDisplayUtils.getMediaLabel(activity, message)));
            } else {
                if (holder.downloadButton != null) {
                    holder.downloadButton.setVisibility(View.GONE);
                }

                holder.captionLayout.setVisibility(View.GONE);
                holder.videoLayout.setVisibility(View.GONE);
                holder.imageView.setVisibility(View.GONE);
                holder.videoIcon.setVisibility(View.GONE);
                holder.bodyText.setVisibility(View.VISIBLE);
                // Resets the font padding on recycled holders before the text is set.
                holder.bodyText.setIncludeFontPadding(true);

                // replace string
                if (message.getRecipient() != null) {
                    // The sender label is used both for the /me substitution and as the span
                    // length for the highlighted styles below.
                    String sender = FileDisplayUtils.getSenderLabel(message);
                    String text;
                    try {
                        // Only a leading "/me " is replaced, so "/me waves" becomes "<sender>
                        // waves". The sender is quoted, so '$' and '\' in it are taken literally.
                        text = message.getBody().replaceAll("^/me ", Matcher.quoteReplacement(sender + " "));
                    } catch (ArrayIndexOutOfBoundsException e) {
                        // If the replacement throws, the raw body is shown unchanged.
                        text = message.getBody();
                    }

                    Spannable builder;

                    SpannableString spannable = new SpannableString(text);
                    int idx = text.indexOf(" \u200b\n\n");
                    // to reduce the line spacing height
                    while (idx >= 0) {
                        spannable.setSpan(new RelativeSizeSpan(0.3f),
                                idx, idx + 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // The search resumes after the current marker, so each occurrence is
                        // styled once and the loop ends when indexOf returns -1.
                        idx = text.indexOf(" \u200b\n\n", idx + 4);
                    }
                    if (message.getType() != 4) {
                        // Highlighted messages get bold italic over the first sender.length()
                        // characters. That range is the sender name when the body began with /me.
                        if (message.isHighlighted()) {
                            builder = new SpannableString(spannable);
                            builder.setSpan(new StyleSpan(Typeface.BOLD_ITALIC),
                                    0, sender.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            holder.bodyText.setText(builder);
                        } else if (text.equalsIgnoreCase("Retracted Message") || text.equalsIgnoreCase("Retracted File")) {
                            holder.bodyText.setText(Html.fromHtml(text));
                        } else {
                            holder.bodyText.setText(spannable);
                        }
                    } else {
                        // privateTo and a space are put before the message text, and its spans cover
                        // it. It is empty when flags <= 0.
                        String privateTo = "";
                        if (message.getStatus() > 0) {
                            String name = "";
                            if (message.getSender() != null) {
                                name = message.getSender().name;
                            }
                            privateTo = activity.getString(R.string.private_message_to, name);
                        }
                        // When privateTo is empty, the two spans below cover the empty range 0 to
                        // 0 and have no visible effect.
                        builder = new SpannableString(privateTo.isEmpty() ? spannable : TextUtils.concat(privateTo, " ", spannable));
                        builder.setSpan(new ForegroundColorSpan(getTextColor(darkBackground, false)),
                                0, privateTo.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        builder.setSpan(new StyleSpan(Typeface.BOLD),
                                0, privateTo.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        // The sender span is offset by the prefix and the space after it. Example:
                        // with a 7-character prefix and sender "Ann", the span covers 8 to 11.
                        if (message.isHighlighted()) {
                            builder.setSpan(new StyleSpan(Typeface.BOLD_ITALIC),
                                    privateTo.length() + 1, privateTo.length() + 1 + sender.length(),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else {
                            // Status 9 gets the same bold italic sender span as a highlighted
                            // message.
                            if (message.getStatus() == 9) {
                                builder.setSpan(new StyleSpan(Typeface.BOLD_ITALIC),
                                        privateTo.length() + 1, privateTo.length() + 1 + sender.length(),
                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                        }
                        holder.bodyText.setText(builder);
                    }

                    // Counts web URLs in the plain text. Zero or one match leaves the text
                    // selectable; two or more turn selection off.
                    Pattern pattern = Patterns.WEB_URL;
                    Matcher m = pattern.matcher(text);
                    int count = 0;
                    while (m.find()) {
                        count++;
                    }
                    holder.bodyText.setTextIsSelectable(count <= 1);

                } else {
                    holder.bodyText.setText("");
                    holder.bodyText.setTextIsSelectable(false);
                }
                // Body text and links both use the stronger colour for the background, and the
                // selection highlight uses grey800 on dark and grey500 on light.
                holder.bodyText.setTextColor(getTextColor(darkBackground, true));
                holder.bodyText.setLinkTextColor(getTextColor(darkBackground, true));
                holder.bodyText.setHighlightColor(activity.getResources().getColor(darkBackground ? R.color.grey800 : R.color.grey500));
                holder.bodyText.setTypeface(null, Typeface.NORMAL);
            }
        }

        // The background is set here only for received rows, and status -1 gets the retract bubble
        // only when the white background is off. Other rows keep the bubble from their layout.
        if (viewType == 1) {
            if (useWhiteBackground) {
                holder.bubbleLayout.setBackgroundResource(R.drawable.message_bubble_received_white);
            } else {
                if (message.getStatus() == -1) {// 消息被撤销
                    holder.bubbleLayout.setBackgroundResource(R.drawable.message_bubble_retract);
                } else {
                    holder.bubbleLayout.setBackgroundResource(R.drawable.message_bubble_received);
                }
            }
        }

        // Hidden on every bind, so recycled holders lose the tick, and only statuses 7 and 8 below
        // show it again.
        if (holder.receivedIndicator != null) {
            holder.receivedIndicator.setVisibility(View.GONE);
        }

        // True for conversation type 1 when the message status is 0 or less. In the switch's
        // default case it puts the sender label in the status line.
        boolean unencrypted = message.getConversation().type == 1
                && message.getStatus() <= 0;
        String fileSize = null;
        String status = null;
        boolean showError = false;

        // File details are computed for types 1 and 2 and for any message that has an attachment.
        if (message.getType() == 1 ||
                message.getType() == 2 ||
                message.getAttachment() != null) {

            Message.FileStats stats = message.getFileStats();
            // Skips media type 0 (image or no MIME type) and type 2 (video). Audio, text,
            // application and other types get the size and extension line.
            if (getMediaType(message) != 0
                    && getMediaType(message) != 2) {

                String fileName;
                holder.captionLayout.setVisibility(View.GONE);

                Attachment attachmentFile = MessageFileResolver.getFile(message);
                fileName = attachmentFile.getName();

                // The extension is the text after the last dot. Example: "Report.PDF" gives "pdf",
                // shown as "PDF". A name without a dot yields the whole name.
                String[] nameParts = fileName.toLowerCase(Locale.US).toLowerCase().split("\\.");
                String fileType = nameParts[nameParts.length - 1];

                if (message.getStatus() == 0) {
                    // Drops everything up to the first underscore. If there is none, indexOf gives
                    // -1 and the substring starts at 0, so the name is unchanged.
                    fileName = fileName.substring(fileName.indexOf("_") + 1);
                }

                holder.fileNameText.setText(message.getCaption());
                // Sizes above 1.5 MiB (1,572,864 bytes) are shown in MB, for example 2,097,152
                // bytes gives "2 MB". Smaller positive sizes are shown in KB. A size of zero or
                // less leaves fileSize null.
                if (stats.size > 1.5 * 1024 * 1024) {
                    fileSize = (stats.size / (1024 * 1024) + " MB");
                    holder.fileInfoText.setText(fileSize + " " + fileType.toUpperCase());
                } else if (stats.size > 0) {
                    fileSize = (stats.size / 1024 + " KB");
                    holder.fileInfoText.setText(fileSize + " " + fileType.toUpperCase());
                }

                // Attachment code 514 marks the row as an error, which colours the time text on
                // sent rows.
                if (message.getAttachment() != null && message.getAttachment().getCode() == 514) {
                    showError = true;
                }
            }
        }

        // Builds the status label. The default case covers every value not listed, such as 0 and
        // negative statuses, and sets a label only for the unencrypted case.
        switch (message.getStatus()) {
            default:
                if (unencrypted) {
                    status = FileDisplayUtils.getSenderLabel(message);
                }
                break;
            case 1:
                status = activity.getString(R.string.sending);
                // With an attachment present, the sending text includes the attachment's count.
                MessageAttachment transfer = message.getAttachment();
                if (transfer != null) {
                    status = activity.getString(R.string.sending_file, transfer.getCount());
                }
                break;
            case 3:
                status = activity.getString(R.string.send_failed);
                showError = true;
                break;
            case 5:
                status = activity.getString(R.string.waiting);
                break;
            case 6:
                status = activity.getString(R.string.offering);
                break;
            case 7:
                // Statuses 7 and 8 show the delivered or read icon instead of a text label.
                holder.receivedIndicator.setImageResource(R.drawable.ic_delivered);
                holder.receivedIndicator.setVisibility(View.VISIBLE);
                break;
            case 8:
                holder.receivedIndicator.setImageResource(R.drawable.ic_read);
                holder.receivedIndicator.setVisibility(View.VISIBLE);
                break;
            case 9:
                status = activity.getString(R.string.retracted_message);
                showError = true;
                break;
            case 10:
                // Every bind of a status-10 row calls resend, not just the first one.
                activity.messageService.resend(message.getConversation(), message);
                break;
        }
        // set text colors
        if (showError && viewType == 0) {
            holder.timeText.setTextColor(activity.getAccentColor());
        } else {
            holder.timeText.setTextColor(getTextColor(darkBackground, false));
        }
        String time = FileDisplayUtils.formatTime(activity, message.getTimestamp());
        // A status above 0 puts the status before the time; otherwise the time comes first.
        // Example: status "Sending", no size, time "12:30" gives "Sending · 12:30". An error
        // without a size joins them with a space instead.
        if (message.getStatus() > 0) {
            if (fileSize != null && status != null) {
                holder.timeText.setText(fileSize + " \u00B7 " + status + " \u00B7 " + time);

            } else if (fileSize == null && status != null) {
                if (showError) {
                    holder.timeText.setText(status + " " + time);
                } else {
                    holder.timeText.setText(status + " \u00B7 " + time);
                }
            } else if (fileSize != null && status == null) {
                // A file size without a status label shows just the time, the same as the branch
                // below.
                holder.timeText.setText(time);
            } else {
                holder.timeText.setText(time);
            }
        } else {
            if (fileSize != null && status != null) {
                // Example for a received file with a label: "12:30 · 2 MB · <label>".
                holder.timeText.setText(time + " \u00B7 " + fileSize + " \u00B7 " + status);

            } else if (fileSize == null && status != null) {
                holder.timeText.setText(time + " \u00B7 " + status);
            } else if (fileSize != null && status == null) {
                holder.timeText.setText(time);
            } else {
                holder.timeText.setText(time);
            }
        }
    }

    /**
     * Shows the image with an optional caption and hides the text, file card and download views. A
     * tap calls openFile, the same as MediaClickListener.
     */
    private void bindImageMessage(MessageViewHolder holder, final Message message) {
        holder.videoLayout.setVisibility(View.GONE);
        if (holder.downloadButton != null) {
            holder.downloadButton.setVisibility(View.GONE);
        }
        holder.bodyText.setVisibility(View.GONE);
        if (message.getCaption() != null && !message.getCaption().isEmpty()) {
            holder.captionLayout.setVisibility(View.VISIBLE);
            holder.captionText.setText(message.getCaption());
        } else {
            holder.captionLayout.setVisibility(View.GONE);
        }

        holder.imageView.setVisibility(View.VISIBLE);
        holder.videoIcon.setVisibility(View.GONE);
        activity.loadImage(message, holder.imageView);
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFile(message);
            }
        });
    }

    /**
     * Leaves only the download button visible, labelled with the given text, and its tap calls
     * activity.retryTransfer for this message. The holder's layout must contain download_button.
     */
    private void bindDownloadPrompt(MessageViewHolder holder, final Message message, String text) {
        holder.videoLayout.setVisibility(View.GONE);
        holder.captionLayout.setVisibility(View.GONE);
        holder.imageView.setVisibility(View.GONE);
        holder.bodyText.setVisibility(View.GONE);
        holder.downloadButton.setVisibility(View.VISIBLE);
        holder.downloadButton.setText(text);
        holder.videoIcon.setVisibility(View.GONE);
        holder.downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.retryTransfer(message);
            }
        });
    }

    /**
     * alternative selects the stronger colour: white over white70 on dark backgrounds, black87
     * over black54 on light ones.
     */
    private int getTextColor(boolean darkBackground, boolean alternative) {
        if (darkBackground) {
            return activity.getResources().getColor(alternative ? R.color.white : R.color.white70);
        } else {
            return activity.getResources().getColor(alternative ? R.color.black87 : R.color.black54);
        }
    }

    /**
     * Does nothing while a clip is playing, because the flag is static. seekBar and replayButton
     * must already be set by openFile. Audio focus is requested even for an empty path. If any
     * step throws, the flag stays false and the player is released.
     */
    void playAudio(String audioPath) {
        if (!isAudioPlaying) {
            // 请求音频焦点
            AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            // Focus changes from this request are delivered to onAudioFocusChange on this adapter.
            audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            if (!TextUtils.isEmpty(audioPath)) {
                try {
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setDataSource(audioPath);
                    // prepare runs synchronously, so getDuration is valid right after start. A
                    // failure in any of these calls goes to the catch block.
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                    duration = mediaPlayer.getDuration();
                    // The seek bar's max is the duration in milliseconds, so its progress values
                    // and seekTo use the same unit.
                    seekBar.setMax(duration);
                    seekBar.setClickable(true);
                    // 为进度条改变设置监听器
                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                        @Override
                        public void onStopTrackingTouch(SeekBar arg0) {
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar arg0) {
                        }

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                            // Only drags by the user seek the player. progressUpdater's
                            // setProgress calls arrive with fromUser false, so they do not seek
                            // back.
                            if (fromUser && isAudioPlaying) {
                                mediaPlayer.seekTo(progress);
                                seekBar.setProgress(progress);
                            }
                        }
                    });
                    // 获取时长和更新进度的bar
                    handler.postDelayed(progressUpdater, 100);
                    replayButton.setVisibility(View.INVISIBLE);
                    replayButton.setClickable(false);
                    // Set after progressUpdater is posted. Its first run is 100 ms later, so when
                    // playAudio runs on the handler's thread the flag is already true and polling
                    // continues.
                    isAudioPlaying = true;

                    // When the clip ends, stopAudio releases the player and shows the replay
                    // button, whose listener calls playAudio again.
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            stopAudio();
                        }
                    });

                } catch (Exception e) {
                    // The player may have been created before the failure, so it is released and
                    // cleared. isAudioPlaying stays false.
                    if (mediaPlayer != null) {
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }
                    Toast.makeText(activity, "Can't play it.", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }

            } else {
                // An empty or null path only shows a toast, but focus has already been requested
                // above.
                Toast.makeText(activity, "Oops! Something went wrong.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Example: type 0 with status 0 gives 1 (received), with status 1 gives 0 (sent), and type 3
     * gives 2 whatever its status.
     */
    private static int getViewType(Message message) {
        if (message.getType() != 3
                && message.getType() != 5) {
            return (message.getStatus() <= 0) ? 1 : 0;
        }
        return 2;
    }

    /**
     * Substrings are checked in order, so "audio" wins over "video". Example: "video/mp4" gives 2
     * and "application/pdf" gives 4. A null MIME type gives 0, the same as images.
     */
    private static int getMediaType(Message message) {
        String type = message.getMimeType();
        if (type != null) {
            if (type.contains("audio")) {
                return 1;
            } else if (type.contains("video")) {
                return 2;
            } else if (type.contains("image")) {
                return 0;
            } else if (type.contains("text")) {
                return 3;
            } else if (type.contains("application")) {
                return 4;
            } else {
                return 5;
            }
        } else {
            return 0;
        }
    }

    // 根据类型打开消息附件
    public void openFile(Message message) {
        try {
            // The static flag is set before the file check, so it is true even when the file turns
            // out to be missing.
            MessageConversationActivity.fileOpened = true;
            Attachment decrypted = MessageFileResolver.getFile(message);
            if (!decrypted.exists()) {
                Toast.makeText(activity, R.string.file_deleted, Toast.LENGTH_SHORT).show();
                return;
            }
            String mimeType = decrypted.getMimeType();
            if (mimeType == null) {
                mimeType = "*/*";
            }

            Intent open = new Intent(Intent.ACTION_VIEW);
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (mimeType.equalsIgnoreCase("application/pdf")) {
                // PDF document
                Uri url = Uri.parse(decrypted.getAbsolutePath());
                // PDFs go to MuPDFActivity, with the caption as the fileName extra and the
                // absolute path parsed as the data Uri.
                open = new Intent(Intent.ACTION_VIEW);
                open.putExtra("fileName", message.getCaption());
                open.setClass(activity, MuPDFActivity.class);
                open.setDataAndType(url, "application/pdf");
                activity.startActivity(open);

            } else if (mimeType.contains("image")) {
                // Images open in FileMediaActivity, which receives the message uuid and the
                // absolute path in a Bundle.
                Intent intent = new Intent(activity, FileMediaActivity.class);
                FileMedia media = new FileMedia(message.getSender().toString(), message.getMimeType(),
                        decrypted.getName(), decrypted.getAbsolutePath(), message);
                Bundle b = new Bundle();
                b.putString("uuid", message.uuid);
                b.putString("filepath", decrypted.getAbsolutePath());
                intent.putExtras(b);
                activity.startActivity(intent);
            } else if (mimeType.contains("video")) {
                // Videos open in VideoPlayerActivity, with the path under the "filePath" extra.
                Intent intent = new Intent(activity, VideoPlayerActivity.class);
                intent.putExtra("filePath", decrypted.getAbsolutePath());
                activity.startActivity(intent);
            } else if (mimeType.contains("audio")) {
                // Audio opens in a dialog that plays the clip in place and reuses the adapter's
                // player and audio fields.
                final String audioPath = decrypted.getAbsolutePath();
                AlertDialog.Builder audioBuilder = new AlertDialog.Builder(activity);
                LayoutInflater inflater = LayoutInflater.from(activity);
                View playView = inflater.inflate(R.layout.dialog_play_audio, null);
                // 创建播放对话框
                TextView audioName = (TextView) playView.findViewById(R.id.tv_audio_name);
                // These fields now point at this dialog's views, so playAudio, progressUpdater and
                // stopAudio update this dialog.
                durationText = (TextView) playView.findViewById(R.id.tv_audio_duratn);
                replayButton = (ImageView) playView.findViewById(R.id.iv_replay);

                seekBar = (SeekBar) playView.findViewById(R.id.seekbar);

                audioBuilder.setView(playView);

                // 播放开始前隐藏重播按钮并禁用进度条点击
                replayButton.setVisibility(View.INVISIBLE);
                replayButton.setClickable(false);
                seekBar.setClickable(false);
                replayButton.setOnClickListener(new AudioReplayListener(this, audioPath));
                AlertDialog dg = audioBuilder.setTitle(activity.getString(R.string.action_play_audio)).create();
                // Dismissing the dialog stops and releases any clip that is playing, through
                // AudioDismissListener.
                dg.setOnDismissListener(new AudioDismissListener(this));

                // The dialog is shown before the metadata is read. Any exception below dismisses
                // it again and shows a toast.
                dg.show();
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(audioPath);
                    String artistName = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                    // The title is shown only when both title and artist tags exist; otherwise the
                    // name reads "Unknown".
                    if (title != null && artistName != null) {
                        audioName.setText(title);
                    } else {
                        audioName.setText("Unknown");
                    }
                    // Playback starts as soon as the dialog opens. The replay button stays hidden
                    // until stopAudio shows it.
                    playAudio(audioPath);
                } catch (Exception e) {
                    dg.dismiss();
                    Toast.makeText(activity, "Unable to play.", Toast.LENGTH_SHORT).show();
                } finally {
                    // The retriever is released whether the metadata read and playback start
                    // succeed or fail.
                    retriever.release();
                }
            } else {
                // Other types are copied to a local file built from the message's file path.
                // fileCallback then opens the copy or reports an error.
                File localFile = MessageFileResolver.getLocalFile(message.getFilePath());
                QtmHelper.copyFile(decrypted, localFile, fileCallback);
            }
        } catch (Exception e) {
            // Any exception in the branches above is reported with a toast and logged with a
            // timestamp.
            Toast.makeText(activity, "Error in file opening", Toast.LENGTH_SHORT).show();

            StringBuilder sb = new StringBuilder();
            sb.append("openDownloadable ").append(e.toString());
            Log.e("MessageAdapter", QtmHelper.getTimestampString() + " " + sb);
        }
    }

    // 实现帮助处理文件的复制
    final FileCopyCallback fileCallback = new FileCopyCallback() {

        @Override
        public void onError() {
            // Reports a failed copy with the same toast that openFile uses for its own errors.
            Toast.makeText(activity, "Error in file opening", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCopied(Attachment encrypted, File decrypted) {
            // Hands both the source attachment and the copied file to QtmHelper.openFile.
            QtmHelper.openFile(activity, encrypted, decrypted);
        }
    };

    // 事件定时器
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            // Each run posts the next one 100 ms later, and the chain stops at the first run after
            // the flag is cleared.
            if (isAudioPlaying) {
                position = mediaPlayer.getCurrentPosition();
                seekBar.setProgress(position);

                // Example: duration 185000 and position 60000 leave 125000 ms, which is shown as
                // "2 min, 5 sec".
                double timeRemaining = (duration - position);
                durationText.setText(String.format("%d min, %d sec", TimeUnit.MILLISECONDS.toMinutes((long) timeRemaining),
                        TimeUnit.MILLISECONDS.toSeconds((long) timeRemaining) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) timeRemaining))));
                // 每隔1/10秒更新
                handler.postDelayed(this, 100);
            }

        }
    };

    /**
     * Message rows use the two-argument constructor, which looks up every view. Header rows use
     * the one-argument constructor, which sets only dayText, so their other fields stay null.
     */
    public static class MessageViewHolder extends RecyclerView.ViewHolder {
        protected LinearLayout bubbleLayout;
        protected ImageView videoIcon;
        protected Button downloadButton;
        protected ImageView imageView;
        protected TextView bodyText;
        protected TextView timeText;
        protected ImageView receivedIndicator;

        protected TextView fileNameText;
        protected TextView fileInfoText;
        ImageView fileIcon;
        protected TextView captionText;
        LinearLayout captionLayout;
        LinearLayout videoLayout;
        LinearLayout infoLayout;

        TextView dayText;

        public MessageViewHolder(final View view, final ContextMenuBuilder builder) {
            super(view);

            bubbleLayout = (LinearLayout) view.findViewById(R.id.message_box);
            videoIcon = (ImageView) view.findViewById(R.id.video_icon);
            downloadButton = (Button) view.findViewById(R.id.download_button);
            imageView = (ImageView) view.findViewById(R.id.message_image);
            bodyText = (TextView) view.findViewById(R.id.message_body);
            // Returning false from onCreateActionMode aborts the selection action mode, so no copy
            // or select toolbar appears.
            bodyText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    return false;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                }
            });
            // Returning false leaves touch events to the TextView's own handling.
            bodyText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });

            // Selection starts off. onBindViewHolder enables it per message according to the link
            // count.
            bodyText.setLongClickable(false);
            bodyText.setClickable(false);
            bodyText.setTextIsSelectable(false);
            timeText = (TextView) view.findViewById(R.id.message_time);
            receivedIndicator = (ImageView) view.findViewById(R.id.indicator_received);
            fileNameText = (TextView) view.findViewById(R.id.txt_file_name);
            fileInfoText = (TextView) view.findViewById(R.id.txt_file_info);
            fileIcon = (ImageView) view.findViewById(R.id.file_icon);
            captionText = (TextView) view.findViewById(R.id.txt_caption);
            captionLayout = (LinearLayout) view.findViewById(R.id.layout_caption);
            videoLayout = (LinearLayout) view.findViewById(R.id.layout_video);
            infoLayout = (LinearLayout) view.findViewById(R.id.ll_msg_info);

            // A long press marks the row as selected and lets the builder fill the menu for the
            // row's current layout position.
            view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    view.setSelected(true);
                    // build our context menu
                    builder.buildContextMenu(menu, getLayoutPosition());
                }
            });

            // Long presses on the image build the same menu for the same row position.
            imageView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    view.setSelected(true);
                    builder.buildContextMenu(menu, getLayoutPosition());
                }
            });
        }

        public MessageViewHolder(View view) {
            super(view);
            dayText = (TextView) view.findViewById(R.id.txt_msg_day);
        }

        /**
         * itemId receives the holder's layout position. The returned int is not read in this
         * adapter.
         */
        public interface ContextMenuBuilder {
            int buildContextMenu(ContextMenu menu, int itemId);
        }
    }

    /**
     * Releases the player, clears the playing flag, resets the seek bar to 0 and shows the replay
     * button. mediaPlayer and the dialog views must be set.
     */
    public void stopAudio() {
        mediaPlayer.release();
        mediaPlayer = null;
        isAudioPlaying = false;
        seekBar.setProgress(0);
        replayButton.setVisibility(View.VISIBLE);
        replayButton.setClickable(true);
        seekBar.setClickable(false);
    }

    // 获取音频焦点的监听器
    @Override
    public void onAudioFocusChange(int focusChange) {
        // Loss or transient loss while playing calls stopAudio, which releases the player, so
        // playback does not resume when focus returns. Gain calls start only if the player is
        // already playing.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:

                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.start();
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS:

                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    stopAudio();
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    stopAudio();
                }
                break;
        }
    }

    /**
     * Lets AudioDismissListener clear the static flag after it has released the player itself.
     */
    static void clearAudioPlaying() {
        isAudioPlaying = false;
    }
}
