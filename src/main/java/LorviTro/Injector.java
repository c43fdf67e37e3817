package LorviTro;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.AdRequestThread;
import unnamed.Impression;

/**
 * Ad manager. Handles many ads and rotates them as necessary.
 * 
 */
public class Injector {

    /* Reference to the owning midlet */
    private MIDlet midlet;

    /* Publisher id */
    private int publisherId;

    /* Channel id */
    private int channelId;

    /* Refresh rate for ads */
    private long refreshSeconds;

    /* Ads container */
    private Vector ads;

    /* Current ad index */
    private int index;

    /* Has ad request been performed? */
    private boolean requested;

    /* When did the ad request start? */
    private long requestStartTime;

    /* Current ad */
    private Ad current;

    /* Free ad */
    private Ad freeAd;

    /* Loading ad */
    private Ad loadingAd;

    /* Base URL */
    public String baseUrl;

    /* Did user click yet? */
    private boolean clicked;

    /* Cached RMS connection */
    private RecordStore store;

    /* Ad impressions */
    private Vector impressions;

    /* Keep track of error messages */
    private String errorMessage;

    /* When was ad shown? */
    private long shownAt;

    /* Device user agent */
    private String userAgent;

    /* Constant: AppUser identifier */
    private final static int RMS_APPUSER = 1;

    /* Constant: Impressions identifier */
    private final static int RMS_IMPRESSIONS = 2;

    /* Constant: client version number */
    private final static String CLIENT_VERSION = "1.1";

    /* Constant: free software offer URL */
    private final static String FREE_SOFTWARE_URL = "http://wap.getjar.com";

    /**
     * Creates a new ad manager for given publisher and channel. The refresh rate
     * is currently not taken into account.
     * 
     * @param app     The midlet reference
     * @param pid     Publisher id
     * @param cid     Channel id
     * @param refresh Refresh rate for the ads
     */
    public Injector(MIDlet app, int pid, int cid, int refresh) {

        /* Initialize */
        ads = new Vector();
        // Ads are added later with addAd; until then getAd returns a placeholder ad.
        impressions = new Vector();
        index = 0;
        // A negative click id sends a click to the free software URL without tracking. The empty
        // image URL makes this a text ad.
        freeAd = new Ad(-1, "", "Free software");
        // Click id 0 marks the placeholder: clicks are ignored, no border or background is drawn,
        // and getText keeps scheduling refreshes.
        loadingAd = new Ad(0, "", "Please wait.. Loading..");
        clicked = false;
        errorMessage = "";
        // Null means the user agent has not been resolved yet; getUserAgent fills in the cache.
        userAgent = null;

        /* Create reference for later use */
        midlet = app;

        /* Store publisher and channel ids */
        publisherId = pid;
        channelId = cid;

        /* Refresh rate parameter is not used */
        refreshSeconds = 0;
        
        /* Base URL */
        baseUrl = "";

        /* Try to open record store */
        try {
            // There is one store per publisher and channel pair, and it is created if missing. If
            // opening fails, store stays null, and every later use sits inside a catch of
            // Exception, so storage quietly does nothing.
            store = RecordStore.openRecordStore("MAD_" + pid + "_" + cid, true);
        } catch (Exception e) {
        }

        /* Load existing impressions */
        loadImpressions();
    }

    /**
     * Main public interface. Fetch next ad and return it. If there are no ads,
     * the free software offer is returned.
     * 
     * @return Ad The ad next in line
     */
    public final Ad getAd() {

        /* Has ad request been performed? */
        if (!requested) {
            // The ad request is sent once per manager. requested is never cleared in this class.
            requestStartTime = System.currentTimeMillis();
            requested = true;
            (new AdRequestThread(publisherId, channelId, getUserAgent(), readUserId(), this)).start();
        }

        /* How many ads do we have? */
        if (ads.size() == 0) {

            /* Still waiting for the ad request? */
            if (errorMessage.equals("") && System.currentTimeMillis() - requestStartTime < 10000) {
                // No error has been reported and less than 10000 ms have passed since the request,
                // so keep showing the placeholder.
                current = loadingAd;
            } else {
                // setErrorMessage keeps the first message, so an error reported earlier wins over
                // this one.
                setErrorMessage("No ads found");
                current = freeAd;
            }
        } else {

            /* Get ad */
            if (shownAt == 0) {

                /* First ad (initialization phase) */
                shownAt = System.currentTimeMillis();
                // A shownAt of 0 marks the first ad, which is taken from index 0.
                current = (Ad) ads.elementAt(index);

                recordImpression(current.clickId);

            } else if (refreshSeconds != 0 && shownAt + refreshSeconds * 1000 < System.currentTimeMillis()) {

                /* Reset ad currently displaying */
                if (current.getType() == 2) {
                    // refreshSeconds is only ever set to 0, by the constructor, so this branch
                    // does not run; rotation happens through nextAd. Resetting drops the image so
                    // it is reloaded when shown again.
                    current.reset();
                }

                /* Show next ad */
                index = (index + 1) % ads.size();
                // The index was advanced with wrap-around: with three ads, 2 becomes 0.
                shownAt = System.currentTimeMillis();
                current = (Ad) ads.elementAt(index);

                recordImpression(current.clickId);
            }

            /* Set manager */
            if (current.getType() == 2) {
                // Image ads need the manager for the user agent and for dismissal when loading
                // times out.
                current.manager = this;
            }

        }
        // current keeps its value between calls, including the free offer set by dismissAd, until
        // a rotation replaces it.
        return current;
    }

