/*
 * Runs a falling-sand style simulation in which each material is a pixel's ARGB colour, drawn with
 * a keyboard-steered cursor. The constructor sizes the inherited buffers to the applet and clears
 * the back buffer to black. updateMain moves the cursor from the applet's direction flags and
 * paints the selected element. processSandParticle takes one pixel index and dispatches on its
 * colour to rule helpers that move or convert cells in the shared pixels array. handleFrontBuffer
 * shows or hides the controls by elapsed time, draws the cursor and scales the frame onto the
 * screen.
 */
import java.awt.Color;
import java.awt.Graphics;

public class EtchEngine extends EnigmaEngine1
{
	EtchApplet etch;
	int x;
	int y;
	Graphics scr;
	/**
	 * Timestamps in milliseconds that keep the controls visible for 2 seconds and the help label
	 * for 16 seconds after they are set.
	 */
	long lastdisp=0;
	long helpdisp=0;
	int updatemouse = 0;
	/**
	 * Scratch neighbour index filled by select calls in processSandParticle; the rule helpers use
	 * their own local loc instead.
	 */
	int loc = 0;
	
	final int SAND=0xffEECC80;
	final int WATER=0xff2020FF;
	final int FIRE=0xffFF4040;
	final int WALL=0xff808080;
	final int PLANT=0xff20CC20;
	final int SPOUT=0xff70A0FF;
	int TORCH=0xffF54B0F;
	int WELL=0xff3B1010;
	int NITRO=0xff347606;
	int NAPA=0xffE8A21E;
	int GUNP=0xff9D866E;
	int CONC=0xff8BA2A2;
	int C4=0xffFAF29C;	
	int ICE= 0xffB9D5FF;
	final int CERA= 0xffEEDDCC;
	final int CERA2= 0xffEEDDCD;
	final int OIL= 0xff804040;
	final int SALTWATER= 0xff4080FF;
	final int SALT = 0xffffffff;
	int METH = 0xff090909;
	
	int BLANK=0xff000000;
	int FLASH=0xfffffafa;
	
	int ARBIT=0xff7853CE;
	
	public EtchEngine(EtchApplet ea)
	{
		etch = ea;
		scr = etch.screen.getGraphics();
		setResolutionAct(ea.getWidth(), ea.getHeight());
		setOutputSizeAct(ea.getWidth(), ea.getHeight());
		bg.setColor(new Color(BLANK));
		bg.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());	

		setFramerate(1000);
		
