/*
 * Hands a page to the system chooser as plain text and closes at once, so no screen of its own
 * stays behind.
 */
package com.brivevel.baocms.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/* shares a page (title, content, url) through the system share sheet */
public class ShareActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = getIntent();
		String title = i.getStringExtra("title");
		String content = i.getStringExtra("content");
		String url = i.getStringExtra("url");
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, title);
		// Without content the text is the url alone; content "Sale" with url "u" gives "Sale u".
		send.putExtra(Intent.EXTRA_TEXT, content == null ? url : content + " " + url);
		startActivity(Intent.createChooser(send, title));
		finish();
	}
}
