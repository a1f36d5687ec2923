import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** a progressive circle, shown while connecting to the web-cam */
class WaitCanvas extends Canvas {

	// number of dots on the circle
	private static final int DOTS = 8;
	// turns the circle, null when stopped
	private Timer timer;
	// the dot that is lit
	private int step = 0;

	/** start turning the circle; it may already be turning */
	public synchronized void startTimer() {
		if (timer != null)
			return;
		timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				step = (step + 1) % DOTS;
				repaint();
			}
		}, 0, 150);
	}

	/** stop turning the circle */
	public synchronized void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	protected void paint(Graphics g) {
		int w = getWidth();
		int h = getHeight();
		int r = Math.min(w, h) / 4;
		g.setColor(0xffffff);
		g.fillRect(0, 0, w, h);
		for (int i = 0; i < DOTS; i++) {
			double a = 2 * Math.PI * i / DOTS;
			int x = w / 2 + (int) (r * Math.cos(a));
			int y = h / 2 + (int) (r * Math.sin(a));
			g.setColor(i == step ? 0x0000ff : 0xc0c0c0);
			g.fillArc(x - 5, y - 5, 10, 10, 0, 360);
		}
	}
}
