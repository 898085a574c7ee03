/*
 * Scrolls a sequence of single-line texts from right to left across a frame layout, like a news
 * ticker. The texts come from the resource's extras, either as plain strings or as items fetched
 * from RSS feeds. A background thread started by analyzeList fills a shared synchronized list, and
 * getNextText on the main thread removes the first entry, wraps it in a TextView and adds it to
 * the layout. Each view starts an AnimationTicker once it is laid out; the animation requests the
 * following text when enough gap has opened, and removes its own view after it has crossed the
 * screen. play starts the chain, and stop or cleanView halt it through the runNext flag and empty
 * the list.
 */
package es.garriren.netip.components.player;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.TextView;

import es.garriren.netip.controllers.AndroidController;
import es.garriren.netip.entities.events.Resource;
import es.garriren.netip.managers.FontManager;
import es.garriren.netip.utils.ActionLauncher;
import es.garriren.netip.utils.Internet;
import es.garriren.netip.utils.Logger;
import es.garriren.netip.utils.Utilities;
import es.garriren.netip.utils.rss_parsers.NetipXmlParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Class that manages the contents of type text and text extraction of RSS
 *
 */
@SuppressWarnings("WeakerAccess")
class PlayerText extends PlayerResource {

    /**
     * Keys read from the resource's properties; absent or unparsable numeric values fall back to
     * the defaults given in loadData.
     */
    private final String PROPERTY_COLOR_TEXT = "text_color";
    private final String PROPERTY_COLOR_BG = "background_color";
    private final String PROPERTY_FONT_NAME = "font_name";
    private final String PROPERTY_FONT_SIZE = "font_size";
    private final String PROPERTY_VELOCITY = "velocity";
    private final String PROPERTY_STEP = "step";
    private final String PROPERTY_SEPARATION = "separation";
    /**
     * Keys and type values read from each resource extra; only the RSS type is handled
     * differently, and every other type is shown as written.
     */
    private final String EXTRA_TYPE = "type";
    private final String EXTRA_CONTENT = "content";
    private final String TYPE_TEXT = "text";
    private final String TYPE_RSS = "rss";
    private final String TYPE_TWITTER = "twitter";

    // Property values
    private String propertyColorText;
    private String propertyBackground;
    private Typeface propertyFontName;
    /**
     * Holds a fraction of the view height when read, then updateFont overwrites it with the pixel
     * size that fits that fraction.
     */
    private float propertyFontSize;
    /**
     * Milliseconds per step, paired with propertyStep in pixels; together they fix the scroll
     * speed at step / velocity pixels per millisecond, so the defaults give 5 / 20 = 0.25 px/ms.
     */
    private long propertyVelocity;
    private int propertyStep;
    /**
     * Gap in pixels that must open between a text's right edge and the container's right edge
     * before the next text is requested.
     */
    private int propertySeparation;

    // Filled by the analyzing thread while the main thread takes texts from it.
    private final List<String> list = Collections.synchronizedList(new ArrayList<>());

    /**
     * True while a refill thread runs, so analyzeList never starts a second one.
     */
    private volatile boolean analyzing = false;
    /**
     * True while the ticker should keep chaining texts; cleanView clears it so that a refill
     * thread finishing later does not call getNextText.
     */
    private volatile boolean runNext = false;

    /**
     * Scratch objects for measuring text, shared by updateFont and getNextText.
     */
    private final Paint paint = new Paint();
    private final Rect bounds = new Rect();

    /**
     * Constructor
     */
    PlayerText() {
        super();
    }

    @Override
    void loadData(int w, int h, Resource resource, boolean synchro) {
        super.loadData(w, h, resource, synchro);

        // Save properties
        analyzeList();
        propertyColorText = this.resource.getProperty(PROPERTY_COLOR_TEXT, "000");
        propertyBackground = this.resource.getProperty(PROPERTY_COLOR_BG, "fff");
        propertyVelocity = getLongProperty(PROPERTY_VELOCITY, 20);
        propertyStep = getIntProperty(PROPERTY_STEP, 5);
        propertySeparation = getIntProperty(PROPERTY_SEPARATION, 150);
        String fontName = this.resource.getProperty(PROPERTY_FONT_NAME, "");
        // FontManager receives a null context when the view does not exist yet.
        propertyFontName = FontManager.getFont(view != null ? view.getContext() : null, fontName);
        paint.setTypeface(propertyFontName);

        // If view has already been created, update parameters
        if (view != null) {
            view.setBackgroundColor(new Utilities().getColorFromHex(propertyBackground, "000"));
        }

        // Recomputed here because both the font size property and the typeface it measures with
        // have just changed.
        updateFont();
    }

