package app.ad;

import LorviTro.Ad;
import LorviTro.Injector;

import app.view.element.Downloader;

import app.display.DomUtil;
import app.display.Renderer;
import app.display.TextWrapper;

import app.xml.dom.AppHost;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Ad viewer: fetches metadata from the ad server, optionally loads the
// creative through LorviTro, and in timed mode renders it fullscreen.
// It also owns the command-bar wiring that swaps left/right softkey
// labels for the countdown.
public final class AdView implements Renderer {

  private Ad currentAd;
  private boolean usesMadi() { return adType != 0; }

  private boolean adFailed;
  private boolean noAd;
  private boolean closed;
  private boolean timedMode;
  private boolean forceClick;
  private int adType;

  private String adText;
  private String adUrl;

  private int left;
  private int top;
  private int width;
  private int height;

  private int elapsed;
  private int waitTime;
  private String waitLabel;
  private String leftLabel;
  private String rightLabel;
  private int leftView;
  private int rightView;
  private int bgColor;
  private int boxColor;
  private int fontColor;
  private String[] wrappedLines;

  /**
   * These statics are shared by every AdView and persist between calls to addItem.
   */
  private static Injector adManager = null;
  private static int adHitCount = 1;
  private static Ad cachedAd = null;
  private static String adAvailability = "ok";
  private static int lastSoftKey = -1;
  public static String customData = "";

  // Submits key properties to the ad server and reads the response.
  // The query carries the application id and the user's uid.
  // @param x ignored
  // @param y ignored
  // @param host unused
  // @param showFullscreen fullscreen timed mode if true
  public final void addItem(final int x, final int y, final AppHost host, final boolean showFullscreen) {
    DomUtil.setBusy(true);
    currentAd = null;
    noAd = true;
    timedMode = showFullscreen;
    closed = false;
    forceClick = false;
    wrappedLines = null;
    adFailed = false;
    adType = 0;
    adText = null;
    adUrl = null;
    // A failed request returns to the view's own right-softkey target.
    lastSoftKey = DomUtil.getDefaultRightView();

    //Clear ad properties
    DomUtil.setProperty("ad.text", "", true);
    DomUtil.setProperty("ad.url", "", true);
    DomUtil.setProperty("ad.madi", "", true);
    DomUtil.setProperty("ad.time", "", true);
    DomUtil.setProperty("ad.lsk-label", "", true);
    DomUtil.setProperty("ad.rsk-label", "", true);
    DomUtil.setProperty("ad.lsk-view", "", true);
    DomUtil.setProperty("ad.rsk-view", "", true);
    DomUtil.setProperty("ad.bg-color", "", true);    // background color
    DomUtil.setProperty("ad.box-color", "", true);   // box color
    DomUtil.setProperty("ad.font-color", "", true);  // font color
    DomUtil.setProperty("ad.force-click", "", true);

    // Query the configured ad server for the key property list.
    String adServerUrl = DomUtil.getProperty("url.ad-server");
    // ms sends the availability set by the previous LorviTro load; adm is "f" for fullscreen
    // and "e" otherwise.
    adServerUrl += "?app=" + DomUtil.appId + "&ms=" + adAvailability
        + "&hit=" + adHitCount
        + "&adm=" + (timedMode ? "f" : "e");
    adServerUrl += buildQueryParam("uid", "sys.uid");
    adServerUrl += buildQueryParam("aid", "sys.aid");
    adServerUrl += buildQueryParam("mid", "sys.mid");
    adServerUrl += buildQueryParam("v", "sys.version");
    adServerUrl += buildQueryParam("bld", "sys.build");
    adServerUrl += buildQueryParam("l", "sys.lang");
    adServerUrl += "&cus=" + DomUtil.encode(customData);

    try {
      if (adServerUrl != null && adServerUrl.length() > 0) {
        byte[] answer = Downloader.fetch(adServerUrl, null);
        if (answer != null) {
          // The hit count rises only when the server answers, and the next query reports it.
          adHitCount++;
          String metadata = new String(answer);
          // A response without any ':' is not parsed, and adFailed stays false.
          if (metadata.indexOf(":") != -1) {
            //Parse metadata text into the DomUtil properties
            parseResponse(metadata);

            // Publish the parsed properties to local state.
            adText = DomUtil.getProperty("ad.text");
            adUrl = DomUtil.getProperty("ad.url");
            adType = DomUtil.getInt("ad.madi", 0);
            waitTime = DomUtil.getInt("ad.time", 0);
            waitLabel = DomUtil.getString("ad.wait-label", "");
            leftLabel = DomUtil.getString("ad.lsk-label", DomUtil.getDefaultLeftLabel());
            rightLabel = DomUtil.getString("ad.rsk-label", DomUtil.getDefaultRightLabel());
            leftView = DomUtil.getInt("ad.lsk-view",
                DomUtil.getDefaultLeftView());
            rightView = DomUtil.getInt(
                "ad.rsk-view",DomUtil.getDefaultRightView());
            bgColor = DomUtil.getInt("ad.bg-color", -1);
            boxColor = DomUtil.getInt("ad.box-color", 0xFECC81);
            fontColor = DomUtil.getInt("ad.font-color", 0x677696);

            // The resolved colours, defaults included, are written back to the properties.
            DomUtil.setProperty("ad.bg-color", "" + bgColor, false);
            DomUtil.setProperty("ad.box-color", "" + boxColor, false);
            DomUtil.setProperty("ad.font-color", "" + fontColor, false);

            String forceClickValue = DomUtil.getString("ad.force-click", "");
            // force-click is on if the value contains "on" anywhere.
            if (forceClickValue.indexOf("on") != -1) {
              forceClick = true;
            }
          }
        } else {
          adFailed = true;
        }
      }
    } catch (Exception e) {
      adFailed = true;
    }

    // An ad.madi of 0 or absent selects the plain text ad.
    if (usesMadi()) {
      loadAd();
    } else { //simple text ad
      noAd = true;
      // A text ad needs both a non-empty URL and non-empty text.
      if (adUrl != null && adUrl.length() > 0 && adText != null && adText.length() > 0) {
        noAd = false;
      }
    }

    //Capture the situation for later tests
    if (adFailed) {
      if (!closed) {
        if (lastSoftKey != DomUtil.NO_VIEW) {
          DomUtil.restoreView(lastSoftKey, false);
        }
        closed = true;
      }
      return;
    } else if (noAd) {
      if (!closed) {
        if (rightView != DomUtil.NO_VIEW) {
          DomUtil.restoreView(rightView, false);
        }
        closed = true;
      }
      return;
    } else {
      setupCommands();
      elapsed = 0;
    }
  }