    /**
     * Manually rotate to the next ad. Call this if user doesn't want to see the
     * current ad.
     */
    public final void nextAd() {

        /* Do nothing if there are no ads */
        if (ads.size() == 0) {
            return;
        }

        /* Reset ad currently displaying */
        if (current.getType() == 2) {
            current.reset();
        }

        /* Show next ad */
        index = (index + 1) % ads.size();
        current = (Ad) ads.elementAt(index);

        /* Set manager */
        if (current.getType() == 2) {
            current.manager = this;
        }

        recordImpression(current.clickId);
    }

    /**
     * Handle click on provided ad. Note that this method should be called so it
     * allows the ad system to track clicks. You should not use a platform
     * request on the caller side.
     *
     * @param ad the ad to handle the click for
     */
    public final void handleClick(Ad ad) {

        /* Do nothing if click id is zero */
        if (ad.clickId == 0) {
            // Clicks on the loading placeholder are ignored.
            return;
        }

        /* Request to open browser */
        String url = null;

        /* Free software offer? */
        if (ad.clickId < 0) {
            // The free offer is neither counted as a click nor sent with impressions.
            url = FREE_SOFTWARE_URL;
        } else {

            /* Ad click */
            clicked = true;
            // Parameters are appended with '&', so baseUrl must already hold a query string.
            // Example tail: "&version=1.1&clickID=42&imps=42-3,7-1".
            url = baseUrl + "&version=" + CLIENT_VERSION + "&clickID=" + ad.clickId;

            /* Impression tracking */
            String imps = getImpressions();
            // clicked is set before the request, so recordImpression stops persisting to storage
            // while this click is handled. clicked stays true after a successful request.
            if (!imps.equals("")) {
                url += "&imps=" + imps;
            }
        }

        /* Ask platform to open link */
        try {
            // Under MIDP, platformRequest returns true when the MIDlet must exit before the
            // request can be served. Impressions are cleared afterwards because they were sent in
            // the URL.
            if (midlet.platformRequest(url)) {
                midlet.notifyDestroyed();
            }

            /* Clear impressions */
            clearImpressions();

        } catch (Exception e) {

            /* Just ignore this click */
            clicked = false;
        }

    }

    /**
     * Get full user agent header value
     * 
     * @return String Complete user agent for this device
     */
    public final String getUserAgent() {

        /* Do we have user agent already? */
        if (userAgent != null) {
            // A found value is cached. "Unknown" is not stored, so all lookups repeat on each call
            // when none is found.
            return userAgent;
        }

        /* Try the user agent recorded at download */
        userAgent = midlet.getAppProperty("DOWNLOADED_WITH_USER_AGENT");
        if (userAgent != null) {
            return userAgent;
        }

        /* Fallback to microedition.platform */
        userAgent = System.getProperty("microedition.platform");
        if (userAgent != null) {
            return userAgent;
        }

        /* Last fallback to device.model */
        userAgent = System.getProperty("device.model");
        if (userAgent != null) {
            return userAgent;
        }

        /* Nothing we can do.. */
        return "Unknown";
    }

    /**
     * Read unique AppUserId if stored
     * 
     * @return String AppUser id or zero-length string
     */
    private String readUserId() {

        /* Try to read AppUser id record */
        String appUser = "";
        try {
            // RMS assigns record ids from 1 in the order records are added, so this relies on the
            // user id being the first record added.
            byte[] data = store.getRecord(RMS_APPUSER);
            appUser = new String(data, 0, data.length);
        } catch (Exception e) {

            // Record not found probably..
        }
        // This is empty when the record is missing, the store is null or the read fails.
        return appUser;
    }