    @Override
    public void cleanView() {
        runNext = false;
        // Animations are cleared before the children are removed, so none of them keeps running on
        // a detached view.
        if (view != null) {
            for (int i = ((FrameLayout) view).getChildCount() -1; i >=0; i--) {
                ((FrameLayout) view).getChildAt(i).clearAnimation();
            }
            ((FrameLayout) view).removeAllViews();
        }
        // Emptying the list means the next getNextText call triggers a fresh refill.
        list.clear();
    }

    @Override
    public View makeView(Context context) {
        FrameLayout layout = new FrameLayout(context);
        if (propertyBackground != null && propertyBackground.length() > 0) {
            layout.setBackgroundColor(new Utilities().getColorFromHex(propertyBackground, "000"));
        }
        return layout;
    }

    @Override
    void rescale(int newWidth, int newHeight) {
        x = y = 0;
        w = newWidth;
        h = newHeight;

        if (view != null && view.getParent()!=null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
            // Layout params are applied directly only on the main thread; from any other thread
            // the change is handed to ActionLauncher.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                view.setLayoutParams(params);
                Logger.i(this,"rescale","Assign params to view ["+w+"x"+h+"]");
            } else {
                ActionLauncher.getInstance().addLauncher(ActionLauncher.ACTION_LAUNCHER_ACTION.PLAYER_PARAMS, view, params);
                Logger.i(this,"rescale","Action launcher for assign params to view ["+w+"x"+h+"]");
            }
        }

