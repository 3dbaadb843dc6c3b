/*
 * Full-screen single-text editor driven by intent extras: "InputText" sets the starting text,
 * "InputTitle" the title, and "InputMaxLength" the character limit, with a default of 50. Accept
 * returns RESULT_OK with the current text in the "InputText" extra, and close returns
 * RESULT_CANCELED with no data. A live counter shows the current length against the limit.
 */
package com.calnetix.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.calnetix.R;
import com.calnetix.utility.AndroidBug5497Workaround;
import com.calnetix.utility.FontManager;

public class InputTextActivity extends BaseActivity {

	/**
	 * Request code callers can pass to startActivityForResult when opening this screen.
	 */
	public final static int REQUEST_CODE_INPUT_TEXT = 1337;

	private int maxLength;
	private String enteredText;
	private String titleText;

	private TextView tvTitle;
	private TextView tvCounter;
	private ImageButton btnClose;
	private ImageButton btnAccept;
	private EditText etInput;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.input_text_activity);

		bindExtras();
		setupViews();

		AndroidBug5497Workaround.assistActivity(this);
	}

	/**
	 * Must run before setupViews, which reads maxLength, enteredText and titleText; missing
	 * strings become empty so the views never receive null.
	 */
	private void bindExtras() {

		Bundle extras = getIntent().getExtras();

		if (extras != null) {

			// 50 is used when the extra is absent, the same limit as when there are no extras at
			// all.
			maxLength = extras.getInt("InputMaxLength", 50);
			enteredText = extras.getString("InputText");
			titleText = extras.getString("InputTitle");

			if (enteredText == null)
				enteredText = "";

			if (titleText == null)
				titleText = "";
		} else {

			maxLength = 50;
			enteredText = "";
			titleText = "";
		}
	}

	private void setupViews() {

		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(titleText);
		tvTitle.setTypeface(FontManager.getInstance(this).getLunchboxBold());

		btnClose = (ImageButton) findViewById(R.id.btnClose);
		btnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				setResult(RESULT_CANCELED);

				finish();
			}
		});

		btnAccept = (ImageButton) findViewById(R.id.btnAccept);
		btnAccept.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent data = new Intent();
				data.putExtra("InputText", etInput.getText().toString());
				setResult(RESULT_OK, data);

				finish();
			}
		});

		tvCounter = (TextView) findViewById(R.id.tvCounter);
		tvCounter.setTypeface(FontManager.getInstance(this).getLunchboxBold());

		etInput = (EditText) findViewById(R.id.etInput);
		etInput.setText(enteredText);
		// Places the cursor after the preloaded text, so typing continues at the end.
		etInput.setSelection(etInput.getText().length());
		etInput.setMovementMethod(new ScrollingMovementMethod());
		etInput.setTypeface(FontManager.getInstance(this).getLunchboxNormal());
		// The watcher is attached after the initial setText, so the counter is set once explicitly
		// at the end of setupViews.
		etInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				updateCounter();
			}
		});
		// LengthFilter stops edits from growing the text past maxLength; input beyond the limit is
		// cut off rather than rejected.
		etInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });

		updateCounter();
	}

	private void updateCounter() {

		// Guard makes the call a no-op if the counter or the input field is not yet bound.
		if (tvCounter != null && etInput != null) {

			tvCounter.setText(etInput.length() + "/" + maxLength);

			// The counter turns red only when the length equals the limit exactly; for example,
			// 50/50 is red and 49/50 is green.
			if (etInput.length() == maxLength) {

				tvCounter.setTextColor(getResources().getColor(R.color.red));
			} else {

				tvCounter.setTextColor(getResources().getColor(R.color.green));
			}
		}
	}
}