		x = etch.screen.getWidth()/2;
		y = etch.screen.getHeight()/2;
	}
	
	public void handleFrontBuffer()
	{
		long time = System.currentTimeMillis();
		if(time-lastdisp<2000)
		{
			etch.element.setVisible(true);
			etch.pensize.setVisible(true);
			etch.gamespeed.setVisible(true);
		}
		else
		{
			etch.element.setVisible(false);
			etch.pensize.setVisible(false);
			etch.gamespeed.setVisible(false);
		}
		
		if(System.currentTimeMillis() - helpdisp < 16000)
		{
			etch.about.setVisible(true);
		}
		else
		{
			etch.about.setVisible(false);
		}
		
		// The cursor is drawn after the components so it stays on top of them.
		etch.screen.paintComponents(bfg);
		
		bfg.setColor(Color.black);
		bfg.drawRect(x-2, y-2, 4, 4);
		bfg.setColor(Color.white);
		bfg.drawLine(x, y-2, x, y+2);
		bfg.drawLine(x-2, y, x+2, y);
		
		// Stretches the width by height source region to owidth by oheight on screen.
		scr.drawImage(frontbuffer, 0, 0, owidth, oheight, 0, 0, width, height, null);
	}
	
	public void updateMain()
	{
		// The side columns are repainted as wall and the bottom row as blank on every update, so
		// anything drawn over them is restored on the next tick.
		bg.setColor(new Color(WALL));
		bg.drawLine(0, 0, 0, height);
		bg.drawLine(width-1, 0, width-1, height);
		bg.setColor(new Color(BLANK));
		bg.drawLine(0, height-1, width, height-1);
		
		// Movement wraps around the edges: stepping left from x 0 gives width-1, and stepping
		// right from width-1 gives (width)%width, which is 0.
		if(updatemouse==0)
		{
			if(etch.ml)
			{
				x--;
				if(x<0) x=width-1;
			}
			if(etch.mr)
			{
				x=(x+1)%width;
			}
			if(etch.mu)
			{
				y--;
				if(y<0) y=height-1;
			}
			if(etch.md)
			{
				y=(y+1)%height;
			}
		}
		
		if(etch.dr)
		{
			bg.setColor(new Color(etch.colors[etch.eindex]));
			int psize = etch.pensizes[etch.pindex];
			bg.fillOval(x-psize/2, y-psize/2, psize, psize);
		}
		
		etch.updateLabels();
	}
	
	public void processSandParticle(int i)
	{
		
		if(pixels[i]==BLANK) return;
		// Forcing the alpha byte lets a pixel without alpha bits still match the opaque constants;
		// for example 0x00EECC80 becomes SAND.
		switch(0xff000000|pixels[i])
		{		
			case FIRE:
				int loc2 = 0;
				// Each branch draws its own random number, so later branches run only when earlier
				// ones fail either their chance test or their select.
				if(ch(.2) && (loc=select(i, PLANT, 255))!=-1) { pixels[loc]= FIRE;}
				else if(ch(.01) && (loc=select(i, CERA, 15))!=-1) {pixels[i]=FIRE; pixels[loc]=FIRE; loc2=select(Math.max(i,loc), BLANK, D); if(loc2!=-1) pixels[loc2]=CERA2;}
				else if(ch(.4) && select(i,PLANT,255)==-1 && select(i,CERA,15)==-1) { pixels[i]=BLANK; }
				else if(ch(.8) && (loc=select(i, WATER, 255))!=-1) {pixels[loc] = BLANK; pixels[i]=BLANK;}
				else { if(ch(0.5) && (loc=select(i, BLANK, U))>-1) { pixels[loc] = FIRE; } return; }
			break;
			// A break falls through to scrambleSelectors, while a return skips it, so selectors
			// are reshuffled only after a rule has acted.
			case SALT:
				if(fallingRule(i,true)) break;
			return;
			case WATER:
				if(combineRule(i,SALT,SALTWATER,0.25)) break;
				if(densityRule(i,OIL,0.25)) break;
				if(fallingRule(i,true)) break;
			return;
			case PLANT:
				if(growRule(i,WATER,0.5)) break;
			return;
			case SAND:
				if(fallingRule(i,true)) break;
				if(densityRule(i,WATER,0.25)) break;
			return;			
			case SALTWATER:
				if(fallingRule(i,true)) break;
				if(densityRule(i,WATER,0.5)) break;
			return;
			case OIL:
				// Oil that finds fire has a 30% chance to ignite itself and its four neighbours.
				if(ch(0.3) && (loc=select(i,FIRE,15))!=-1) { doOilFire(i);}
				else if(fallingRule(i,true)) break;
				else return;
			break;
			case SPOUT:
				doSpigot(i,WATER,.05);
			return;
			case WALL:
			return;
			case CERA: return;
			// Compressing ceracreet keeps sinking into blank space while it can and becomes solid
			// CERA once neither select finds room.
			case CERA2: //Compressing Ceracreet
				loc = select(i, BLANK, D);
				if(loc!=-1)
				{
					swap(i,loc);
				}
				else if ((loc = select(i, BLANK, 192))!=-1)
				{
					swap(i,loc);
				}
				else pixels[i] = CERA;
			break;
			default:return;
		}
		scrambleSelectors();
	}
	//=========================================================================
	//========================Material Interactions============================
	//=========================================================================
	void doOilFire(int i)
	{
		// The cell above is set only when i is not in the top row.
		if(i-width>-1) { pixels[i-width] = FIRE; }
		pixels[i+width] = FIRE;
		pixels[i+1] = FIRE;
		pixels[i-1] = FIRE;
		pixels[i] = FIRE;
	}
	//=========================================================================
	//=======================Common interaction rules==========================
	//=========================================================================
	public void swap(int first, int second) //as the name implies
	{
		int temp = pixels[first];
		pixels[first] = pixels[second];
		pixels[second] = temp;
	}
	
	boolean densityRule(int i, int comcolor, double chance)
	{
		int loc=0;
		if(ch(chance) && (loc=select(i,comcolor,200))!=-1)
		{
			// The neighbour gets this pixel and this cell gets comcolor, so the two materials
			// trade places.
			pixels[loc] = pixels[i];
			pixels[i] = comcolor;
			return true;
		}
		return false;
	}
	
	boolean combineRule(int i, int comcolor, int resultcolor, double chance)
	{
		int loc = 0;
		if(ch(chance) && (loc=select(i, comcolor, 15))!=-1)
		{
			// This cell disappears and the neighbour is converted; for example water next to salt
			// turns the salt into saltwater 25% of the time.
			pixels[i] = BLANK;
			pixels[loc] = resultcolor;
			return true;
		}
		return false;
	}
	
	boolean growRule(int i, int comcolor, double chance)
	{
		int loc = 0;
		if(ch(chance)&&(loc=select(i, comcolor, 255))!=-1)
		{
			// The neighbour becomes a copy of this pixel, which is how plant spreads into water.
			pixels[loc] = pixels[i];
			return true;
		}
		return false;
	}
	
	boolean fallingRule(int i, boolean adjacent)
	{
		int loc=0;
		// The moves are tried in order at 95%, 45% and 5%, and the first that succeeds ends the
		// call.
		if(ch(.95)&&(loc=select(i, BLANK, D))!=-1){ swap(i,loc); return true;}
		else if(ch(.45)&&(loc=select(i, BLANK, 192))!=-1) { swap(i,loc); return true;}
		else if(ch(.05)&&(loc=select(i, BLANK, 3))!=-1) { swap(i,loc); return true;}
		return false;
	}
	
	void doSpigot(int i, int type, double rate)
	{
		if(ch(rate))
		{
			// Only blank neighbours are filled, so the spout never overwrites other material.
			if(i-width>-1) { if(pixels[i-width]==BLANK) { pixels[i-width] = type; } }
			if(pixels[i+width]==BLANK) { pixels[i+width] = type; }
			if(pixels[i+1] == BLANK) { pixels[i+1] = type; }
			if(pixels[i-1] == BLANK) { pixels[i-1] = type; }
		}
	}
	
	void doSpigot2(int i, int type, double rate)
	{
		if(ch(rate))
		{
			// Unlike doSpigot, this writes the neighbours whatever they hold.
			if(i-width>-1) { pixels[i-width] = type; }
			pixels[i+width] = type;
			pixels[i+1] = type;
			pixels[i-1] = type;
		}
	}
	//=========================================================================
	//===================Processing Method Helpers=============================
	//=========================================================================
	public boolean ch(double chance)
	{
		// Math.random returns a value in [0,1), so ch(0) is never true and ch(1) is always true.
		if(Math.random()<chance) return true;
		else return false;
	}
	
	
}
