/*
 * Drives the chat's media screens end to end under Robolectric, from a conversation that holds two
 * images, a sound, a video, a PDF and a text file. open() logs in, writes each file where the app
 * keeps them, inserts the messages, taps the conversation on the home screen and waits for the
 * chat; every test starts with it. The helpers below it find a message's row or grid cell,
 * simulate drags and taps, and rebuild an activity from its saved state. until() pumps the app
 * through host until a condition holds, so host must be set by open() before any wait.
 */
package com.albeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.albeto.messenger.R;
import com.albeto.messenger.entities.Conversation;
import com.albeto.messenger.entities.Message;
import com.albeto.messenger.reader.image.process.ExtendedViewPager;
import com.albeto.messenger.reader.image.process.TouchImageView;
import com.albeto.messenger.services.QTMMessageService;
import com.albeto.messenger.ui.FileMediaActivity;
import com.albeto.messenger.ui.MessageConversationActivity;
import com.albeto.messenger.ui.StartConversationActivity;
import com.albeto.messenger.ui.VideoPlayerActivity;
import com.albeto.messenger.ui.media.FileMedia;
import com.albeto.messenger.ui.media.ImageSliderFragment;
import com.albeto.messenger.xmpp.jid.Jid;
import com.artifex.mupdfdemo.MuPDFActivity;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Issue 8: a chat holding an image of each shape, a sound, a video, a PDF and a text file, stored as
 * the app stores files (files/Files/<time>_<name>), opened from the home screen; then the media
 * pager, the grid, the audio dialog, the video player and the document viewers.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    /**
     * ME is the account LoginFixture logs in with; FRIEND is the peer whose conversation holds all
     * the media and whose Peer.jid is passed in the grid's extras.
     */
    static final String ME = "+250788000081";
    static final String FRIEND = "+250788000082";
    /**
     * The sound's length in ms. It sizes the WAV (160000 samples at 8 kHz), is registered as the
     * player's duration, and drives the checks: the "00:20" label, the seek bar's max and the
     * 15000 ms threshold after seeking.
     */
    static final int AUDIO_MS = 20000;

    /**
     * Set by open(); until() runs the app through it, and waitFor/current/handedOut report the
     * activities and outgoing intents it sees.
     */
    AppHost host;
    MessageConversationActivity chat;
    /**
     * Filled by open() in storage order; rowView and cell locate views by these messages' uuid and
     * file name.
     */
    Message wide, audio, tall, video, pdf, text;
    /**
     * Every MediaPlayer created since open() registered the create listener; assertReleased checks
     * them all.
     */
    final List<MediaPlayer> players = new ArrayList<>();

    /** Job 1: the tapped image opens in the pager, which swipes to the other media; a zoomed image pans before the pager pages. */
    @Test
    public void imageOpensPagerThatSwipesZoomsAndPans() throws Exception {
        open();
        // Tapping the tall image must open the pager on it, which the 300 px intrinsic width
        // confirms (the wide image is 400 px).
        FileMediaActivity media = openPager(tall);
        ExtendedViewPager pager = pager(media);
        // Six pages, one per stored message, so the pager covers every media kind, not only
        // images.
        assertEquals(6, pager.getAdapter().getCount());
        TouchImageView image = shownImage(pager);
        assertEquals(300, image.getDrawable().getIntrinsicWidth());
        int at = pager.getCurrentItem();

        // A 200 px leftward drag is enough to fling to the next page; page() must also be non-null
        // so the scroll has settled before the page is read.
        drag(media, -200);
        until("the next page", () -> pager.getCurrentItem() == at + 1 && page(pager) != null);
        assertEquals("00:20", text(page(pager), R.id.txt_duration));
        // Showing the sound's length created players to read it; they must already be released.
        assertReleased();
        // The metadata retriever throws for the sound's path, so tapping it must fail with a toast
        // instead of opening playback.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(audio.getFilePath()), new IllegalArgumentException("damaged"));
        page(pager).findViewById(R.id.lrClick).performClick();
        assertEquals("a file it cannot read is refused", "Unable to play", ShadowToast.getTextOfLatestToast());
        drag(media, 200);
        until("back at the image", () -> pager.getCurrentItem() == at && page(pager) != null);

        // Double tap zooms the image, so the drags after it go to panning before paging.
        doubleTap(media);
        assertTrue(image.getCurrentZoom() > 1f);
        float x = translateX(image);
        drag(media, -60);
        assertEquals(at, pager.getCurrentItem());
        // The image matrix's x translation must move by the full 60 px drag, within 1 px, while
        // the pager stays put.
        assertEquals(x - 60, translateX(image), 1f);
        // Pans in 100 px steps, at most 10, until the image reaches its right edge; the pager must
        // not move during any step.
        for (int i = 0; i < 10 && image.canScrollHorizontally(1); i++) {
            drag(media, -100);
            assertEquals("a zoomed image pans to its edge first", at, pager.getCurrentItem());
        }
        assertFalse(image.canScrollHorizontally(1));
        // Only once the image can't scroll further right does the same drag page the pager.
        drag(media, -200);
        until("the pager pages at the edge", () -> pager.getCurrentItem() == at + 1);
    }

    /** Job 2: the grid from the pager's menu item and from its extras; a tapped image cell opens the pager there. */
    @Test
    public void gridFromMenuAndExtrasOpensPagerAtTappedCell() throws Exception {
        open();
        FileMediaActivity media = openPager(wide);
        // The grid item sits in the pager's menu; clicking it swaps the pager for the grid in the
        // same activity, and the title changes to match.
        media.findViewById(R.id.action_grid_view).performClick();
        GridView grid = grid(media);
        assertEquals(media.getString(R.string.ac_name_image_grid), media.getTitle().toString());
        // A sound cell shows its length and a PDF cell its type label.
        assertEquals("00:20", text(cell(grid, audio), R.id.txt_duration));
        assertReleased();
        assertEquals("PDF", text(cell(grid, pdf), R.id.txt_type));

        // Opens the grid straight from extras: a "gridview" flag and the peer's jid, with no
        // message to start from.
        FileMediaActivity byExtras = (FileMediaActivity) host.open(new Intent(host.app, FileMediaActivity.class)
                .putExtra("gridview", true).putExtra("jid", Peer.jid(FRIEND)));
        GridView grid2 = grid(byExtras);
        assertEquals(6, grid2.getAdapter().getCount());
        // Tapping the tall cell must open the pager on that image, again checked by the 300 px
        // width.
        cell(grid2, tall).performClick();
        until("the pager", () -> byExtras.findViewById(R.id.viewPager) != null);
        assertEquals(300, shownImage(pager(byExtras)).getDrawable().getIntrinsicWidth());
        assertEquals(byExtras.getString(R.string.ac_name_image_pager), byExtras.getTitle().toString());
    }

    /** Job 3: the audio dialog plays with its seek bar and remaining time, replays, keeps audio focus; dismissing stops it. */
    @Test
    public void audioDialogPlaysSeeksReplaysAndStops() throws Exception {
        open();
        FileMediaActivity media = openPager(wide);
        media.findViewById(R.id.action_grid_view).performClick();
        GridView grid = grid(media);
        // Tapping the sound cell shows the audio dialog; ShadowDialog returns the newest dialog,
        // which must be it.
        cell(grid, audio).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        SeekBar seek = dialog.findViewById(R.id.seekbar);
        TextView remaining = dialog.findViewById(R.id.tv_audio_duratn);
        View replay = dialog.findViewById(R.id.iv_replay);
        // The seek bar's max is the sound's length in ms, so progress is in ms.
        assertEquals(AUDIO_MS, seek.getMax());
        // The grid adapter itself asks for permanent audio focus and is the listener that gets
        // focus changes.
        ShadowAudioManager.AudioFocusRequest focus = shadowOf((AudioManager) media.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest();
        assertSame(grid.getAdapter(), focus.listener);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, focus.durationHint);
        // Remaining time counts down from 20 s; matching 10 to 19 s confirms it is shown and
        // ticking.
        until("the remaining time", () -> remaining.getText().toString().matches("0 min, 1\\d sec"));

        // The adapter's private player is read by reflection to check its playback position.
        MediaPlayer player = ReflectionHelpers.getField(grid.getAdapter(), "mediaPlayer");
        long t = SystemClock.uptimeMillis();
        // Touches the seek bar at 80 % of its track between the paddings, i.e. about 16000 ms;
        // waiting for at least 15000 ms allows for rounding.
        float x = seek.getPaddingLeft() + (seek.getWidth() - seek.getPaddingLeft() - seek.getPaddingRight()) * 0.8f;
        seek.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, seek.getHeight() / 2f, 0));
        seek.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, seek.getHeight() / 2f, 0));
        until("the seek", () -> player.getCurrentPosition() >= AUDIO_MS * 3 / 4);
        // At the end of the sound the replay icon becomes visible and clickable, and the seek bar
        // goes back to 0.
        until("the end of the sound", () -> replay.getVisibility() == View.VISIBLE && replay.isClickable());
        assertEquals(0, seek.getProgress());

        replay.performClick();
        assertEquals(View.INVISIBLE, replay.getVisibility());
        // A focus loss delivered to the adapter must stop playback, which the replay icon showing
        // again proves.
        focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals("losing audio focus stops it", View.VISIBLE, replay.getVisibility());
        replay.performClick();
        // Replaying creates a new player, so the field is read again rather than reusing player.
        MediaPlayer again = ReflectionHelpers.getField(grid.getAdapter(), "mediaPlayer");
        assertTrue(again.isPlaying());
        dialog.dismiss();
        // Dismissing the dialog must release the player (END state) and abandon focus with the
        // same adapter listener.
        until("dismissing stops the sound", () -> shadowOf(again).getState() == ShadowMediaPlayer.State.END);
        assertSame(grid.getAdapter(), shadowOf((AudioManager) media.getSystemService(Context.AUDIO_SERVICE)).getLastAbandonedAudioFocusListener());
    }

    /** Job 4: the video plays and its screen closes at the end; a file it cannot play shows the error dialog. */
    @Test
    public void videoPlaysClosesAtEndAndShowsErrors() throws Exception {
        open();
        // The video row's image opens the player activity on the video's file path.
        rowView(video, R.id.message_image).performClick();
        VideoPlayerActivity player = host.waitFor(VideoPlayerActivity.class, 10000);
        ShadowVideoView view = shadowOf((VideoView) player.findViewById(R.id.video_player));
        assertEquals(video.getFilePath(), view.getVideoPath());
        assertEquals(ShadowVideoView.START, view.getCurrentVideoState());
        // The VideoView decodes nothing here; calling its completion listener simulates the end of
        // playback, which must finish the player and return to the chat.
        view.getOnCompletionListener().onCompletion(null);
        assertTrue(player.isFinishing());
        until("back in the chat", () -> host.current == chat);

        rowView(video, R.id.message_image).performClick();
        VideoPlayerActivity broken = host.waitFor(VideoPlayerActivity.class, 10000);
        // Calling the error listener simulates a failure; returning true means the error is
        // handled, so VideoView shows no dialog of its own and the one found next is the player's.
        assertTrue("the player's own dialog instead of VideoView's",
                shadowOf((VideoView) broken.findViewById(R.id.video_player)).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertEquals("Can't play this file.", ((TextView) error.findViewById(android.R.id.message)).getText().toString());
    }

    /** Job 5: a PDF opens in the viewer stand-in; a text file goes out by ACTION_VIEW as a temp copy, cleared on leaving the chat. */
    @Test
    public void pdfOpensInViewerAndOtherFilesGoOutAsTempCopy() throws Exception {
        open();
        // PDF and other files open from the row's file layout, not from an image.
        rowView(pdf, R.id.layout_video).performClick();
        MuPDFActivity viewer = host.waitFor(MuPDFActivity.class, 10000);
        // The viewer must receive the stored file itself.
        assertEquals(new File(pdf.getFilePath()), viewer.getDocument());
        viewer.finish();
        until("back in the chat", () -> host.current == chat);

        // A text file has no viewer in the app; it is handed out as an ACTION_VIEW intent,
        // recorded by host.
        rowView(text, R.id.layout_video).performClick();
        until("the file handed out", () -> !host.handedOut.isEmpty());
        Intent out = host.handedOut.get(0);
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        // The intent points at a copy with the same content, not at the stored file.
        File copy = new File(out.getData().getPath());
        assertNotEquals(new File(text.getFilePath()), copy);
        assertEquals("hello", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
        // the outside viewer comes up over the chat
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(chat);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(chat);
        until("the temp copy is cleared", () -> !copy.exists());
        assertTrue(new File(text.getFilePath()).exists());
    }

    /** Job 6: the pager and the grid come back from their saved state (the fragments' arguments) and keep working. */
    @Test
    public void pagerAndGridComeBackFromSavedState() throws Exception {
        open();
        rowView(tall, R.id.message_image).performClick();
        // Takes the intent the tap started and builds the pager from it by hand, so comeBack can
        // destroy and rebuild it.
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        ActivityController<FileMediaActivity> first = Robolectric.buildActivity(FileMediaActivity.class, intent).setup();
        int at = pager(first.get()).getCurrentItem();

        // the process is killed while the screen is away: the service newInstance kept is gone
        ReflectionHelpers.setStaticField(ImageSliderFragment.class, "messageService", null);
        ActivityController<FileMediaActivity> back = comeBack(first, intent);
        ExtendedViewPager pager = pager(back.get());
        assertEquals(at, pager.getCurrentItem());
        assertEquals(300, shownImage(pager).getDrawable().getIntrinsicWidth());

        back.get().findViewById(R.id.action_grid_view).performClick();
        grid(back.get());
        // Rebuilt while the grid shows, the activity must come back as the grid, with all six
        // cells, and tapping the wide cell opens the pager on the 400 px image.
        ActivityController<FileMediaActivity> again = comeBack(back, intent);
        GridView grid = grid(again.get());
        assertEquals(6, grid.getAdapter().getCount());
        cell(grid, wide).performClick();
        until("the pager", () -> again.get().findViewById(R.id.viewPager) != null);
        assertEquals(400, shownImage(pager(again.get())).getDrawable().getIntrinsicWidth());
    }

    // ---- the chat and its media ----------------------------------------------------------------

    /** Logs in, stores the media in the chat with FRIEND and opens it from the home screen's conversations. */
    void open() throws Exception {
        // Logs in and lands on the home screen, whose service gives the account and conversation.
        host = LoginFixture.login(ME, "media081");
        StartConversationActivity home = (StartConversationActivity) host.current;
        QTMMessageService service = home.messageService;
        // Gets the conversation with FRIEND on the first account, creating it if needed.
        Conversation conversation = service.getOrCreateConversation(service.accounts.get(0), Jid.parse(Peer.jid(FRIEND)), false);
        wide = store(service, conversation, "wide.png", png(400, 300), Message.TYPE_IMAGE, Message.STATUS_RECEIVED);
        audio = store(service, conversation, "voice.wav", wav(AUDIO_MS), Message.TYPE_FILE, Message.STATUS_RECEIVED);
        // the length the device's decoder finds in it
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getFilePath()), new ShadowMediaPlayer.MediaInfo(AUDIO_MS, 0));
        // Records each player the app creates so assertReleased can check them.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // The tall image has status SEND, so the chat shows it as sent; the rest are received.
        tall = store(service, conversation, "tall.png", png(300, 400), Message.TYPE_IMAGE, Message.STATUS_SEND);
        // the host decodes no video: its VideoView's listeners stand for the end of playback and for an error
        video = store(service, conversation, "clip.mp4", new byte[]{0, 0, 0, 8, 'f', 't', 'y', 'p'}, Message.TYPE_FILE, Message.STATUS_RECEIVED);
        pdf = store(service, conversation, "doc.pdf", "%PDF-1.1\n%%EOF\n".getBytes(StandardCharsets.US_ASCII), Message.TYPE_FILE, Message.STATUS_RECEIVED);
        text = store(service, conversation, "note.txt", "hello".getBytes(StandardCharsets.UTF_8), Message.TYPE_FILE, Message.STATUS_RECEIVED);
        // Refreshes the service state so the home screen's list shows the new conversation and its
        // messages.
        service.refreshState();
        home.findViewById(R.id.tab_conversations).performClick();
        RecyclerView list = home.findViewById(R.id.conversations_list);
        until("the conversation's row", () -> list.getChildCount() > 0);
        View row = list.getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // A down and up 50 ms apart on the first row acts as a tap, opening the chat.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, row.getLeft() + 10, row.getTop() + 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, row.getLeft() + 10, row.getTop() + 10, 0));
        chat = host.waitFor(MessageConversationActivity.class, 10000);
        // The chat has loaded once all six stored messages are in its list.
        until("the media messages", () -> chat.messages.size() == 6);
    }

    /**
     * Writes the bytes as the app names files, files/Files/<millis>_<name>, then adds the message
     * to the conversation in memory and inserts it into the database so the chat finds it both
     * ways. The body is empty; the type, status and absolute path carry the media.
     */
    Message store(QTMMessageService service, Conversation conversation, String name, byte[] bytes, int type, int status) throws Exception {
        File dir = new File(service.getFilesDir(), "Files");
        // Creates the folder on the first call; later calls find it there.
        dir.mkdirs();
        File file = new File(dir, System.currentTimeMillis() + "_" + name);
        Files.write(file.toPath(), bytes);
        Message message = new Message(conversation, "");
        message.setType(type);
        message.setStatus(status);
        message.setFilePath(file.getAbsolutePath());
        conversation.add(message);
        service.databaseBackend.insertMessage(message);
        return message;
    }

    /**
     * A blank PNG of that size, so the shown image can be told apart by its intrinsic width.
     */
    static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** A silent 8 kHz 8-bit mono WAV of that length. */
    static byte[] wav(int millis) {
        // At 8000 one-byte samples per second a millisecond is 8 bytes, so 20000 ms gives 160000
        // data bytes after the 44-byte header.
        int n = millis * 8;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + n).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // Standard RIFF/WAVE header: chunk size 36 + n, PCM format 1, one channel, 8000 Hz, 8000
        // bytes per second, block align 1, 8 bits, then the data size n.
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(n);
        while (b.hasRemaining()) {
            // 128 is the midpoint of unsigned 8-bit PCM, i.e. silence.
            b.put((byte) 128);
        }
        return b.array();
    }

    /** The view with that id in the chat row of the message, scrolled into sight. */
    View rowView(Message message, int id) throws Exception {
        // Finds the message's position in the chat by uuid; the message must be among the chat's
        // messages, as the view holder is looked up at that position.
        int position = -1;
        for (int i = 0; i < chat.messages.size(); i++) {
            if (chat.messages.get(i).uuid.equals(message.uuid)) {
                position = i;
            }
        }
        RecyclerView rv = chat.findViewById(R.id.messages_view);
        // Scrolling only requests a position; the measure and layout below make the row's view
        // holder exist before it is looked up.
        rv.scrollToPosition(position);
        // the frame that lays the list out at that row
        rv.measure(View.MeasureSpec.makeMeasureSpec(rv.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(rv.getHeight(), View.MeasureSpec.EXACTLY));
        rv.layout(rv.getLeft(), rv.getTop(), rv.getRight(), rv.getBottom());
        return rv.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    FileMediaActivity openPager(Message image) throws Exception {
        rowView(image, R.id.message_image).performClick();
        return host.waitFor(FileMediaActivity.class, 10000);
    }

    /** Leaving (stopped, its state saved through a parcel) and coming back as a new activity from that state. */
    static ActivityController<FileMediaActivity> comeBack(ActivityController<FileMediaActivity> left, Intent intent) {
        Bundle state = new Bundle();
        // Follows the activity's life to destruction, saving its state between pause and stop.
        left.pause().saveInstanceState(state).stop().destroy();
        Parcel parcel = Parcel.obtain();
        // Writing the state to a parcel and reading it back marshals it as a killed process would,
        // so anything that doesn't survive parceling is lost; the activity's class loader lets its
        // parcelables be read back.
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle restored = parcel.readBundle(FileMediaActivity.class.getClassLoader());
        // Builds a new activity from the same intent, restored from that state.
        return Robolectric.buildActivity(FileMediaActivity.class, intent).setup(restored);
    }

    // ---- the media screens ---------------------------------------------------------------------

    ExtendedViewPager pager(FileMediaActivity media) throws Exception {
        // Waits until the pager exists, has an adapter and a settled page, so callers can read its
        // current item.
        until("the pager", () -> {
            ExtendedViewPager pager = media.findViewById(R.id.viewPager);
            return pager != null && pager.getAdapter() != null && page(pager) != null;
        });
        return media.findViewById(R.id.viewPager);
    }

    GridView grid(FileMediaActivity media) throws Exception {
        until("the grid", () -> {
            GridView grid = media.findViewById(R.id.grid_menus);
            // Ready only when every item has a laid-out child, so cell() can find any cell.
            return grid != null && grid.getAdapter() != null && grid.getChildCount() == grid.getAdapter().getCount();
        });
        return media.findViewById(R.id.grid_menus);
    }

    /** The grid cell of the message's file. */
    static View cell(GridView grid, Message message) {
        // Matches cells by file name, since FileMedia exposes the name; the adapter position is
        // then turned into a child index by subtracting the first visible position.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((FileMedia) grid.getAdapter().getItem(i)).name.equals(new File(message.getFilePath()).getName())) {
                return grid.getChildAt(i - grid.getFirstVisiblePosition());
            }
        }
        throw new AssertionError("no cell for " + message.getFilePath());
    }

    /** The page the pager shows now (null while it scrolls); a frame drawn (Robolectric draws none) moves its scroll on. */
    static View page(ExtendedViewPager pager) {
        // Advances the pager's scroller, as drawing a frame would; then the page whose left edge
        // equals scrollX is the settled one, and none matches mid-scroll.
        pager.computeScroll();
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }

    TouchImageView shownImage(ExtendedViewPager pager) throws Exception {
        // Waits for the shown page's image to have a drawable, since the bitmap loads after the
        // page appears.
        until("the image", () -> page(pager) != null && ((TouchImageView) page(pager).findViewById(R.id.img)).getDrawable() != null);
        return page(pager).findViewById(R.id.img);
    }

    /** Each player made so far (to read a sound's length) has been released. */
    void assertReleased() {
        // An empty list would pass the loop trivially, so at least one player must have been made.
        assertFalse(players.isEmpty());
        for (MediaPlayer player : players) {
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        }
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static float translateX(TouchImageView image) {
        // Reads the x translation from the image matrix's nine values; it tells how far a zoomed
        // image has panned.
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        return values[Matrix.MTRANS_X];
    }

    /** A finger drag across the middle of the screen by dx pixels. */
    static void drag(FileMediaActivity media, float dx) {
        View root = media.getWindow().getDecorView();
        // Starts a quarter of dx off centre so the drag runs across the middle; for dx = -200 it
        // goes from centre + 50 to centre - 150.
        float x = root.getWidth() / 2f - dx / 4, y = root.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 10 ms apart, then the up at 110 ms, give the pager and the image view a steady
        // drag to track.
        for (int i = 1; i <= 10; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 10, y, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x + dx, y, 0));
    }

    static void doubleTap(FileMediaActivity media) {
        View root = media.getWindow().getDecorView();
        float x = root.getWidth() / 2f, y = root.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Two quick taps at the centre, 100 ms apart, each held 30 ms, register as a double tap.
        for (long start : new long[]{t, t + 100}) {
            root.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, y, 0));
            root.dispatchTouchEvent(MotionEvent.obtain(start, start + 30, MotionEvent.ACTION_UP, x, y, 0));
        }
    }

    /** Runs the app until the condition holds (at most 15 s). */
    void until(String what, BooleanSupplier condition) throws Exception {
        // Checks, then runs the app 50 ms through host before checking again; the 15 s limit is
        // wall-clock time, not the app's clock.
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); host.run(50)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
        }
    }
}