  private void loadAd() {
    // The loader is created once and then reused by later calls.
    if (adManager == null) {
      adManager = new Injector(DomUtil.midlet, 98807684, adType, 0);
    } else {
      adManager.nextAd();
    }

    if (adManager != null) {
      adAvailability = "ok";
      currentAd = adManager.getAd();
      //may have a Loading.. ad
      waitForAdText();
      // The first ad with a non-empty getText() string is kept for reuse.
      if (cachedAd == null && currentAd.getText() != null && currentAd.getText().length() > 0) {
        cachedAd = currentAd;
      }

      // Outside timed mode, fall back to the cached ad or fetch further ads
      // until one has text.
      int attempts = 0;
      if (!timedMode) {
        // At most 5 further attempts, each waiting up to 20 s, so this can block for about 120 s
        // in total.
        while (attempts < 5 && (currentAd.getText() == null || currentAd.getText().length() <= 0)) {
          if (cachedAd != null) {
            currentAd = cachedAd;
            break;
          }
          System.out.println("GET NEXT ADD DUE TO NO TEXT");
          adManager.nextAd();
          currentAd = adManager.getAd();
          waitForAdText();
          attempts++;
        }
      }

      DomUtil.setProperty("ad.text", currentAd.getText(), true);

      if (currentAd.getText() != null && currentAd.getText().compareTo("Free software") == 0 ) {
        // adAvailability is sent as ms in the next query.
        adAvailability = "no";
      }
      noAd = false;
    }
  }

