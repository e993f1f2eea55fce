/*
 * Shows HTML in a WebView, loaded either from the "data" extra as a string or from the "url"
 * extra. Taps on bundled asset links open a new instance of this activity, and any other link goes
 * to an ACTION_VIEW intent, so this WebView never navigates itself. The title follows each loaded
 * page, and the up arrow closes the activity.
 */
package de.sylalix.sylalix;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import de.sylalix.sylalix.helper.ImageHelper;

public class WebviewActivity extends AppCompatActivity
{
    /**
     * Lets the anonymous WebViewClient below reach the activity, since this inside it means the
     * client.
     */
    private final WebviewActivity activity = this;

    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        Drawable icon = ContextCompat.getDrawable(App.getAppContext(), R.drawable.icon_back);
        icon = ImageHelper.colorTint(icon, R.color.main_tint);
        if(icon != null)
            getSupportActionBar().setHomeAsUpIndicator(icon);

        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            webView = (WebView) findViewById(R.id.content_webView);
            if (extras.containsKey("data"))
            {
                String data = extras.getString("data");
                // The asset base URL makes relative links and images in the string resolve to
                // bundled assets, so those links pass the prefix check in
                // shouldOverrideUrlLoading.
                webView.loadDataWithBaseURL ("file:///android_asset/", data, "text/html", "UTF-8", null);
            }
            if (extras.containsKey("url"))
            {
                String url = extras.getString("url");
                webView.loadUrl (url);
            }
            webView.setWebViewClient (new WebViewClient ()
            {
                @Override
                public void onPageFinished (WebView view, String url)
                {
                    activity.setTitle (view.getTitle());
                }

                @Override
                public boolean shouldOverrideUrlLoading (WebView view, String url)
                {
                    // Asset pages stack as new activities, so the back key returns to the previous
                    // page.
                    if (url.startsWith ("file:///android_asset/"))
                    {
                        Intent intent = new Intent (activity, WebviewActivity.class);
                        intent.putExtra ("url", url);
                        startActivity (intent);
                        // Returning true in both branches stops the WebView from loading the link
                        // itself.
                        return true;
                    }
                    else
                    {
                        Intent intent = new Intent (Intent.ACTION_VIEW, Uri.parse (url));
                        startActivity (intent);
                        return true;
                    }
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        switch (item.getItemId()) {
            // Sent by the up arrow enabled in onCreate.
            case android.R.id.home:
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
