/*
 * Keeps native views in a frame layout placed just below the web view in the same parent, each
 * over the rectangle of the page element it names. Rectangles arrive as JSON in CSS pixels, are
 * scaled to device pixels and stored by id, and each delivery moves every registered view. A view
 * added later is placed at once if its element is already known. Views are keyed by index id, so
 * adding an id again replaces the old view.
 */
package com.prideren.nativelayoutlib;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the native views of a page, behind its web view (which a page with native views makes
 * transparent), each over the rectangle of its page element.
 */
public class NativeLayout extends FrameLayout {

    public boolean stopFlag;
    public boolean needUpdatePosition;

    private final Map<String, INativeView> nativeViews = new LinkedHashMap<>();
    private final Map<String, int[]> elements = new LinkedHashMap<>();

    public NativeLayout(WebView webView, AppCompatActivity activity) {
        super(activity);
        ViewGroup parent = (ViewGroup) webView.getParent();
        if (parent != null) {
            // Inserting at the web view's own index moves the web view up one, so this layout
            // draws beneath it; a web view without a parent leaves the layout unattached.
            parent.addView(this, parent.indexOfChild(webView), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * The page's elements: {"domId": {"left", "top", "width", "height"}}, in CSS pixels.
     */
    public void putHTMLElements(JSONObject elementsJson) throws JSONException {
        float density = getResources().getDisplayMetrics().density;
        java.util.Iterator<String> ids = elementsJson.keys();
        while (ids.hasNext()) {
            String domId = ids.next();
            JSONObject rect = elementsJson.getJSONObject(domId);
            // Example: at density 2.5, a left of 10 becomes Math.round(25.0) = 25 px. A missing
            // field throws JSONException, which keeps the ids stored before it but moves no views.
            elements.put(domId, new int[]{Math.round(rect.getInt("left") * density), Math.round(rect.getInt("top") * density),
                    Math.round(rect.getInt("width") * density), Math.round(rect.getInt("height") * density)});
        }
        for (INativeView view : nativeViews.values()) place(view);
        needUpdatePosition = false;
    }

    /**
     * Adds the view above those of a lower depth.
     */
    public void addNativeView(AbsNativeView nativeView) {
        removeNativeView(nativeView.viewIndexId);
        nativeViews.put(nativeView.viewIndexId, nativeView);
        int index = 0;
        for (INativeView view : nativeViews.values()) {
            // Counts the other views whose depth is at or below the new one, so among equal depths
            // the newest is drawn on top. Example: depths 1, 2 and 3 with a new view of depth 2
            // give index 2.
            if (view != nativeView && ((AbsNativeView) view).depth <= nativeView.depth) index++;
        }
        addView(nativeView.getView(), Math.min(index, getChildCount()));
        place(nativeView);
    }

    private void place(INativeView view) {
        AbsNativeView nativeView = (AbsNativeView) view;
        int[] rect = elements.get(nativeView.domId);
        // A view whose element has no rectangle yet keeps its current layout until one arrives.
        if (rect != null) nativeView.place(rect[0], rect[1], rect[2], rect[3]);
    }

    public Collection<INativeView> allNativeViews() {
        return nativeViews.values();
    }

    public INativeView findNativeView(String viewIndexId) {
        return nativeViews.get(viewIndexId);
    }

    public void removeNativeView(String viewIndexId) {
        INativeView view = nativeViews.remove(viewIndexId);
        if (view != null) removeView(view.getView());
    }
}