        // The font size is tied to the height, so it is recomputed for the new size.
        updateFont();
    }

    @Override
    public void play() {
        // Setting runNext first lets a refill thread started by getNextText call back into it when
        // the list was still empty.
        runNext = true;
        getNextText();
    }

    /**
     * Parses the property and uses the default both when the property is absent (the default's own
     * text is parsed) and when parsing throws; the int and float variants below follow the same
     * pattern.
     */
    private long getLongProperty(String property, long defaultValue) {
        long result;
        try {
            result = Long.parseLong(resource.getProperty(property, ""+defaultValue));
        } catch (Exception e) {
            Logger.e(this,"getLongProperty", "Error getting ticker property "+property+" ("+resource.getProperty(property, null)+"), apply default "+defaultValue);
            result = defaultValue;
        }
        return result;
    }

    private int getIntProperty(String property, int defaultValue) {
        int result;
        try {
            result = Integer.parseInt(resource.getProperty(property, ""+defaultValue));
        } catch (Exception e) {
            Logger.e(this,"getIntProperty", "Error getting ticker property "+property+" ("+resource.getProperty(property, null)+"), apply default "+defaultValue);
            result = defaultValue;
        }
        return result;
    }

    private float getFloatProperty(String property, float defaultValue) {
        float result;
        try {
            result = Float.parseFloat(resource.getProperty(property, ""+defaultValue));
        } catch (Exception e) {
            Logger.e(this,"getFloatProperty", "Error getting ticker property "+property+" ("+resource.getProperty(property, null)+"), apply default "+defaultValue);
            result = defaultValue;
        }
        return result;
    }

    @Override
    public void stop() {
        cleanView();
    }

    private void updateFont() {
        // Searches downward from 199 px for the largest text size at which the bounds of the
        // sample word fit the target height. For example, a height of 100 with the default 0.4
        // gives a 40 px target. The loop stops at 1 px even if nothing fits.
        float maxHeight = 200;
        propertyFontSize = getFloatProperty(PROPERTY_FONT_SIZE,0.4f);
        int propertyHeight = Math.round(getHeight() * propertyFontSize);
        do {
            maxHeight--;
            paint.setTextSize(maxHeight);
            paint.getTextBounds("Netip", 0, 5, bounds);
        } while (bounds.height() > propertyHeight && maxHeight>1);
        propertyFontSize = maxHeight;
    }

    /**
     * Method that displays the next text resource
     */
    public void getNextText() {
        // Refills while one text is still left. The refill is asynchronous, so an empty list
        // simply returns, and the refill thread calls back here when it finishes if runNext is
        // set.
        if (list.size()<2) {
            analyzeList();
        }
        if (list.size()==0) {
            return;
        }
        // Cleared on each pass that has a text; RunnableNextText sets it again before calling
        // back.
        runNext = false;
        // Views are built only on the main thread, so calls from the refill thread are reposted
        // there after 100 ms.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).postDelayed(new RunnableNextText(this), 100);
            return;
        }

        String text = list.remove(0);
        // Line breaks are flattened because the view is single-line.
        text = text.replaceAll("\n", " ");

        // Measured with the paint's typeface and the size fitted by updateFont; the width sizes
        // the view below.
        paint.getTextBounds(text, 0, text.length(), bounds);

        Context context = null;
        if (view!=null) {
            context = view.getContext();
        }
        if (context == null) {
            context = AndroidController.getContext();
        }
        TextView textView = new TextView(context);
        textView.setSingleLine();
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(new Utilities().getColorFromHex(propertyColorText,"FFF"));
        textView.setTypeface(propertyFontName);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, propertyFontSize);
        textView.setText(text);
        // Placed at the container's right edge so it starts just off-screen; AnimationTicker moves
        // it from there.
        textView.setX(view == null ? bounds.width() : view.getWidth());
        // The animation waits for layout so the view's width is known when its duration is
        // computed.
        textView.addOnLayoutChangeListener(new OnLayoutChangeListenerNext(this));

        if (view == null) {
            Logger.w(this,"getNextText","View has no loaded yet.");
        } else {
            // The width is the measured text width plus 10 px, and the height fills the container.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(bounds.width()+10,FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL);
            ((FrameLayout) view).addView(textView,params);
        }
    }

    /**
     * Starts the ticker animation once the text view is laid out
     */
    private static class OnLayoutChangeListenerNext implements View.OnLayoutChangeListener {
        private final PlayerText text;

        OnLayoutChangeListenerNext(PlayerText text) {
            super();
            this.text = text;
        }
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Removed first so later layout passes do not restart the animation.
            v.removeOnLayoutChangeListener(this);
            v.startAnimation(new AnimationTicker(text, v));
        }
    }

    /**
     * Class that moves the text
     */
    private static class AnimationTicker extends Animation {
        private final PlayerText text;
        private final View view;
        private boolean nextAdded = false;
        private boolean isFinished = false;
        AnimationTicker(PlayerText text, View view) {
            super();
            this.text = text;
            this.view = view;
            // Divides the container width plus twice the view width by step and multiplies by
            // velocity; e.g. container 1000, view 300, step 5 and velocity 20 give (1000 + 600) /
            // 5 * 20 = 6400 ms.
            setDuration(Math.round(
                    (float)(text.getWidth() + (2*view.getWidth())) / (float)text.propertyStep * (float)text.propertyVelocity
                )
            );
            setInterpolator(new LinearInterpolator());
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Moves linearly from x = container width, just off the right, to x = minus the view
            // width, just off the left, as the time goes from 0 to 1.
            view.setX(text.getWidth() - ((text.getWidth() + view.getWidth()) * interpolatedTime));
            // Requests the next text once, when the right edge has moved more than separation
            // pixels left of the container's right edge; e.g. a width of 1000 and a separation of
            // 150 trigger when x + width < 850.
            if (!nextAdded && view.getX() + view.getWidth() < text.getWidth() - text.propertySeparation) {
                nextAdded = true;
                new Handler(Looper.getMainLooper()).postDelayed(new RunnableNextText(text), 100);
            }
            // isFinished stops a repeated final frame from posting a second removal; the removal
            // is posted so it runs after the current frame.
            if (interpolatedTime==1 && !isFinished) {
                isFinished = true;
                view.clearAnimation();
                new Handler(Looper.getMainLooper()).post(new RunnableQuitPreviousText(text, view));
            }
        }
    }

    /**
     * Runnable that deletes previous text
     */
    private static class RunnableQuitPreviousText implements Runnable  {
        private final View view;
        private final PlayerText text;

        RunnableQuitPreviousText(PlayerText text, View view) {
            super();
            this.view = view;
            this.text = text;
        }

        @Override
        public void run() {
            // Skips the removal when the ticker view is gone.
            if (text!=null && text.view != null && view != null) {
                ((FrameLayout)text.view).removeView(view);
            }
        }
    }

    /**
     * Runnable that adds the following text
     */
    private static class RunnableNextText implements Runnable {

        private final PlayerText text;

        RunnableNextText(PlayerText text) {
            this.text = text;
        }

        @Override
        public void run() {
            // Re-arms runNext before calling getNextText, which clears it again once a text is
            // shown.
            text.runNext = true;
            text.getNextText();
        }
    }

    /**
     * Builds the text list from the resource extras in a background thread, expanding RSS feeds
     */
    private void analyzeList() {
        // The check and the set happen under one lock, so two callers cannot both start a thread.
        synchronized (this) {
            if (analyzing) {
                return;
            }
            analyzing = true;
        }
        new Thread("PLAYER_TEXT_ANALYZE_LIST") {
            @Override
            public void run() {
                // Checked once per refill; while offline, each RSS entry adds its own content
                // string instead of feed items.
                boolean connected = Internet.check()==0;
                for (int i=0; i<resource.getExtrasLength(); i++) {
                    String content = resource.getExtraProperty(i,EXTRA_CONTENT,"");
                    if (content.length()>0) {
                        String type = resource.getExtraProperty(i,EXTRA_TYPE,TYPE_TEXT);
                        switch (type) {
                            case TYPE_RSS:
                                if (!connected) {
                                    list.add(content);
                                } else {
                                    List<String> items = getRss(content);
                                    if (items != null && items.size() > 0) {
                                        list.addAll(items);
                                    }
                                }
                                break;
                            default:  // text and twitter
                                list.add(content);
                                break;
                        }
                    }
                }
                // Cleared before getNextText runs, so a refill it triggers can start a new thread.
                analyzing = false;
                if (runNext) {
                    // A refill that added nothing is retried after a pause, so failing feeds are
                    // not fetched again in a tight loop.
                    if (list.size() == 0) {
                        try {
                            sleep(10000L);
                        } catch (Exception e) {
                            Logger.e(PlayerText.this, "analyzeList", "Error waiting to refill texts.", e);
                        }
                    }
                    // Checked again because stop may have run during the pause.
                    if (runNext) {
                        getNextText();
                    }
                }
            }

        }.start();
    }

    /**
     * Functions get data (title and description) contributions from RSS
     * @param url RSS url channel
     * @return Texts array (title & description)
     */
    private List<String> getRss(String url) {
        String tag= "getRSS["+url+"]";

        List<Pair<String, String>> contributions;
        try {
            Internet internet = new Internet();
            // The stream is closed in finally whether parsing succeeds or throws; any failure is
            // logged and yields null, as does an empty result.
            InputStream is = internet.getUrlStream(Internet.download(url));
            try {
                NetipXmlParser rssXmlParser = new NetipXmlParser();
                contributions = rssXmlParser.parse(is);
            } finally {
                is.close();
            }
        } catch (Exception e) {
            Logger.e(this,tag,"error parsing",e);
            return null;
        }

        if (contributions == null || contributions.size()<=0) {
            return null;
        }

        try {
            List<String> items = new ArrayList<>();
            for (Pair<String, String> pair : contributions) {
                // Each pair becomes "first: second", or just first when second is empty; e.g.
                // ("Title", "<b>Body</b>") becomes "Title: Body".
                items.add(
                        stripHTML_Tags(pair.first)
                        + (pair.second != null && pair.second.length() > 0
                            ? ": " + stripHTML_Tags(pair.second)
                            : ""
                        )
                );
            }
            return items;
        } catch (Exception e) {
            Logger.e(this,tag, "error searching entries.", e);
            return null;
        }
    }

    /**
     * Strip HTML tags
     * @param strHTML Content to manage
     * @return Result
     */
    private String stripHTML_Tags(String strHTML) {

        // A null input gives an empty result.
        if (strHTML == null) {
            strHTML = "";
        }

        // For Android N or newer
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Both branches turn the HTML into plain text; the newer API is used in legacy mode.
            strHTML = Html.fromHtml(strHTML, Html.FROM_HTML_MODE_LEGACY).toString();
        } else {
            strHTML = Html.fromHtml(strHTML).toString();
        }

        // Delete OBJECT REPLACEMENT CHARACTER(s)
        String OBJECT_REPLACEMENT = String.valueOf((char)0xFFFC);
        // Html.fromHtml leaves this character in place of embedded objects such as images;
        // occurrences are cut out one at a time until none remain.
        while (strHTML.contains(OBJECT_REPLACEMENT)) {
            int posOR = strHTML.indexOf((char)0xFFFC);
            strHTML = strHTML.substring(0, posOR) + (posOR < strHTML.length() - 1 ? strHTML.substring(posOR + 1) : "");
        }

        return strHTML.trim();
    }

}
