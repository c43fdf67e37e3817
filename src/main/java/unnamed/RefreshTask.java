/*
 * TimerTask whose constructor sets the mode: each run either repaints a Canvas or calls an Ad's
 * paintContent.
 */
package unnamed;

import LorviTro.Ad;

import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

public final class RefreshTask extends TimerTask {
	
	private int mode;
	private Canvas canvas;
	private Ad ad;
	
	// Mode 1: repaints the canvas
	public RefreshTask(int mode, Canvas canvas) {
		this.mode = 1;
		this.canvas = canvas;
	}
	
	// Mode 2: runs the ad's timer step
	public RefreshTask(int mode, Ad ad) {
		this.mode = 2;
		this.ad = ad;
	}
	
	public final void run() {
		switch(this.mode) {
		case 1:
			canvas.repaint();
			break;
		case 2:
			ad.paintContent();
			break;
		}
	}
}