  // Polls the loader for up to 20 seconds until the ad has text other
  // than a "Loading.." placeholder.
  private void waitForAdText() {
    // Up to 20 polls one second apart, returning as soon as the string is non-null and lacks
    // "Loading..".
    for (int i = 0; i < 20; i++) {
      currentAd = adManager.getAd();
      if (currentAd != null) {
        String text = currentAd.getText();
        if (text != null && text.indexOf("Loading..") == -1) {
          return;
        }
      }
      try {
        Thread.sleep(1000);
      } catch (Exception e) {
      }
    }
  }

  private void setupCommands() {
    // Outside timed mode the softkeys are left unchanged.
    if (timedMode) {
      String leftText = leftLabel;
      if (leftText == null || leftText.length() == 0) {
        leftText = DomUtil.getProperty("sys.str.select");
      }
      DomUtil.setLeftView(leftView);
      DomUtil.setLeftLabel(leftText);

      String rightText = rightLabel;
      DomUtil.setSoftKeyMode(1);
      if (forceClick) {
        // The right softkey only exits; it opens no view.
        DomUtil.setRightView(DomUtil.NO_VIEW);
        if (rightText == null || rightText.length() == 0) {
          rightText = DomUtil.getProperty("sys.str.exit");
        }
        DomUtil.setRightLabel(rightText);
      } else { // the right softkey continues to the configured view, if any
        rightText = rightLabel;

        if (rightView != DomUtil.NO_VIEW) {
          if (rightText == null || rightText.length() == 0) {
            rightText = DomUtil.getProperty("sys.str.continue");
          }
          DomUtil.setRightView(rightView);
          DomUtil.setRightLabel(rightText);
        }
      }
    }
  }

  public final void setBounds(final int x, final int y, final int w, final int h) {
    left = x;
    top = y;
    width = w;
    height = h;
  }

  public final void setPosition(final int x, final int y) {
    // The offsets are relative and add to the current bounds.
    left += x;
    top += y;
  }

  public final void setActive(final boolean active) {
    // The busy flag set by addItem is cleared whatever the argument is.
    DomUtil.setBusy(false);
  }

  public final void update() {
    if (closed) {
      return;
    }

    if (timedMode && elapsed != -1) {
      if (elapsed >= waitTime) {
        // The commands are set again here because the countdown overwrote the right label and view
        // on every tick.
        setupCommands();
        // -1 marks the countdown as finished, so later updates skip relabeling and pointerPressed
        // lets the back key dismiss.
        elapsed = -1;
        return;
      }
      // Seconds left, rounded up by integer division plus one, e.g. waitTime 5000 and elapsed 1200
      // give 3800 / 1000 + 1 = 4; exactly 4000 left shows 5.
      long seconds = (waitTime - elapsed) / 1000 + 1;
      DomUtil.setRightLabel(waitLabel + " [ " + seconds + " ]");
      // While counting down, the right softkey opens no view.
      DomUtil.setRightView(DomUtil.NO_VIEW);
      elapsed += DomUtil.tickStep;
    }
  }

  public final void pointerPressed(final int keyCode, final int gameAction) {
    if (closed) {
      return;
    }
    if (timedMode) {
      // With force-click on, the back key dismisses only after the countdown has ended.
      if (forceClick && elapsed == -1 && keyCode == DomUtil.KEY_BACK) {
        DomUtil.dismiss();
      }
    }

    if (adFailed || noAd) {
      return;
    }

    if (keyCode == DomUtil.KEY_SELECT || gameAction == Canvas.FIRE) {
      if (usesMadi()) {
        // Either action dismisses the view afterwards.
        adManager.handleClick(currentAd);
      } else {
        DomUtil.openUrl(DomUtil.getProperty("ad.url"));
      }
      DomUtil.dismiss();
    }
  }

  public final void pointerReleased(final int mx, final int my) {}

