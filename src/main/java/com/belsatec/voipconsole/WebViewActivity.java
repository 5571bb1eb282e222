/*
 * Hosts a WebView that shows either a web address or a page from the help folder in the app's
 * files directory, with Back stepping through page history. onCreate sets the layout and adds the
 * fragment holding the WebView. onPostCreate then configures the WebView and loads the start page,
 * taken from the "page" extra or defaulting to index.htm. The page-finished callback shows the
 * menu's back action only away from the start page, and the back key and the menu's back action
 * share onBackPressed.
 */
package com.belsatec.voipconsole;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * An activity containing a WebView
 */
public class WebViewActivity extends BackActivity {
    private Menu optionsMenu = null;
    /**
     * Replaced by the intent's "page" extra when present, and matched against URL endings to tell
     * whether the start page is showing.
     */
    private String startPage = "index.htm";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (RestarterActivity.restart)
            return;

        setContentView(R.layout.activity_web_view);
        // On recreation the fragment manager restores the fragment itself, so it is only added on
        // a fresh start.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }
    }

    private void showBack(boolean show) {
        // The menu may not exist yet when a page finishes loading; the call does nothing then.
        if (optionsMenu == null)
            return;
        MenuItem action = optionsMenu.findItem(R.id.action_back);
        if (action != null)
            action.setVisible(show);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        WebView webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setAllowFileAccess(true);
        webView.setWebViewClient(new VoipWebViewClient());
        Intent intent = getIntent();
        if (intent.hasExtra("page"))
            startPage = intent.getStringExtra("page");

        // A page starting with http, which includes https, is loaded as given; any other name,
        // such as index.htm, is loaded from the help folder under the files directory.
        if (startPage.startsWith("http")) {
            webView.loadUrl(startPage);
        } else {
            String path = "file:///" + OS.appContext.getFilesDir().getAbsolutePath() + "/help/";
            webView.loadUrl(path + startPage);
        }
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.web_view, menu);
        optionsMenu = menu;

        return true;
    }

    @Override
    public void onBackPressed() {
        WebView webView = (WebView) findViewById(R.id.webView);
        String url = webView == null ? null : webView.getUrl();
        // Back leaves the activity on the start page or when there is no web history; otherwise it
        // steps back through the web history.
        if (url == null || url.endsWith(startPage) || !webView.canGoBack())
            super.onBackPressed();
        else
            webView.goBack();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // The home button leaves at once without using web history, while the back action
            // steps through history like the back key.
            super.onBackPressed();
        } else if (id == R.id.action_back) {
            onBackPressed();
        }
        // True is returned for every item, selected or not.
        return true;
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_web_view, container, false);
        }
    }

    class VoipWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // The back action is hidden on the start page and shown elsewhere; any URL that ends
            // with the start page name counts as the start page.
            showBack(!url.endsWith(startPage));
            super.onPageFinished(view, url);
        }
    }
}
