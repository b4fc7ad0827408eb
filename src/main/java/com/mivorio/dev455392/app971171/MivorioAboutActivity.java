package com.mivorio.dev455392.app971171;

import android.content.ActivityNotFoundException;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

public class MivorioAboutActivity extends AppCompatActivity {
	protected Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setStatusBarColor needs API 21, and the window must draw the system bar backgrounds for
		// the color to show.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			final Window w = getWindow();
			w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			w.setStatusBarColor(ThemeAttrs.resolveColor(this, R.attr.colorPrimaryDark));
		}
		setContentView(R.layout.about_layout);

		toolbar = (Toolbar)findViewById(R.id.toolbar);
		// Without a toolbar the support action bar can be null, which the check below guards.
		if (toolbar != null)
		{
			setSupportActionBar(toolbar);
		}
		else
		{
			Log.e("MivorioAboutActivity", "Could not find toolbar in layout.");
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
		}

		TextView txtVersion = (TextView)findViewById(R.id.app_version);
		if (txtVersion != null) {
			// Html.fromHtml renders any markup in the formatted version string.
			txtVersion.setText(Html.fromHtml(
				getString(R.string.about_dialog_app_version, VersionInfo.getVersionName(this))));
		}

		TextView txtDeveloper = (TextView)findViewById(R.id.app_developer);
		if (txtDeveloper != null) {
			// LinkMovementMethod is what makes the anchor in the HTML clickable; without it, the
			// link shows as plain text.
			txtDeveloper.setMovementMethod(LinkMovementMethod.getInstance());
			txtDeveloper.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by,
				"<b><a href=\"https://developer.example/profile\">Sample Developer</a></b>")));
			txtDeveloper.setVisibility(View.VISIBLE);
		}

		TextView txtBundle = (TextView)findViewById(R.id.build_version);
		if (txtBundle != null) {
			txtBundle.setText(
				getString(R.string.about_dialog_build_version, "5.1.2/476"));
		}
		TextView txtCopyright = (TextView)findViewById(R.id.copyright);
		if (txtCopyright != null) {
			txtCopyright.setText(getString(R.string.about_dialog_copyright, "2019"));
		}

		View txtAnalyticsNotice = findViewById(R.id.analytics_notice);
		if (txtAnalyticsNotice != null) {
			// Visibility reflects the analytics setting only at creation; later changes take
			// effect the next time the screen is created.
			txtAnalyticsNotice.setVisibility(AnalyticsConfig.isEnabled() ? View.VISIBLE : View.GONE);
		}

		// One listener is shared by the logo and the banner. If no activity can handle the link,
		// the resulting ActivityNotFoundException is turned into a short toast instead of a crash.
		final View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					ExternalLinks.openUrl(v.getContext(),
						"http://www.mivorio.com/?" +
							"utm_source=about&utm_medium=app&utm_campaign=mivorio_app");
				} catch (ActivityNotFoundException ex) {
					Toast.makeText(v.getContext(), R.string.error_loading_url,
						Toast.LENGTH_SHORT).show();
				}
			}
		};

		View viewMivorioSeparator = findViewById(R.id.about_separator);
		if (viewMivorioSeparator != null) {
			viewMivorioSeparator.setVisibility(View.VISIBLE);
		}
		TextView txtMivorio = (TextView) findViewById(R.id.about_mivorio);
		if (txtMivorio != null) {
			txtMivorio.setMovementMethod(LinkMovementMethod.getInstance());
			txtMivorio.setText(Html.fromHtml(getString(R.string.about_dialog_mivorio_blurb,
				"<b><a href=\"https://developer.example/profile\">Mivorio</a></b>")));
		}

		View logoMivorio = findViewById(R.id.mivorio_logo);
		if (logoMivorio != null) {
			logoMivorio.setOnClickListener(clickListener);
		}
		View bannerMivorio = findViewById(R.id.mivorio_banner);
		if (bannerMivorio != null) {
			bannerMivorio.setOnClickListener(clickListener);
		}

		TextView txtCustom = (TextView)findViewById(R.id.custom_text);
		// GONE also removes the view's space from the layout.
		if (txtCustom != null) txtCustom.setVisibility(View.GONE);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();

		new StringBuilder("About ").append(getString(R.string.app_name));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home id is the up arrow enabled above; finishing returns to the previous screen, and
		// the item is still passed to super.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
