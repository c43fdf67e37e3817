package app.ad;

import app.display.DomUtil;
import app.display.Renderer;
import app.view.element.UiFactory;
import app.xml.dom.AppHost;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Number entry screen for composing and sending a message.
 *
 * <p>An optional confirmation text is shown first; the number is then entered
 * on a DPAD driven virtual keypad and sent through the host. Texts, colors and
 * the font are read from the "taf." settings.</p>
 */
public final class TextInputScreen implements Renderer {

	/** Symbol layout used by the compact DPAD text entry mode. */
    private String[][] symbols = {
        {"0", "1", "2", "3", "4"},
        {"5", "6", "7", "8", "9"}
    };

    /** Pixel size of a virtual keyboard cell. */
    private static int CELLW = 18;

    /** Gap between virtual keyboard cells. */
    private static int CELLSPACE = 2;

    // DPAD cursor
    /** Current DPAD column of the virtual keyboard cursor. */
    private int selectedIndexX;

    /** Current DPAD row of the virtual keyboard cursor. */
    private int selectedIndexY;

    /** Raw text entered by the user. */
    private String value;

    /** Visible input text after cursor and padding decorations. */
    private String text;

    /** Rich text panel used for the prompt and completion messages. */
    private Renderer contentRenderer; // RichText or plain message

    /** True once the send attempt has started. */
    private boolean sending = false;

    /** Countdown in update ticks before the send attempt starts. */
    private int timer = 10;

    /**
     * Handles key input for the DPAD-driven virtual keyboard.
     *
     * @param keyCode raw key code
     * @param gameAction mapped game action when supplied by the host
     */
    public final void pointerPressed(int keyCode, int gameAction) {
        System.out.println("CELLW: "+CELLW);
        // State 1 only waits for FIRE to move on to the keypad.
        if(state == 1) {
            if(keyCode == DomUtil.fireKey || gameAction == Canvas.FIRE) {
                state = 2;
                rebuildBody();
            }
        } else if(state == 2) {
            boolean digit = false;
            // A digit key moves the cursor onto that digit's cell. It then replays itself as a
            // FIRE press, so the digit is appended exactly as a DPAD selection would be.
            if(keyCode == '0') { digit = true; selectedIndexX = 0; selectedIndexY = 0; }
            else if(keyCode == '1') { digit = true; selectedIndexX = 1; selectedIndexY = 0; }
            else if(keyCode == '2') { digit = true; selectedIndexX = 2; selectedIndexY = 0; }
            else if(keyCode == '3') { digit = true; selectedIndexX = 3; selectedIndexY = 0; }
            else if(keyCode == '4') { digit = true; selectedIndexX = 4; selectedIndexY = 0; }
            else if(keyCode == '5') { digit = true; selectedIndexX = 0; selectedIndexY = 1; }
            else if(keyCode == '6') { digit = true; selectedIndexX = 1; selectedIndexY = 1; }
            else if(keyCode == '7') { digit = true; selectedIndexX = 2; selectedIndexY = 1; }
            else if(keyCode == '8') { digit = true; selectedIndexX = 3; selectedIndexY = 1; }
            else if(keyCode == '9') { digit = true; selectedIndexX = 4; selectedIndexY = 1; }

            if(digit) pointerPressed(DomUtil.fireKey, Canvas.FIRE);
            if(!digit) {
                if(gameAction == Canvas.LEFT) {
                    // The cursor wraps around: columns 0 to 4 and rows 0 to 3.
                    selectedIndexX--;
                    if(selectedIndexX < 0) { 
                        selectedIndexX = 4; 
                    }
                } else if(gameAction == Canvas.RIGHT) {
                    selectedIndexX++;
                    if(selectedIndexX >= 5) {
                        selectedIndexX = 0;
                    }
                } else if(gameAction == Canvas.UP) {
                    selectedIndexY--;
                    if(selectedIndexY < 0) {
                        selectedIndexY = 3;
                    }
                } else if(gameAction == Canvas.DOWN) {
                    selectedIndexY++;
                    if(selectedIndexY >= 4) {
                        selectedIndexY = 0;
                    }
                } else if(keyCode == DomUtil.fireKey || gameAction == Canvas.FIRE) {
                    if(selectedIndexY == 2) { 
                        if(value.length() > 0) value = value.substring(0, value.length()-1); 
                    } else if(selectedIndexY == 3) { 
                        // Returns before updateDisplay so the sending message stays on screen. The
                        // send itself starts from update.
                        contentRenderer = UiFactory.createText(confMessageSending, 0, 0, DomUtil.screenWidth, DomUtil.screenHeight, false, true, "", FONTCOLOR, "center", "center"); 
                        //call virtual keyboard to hide
                        
                    	DomUtil.hideKeyboard();
                    	
                        state = 3; return;
                    } else {
                        // Input is limited to 14 characters, matching the padding width in
                        // updateDisplay.
                        if (value.length() < 14)
                            value = new StringBuffer().append(value).append(symbols[selectedIndexY][selectedIndexX]).toString();
                    }
                    updateDisplay();
                }
            }
        }
    }

