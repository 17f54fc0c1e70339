/*
 * Drives the sand game without an engine thread. setUp builds a 40 x 30 applet and an engine whose
 * screen graphics draw into an off-screen image. Tests then feed key events straight to the
 * applet's listeners and call updateMain, processLoop, handleFrontBuffer or processSandParticle by
 * hand. Two tests instead start the real program through main or a host's init and start, then
 * poll until the engine has counted 20 frames. Because the particle rules draw on chance, the
 * particle tests lay out the grid in pixels and repeat one particle's step until the expected
 * outcome appears.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import javax.swing.JFrame;
import org.junit.Before;
import org.junit.Test;

public class EtchGameTest {
	EtchApplet ap;
	EtchEngine e;

	@Before
	public void setUp(){
		ap = new EtchApplet();
		ap.setSize(40, 30);
		ap.createGame();
		ap.screen.setSize(40, 30);
		e = new EtchEngine(ap);
		ap.etch = e;
		// Drawing to an off-screen image lets updateMain and handleFrontBuffer run with no visible
		// window.
		e.scr = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB).getGraphics();
	}

	void key(int code, boolean down){
		// The event goes straight to the applet's listener methods, so no focus or event queue is
		// involved.
		KeyEvent k = new KeyEvent(ap.screen, down ? KeyEvent.KEY_PRESSED : KeyEvent.KEY_RELEASED, 0, 0, code, KeyEvent.CHAR_UNDEFINED);
		if(down) ap.keyPressed(k); else ap.keyReleased(k);
	}

	// one frame with the key held
	void tap(int code){
		key(code, true);
		e.updateMain();
		key(code, false);
	}

	int rgb(int x, int y){ return e.buffer.getRGB(x, y); }

	EtchEngine waitForFrames(EtchApplet a) throws InterruptedException {
		while(a.etch == null || a.etch.f < 20) Thread.sleep(10);
		return a.etch;
	}

	@Test(timeout = 10000)
	public void mainOpensTheWindowRunsTheEngineDrawsTheWallsAndShowsHelp() throws Exception {
		EtchApplet.main(new String[0]);
		JFrame frame = (JFrame) Arrays.stream(Frame.getFrames()).filter(f -> f.getTitle().equals("Etch-a-Sketch Sand")).findFirst().get();
		assertEquals(700, frame.getWidth());
		assertEquals(700, frame.getHeight());
		EtchEngine game = waitForFrames((EtchApplet) frame.getContentPane().getComponent(0));
		game.run = false;
		// Columns 0 and 699 are grey wall while the bottom row at 699 stays black, leaving the
		// bottom open.
		assertEquals(0xff808080, game.buffer.getRGB(0, 350));
		assertEquals(0xff808080, game.buffer.getRGB(699, 350));
		assertEquals(0xff000000, game.buffer.getRGB(350, 699));
		assertTrue(game.etch.about.isVisible());
		frame.dispose();
	}

	@Test(timeout = 10000)
	public void aHostsInitAndStartRunTheGameSizedToTheApplet() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream errors = new ByteArrayOutputStream();
		// Anything printed to System.err during init and start fails the empty-output check below;
		// the original stream is put back in finally.
		System.setErr(new PrintStream(errors, true));
		JFrame frame = new JFrame();
		EtchApplet applet = new EtchApplet();
		frame.add(applet);
		frame.setSize(300, 200);
		frame.setVisible(true);
		try {
			applet.init();
			applet.start();
			EtchEngine game = waitForFrames(applet);
			game.run = false;
			assertEquals(applet.getWidth(), game.width);
			assertEquals(applet.getHeight(), game.height);
			assertNotNull(game.scr);
			assertEquals("", errors.toString());
		} finally {
			System.setErr(err);
			frame.dispose();
		}
	}

	@Test
	public void arrowKeysMoveTheCursorAPixelAFrameAndWrapAtEveryEdge(){
		key(KeyEvent.VK_RIGHT, true);
		e.updateMain();
		e.updateMain();
		key(KeyEvent.VK_RIGHT, false);
		// The cursor starts at x 20, half the 40-pixel width, and moves one pixel per updateMain
		// while the key is held.
		assertEquals(22, e.x);
		e.x = 0;
		e.y = 0;
		tap(KeyEvent.VK_LEFT);
		tap(KeyEvent.VK_UP);
		// From 0,0 one step left wraps to 39 and one step up to 29; one step right and down from
		// there wraps back to 0,0.
		assertEquals(39, e.x);
		assertEquals(29, e.y);
		tap(KeyEvent.VK_RIGHT);
		tap(KeyEvent.VK_DOWN);
		assertEquals(0, e.x);
		assertEquals(0, e.y);
	}

	@Test
	public void spacePaintsTheElementWithThePenSizeAndEraserPaintsBlank(){
		tap(KeyEvent.VK_S);
		tap(KeyEvent.VK_S);
		tap(KeyEvent.VK_SPACE);
		// Two S taps grow the pen so the square painted around the cursor at 20,15 reaches x 16
		// and 23 but not 25, in 0x808080, the side walls' grey.
		assertEquals(0xff808080, rgb(23, 15));
		assertEquals(0xff808080, rgb(16, 15));
		assertEquals(0xff000000, rgb(25, 15));
		tap(KeyEvent.VK_Q);
		tap(KeyEvent.VK_SPACE);
		// After Q selects the eraser, painting the same spot leaves the centre black.
		assertEquals(0xff000000, rgb(20, 15));
	}

	@Test
	public void qwAsZxStepAndWrapTheChoicesShowTheLabelsAndSpeedZeroFreezes(){
		tap(KeyEvent.VK_Q);
		assertEquals("ERASER", ap.element.getText());
		tap(KeyEvent.VK_W);
		assertEquals("WALL", ap.element.getText());
		tap(KeyEvent.VK_A);
		// A wraps the starting pen size round to 64 and S wraps 64 back to 2.
		assertEquals("Pen Size: 64", ap.pensize.getText());
		tap(KeyEvent.VK_S);
		assertEquals("Pen Size: 2", ap.pensize.getText());
		tap(KeyEvent.VK_Z);
		tap(KeyEvent.VK_Z);
		assertEquals("Game speed: x4", ap.gamespeed.getText());
		assertEquals(4, e.speed);
		tap(KeyEvent.VK_X);
		assertEquals("Game speed: x0", ap.gamespeed.getText());
		e.handleFrontBuffer();
		assertTrue(ap.element.isVisible() && ap.pensize.isVisible() && ap.gamespeed.isVisible());
		e.bg.setColor(new Color(e.SAND));
		e.bg.fillRect(20, 5, 1, 1);
		// At speed 0, fifty processLoop calls leave the sand pixel at 20,5 in place.
		for(int n = 0; n < 50; n++) e.processLoop();
		assertEquals(0xff000000 | e.SAND, rgb(20, 5));
		// Moving the last display time 2000 ms back makes the next frame hide all three labels.
		e.lastdisp -= 2000;
		e.handleFrontBuffer();
		assertFalse(ap.element.isVisible() || ap.pensize.isVisible() || ap.gamespeed.isVisible());
	}

	@Test
	public void helpShowsFor16SecondsAndHShowsItAgain(){
		// A help time 16 seconds old hides the about box on the next frame.
		e.helpdisp = System.currentTimeMillis() - 16000;
		e.handleFrontBuffer();
		assertFalse(ap.about.isVisible());
		tap(KeyEvent.VK_H);
		e.handleFrontBuffer();
		assertTrue(ap.about.isVisible());
	}

	@Test
	public void drawnSandFallsOutOfTheOpenBottom(){
		// Four W taps from the starting element select sand, as the colour check below shows.
		for(int n = 0; n < 4; n++) tap(KeyEvent.VK_W);
		tap(KeyEvent.VK_SPACE);
		assertEquals(0xff000000 | e.SAND, rgb(20, 15));
		// Up to 2000 loops are allowed for the grid to empty.
		for(int n = 0; n < 2000 && !blank(); n++) e.processLoop();
		assertTrue(blank());
	}

	boolean blank(){
		for(int i = 0; i < e.pixels.length; i++)
			if(i % 40 != 0 && i % 40 != 39 && e.pixels[i] != e.BLANK) return false;
		return true;
	}

	final int i = 620; // the cell at 20, 15 of the 40 x 30 grid

	// lays out the grid: all fill, but the cells given as index, colour pairs
	Runnable grid(int fill, int... cells){
		return () -> {
			Arrays.fill(e.pixels, fill);
			for(int k = 0; k < cells.length; k += 2) e.pixels[cells[k]] = cells[k + 1];
		};
	}

	// the rules draw on chance: lays the grid out anew and processes cell p until the outcome shows
	void until(Runnable grid, int p, BooleanSupplier done){
		for(int n = 0; n < 5000; n++){
			grid.run();
			e.processSandParticle(p);
			if(done.getAsBoolean()) return;
		}
		// 5000 tries without the outcome fail the test.
		fail();
	}

	@Test
	public void sandSaltWaterSaltwaterAndOilFallAndTheDenserSinks(){
		for(int c : new int[]{e.SAND, e.SALT, e.WATER, e.SALTWATER, e.OIL})
			until(grid(e.BLANK, i, c), i, () -> e.pixels[i + 40] == c && e.pixels[i] == e.BLANK);
		int[][] pairs = {{e.SAND, e.WATER}, {e.SALTWATER, e.WATER}, {e.WATER, e.OIL}};
		for(int[] p : pairs)
			until(grid(e.WALL, i, p[0], i + 40, p[1]), i, () -> e.pixels[i + 40] == p[0] && e.pixels[i] == p[1]);
	}

	@Test
	public void waterDissolvesSaltAndPlantGrowsIntoWater(){
		until(grid(e.WALL, i, e.WATER, i + 1, e.SALT), i, () -> e.pixels[i] == e.BLANK && e.pixels[i + 1] == e.SALTWATER);
		until(grid(e.WALL, i, e.PLANT, i + 1, e.WATER), i, () -> e.pixels[i + 1] == e.PLANT);
	}

	@Test
	public void fireRisesBurnsPlantCeracreetAndOilDiesOutAndWaterPutsItOut(){
		until(grid(e.BLANK, i, e.FIRE), i, () -> e.pixels[i - 40] == e.FIRE && e.pixels[i] == e.FIRE);
		until(grid(e.BLANK, i, e.FIRE), i, () -> e.pixels[i] == e.BLANK);
		until(grid(e.WALL, i, e.FIRE, i + 1, e.PLANT), i, () -> e.pixels[i + 1] == e.FIRE);
		until(grid(e.BLANK, i, e.FIRE, i + 1, e.CERA), i, () -> e.pixels[i + 1] == e.FIRE);
		// The cell below the burnt ceracreet is left as CERA2.
		assertEquals(e.CERA2, e.pixels[i + 41]);
		until(grid(e.BLANK, i, e.OIL, i + 1, e.FIRE), i, () -> e.pixels[i] == e.FIRE);
		// Burning oil also sets its upper, left and lower neighbours alight.
		for(int k : new int[]{i - 40, i - 1, i + 40}) assertEquals(e.FIRE, e.pixels[k]);
		// Water beside fire leaves both cells blank.
		until(grid(e.WALL, i, e.FIRE, i + 1, e.WATER), i, () -> e.pixels[i] == e.BLANK && e.pixels[i + 1] == e.BLANK);
	}

	@Test
	public void compressingCeracreetFallsASpoutPoursWaterAndWallAndCeracreetStay(){
		grid(e.BLANK, i, e.CERA2).run();
		e.processSandParticle(i);
		// Over blank space CERA2 falls one row.
		assertEquals(e.CERA2, e.pixels[i + 40]);
		assertEquals(e.BLANK, e.pixels[i]);
		grid(e.WALL, i, e.CERA2).run();
		e.processSandParticle(i);
		// Resting on wall, CERA2 turns into CERA in place.
		assertEquals(e.CERA, e.pixels[i]);
		until(grid(e.BLANK, i, e.SPOUT), i, () -> e.pixels[i + 40] == e.WATER);
		// Besides the cell below, the spout also fills the cells above, left and right with water.
		for(int k : new int[]{i - 40, i - 1, i + 1}) assertEquals(e.WATER, e.pixels[k]);
		grid(e.BLANK, i, e.WALL, i + 2, e.CERA).run();
		for(int n = 0; n < 1000; n++){
			e.processSandParticle(i);
			e.processSandParticle(i + 2);
		}
		assertEquals(e.WALL, e.pixels[i]);
		assertEquals(e.CERA, e.pixels[i + 2]);
		// After 1000 steps each, wall and ceracreet have not moved and no other cell has been
		// filled.
		assertEquals(2, Arrays.stream(e.pixels).filter(c -> c != e.BLANK).count());
	}
}
