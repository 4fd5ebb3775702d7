package com.albeto.messenger.persistence;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.util.LruCache;

import com.albeto.AppController;
import com.albeto.messenger.entities.Attachment;
import com.albeto.messenger.entities.Message;
import com.albeto.messenger.protocol.media.ImageFile;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Where message files, temporary copies and avatars live on disk, and the thumbnails made of
 * them. Message files are kept in the app's "files" dir, one folder per conversation.
 */
public class MessageFileResolver {
    private static final LruCache<String, Bitmap> thumbnails = new LruCache<>(32);

    /** Names camera pictures: IMG_yyyyMMdd_HHmmss.jpg. */
    public final DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);

    private static Context context() {
        return AppController.getInstance();
    }

    public static File getFilesDir() {
        File dir = context().getDir("files", Context.MODE_PRIVATE);
        dir.mkdirs();
        return dir;
    }

    /**
     * The message's file: an absolute stored path as it is, a relative one (or, without a path,
     * the uuid) under the conversation's folder: files/<conversationUuid>/<path>.
     */
    public static Attachment getFile(Message message) {
        String path = message.getFilePath();
        if (path != null && path.startsWith("/")) {
            return new Attachment(path);
        }
        File dir = new File(getFilesDir(), String.valueOf(message.getConversationUuid()));
        return new Attachment(new File(dir, path == null || path.isEmpty() ? message.uuid : path).getAbsolutePath());
    }

    /** Destination of the temporary copy handed to an outside viewer (same file name). */
    public static File getLocalFile(String filePath) {
        File dir = context().getExternalCacheDir();
        if (dir == null) {
            dir = context().getCacheDir();
        }
        dir.mkdirs();
        String name = filePath == null ? "file" : new File(filePath).getName();
        return new File(dir, name);
    }

    public static File getAvatarFile(String sha1sum) {
        File dir = new File(context().getFilesDir(), "avatars");
        dir.mkdirs();
        return new File(dir, sha1sum);
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Power of two that brings the larger side down to about reqPx. */
    public static int calculateSampleSize(BitmapFactory.Options options, int reqPx) {
        int sample = 1;
        int larger = Math.max(options.outWidth, options.outHeight);
        while (larger / (sample * 2) >= reqPx) {
            sample *= 2;
        }
        return sample;
    }

    /**
     * A thumbnail of the message's picture whose larger side is at most sizePx. With cacheOnly
     * only an already made one is returned (else null).
     */
    public static Bitmap loadBitmap(Message message, int sizePx, boolean cacheOnly) throws FileNotFoundException {
        String key = message.uuid + "_" + sizePx;
        Bitmap cached = thumbnails.get(key);
        if (cached != null || cacheOnly) {
            return cached;
        }
        File file = getFile(message);
        if (!file.exists()) {
            throw new FileNotFoundException(file.getAbsolutePath());
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        options.inSampleSize = calculateSampleSize(options, sizePx);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (bitmap == null) {
            return null;
        }
        int larger = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (larger > sizePx) {
            float scale = (float) sizePx / larger;
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        thumbnails.put(key, bitmap);
        return bitmap;
    }

    /** The picture at uri cropped to a centred square of 192x192, compressed; null on failure. */
    public static ImageFile createImageFile(Uri uri, Bitmap.CompressFormat format) {
        InputStream in = null;
        try {
            in = context().getContentResolver().openInputStream(uri);
            Bitmap source = BitmapFactory.decodeStream(in);
            if (source == null) {
                return null;
            }
            int side = Math.min(source.getWidth(), source.getHeight());
            Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - side) / 2, (source.getHeight() - side) / 2, side, side);
            Bitmap scaled = Bitmap.createScaledBitmap(square, 192, 192, true);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (!scaled.compress(format, 75, out)) {
                return null;
            }
            byte[] bytes = out.toByteArray();
            StringBuilder sha1 = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) {
                sha1.append(String.format(Locale.US, "%02x", b));
            }
            ImageFile file = new ImageFile();
            file.image = Base64.encodeToString(bytes, Base64.NO_WRAP);
            file.sha1sum = sha1.toString();
            file.size = bytes.length;
            return file;
        } catch (Exception e) {
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    /** Writes the avatar's bytes to the avatars dir under its SHA-1. */
    public static boolean save(ImageFile file) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(getAvatarFile(file.sha1sum));
            out.write(Base64.decode(file.image, Base64.NO_WRAP));
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            closeQuietly(out);
        }
    }
}
