/*
 * Checks the sand engine's frame loop and cell sweep through a subclass that records the engine's
 * calls instead of simulating anything. Two tests start run() on a separate thread and poll the
 * counters until enough frames have passed. The others call updateSand, select and the selector
 * shuffles directly on small grids set with setResolutionAct. The neighbour tests place one colour
 * in pixels around cell 12 of a 5 x 5 grid and check which index select returns for a given
 * direction mask.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import org.junit.Test;

public class EnigmaEngine1Test {
	// a game that extends the engine and records what the engine calls
	static class Game extends EnigmaEngine1 {
		List<Integer> visits = new ArrayList<>();
		/**
		 * Volatile because run() increments these on its own thread while the test thread polls
		 * them in sleep loops.
		 */
		volatile int mains, fronts;
		public void updateMain(){ mains++; }
		public void processSandParticle(int i){ visits.add(i); }
		public void handleFrontBuffer(){ fronts++; }
	}

	// the neighbours of cell 12 on a 5x5 grid in the order of the masks L R U D UR UL DR DL, which are 1 << k
	static final int[] CELLS = {11, 13, 7, 17, 8, 6, 18, 16};

	/**
	 * Sets a frame rate, then starts run() on a separate thread; each caller ends the loop by
	 * clearing g.run and joining the thread.
	 */
	Thread start(Game g){
		g.setFramerate(1000);
		Thread t = new Thread(g::run);
		t.start();
		return t;
	}

	@Test(timeout = 20000)
	public void runHonoursPauseAppliesResizeUpdatesSweepsSpeedTimesAndHandsOnTheFrame() throws Exception {
		Game g = new Game();
		g.setSpeed(3);
		// The new size is only a request, and the width and height checks below pass once run()
		// has applied it.
		g.setResolution(20, 10);
		g.pause = true;
		Thread t = start(g);
		while(!g.paused) Thread.sleep(1);
		assertEquals(0, g.mains);
		g.pause = false;
		while(g.fronts < 5) Thread.sleep(1);
		g.run = false;
		t.join();
		assertEquals(20, g.width);
		assertEquals(10, g.height);
		assertEquals(g.mains, g.fronts);
		// With speed 3 each main update is matched by three sweeps, so after, say, 5 frames f is
		// 15.
		assertEquals(3 * g.mains, g.f);
	}

	@Test(timeout = 20000)
	public void runDrawsToTheOutputGraphicsInsteadOfHandingOnTheFrontBuffer() throws Exception {
		Game g = new Game();
		g.setOutputSize(200, 200);
		BufferedImage out = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
		g.setOutput(out.getGraphics());
		g.buffer.setRGB(127, 127, 0xffffff);
		Thread t = start(g);
		while(g.mains < 5) Thread.sleep(1);
		g.run = false;
		t.join();
		assertEquals(0, g.fronts);
		// The buffer pixel set white at 127,127 shows up at the output's far corner 199,199 while
		// 0,0 stays black, so the buffer is drawn scaled onto the 200 x 200 output.
		assertEquals(0xffffffff, out.getRGB(199, 199));
		assertEquals(0xff000000, out.getRGB(0, 0));
	}

	@Test
	public void updateSandVisitsTheInteriorBottomUpInAlternatingDirections(){
		Game g = new Game();
		g.setResolutionAct(4, 4);
		g.updateSand();
		// Rows 2 then 1 of the 4 x 4 grid, every column, left to right; rows 0 and 3 are skipped,
		// and the next call runs right to left.
		assertEquals(List.of(8, 9, 10, 11, 4, 5, 6, 7), g.visits);
		g.visits.clear();
		g.updateSand();
		assertEquals(List.of(11, 10, 9, 8, 7, 6, 5, 4), g.visits);
	}

	@Test
	public void interlacedSweepVisitsAQuarterPerPassAndTheWholeInteriorInFour(){
		Game g = new Game();
		g.setResolutionAct(5, 6);
		g.setInterlace(true);
		HashSet<Integer> seen = new HashSet<>();
		for(int pass = 0; pass < 4; pass++){
			g.visits.clear();
			g.updateSand();
			// Four visits a pass over four passes give exactly the 16 cells required below, so
			// each pass takes a different quarter.
			assertEquals(4, g.visits.size());
			seen.addAll(g.visits);
		}
		for(int y = 1; y < 5; y++)
			for(int x = 1; x < 5; x++)
				assertTrue("cell " + x + "," + y, seen.contains(y * 5 + x));
	}

	@Test
	public void selectFindsTheNeighbourInEachAllowedDirectionOrMinusOne(){
		Game g = new Game();
		g.setResolutionAct(5, 5);
		int c = 0xff123456;
		assertArrayEquals(new int[]{1, 2, 4, 8, 16, 32, 64, 128}, new int[]{g.L, g.R, g.U, g.D, g.UR, g.UL, g.DR, g.DL});
		for(int k = 0; k < 8; k++){
			g.pixels = new int[25];
			g.pixels[CELLS[k]] = c;
			assertEquals(CELLS[k], g.select(12, c, 1 << k));
			// Masking out only direction k hides the sole matching neighbour, so select returns
			// -1.
			assertEquals(-1, g.select(12, c, 255 & ~(1 << k)));
		}
	}

	@Test
	public void shiftAndScrambleChangeTheSearchOrderAndKeepEveryDirection(){
		Game g = new Game();
		g.setResolutionAct(5, 5);
		int c = 0xff123456;
		for(int k : CELLS) g.pixels[k] = c;
		// With all eight neighbours matching and every direction allowed, select returns the first
		// in its search order: 11, the left cell, then 13 after one shift.
		assertEquals(11, g.select(12, c, 255));
		g.shiftSelectors();
		assertEquals(13, g.select(12, c, 255));
		// Scrambling is random, so it is retried up to 1000 times until the first hit changes.
		for(int n = 0; n < 1000 && g.select(12, c, 255) == 13; n++) g.scrambleSelectors();
		assertNotEquals(13, g.select(12, c, 255));
		for(int k = 0; k < 8; k++) assertEquals(CELLS[k], g.select(12, c, 1 << k));
	}
}
