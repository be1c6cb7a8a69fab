/*
 * Plays the startup animation, then hands the screen to the emulator. A repeating timer advances
 * frame, which sets state: the logo, then stripe bands that grow and darken, then the title image.
 * After the last frame the timer cancels itself, and scheduleFrame runs one delayed task. That
 * task either switches to game state and calls startGame, or, after restart, ends the MIDlet. In
 * game state, paint shows the off-screen buffer and key events go to the MIDlet.
 */
package unnamed;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import mgb.j2me.emulator.free.n6131.v0.MGBMIDlet;

public class SplashCanvas extends GameCanvas {

    // 16: logo, 32: fading stripes, 33: title image, 1: game running
    private int state;
    private Image splashImage;
    private Image titleImage;
    private MGBMIDlet midlet;
    private static String copyrightSignature = "www.studio.example";
    private static int tileSide = 16;
    private int frame;
    /**
     * True while the animation plays. scheduleFrame clears it so its one-shot task takes the
     * hand-off branch.
     */
    private boolean running;

    public SplashCanvas(MGBMIDlet parent) {
        // false keeps key events flowing to keyPressed and keyReleased.
        super(false);

        midlet = parent;
        state = 16;
        try {
            splashImage = Image.createImage("/e");//NOI18N
            titleImage = Image.createImage("/g");//NOI18N
        } catch (IOException ex) {
        }
        repaint();
        // Must be false before the timer starts, so the normal path launches the game.
        quitting = false;
        resetState();
    }

    public void paint(Graphics g) {
        switch (state) {
            case 16:
                g.setColor(0x000000);
                g.fillRect(0, 0, getWidth(), getHeight());
                int imageHeight = splashImage.getHeight();
                //draw logo
                //draw the copyright notice
                g.drawImage(splashImage, (getWidth() - splashImage.getWidth()) / 2, getHeight() / 2 - imageHeight, Graphics.TOP | Graphics.LEFT);
                g.setColor(0xFFFFFF);
                g.drawString(copyrightSignature, (getWidth() - g.getFont().stringWidth(copyrightSignature)) / 2, getHeight() / 2 + imageHeight, Graphics.TOP | Graphics.LEFT);
                break;
            case 32:
                int screenHeight = getHeight();
                int screenWidth = getWidth();
                // Frame 2 gives 0x777777; frame 9 reaches 0, and frame 10 would go negative, so it
                // is clamped.
                int shade = 0x999999 - 0x111111 * frame;
                if (shade < 0) {
                    shade = 0;
                }
                g.setColor(shade);
                for (int y = 0; y < screenHeight; y += tileSide) {
                    // Each band is frame*2 high and centred in its 16-pixel row: frame 4 fills y+4
                    // to y+12, and frame 8 fills the whole row.
                    g.fillRect(0, y + tileSide / 2 - frame, screenWidth, frame * 2);
                }
                break;
            case 33:
                //draw the img
                g.drawImage(titleImage, 0, 60, Graphics.TOP | Graphics.LEFT);
                break;
            case 1:
                // The game draws into the off-screen buffer, which the host shows through paint.
                super.paint(g);
                break;
        }
    }

    private void resetState() {
        frame = 0;
        running = true;
        startTimer();//start the animation
    }

    private void startTimer() {
        final Timer t = new Timer();
        // The first tick comes after 500 ms, then one every 100 ms. Tick 0 shows the logo, ticks 1
        // to 9 show stripes, and ticks 10 and 11 show the title.
        t.schedule(new TimerTask() {

            public void run() {
                if (running) {
                    if (frame == 0) {
                        state = 16;
                    } else {
                        state = 32;
                    }
                    ++frame;
                    if (frame >= tileSide / 2 + 3) {
                        state = 33;
                    }
                    repaint();
                    // frame reaches 12 on tick 11, which is the last animated tick.
                    if (frame > tileSide / 2 + 3) {
                        this.cancel();
                        t.cancel();
                        scheduleFrame();
                    }
                } else {
                    if (!quitting) {
                        state = 1;
                        midlet.startGame();
                    } else {
                        midlet.notifyDestroyed();
                    }
                }
            }
        }, 500, 100);

    }

    public void keyPressed(int keycode) {
        if (state == 1) {
            midlet.handleKeyPress(keycode);
        }
    }

    public void keyReleased(int keycode) {
        if (state == 1) {
            midlet.handleKeyRelease(keycode);
        }
    }
    /**
     * Set by restart, so the final task ends the MIDlet after 1500 ms instead of starting the game
     * after 50 ms.
     */
    private boolean quitting;

    public void restart() {
        quitting = true;
        resetState();
    }

    /**
     * GameCanvas.getGraphics draws into the off-screen buffer that paint shows in game state.
     */
    public Graphics currentGraphics() {
        return this.getGraphics();
    }

    private void scheduleFrame() {
        // Cleared first, so the task below normally skips the animation branch.
        running = false;
        final Timer t = new Timer();
        TimerTask task = new TimerTask() {

            public void run() {
                // The task runs once, so its timer is ended with it.
                t.cancel();
                if (running) {
                    if (frame == 0) {
                        state = 16;
                    } else {
                        state = 32;
                    }
                    ++frame;
                    if (frame >= tileSide / 2 + 3) {
                        state = 33;
                    }
                    repaint();
                    if (frame > tileSide / 2 + 3) {
                        this.cancel();
                        scheduleFrame();
                    }
                } else {
                    if (!quitting) {
                        state = 1;
                        midlet.startGame();
                    } else {
                        midlet.notifyDestroyed();
                    }
                }
            }
        };
        // The longer delay keeps the replayed splash on screen before the MIDlet closes.
        if (quitting) {
            t.schedule(task, 1500);
        } else {
            t.schedule(task, 50);
        }
    }
}
