/*
 * Displays a fixed web page in a WebView, with a progress bar showing until the page finishes
 * loading. The up/home action closes the screen.
 */
package com.selmerel.telas;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.selmerel.R;

public class TelaPrivacidade extends AppCompatActivity {

    private WebView browser;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tela_privacidade);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        browser = (WebView) findViewById(R.id.web_view);

        // Setting a WebViewClient keeps navigation inside this WebView. onPageFinished then swaps
        // the progress bar for the page.
        browser.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                browser.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Load errors are ignored.
            }
        });

        browser.loadUrl(getEndereco());
    }

    /**
     * Page shown by this screen; TelaLink shows the link it receives instead.
     */
    protected String getEndereco() {
        return "http://www.example-app.example/termos";
    }

    /**
     * Home returns through onBackPressed and is consumed; every other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
