/*
 * DomUtil subclass that drives a one-entry-per-day content feature and lays out the soft-key bar.
 * update loads properties, restores content.index and content.day from storage, advances the index
 * once when the day of the month differs from the stored one, and publishes today's and tomorrow's
 * text and marks u.1 through u.N. It then derives size strings from the screen and menu image.
 * handleKey adds a star-then-pound shortcut that advances the index by hand, createScreen maps
 * page ids to custom screens, and render draws the bar and its labels.
 */
package unnamed;

import app.ad.ActionHandlerScreen;
import app.ad.AdView;
import app.ad.DesignScreen;
import app.ad.GalleryScreen;
import app.ad.TextInputScreen;
import app.display.DomUtil;
import app.display.Renderer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MIDletEntry extends DomUtil {
	/**
	 * Set on both press and release, so after * is released it still holds * when # is pressed.
	 */
	private int lastKey = 0;

	protected final void setPosition(int targetId, int targetIndex) {
		super.setPosition(targetId, targetIndex);
	}

	protected final void handleKey(boolean keyPressed, int keyCode) {
		// On view 1, pressing # right after * advances the day index by one, capped at
		// content.length.
		if (currentView() == 1 && lastKey == Canvas.KEY_STAR && keyCode == Canvas.KEY_POUND) {
			int dayIndex = getInt("content.index", 0);
			int maxDays = getInt("content.length", 100);

			// With a length of 100, index 99 becomes 100 and 100 stays 100.
			if (++dayIndex > maxDays) {
				dayIndex = maxDays;
			}

            setString("content.index", "" + dayIndex, true);

			// Saved straight away so that the manual step survives a restart.
			saveDailyState();
			
			setString("today", getString("content.index"), true);

			System.out.println("TODAY: " + getString("today"));
		}
		lastKey = keyCode;
		super.handleKey(keyPressed, keyCode);
	}

	protected final Font getStyleFont(String styleId) {
		// Substring match, so an id containing both "header" and "bold" gets the header font.
		if (styleId.indexOf("header") > -1) {
			return Font.getFont(Font.FACE_PROPORTIONAL,
					Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		}
		if (styleId.indexOf("bold") > -1) {
			return Font.getFont(Font.FACE_PROPORTIONAL,
					Font.STYLE_BOLD, Font.SIZE_LARGE);
		}
		return super.getStyleFont(styleId);
	}

	public final Renderer createScreen(String page) {
		Renderer screen = null;
		// Exact string comparison; any other id falls through to the superclass.
		if (page.compareTo("pharo.ex.gallery") == 0) {
			screen = new GalleryScreen();
		}
		else if (page.compareTo("pharo.design") == 0) {
			screen = new DesignScreen();
		}
		else if (page.compareTo("pharo.ex.taf") == 0) {
			screen = new TextInputScreen();
		}
		else if (page.compareTo("pharo.ex.actionhandler") == 0) {
			screen = new ActionHandlerScreen();
		}
		else if (page.compareTo("pharo.ex.ad") == 0) {
			screen = new AdView();
		}
		else {
			screen = super.createScreen(page);
		}

		return screen;
	}

	public final void update() {
		super.update();
		
		loadProps("/app.prop");
		
		setStarted(true);
		
		if (!hasSeenWelcome()){
			setString("str.dynamicwelcomeback", getString("str.welcomeback"), true);
		}

		loadDailyState();

		int maxDays = getInt("content.length", 100);
		int dayIndex = getInt("content.index", 0);
		int lastDay = getInt("content.day", 0);

		// Calendar.DATE is the day of the month, so only that number is compared. The index
		// advances by one however many days have passed, and a stored 5 still matches on the 5th
		// of a later month.
		int today = Calendar.getInstance().get(Calendar.DATE);
		if (lastDay != today) {
			if (++dayIndex > maxDays) {
				dayIndex = maxDays;
			}

            setString("content.index", "" + dayIndex, true);

            setString("content.day", "" + today, true);

			saveDailyState();
		}

		String prefix = getString("content.prefix");
		if (prefix == null) {
			prefix = "";
		}
		// Text keys are the prefix plus a number: with prefix "day" and index 3 this reads "day3"
		// and "day4". Tomorrow is capped at maxDays, so the last day shows the same text twice.
		String todayText = getString(prefix + dayIndex);
		int nextIndex = dayIndex + 1;
		if (nextIndex > maxDays) {
			nextIndex = maxDays;
		}
		String tomorrowText = getString(prefix + nextIndex);

		setString("str.contenttoday", todayText, true);
		setString("str.contenttomorrow", tomorrowText, true);

		setString("today", getString("content.index"), true);
		// Marks u.1 through u.today with "*"; an index of 0 marks none.
		int todayIndex = getInt("today", 1);
		for (int i = 1; i <= todayIndex; i++) {
			setString("u." + i, "*", true);
		}

		AdView.customData = ("" + getInt("today", 1)) + "."
				+ getInt("content.length", 100);

		// Half of barY less 12; barY 280 gives 128.
		int paddingY = barY / 2 - 12;
		setString("bottom.update-anim", "" + paddingY, true);

		int width = screenWidth, height = barY;
		// szw-10 to szw-100 hold tenths of the screen width with integer division; a width of 240
		// gives szw-30 = 72.
		for(int i = 10; i <= 100; i+=10){ 
			setString("szw-" + i, "" + width * i / 100, false);
		}
		for(int i = 10; i <= 100; i+=10){
			setString("szh-" + i, "" + height * i / 100, false);
		}

		Image menuBg = loadImage("/menu_bg.png", true);

		setString("sz-menu-x", "0", false);
		setString("sz-menu-w", "" + menuBg.getWidth(), false);
		setString("sz-main-y", getString("szh-30"), false);
		// Screens 220 pixels high or less use a fixed main y of 10.
		if (screenHeight <= 220) {
			setString("sz-main-y", "10", false);
		}
		setString("sz-menu-h", "" + menuBg.getHeight(), false);
		setString("sz-menunav-h", "" + (menuBg.getHeight() - 1), false);
		// Main height is the menu image height times 4 plus 10 on screens up to 160 pixels high,
		// otherwise times 5 plus 10; a 20-pixel image gives 90 or 110.
		if (screenHeight <= 160) {
			setString("sz-main-h", ""
					+ ((menuBg.getHeight() << 2) + 10), false);
		}
		else {
			setString("sz-main-h",
					"" + (menuBg.getHeight() * 5 + 10), false);
		}

		System.out.println("TODAY: " + getString("today"));
	}

	private static void loadDailyState() {
		// The record holds two ints, index then day. With no record both start at 0; a read that
		// fails partway keeps any values already set.
		byte[] data = readBytes("daily_" + storeId, 1);
		if (data == null) {
			setString("content.index", "0", false);

			setString("content.day", "0", false);
			return;
		}
		ByteArrayInputStream in = new ByteArrayInputStream(data);
		DataInputStream input = new DataInputStream(in);

		try {
			setString("content.index", "" + input.readInt(), false);

			setString("content.day", "" + input.readInt(), false);
		} catch (Exception e) {
		}
	}

	private static void saveDailyState() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(out);

		try {
			// An unset index is written as 1.
			output.writeInt(DomUtil.getInt("content.index", 1));
			output.writeInt(DomUtil.getInt("content.day", 0));
			writeBytes("daily_" + storeId, out.toByteArray());
		} catch (Exception e) {
		}
	}

	protected final void render(Graphics gc) {
		
		if (font != null) {
			gc.setFont(font);
		}

		// The bar is drawn when there is no background or the menu is showing: the image anchored
		// bottom-left, or else a filled rectangle at barY.
		if (!hasBackground || showMenu) {
			if (background != null) {
				gc.drawImage(background, 0, screenHeight,
						Graphics.LEFT | Graphics.BOTTOM);
			} else {
				gc.setColor(barColor);
				gc.fillRect(0, barY, screenWidth, barHeight);
			}
		}

		int view;
		boolean menuMode = false;
		// Menu mode holds on the content views when the select label is set and differs from
		// sys.str.select.
		if (((view = currentView()) == getInt("view.content", 0))
				|| (view == getInt("view.content-item", 0))) {
			if (selectText != null && selectText.length() > 0) {
				if (getString("sys.str.select").compareTo(
						selectText) != 0) {
					menuMode = true;
				}
			}
		}

		// The shadow copies sit one pixel right of and below the main labels.
		if (hasShadow && font != null) {
			gc.setColor(0, 0, 0);

			// In menu mode the select label appears only when muted or when showRightLabel is
			// true.
			if (isMuted() || !menuMode || showRightLabel()) {
				gc.drawString(selectText, textX + 1, screenHeight,
						Graphics.LEFT | Graphics.BOTTOM);
			}
			gc.drawString(rightText, screenWidth - rightPad, screenHeight,
					Graphics.RIGHT | Graphics.BOTTOM);
		}

		if (font != null) {
			gc.setColor(textColor);

			if (isMuted() || !menuMode
					|| (menuMode && showRightLabel())) {
				gc.drawString(selectText, textX, screenHeight - 1,
						Graphics.LEFT | Graphics.BOTTOM);
			}
			gc.drawString(rightText, screenWidth - rightPad - 1,
					screenHeight - 1, Graphics.RIGHT | Graphics.BOTTOM);
		}
	}

	protected final void setValue(String name, String value) {
        super.setValue(name, value);
    }

}