    /** Paints the input screen. */
    public final void render(Graphics g) {
        g.setColor(BGCOLOR);
        g.fillRect(0, 0, DomUtil.screenWidth, DomUtil.canvasHeight);
        Font font = DomUtil.getFont(fontName);
        g.setFont(font);

        // Outside state 2 the panel is always drawn. In state 2 the input line is hidden while it
        // is empty, unless the device has a keypad.
        if (contentRenderer != null && (state != 2 || value.length() == 0 && DomUtil.hasKeypad() || value.length() > 0))
            contentRenderer.render(g);

        if(state == 2) {
            g.setClip(0, 0, DomUtil.screenWidth, DomUtil.canvasHeight);
            g.setFont(font);
            // Centres the five-column grid. For example, a width of 240 with CELLW 18 and
            // CELLSPACE 2 gives (240 - 100) / 2 = 70. The grid is pushed down by half a font
            // height.
            int startX = (DomUtil.screenWidth - (5 * (CELLW+CELLSPACE))) / 2;
            int startY = (font.getHeight() / 2) + (DomUtil.screenHeight - (4 * (CELLW+CELLSPACE))) / 2;

            g.setColor(FONTCOLOR);
            for(int j=0;j<4;j++) {
                for(int i=0;i<5;i++) {
                    int dx = startX + i*(CELLW+CELLSPACE);
                    int dy = startY + j*(CELLW+CELLSPACE);
                    if (j == 2 ) {
                        if (i == 0) {
                            g.drawRect(dx, dy, (5 * (CELLW+CELLSPACE))-CELLSPACE, CELLW);
                            drawCentered(g, DomUtil.getString("taf.backspace"), DomUtil.screenWidth>>1, dy + (CELLW>>1));
                        }
                    } else if (j == 3) {
                        if (i == 0) {
                            g.drawRect(dx, dy, (5 * (CELLW+CELLSPACE))-CELLSPACE, CELLW);
                            drawCentered(g, DomUtil.getString("taf.done"), DomUtil.screenWidth>>1, dy + (CELLW>>1));
                        }
                    } else {
                        g.drawRect(dx, dy, CELLW, CELLW);
                        drawCentered(g, symbols[j][i], dx+(CELLW>>1), dy+(CELLW>>1));
                    }
                }
            }

            int dx = startX + selectedIndexX*(CELLW+CELLSPACE);
            int dy = startY + selectedIndexY*(CELLW+CELLSPACE);

            // draw selection rect (cell)
            if (selectedIndexY == 2 ||selectedIndexY == 3) {
                // Backspace and done rows are highlighted across the whole grid width. In both
                // branches a background-coloured box offset by 2 px is drawn first as a shadow.
                dx = startX;
                g.setColor(BGCOLOR);
                g.fillRect(dx+2, dy+2,  (5 * (CELLW+CELLSPACE))-CELLSPACE+2, CELLW+2);
                g.setColor(SELCOLOR);
                g.fillRect(dx-1, dy-1,  (5 * (CELLW+CELLSPACE))-CELLSPACE+2, CELLW+2);
                g.setColor(FONTCOLOR);
                g.drawRect(dx-1, dy-1,  (5 * (CELLW+CELLSPACE))-CELLSPACE+2, CELLW+2);

                if (selectedIndexY == 2)
                    drawCentered(g, DomUtil.getString("taf.backspace"), DomUtil.screenWidth>>1, dy + (CELLW>>1));
                else
                    drawCentered(g, DomUtil.getString("taf.done"), DomUtil.screenWidth>>1, dy + (CELLW>>1));
            } else {
                g.setColor(BGCOLOR);
                g.fillRect(dx+2, dy+2,  CELLW+2, CELLW+2);
                g.setColor(SELCOLOR);
                g.fillRect(dx-1, dy-1,  CELLW+2, CELLW+2);
                g.setColor(FONTCOLOR);
                g.drawRect(dx-1, dy-1,  CELLW+2, CELLW+2);
                drawCentered(g, symbols[selectedIndexY][selectedIndexX], dx+(CELLW>>1)+1, dy+(CELLW>>1));
            }
        }
        g.setClip(0, 0, DomUtil.screenWidth, DomUtil.canvasHeight);
    }

    /** Draws a horizontally and vertically centered label. */
    private void drawCentered(Graphics g, String s, int cx, int cy) {
        g.setColor(FONTCOLOR);
        // Centres the text by hand from the font metrics, using a top-left anchor.
        g.drawString(s, cx - g.getFont().stringWidth(s)/2, cy - g.getFont().getHeight()/2, Graphics.TOP | Graphics.LEFT);
    }

    /** Background color used by the message and keypad surfaces. */
    private int BGCOLOR;
    
    /** Foreground color used for text and glyphs. */
    private int FONTCOLOR;
    
    /** Selection color displayed behind the focused keypad glyph. */
    private int SELCOLOR;
    
    /** Message text sent along with the entered number. */
    private String message;
    
    /** Confirmation text shown before editing starts. */
    private String confConfirm;
    
    /** Progress label shown while the outbound request is in progress. */
    private String confMessageSending;
    
