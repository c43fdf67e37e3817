/*
 * Contract for a screen component that the engine can size, position, draw and update, with key
 * bindings, pointer callbacks and an active flag.
 */
package app.display;

import app.xml.dom.AppHost;

import javax.microedition.lcdui.Graphics;

public interface Renderer {
    public void addItem(int activationKey, int targetKey, AppHost listener, boolean consumeKeys);
    public void setBounds(int x, int y, int width, int height);
    public void setPosition(int x, int y);
    public void render(Graphics g);
    public void pointerPressed(int keyCode, int gameAction);
    public void pointerReleased(int keyCode, int gameAction);
    public void setActive(boolean active);
    public void update();
}
