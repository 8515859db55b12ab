/*
 * Holds the frame layout root and the web view inside it, and returns that root from getRoot.
 */
package io.privonor.wave;

import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.viewbinding.ViewBinding;

public final class WebViewBinding implements ViewBinding { public final FrameLayout rootLayout; public final WebView webView;
    
    public WebViewBinding(FrameLayout rootLayout, WebView webView) { this.rootLayout = rootLayout; this.webView = webView;
    }
    
    @Override public View getRoot() { return rootLayout;
    }
}