  public final void render(final Graphics g) {
    if (closed) {
      return;
    }

    if (adFailed || noAd) {
      return;
    }

    // Only timed mode draws anything.
    if (!timedMode) {
      return;
    }

    g.setColor(bgColor);
    g.fillRect(left, top, width, height);
    g.setColor(fontColor);
    Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    g.setFont(f);
    // The ad is a quarter of the width, but at least 120 when the view is wider than 120, e.g.
    // width 240 gives 60 and is raised to 120, while width 100 stays at 25.
    int w = width >> 2;
    if ((w < 120) && (width > 120)) {
      w = 120;
    }

    if (!usesMadi()) {
      // The text is wrapped once per ad; addItem resets wrappedLines so a new ad is rewrapped.
      if (wrappedLines == null) {
        wrappedLines = TextWrapper.wrap(DomUtil.getProperty("ad.text"), w, f);
      }
      // Top of the text block, centred vertically, e.g. height 320, top 0, 3 lines of font height
      // 15 give 160 - 48 / 2 = 136.
      int textY = top + height / 2 - wrappedLines.length * (f.getHeight() + 1) / 2;
      g.setColor(boxColor);
      // The box extends 2 px past the text on each side and 4 px above and below.
      g.fillRect(left + (width - w) / 2 - 2, textY - 4, w + 4, (f.getHeight() + 1) * wrappedLines.length + 8);
      g.setColor(fontColor);
      g.drawRect(left + (width - w) / 2 - 2, textY - 4, w + 4, (f.getHeight() + 1) * wrappedLines.length + 8);
      for (int i = 0; i < wrappedLines.length; i++) {
        if (wrappedLines[i] != null) {
          g.setColor(fontColor);
          g.drawString(wrappedLines[i], left + (width >> 1), textY, Graphics.HCENTER | Graphics.TOP);
        }
        textY += f.getHeight() + 1;
      }
    } else {
      if (currentAd != null) {
        currentAd.setFixedWidth(w);
        currentAd.setBorderColor(fontColor);
        currentAd.setBackgroundColor(boxColor);
        int h = currentAd.getTotalHeight();
        int wi = currentAd.getTotalWidth();
        currentAd.paint((Canvas) DomUtil.display.getCurrent(), g, left + (width >> 1) - (wi >> 1), top + (height >> 1) - (h >> 1), true);
      }

      if (adFailed) {
        DomUtil.setRightLabel("$exit");
        DomUtil.setRightView(DomUtil.EXIT_VIEW);
      }
    }
  }

  // Builds one "&key=<esc value>" segment for the ad-server query string.
  // A null property becomes an empty value; the value is URL-escaped.
  private static String buildQueryParam(final String key, final String property) {
    String arg = DomUtil.getProperty(property);
    if (arg == null) {
      arg = "";
    }
    return new StringBuffer().append("&").append(key).append("=")
        .append(DomUtil.encode(arg)).toString();
  }

  // Parses the server's "key: value" lines into DomUtil "ad." properties,
  // stopping at the first empty line. Returns the first key seen.
  private static String parseResponse(final String resp) {
    // Lines split at their first colon, so values may contain ':'. Lines starting with ':' are
    // skipped, and keys without the "ad." prefix are not stored but can still be the returned key,
    // e.g. "ad.time: 5000" stores "5000" under ad.time.
    String key = null;
    String result = "";
    String data = resp.trim();
    int k1 = data.length();
    int i = data.indexOf("\n");
    if (i > -1) {
      k1 = i;
    }
    String line = data.substring(0, k1);
    while (line.length() > 0) {
      int k2 = line.indexOf(":");
      if (k2 >= 1) {
        result = line.substring(0, k2).trim();
        line = line.substring(k2 + 1, line.length());
        line = line.trim();
        if (result.startsWith("ad.")) {
          DomUtil.setProperty(result, line, false);
        }
        if (key == null) {
          key = result;
        }
      }
      i = data.indexOf("\n", k1 + 1);
      if (i > -1) {
        k2 = i;
      } else {
        k2 = data.length();
      }
      // Two consecutive newlines yield an empty line, which ends parsing; a trailing '\r' is
      // removed by trim.
      if (k2 <= k1 + 1) {
        line = "";
      } else {
        line = data.substring(k1 + 1, k2);
      }
      k1 = k2;
    }

    return key;
  }
}
