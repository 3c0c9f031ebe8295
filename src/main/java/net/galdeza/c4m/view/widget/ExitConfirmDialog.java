/*
 * Builds a two-button confirmation dialog from a layout resource. The Builder collects title,
 * message, button texts and listeners, and create() applies them to a new dialog through build,
 * which subclasses reuse with their own theme and layout. Setters resolve resource ids into text
 * at once through the builder's context.
 */
package net.galdeza.c4m.view.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import net.galdeza.c4m.R;

/**
 * 退出确认对话框。Builder依次设定标题、内容和按钮，create()生成对话框。
 */
public class ExitConfirmDialog extends Dialog {

	public ExitConfirmDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * A button whose listener is not set is hidden. LastReadDialog.Builder extends this one with
	 * its own style and layout.
	 */
	public static class Builder {
		protected Context context;
		/** 样式。 */
		protected int theme;
		/** 布局。 */
		protected int layout;

		protected CharSequence title;
		protected CharSequence message;

		private CharSequence positiveButtonText;
		private CharSequence negativeButtonText;
		private DialogInterface.OnClickListener positiveButtonClickListener;
		private DialogInterface.OnClickListener negativeButtonClickListener;

		public Builder(Context context) {
			// The public constructor fixes the exit dialog's style and layout; subclasses pass
			// their own through the protected one.
			this(context, R.style.ThemeExitConfirmDialog,
					R.layout.dialog_exit_confirm);
		}

		protected Builder(Context context, int theme, int layout) {
			this.context = context;
			this.theme = theme;
			this.layout = layout;
		}

		public void setTitle(int title) {
			this.title = context.getText(title);
		}

		public void setMessage(int message) {
			this.message = context.getText(message);
		}

		public void setPositiveButton(int text,
				DialogInterface.OnClickListener listener) {
			this.positiveButtonText = context.getText(text);
			this.positiveButtonClickListener = listener;
		}

		public void setNegativeButton(int text,
				DialogInterface.OnClickListener listener) {
			this.negativeButtonText = context.getText(text);
			this.negativeButtonClickListener = listener;
		}

		public Dialog create() {
			// A new dialog is built on every call, so one Builder can produce several dialogs with
			// the same settings.
			return build(new ExitConfirmDialog(context, theme));
		}

		/**
		 * 载入布局，填入标题、内容和按钮。
		 */
		protected Dialog build(Dialog dialog) {
			// The view lookups below depend on this layout being set first, and the layout must
			// define title, message, positiveButton and negativeButton as TextViews for the casts
			// to succeed.
			dialog.setContentView(layout);
			((TextView) dialog.findViewById(R.id.title)).setText(title);
			((TextView) dialog.findViewById(R.id.message)).setText(message);
			bindButton(dialog, R.id.positiveButton, positiveButtonText,
					positiveButtonClickListener, DialogInterface.BUTTON_POSITIVE);
			bindButton(dialog, R.id.negativeButton, negativeButtonText,
					negativeButtonClickListener, DialogInterface.BUTTON_NEGATIVE);
			return dialog;
		}

		/**
		 * 设定按钮文字与点击事件，未设定事件的按钮隐藏。
		 */
		protected void bindButton(final Dialog dialog, int id,
				CharSequence text,
				final DialogInterface.OnClickListener listener, final int which) {
			TextView button = (TextView) dialog.findViewById(id);
			// A button with text but no listener is hidden as well, so setting text alone never
			// shows it.
			if (listener == null) {
				button.setVisibility(View.GONE);
				return;
			}
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The click does not dismiss the dialog by itself; the listener decides that,
					// and which lets one listener tell the buttons apart.
					listener.onClick(dialog, which);
				}
			});
		}
	}
}
