/*
 * Extends the exit dialog builder with plain-string title and message and a third, neutral button,
 * built with its own theme and layout.
 */
package net.galdeza.c4m.view.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import net.galdeza.c4m.R;

/**
 * 上次阅读记录对话框：继续阅读、章节列表或取消。
 */
public class LastReadDialog extends Dialog {

	public LastReadDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * Same as ExitConfirmDialog.Builder, with text titles and a third, neutral button.
	 */
	public static class Builder extends ExitConfirmDialog.Builder {
		private CharSequence neutralButtonText;
		private DialogInterface.OnClickListener neutralButtonClickListener;

		public Builder(Context context) {
			super(context, R.style.ThemeLastReadDialog, R.layout.dialog_last_read);
		}

		/**
		 * These overloads take ready strings, such as a comic's name, where the inherited setters
		 * take resource ids; both fill the same fields that build shows.
		 */
		public void setTitle(String title) {
			this.title = title;
		}

		public void setMessage(String message) {
			this.message = message;
		}

		public void setNeutralButton(int text,
				DialogInterface.OnClickListener listener) {
			this.neutralButtonText = context.getText(text);
			this.neutralButtonClickListener = listener;
		}

		@Override
		public Dialog create() {
			Dialog dialog = build(new LastReadDialog(context, theme));
			// The neutral button is bound after build, so this layout must also define
			// neutralButton; without a neutral listener it is hidden like the others.
			bindButton(dialog, R.id.neutralButton, neutralButtonText,
					neutralButtonClickListener, DialogInterface.BUTTON_NEUTRAL);
			return dialog;
		}
	}
}
