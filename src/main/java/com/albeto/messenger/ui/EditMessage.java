/*
 * Message input field that turns off the selection menu, long-click and suggestions, and reports
 * keyboard activity to a KeyboardListener. Enter without Shift and Tab without Alt or Ctrl go to
 * the listener first, and its return value decides whether the event is consumed. Each text change
 * re-arms a three-second timer that ends the typing state. Typing start, length changes and
 * clearing are reported as they happen.
 */
package com.albeto.messenger.ui;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

public class EditMessage extends EditText {
	
	public interface KeyboardListener {
		boolean onTabPressed(boolean repeated);
		boolean onEnterPressed();
		void onTypingStarted();
		void onTypingStopped();
		void onTextLengthChanged(int length);
		void onTextCleared();
	}

	private final class EmptyActionModeCallback implements ActionMode.Callback {
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			return false;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}
	}

	private static int instanceCount = 0;

	protected Handler handler = new Handler();
	private boolean typing = false;
	/**
	 * Runs 3000 ms after the last text change and reports a stop only if typing is still true.
	 */
	protected Runnable typingTimeout = new Runnable() {
		public void run() {
			if (typing && keyboardListener != null) {
				keyboardListener.onTypingStopped();
				typing = false;
			}
		}
	};
	/**
	 * True only right after a Tab the listener consumed. Any other key or text change clears it,
	 * so Tab, Tab calls onTabPressed(false) and then onTabPressed(true).
	 */
	private boolean completionPending = false;

	protected KeyboardListener keyboardListener;

	public EditMessage(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public EditMessage(Context context) {
		super(context);
		init();
	}
	
	@Override
	public Editable getText() {
		return super.getText();
	}

	private void init() {
		Log.d("EditMessage","init: EditMessage");
		// The callback returns false from onCreateActionMode, so no selection action mode ever
		// opens.
		setCustomSelectionActionModeCallback(new EmptyActionModeCallback());
		setLongClickable(false);
	}
	
	@Override
	public boolean isSuggestionsEnabled() {
		return false;
	}

	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		// Shift+Enter, or Enter the listener declines, falls through to default handling.
		if (keyCode == KeyEvent.KEYCODE_ENTER && !event.isShiftPressed()) {
			completionPending = false;
			if (keyboardListener != null && keyboardListener.onEnterPressed()) {
				return true;
			}
		} else if (keyCode == KeyEvent.KEYCODE_TAB && !event.isAltPressed() && !event.isCtrlPressed()) {
			if (keyboardListener != null && keyboardListener.onTabPressed(completionPending)) {
				completionPending = true;
				return true;
			}
		} else {
			completionPending = false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		completionPending = false;
		// Nothing is reported, and no timer is set, until a listener is attached.
		if (this.handler != null && this.keyboardListener != null) {
			// Removing before posting means the stop fires 3 s after the last change, not the
			// first.
			handler.removeCallbacks(typingTimeout);
			handler.postDelayed(typingTimeout, 3000);
			
			int length = text.toString().length();
			keyboardListener.onTextLengthChanged(length);

			// For example, typing "a" reports a start. Deleting it gives length 0, which sets
			// typing false and reports a clear, so the pending timeout then reports nothing.
			if (!this.typing && length > 0) {
				this.typing = true;
				keyboardListener.onTypingStarted();
			} else if (length == 0) {
				typing = false;
				keyboardListener.onTextCleared();
			}
		}
	}

	public void setCustomSelectionActionModeCallback(ActionMode.Callback actionModeCallback) {
		super.setCustomSelectionActionModeCallback(actionModeCallback);
	}

	public void setKeyboardListener(KeyboardListener listener) {
		this.keyboardListener = listener;
		// A new listener begins with typing false, so its first non-empty change reports a start.
		if (listener != null) {
			typing = false;
		}
	}
}
