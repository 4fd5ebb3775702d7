/*
 * Holds app-wide settings as public statics: fixed image formats, a default chat state, required
 * permission names, per-media file-extension lists, default user, session and sound values, and
 * thumbnail, icon and banner sizes. The non-final fields are shared global state that any code can
 * read or overwrite, with no synchronization around them. ViewMode groups three numbered layout
 * modes.
 */
package com.albeto;

import android.graphics.Bitmap;
import android.os.Build;

import com.albeto.messenger.xmpp.chatstate.ChatState;

import java.io.File;

public final class Constants {
   /**
    * Domains, ports, the API root and the other uninitialised statics stay null or 0 until
    * something assigns them.
    */
   public static String rootPath;
   public static String apiDomain;
   public static String voipDomain;
   public static String chatDomain;
   public static int apiPort;
   public static int voipPort;
   public static int chatPort;
   public static boolean isOfflineMode;
   /**
    * This constant is null, not an empty string, so callers comparing against it must handle null.
    */
   public static final String emptyValue = null;
   public static final Bitmap.CompressFormat thumbnailFormat = Bitmap.CompressFormat.WEBP;
   public static final Bitmap.CompressFormat photoFormat = Bitmap.CompressFormat.JPEG;
   public static final ChatState defaultPlaybackState = ChatState.PAUSED;
   public static final String[] requiredPermissions = {"android.permission.READ_PHONE_STATE",
         "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO"};
   public static boolean showNotifications = true;
   /**
    * The SDK level is turned into a String by concatenating it with an empty literal.
    */
   public static final String androidSdkVersion = "" + Build.VERSION.SDK_INT;
   /**
    * Each entry appears in all-lowercase and all-uppercase forms only, so mixed-case spellings
    * such as "Jpg" are absent from these lists.
    */
   public static final String[] imageExtensions = {"jpg", "JPG", "jpeg", "JPEG", "png", "PNG", "gif", "GIF", "bmp", "BMP"};
   public static final String[] audioExtensions = {"mp3", "MP3", "aac", "AAC", "wav", "WAV", "wma", "WMA", "ogg", "OGG", "m4a",
         "M4A", "amr", "AMR", "3ga", "3GA"};
   public static final String[] videoExtensions = {"mp4", "MP4", "3gp", "3GP", "mpeg", "MPEG", "flv", "FLV", "avi", "AVI", "m4p",
         "M4P", "mov", "MOV", "wmv", "WMV", "3gpp", "3GPP", "mkv", "MKV"};
   /**
    * Only txt and pdf have uppercase forms here; the Office extensions are listed in lowercase
    * only.
    */
   public static final String[] documentExtensions = {"txt", "TXT", "pdf", "PDF", "doc", "docx", "ppt", "pptx", "xls", "xlsx"};
   public static boolean autoSave = true;
   public static String axolotlRegistrationId = "";
   public static int sessionType = 1;
   public static boolean enableSound = true;
   public static boolean enableVibration = true;
   public static String userName = "";
   public static String serverUrl = "";
   public static String avatarUrl = "";
   public static String phoneNumber = "";
   public static String email = "";
   public static String nickname = "";
   public static File downloadDir = null;
   public static String loginUsername = "";
   public static boolean isLocked = false;
   public static int thumbWidthLarge = 500;
   public static int thumbWidthMedium = 300;
   public static int thumbWidthSmall = 200;
   public static int iconSize = 100;
   public static int bannerHeight = 400;

   public static final class ViewMode {
      public static final int MODE_SINGLE;
      public static final int MODE_DOUBLE;
      public static final int MODE_TRIPLE;
      private static final int[] modes;

      static {
         MODE_SINGLE = 1;
         MODE_DOUBLE = 2;
         MODE_TRIPLE = 3;
         // The order is single, double, triple, matching the values 1, 2, 3.
         modes = new int[]{MODE_SINGLE, MODE_DOUBLE, MODE_TRIPLE};
      }

      /**
       * A protected constructor on a final class means only code in this package can create an
       * instance.
       */
      protected ViewMode() {
      }
   }
}