    /**
     * Record an impression and add it to RMS if impression not clicked yet. RMS
     * impression data is updated only if user has not clicked on an ad yet.
     * 
     * @param clickId Unique click id
     */
    private void recordImpression(int clickId) {

        /* Check if we have recorded this impression earlier */
        boolean newImpression = true;
        for (int i = 0; i < impressions.size(); i++) {
            Impression impression = (Impression) impressions.elementAt(i);
            if (impression.clickId == clickId) {
                // Repeated showings of the same click id add to one entry instead of creating a
                // new one.
                impression.count++;
                newImpression = false;
                break;
            }
        }

        /* Create new impression */
        if (newImpression) {
            impressions.addElement(new Impression(clickId, 1));
        }

        /* Add data to RMS if no click yet */
        if (!clicked) {
            // The whole list is serialised and overwrites record 2 each time. Its content is
            // digits, '-' and ',', so the character count equals the byte count.
            String data = getImpressions();
            try {
                store.setRecord(RMS_IMPRESSIONS, data.getBytes(), 0, data.length());
            } catch (Exception e) {
                try {
                    // setRecord fails while record 2 does not exist; in that case the store
                    // appends a new record and picks its id.
                    store.addRecord(data.getBytes(), 0, data.length());
                } catch (Exception e2) {

                    // Ignore storage failure
                }
            }
        }
    }

    /**
     * Get impressions as a string to be appended to the request URL.
     * 
     * @return impressions as string
     */
    public final String getImpressions() {
        // The format is "id-count" joined by commas. Counts of zero or less, which dismissAd can
        // produce, are left out: {12:3, 7:0, 5:1} gives "12-3,5-1".
        String result = "";
        for (int i = 0; i < impressions.size(); i++) {
            Impression impression = (Impression) impressions.elementAt(i);
            if (impression.count > 0) {
                result += ((!result.equals("")) ? "," : "") + impression.clickId + "-" + impression.count;
            }
        }
        return result;
    }

    /**
     * Load impressions from RMS storage
     */
    private void loadImpressions() {
        byte[] data = null;
        try {
            // An empty record, as left by clearImpressions, means there is nothing to load. A
            // missing record or a null store also leaves the list empty.
            data = store.getRecord(RMS_IMPRESSIONS);
            if (data.length == 0) {
                return;
            }
        } catch (Exception e) {
            return;
        }

        /* Split Impressions string */
        String[] arr = AdRequestThread.split(new String(data, 0, data.length), ",", 0);
        for (int i = 0; i < arr.length; i++) {
            // Each entry is an "id-count" pair as written by getImpressions; unparseable parts
            // become 0.
            String[] imp = AdRequestThread.split(arr[i], "-", 2);
            impressions.addElement(new Impression(AdRequestThread.parseIntOrZero(imp[0]),
                    AdRequestThread.parseIntOrZero(imp[1])));
        }
    }

    /**
     * Clear impressions. This is called after user has clicked on an ad to reset
     * the impression count.
     */
    public final void clearImpressions() {
        try {
            String data = "";
            // The record is emptied rather than deleted, so it keeps its id and later setRecord
            // calls still succeed.
            store.setRecord(RMS_IMPRESSIONS, data.getBytes(), 0, data.length());
        } catch (Exception e) {

            // Ignore
        }
        // The in-memory list is cleared even if the storage write failed.
        impressions.removeAllElements();
    }

    /**
     * Add an ad. Any existing ads are not overwritten but new ads are appended.
     * 
     * @param ad to append to internal container
     */
    public final void addAd(Ad ad) {
        ads.addElement(ad);
    }

    /**
     * Append data to record store.
     * 
     * @param data Data to write to record store
     */
    public final void appendRecord(String data) {
        try {
            byte[] buffer = data.getBytes();
            store.addRecord(buffer, 0, buffer.length);
        } catch (Exception e) {

            // Just ignore problems here
        }

    }

    /**
     * Remember the error message. Only the first error message is kept.
     * 
     * @param message A one-line error message
     */
    public final void setErrorMessage(String message) {
        // Later messages are dropped, and a non-empty message stops getAd from showing the
        // placeholder.
        if (errorMessage.equals("")) {
            errorMessage = message;
        }
    }

    /**
     * Dismiss the current ad, for example when its image took too long to
     * load. The impression is removed and the free software offer is shown.
     * 
     * @param canvas Canvas to force repaint on
     */
    public final void dismissAd(Canvas canvas) {

        /* Remove the impression */
        int clickId = current.clickId;
        // Decrementing undoes the impression counted when this ad was shown; a count that reaches
        // zero is left out of getImpressions.
        for (int i = 0; i < impressions.size(); i++) {
            Impression impression = (Impression) impressions.elementAt(i);
            if (impression.clickId == clickId) {
                impression.count--;
                break;
            }
        }

        /* Move ad to error state */
        current = freeAd;

        /* Repaint canvas with free ad */
        canvas.repaint();
    }
}
