package de.bravotix.util;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

/**
 * Link span drawn without underline.
 */
public class URLSpanNoUnderline extends URLSpan {

	public URLSpanNoUnderline(String url) {
		super(url);
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		super.updateDrawState(ds);
		ds.setUnderlineText(false);
	}

	/**
	 * Shows the address in the text view as a clickable link to it.
	 */
	public static void createLink(TextView textView, String url) {
		SpannableString text = new SpannableString(url);
		text.setSpan(new URLSpanNoUnderline(url), 0, url.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		textView.setText(text);
		textView.setMovementMethod(LinkMovementMethod.getInstance());
	}
}
