// Host helper for Robolectric (Robolectric's WebView runs no page): a WebView shadow that keeps
// every URL given to loadUrl, in order, where ShadowWebView keeps only the last. See README.
package standin;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    public final List<String> loaded = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    @Override
    protected void loadUrl(String url) {
        loaded.add(url);
        super.loadUrl(url);
    }
}
