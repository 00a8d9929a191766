/*
 * Controls navigation and page lifecycle for the game WebView. Main-frame loads must pass
 * isTrustedUri. When a page starts, its state and the LAN host session are cleared. When it
 * finishes, the lanToken is injected only into pages that isTrustedUri accepts, which are the only
 * pages that can pass the bridges' origin check.
 */
package unnamed;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.kingalex.kingpong.MainActivity;

import org.json.JSONObject;

public final class KingPongWebViewClient extends WebViewClient {
    public final MainActivity activity;
    public KingPongWebViewClient(MainActivity owner) { activity = owner; }
    /**
     * Returning true cancels a load. Sub-frame requests pass only for one fixed URL, compared as
     * an exact string.
     */
    @Override public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { Uri uri=request.getUrl(); return !(request.isForMainFrame()?MainActivity.isTrustedUri(uri):"https://signaling.example/v1/native-bridge".equals(uri.toString())); }
    /**
     * This older string overload checks every URL as a main-frame load; a null URL is passed on to
     * isTrustedUri as null.
     */
    @Override public final boolean shouldOverrideUrlLoading(WebView view,String url) { return !MainActivity.isTrustedUri(url==null?null:Uri.parse(url)); }
    @Override public final void onPageStarted(WebView view, String url, Bitmap icon) {
        activity.resetPageState();
        activity.pageTrusted=false;
        // The old page's session is closed and pageTrusted stays false until onPageFinished
        // decides, so nothing from the previous page carries over.
        LanDiscovery lan=activity.lanDiscovery; if(lan!=null) lan.resetSession(); activity.currentPageData=null;
    }
    /**
     * JSONObject.quote turns the token into a quoted, escaped script string. The token is set
     * before onPageReady and updatePageState run.
     */
    @Override public final void onPageFinished(WebView v,String url){boolean trusted=MainActivity.isTrustedUri(url==null?null:Uri.parse(url));activity.pageTrusted=trusted;if(trusted) v.evaluateJavascript("window.KingPongLanToken="+JSONObject.quote(activity.lanToken)+";",null);activity.onPageReady(); activity.updatePageState();
    }
}
