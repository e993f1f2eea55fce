/*
 * Settings row with four sharing buttons: one sends a recommendation through any app that can send
 * text, and three open the app's profile on social networks. Each network button first tries a URI
 * scheme handled by that network's own app. If starting that intent throws, it falls back to the
 * web page in a browser. All activities are started from the application context.
 */
package de.sylalix.sylalix.view.preference;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import de.sylalix.sylalix.App;
import de.sylalix.sylalix.R;

public class SocialPreference extends Preference implements View.OnClickListener {
    private ImageButton btnFacebook;
    private ImageButton btnTwitter;
    private ImageButton btnGoogle;
    private ImageButton btnMail;

    public SocialPreference (Context context) {
        super(context);
    }

    public SocialPreference (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SocialPreference (Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected void onBindView (View view) {
        super.onBindView(view);
        btnFacebook = (ImageButton) view.findViewById(R.id.social_facebook);
        // All four buttons share this one listener, which tells them apart by view id.
        btnFacebook.setOnClickListener(this);

        btnTwitter = (ImageButton) view.findViewById(R.id.social_twitter);
        btnTwitter.setOnClickListener(this);

        btnGoogle = (ImageButton) view.findViewById(R.id.social_google);
        btnGoogle.setOnClickListener(this);

        btnMail = (ImageButton) view.findViewById(R.id.social_mail);
        btnMail.setOnClickListener(this);
    }

    public void onClick (View v) {
        Intent intent;
        int id = v.getId();

        switch ( id ) {
            case R.id.social_mail:
                // ACTION_SEND with text/plain behind a chooser lets the user pick any app that can
                // send text, not only mail.
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "shakerapp, die Cocktail-App");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, "Diese App solltest Du Dir unbedingt anschauen: http://app.shakerapp.example/");
                // The application context is not an activity, so FLAG_ACTIVITY_NEW_TASK is
                // required to start an activity from it.
                App.getAppContext().startActivity(Intent.createChooser(intent, "Sende Email mit...").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;

            case R.id.social_twitter:
                try {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter:///user?screen_name=shakerapp")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Starting an intent that no installed app handles throws
                    // ActivityNotFoundException, and the catch then opens the web address instead.
                    App.getAppContext().startActivity(intent);
                } catch (Exception e) {
                    // No Twitter App, use the browser
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.twitter.com/shakerapp")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    App.getAppContext().startActivity(intent);
                }
                break;

            case R.id.social_facebook:
                try {
                    // Same pattern as above: the app-specific URI first, then the web page if no
                    // app takes it.
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/100000000000001")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    App.getAppContext().startActivity(intent);
                } catch (Exception e) {
                    // No Facebook App, use the browser
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/shakerapp")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    App.getAppContext().startActivity(intent);
                }
                break;

            case R.id.social_google:
                try {
                    // Same app-first, browser-second pattern as the other two networks.
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("gplus://plus.google.com/+ShakerApp")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    App.getAppContext().startActivity(intent);
                } catch (Exception e) {
                    // No Google Plus App, use the browser
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://plus.google.com/+ShakerApp")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    App.getAppContext().startActivity(intent);
                }
                break;
        }

    }

}