    /** Completion label shown after a successful outbound request. */
    private String confMessageSucces;
    
    /** Completion label shown after a failed outbound request. */
    private String confMessageFailed;

    /** Font identifier configured by the current document. */
    private String fontName;
    
    /** Result flag reported by the outbound host call. */
    private boolean sent = false;
    
    /** Value of the "taf.viewdone" setting, handed to the host's view-done handling. */
    private int backtime;
    
    /**
     * Current interaction phase. State 1 shows confirmation text, state 2 shows
     * the keypad, state 3 starts the transmit phase, and state 4 shows the
     * outcome message.
     */
    private int state;
    
    /** Loads the configuration and resets the input state. */
    public final void addItem(int requestId, int maxItems, AppHost host, boolean clearExisting) {
        message = DomUtil.getString("taf.message");
        // The settings file is loaded only when "taf.message" is not already set. All values are
        // then read again.
        if(message == null || message.length() == 0) {
            DomUtil.loadProperties("/taf.prop");
        }
        message    = DomUtil.getString("taf.message");
        confConfirm  = DomUtil.getString("taf.confirm");
        confMessageSending   = DomUtil.getString("taf.sending");
        confMessageSucces    = DomUtil.getString("taf.succes");
        confMessageFailed    = DomUtil.getString("taf.failed");

        fontName = DomUtil.getString("taf.font");

        backtime = DomUtil.getIntSetting("taf.viewdone", 0);

        BGCOLOR = DomUtil.getIntSetting("taf.bgcolor", 0);
        FONTCOLOR = DomUtil.getIntSetting("taf.fontcolor", 0);
        SELCOLOR = DomUtil.getIntSetting("taf.selcolor", 0);

        if(fontName == null) {
            fontName = "";
        }

        // Without a confirmation text, editing starts directly on the keypad.
        if(confConfirm == null || confConfirm.length() == 0) {
            state = 2;
        } else {
            state = 1;
        }

        DomUtil.setRightSoftKey("$cancel");

        DomUtil.applyViewDone(backtime);

        sent = false;
        value = null;

        sending = false;
        // The send waits 10 update ticks after done is chosen.
        timer = 10;
        Font font = DomUtil.getFont(fontName);
        // The cell size follows the configured font. For example, a font height of 14 on a 240 px
        // screen gives 14 + 2 + 2 = 18.
        CELLW = font.getHeight()+2+(DomUtil.screenWidth/100);
        // In state 2 this also sets value to an empty string before any key is handled.
        rebuildBody();
        DomUtil.setEditing(true);
    }

    /** Rebuilds the padded input text panel. */
    private void updateDisplay() {
        
        if(value == null) value = "";
        text = value;

        // pad text
        int lack = 14 - value.length();
        if(lack > 0) {
            for(int i=0;i<lack;i++) {
                if(i == 0) {
                    text = new StringBuffer().append(text).append("_").toString();
                } else {
                    text = new StringBuffer().append(text).append(" ").toString();
                }
            }
        }
        contentRenderer = UiFactory.createText(text, 0, 0, DomUtil.screenWidth, 50, true, false, "", FONTCOLOR, "center", "center");
    }

    /** Turns editing off when the activation changes. */
    public final void setActive(boolean active) {
        DomUtil.setEditing(false);
    }

    /** Advances transmit and completion transitions. */
    public final void update() {
        if (state == 3) {
            // The sending flag makes sendText run only once, on the tick where the countdown
            // reaches 0. The countdown then stops at -1.
            if (timer == 0 && sending == false) {
                sending = true;
                sent = DomUtil.sendText(value, message);
                
                state = 4;
                rebuildBody();
            }
            if (timer > -1) timer--;
        }
        if (contentRenderer != null)
            contentRenderer.update();
    }

    /** Not used by this screen. */
    public final void setBounds(int x, int y, int width, int height) {
    }

    /** Not used by this screen. */
    public final void pointerReleased(int x, int y) {
    }

    /** Not used by this screen. */
    public final void setPosition(int x, int y) {
    }

    /** Rebuilds the current body text for the active phase. */
    private void rebuildBody() {
        if (state == 1) {
            contentRenderer = UiFactory.createText(confConfirm, 0, 0, DomUtil.screenWidth, DomUtil.screenHeight, false, true, "", FONTCOLOR, "center", "center");
            DomUtil.setLeftSoftKey("$continue");
        } else if (state == 2) {
            DomUtil.setLeftSoftKey("$select");
            updateDisplay();
        } else if (state == 3) {
                                
        } else if (state == 4) {
            String m = confMessageFailed;
            // The result text depends on what sendText returned. The view-done handling is then
            // scheduled with the "taf.viewdone" value.
            if (sent)
                m = confMessageSucces;
            contentRenderer = UiFactory.createText(m, 0, 0, DomUtil.screenWidth, DomUtil.screenHeight, false, true, "", FONTCOLOR, "center", "center");
            DomUtil.setLeftSoftKey("$continue");
            
            DomUtil.setSoftKeyMode(1);
            DomUtil.scheduleViewDone(backtime);
        }
    }
}
