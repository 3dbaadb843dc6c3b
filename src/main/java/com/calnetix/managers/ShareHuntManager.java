package com.calnetix.managers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;

import com.calnetix.R;

public class ShareHuntManager {

	private Context context;

	public ShareHuntManager(Context context) {
		this.context = context;
	}

	/**
	 * Share via SMS hunt of given id
	 * 
	 * @param huntId
	 *            Hunt id of hunt which needs to be shared
	 */
	public void shareViaSms(String huntId) {
		// The share link is inserted into the sms_body template, and that result is inserted into
		// the share_body template.
		String linkForHunt = getUrlForHuntId(huntId);
		String content = String.format(
				context.getResources().getString(R.string.share_body),
				String.format(
						context.getResources().getString(R.string.sms_body),
						linkForHunt));

		// The smsto: scheme with no number lets the user pick the recipient in the messaging app.
		Uri uri = Uri.parse("smsto:");
		Intent it = new Intent(Intent.ACTION_SENDTO, uri);
		it.putExtra("sms_body", content);
		context.startActivity(it);

	}

	/**
	 * Uses the SMS body template but sends plain text through a chooser, so any app that handles
	 * text can receive it.
	 */
	public void shareViaAnything(String huntId) {
		String linkForHunt = getUrlForHuntId(huntId);
		String content = String.format(
				context.getResources().getString(R.string.share_body),
				String.format(
						context.getResources().getString(R.string.sms_body),
						linkForHunt));

		final Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent
				.putExtra(android.content.Intent.EXTRA_SUBJECT, "HuntApp");
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, content);
		emailIntent.setType("text/plain");
		context.startActivity(Intent.createChooser(emailIntent,
				TranslationManager.getInstance().getTranslation("ShareTitle")
						+ "..."));
	}

	/**
	 * Share via e-mail hunt of given id
	 * 
	 * @param huntId
	 *            Hunt id of hunt which needs to be shared
	 */
	public void shareViaEmail(String huntId) {
		// Null or blank ids produce no share at all.
		if (huntId != null && huntId.trim().length() > 0) {
			String linkForHunt = getUrlForHuntId(huntId);
			String content = String.format(
					context.getResources().getString(R.string.share_body),
					String.format(context.getResources().getString(
							R.string.email_body), linkForHunt));

			final Intent emailIntent = new Intent(Intent.ACTION_SEND);
			// Needed when the context is not an Activity. Without it, starting an activity from a
			// non-Activity context throws.
			emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			emailIntent.setType("text/html");
			emailIntent.putExtra(
					android.content.Intent.EXTRA_SUBJECT,
					context.getResources().getString(R.string.email_subject));
			// The email body is HTML, so it is converted to styled text to keep links and
			// formatting in mail apps.
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
					Html.fromHtml(content));
			Intent chooser = Intent.createChooser(emailIntent, context
					.getResources().getString(R.string.eMailChooserTxt));
			chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(chooser);
		}
	}

	/**
	 * Get url representation of hunt id
	 * 
	 * @param huntId
	 *            Id for which link should be prepared
	 * @return String representing url for given hunt id
	 */
	private String getUrlForHuntId(String huntId) {
		// The id is inserted without URL encoding, so it should contain only characters that are
		// valid in a query string.
		return String.format("http://share-site.example/share.php?huntid=%s", huntId);
	}
}
