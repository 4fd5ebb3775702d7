package com.albeto.messenger.utils;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Pair;

import com.albeto.messenger.R;
import com.albeto.messenger.entities.Message;
import com.albeto.messenger.entities.MessageAttachment;

/**
 * Texts the message list shows for a message: its day header, its time, the kind of its file, the
 * state of a file transfer and its sender's name; and a colour for a roster group name.
 */
public final class FileDisplayUtils {

    private static final int[] GROUP_COLORS = {
            0xFFE53935, 0xFFD81B60, 0xFF8E24AA, 0xFF5E35B1, 0xFF3949AB, 0xFF1E88E5, 0xFF039BE5,
            0xFF00897B, 0xFF43A047, 0xFF7CB342, 0xFFF4511E, 0xFF6D4C41, 0xFF546E7A};

    private FileDisplayUtils() {
    }

    /** "Today", "Yesterday", else the date (without the year inside the current year). */
    public static String getDateHeader(Context context, long time) {
        if (DateUtils.isToday(time)) {
            return context.getString(R.string.media_today);
        }
        if (DateUtils.isToday(time + DateUtils.DAY_IN_MILLIS)) {
            return context.getString(R.string.media_yesterday);
        }
        int flags = DateUtils.FORMAT_SHOW_DATE;
        if (!sameYear(time)) {
            flags |= DateUtils.FORMAT_SHOW_YEAR;
        }
        return DateUtils.formatDateTime(context, time, flags);
    }

    /** The time of day of a message; the day itself is in the header above it. */
    public static String formatTime(Context context, long time) {
        return DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_TIME);
    }

    private static boolean sameYear(long time) {
        java.util.Calendar now = java.util.Calendar.getInstance();
        java.util.Calendar then = java.util.Calendar.getInstance();
        then.setTimeInMillis(time);
        return now.get(java.util.Calendar.YEAR) == then.get(java.util.Calendar.YEAR);
    }

    /** The kind of a message's file by its MIME type: image, video, audio, PDF or file. */
    public static String getMediaLabel(Context context, Message message) {
        String mime = message.getMimeType();
        if (mime == null) {
            return context.getString(R.string.media_label_file);
        } else if (mime.startsWith("image/")) {
            return context.getString(R.string.media_label_image);
        } else if (mime.startsWith("video/")) {
            return context.getString(R.string.media_label_video);
        } else if (mime.startsWith("audio/")) {
            return context.getString(R.string.audio);
        } else if (mime.equalsIgnoreCase("application/pdf")) {
            return context.getString(R.string.media_label_pdf);
        }
        return context.getString(R.string.media_label_file);
    }

    /**
     * The line shown for a file whose transfer is in progress or went wrong; second is true when
     * the line is a state (shown in italics) rather than the file's own text.
     */
    public static Pair<String, Boolean> getFileInfo(Context context, Message message) {
        String label = getMediaLabel(context, message);
        MessageAttachment attachment = message.getAttachment();
        if (attachment == null) {
            return new Pair<>(label, false);
        }
        switch (attachment.getCode()) {
            case MessageAttachment.STATUS_DOWNLOADING:
                return new Pair<>(context.getString(R.string.media_receiving_x, label, attachment.getCount()), true);
            case MessageAttachment.STATUS_FAILED:
                return new Pair<>(context.getString(R.string.media_x_failed, label), true);
            case MessageAttachment.STATUS_DELETED:
                return new Pair<>(context.getString(R.string.file_deleted), true);
            default:
                return new Pair<>(label, true);
        }
    }

    /** The sender's display name, else its address; "" when the message has no sender. */
    public static String getSenderLabel(Message message) {
        Message.Sender sender = message.getSender();
        if (sender == null) {
            return "";
        }
        String name = sender.name;
        return name != null && !name.isEmpty() ? name : sender.toString();
    }

    /** A colour for a roster group name: the same name always gets the same colour. */
    public static int getGroupColor(String name) {
        int hash = name == null ? 0 : name.hashCode();
        return GROUP_COLORS[(hash & 0x7fffffff) % GROUP_COLORS.length];
    }
}
