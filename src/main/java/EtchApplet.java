/*
 * Hosts a falling-sand drawing game in a Swing applet or a standalone frame. main builds the frame
 * and content panel, then start() launches a thread whose run() creates an EtchEngine bound to
 * this applet and runs its loop. Key events only set or clear boolean flags; updateLabels turns
 * the selection flags into wrapped index steps, refreshes the three labels and passes the chosen
 * speed to the engine. The colour constants give material colours, and colors lists one per entry
 * of resourcenames in the same order.
 */
import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class EtchApplet extends JApplet implements KeyListener, Runnable {
    JFrame frame;
    EtchEngine etch;
	JLabel element;
	JLabel pensize;
	JLabel gamespeed;
	JLabel about;
	JPanel screen;
	/**
	 * Indexes into pensizes, gamespeeds and resourcenames; sindex 1 starts the speed at 1.
	 */
	int pindex = 0;
	int sindex = 1;
	int eindex = 0;
	String penstr = "Pen Size: ";
	int[] pensizes = {2, 4, 8, 16, 32, 64};
	String spdstr = "Game speed: x";
	int[] gamespeeds = {0, 1, 2, 3, 4};
	String[] resourcenames = {"WALL", "FIRE", "WATER", "PLANT", "SAND", "CERA", "OIL", "SALT", "SPOUT", "ERASER"};
	/**
	 * Held-key flags for arrow movement and, below, for element, pen and speed stepping and
	 * drawing; set in keyPressed and cleared in keyReleased.
	 */
	boolean ml, mr, mu, md;
	boolean el, er, pl, pr, sl, sr;
	boolean dr;
	int SAND = 0xffeecc80;
	int WATER = 0xff2020ff;
	int FIRE = 0xffff4040;
	int WALL = 0xff808080;
	int PLANT = 0xff20cc20;
	int SPOUT = 0xff70a0ff;
	int TORCH = 0xfff54b0f;
	int WELL = 0xff3b1010;
	int NITRO = 0xff347606;
	int NAPA = 0xffe8a21e;
	int GUNP = 0xff9d866e;
	int CONC = 0xff8ba2a2;
	int C4 = 0xfffaf29c;
	int ICE = 0xffb9d5ff;
	int CERA = 0xffeeddcc;
	int CERA2 = 0xffeeddcd;
	int OIL = 0xff804040;
	int SALTWATER = 0xff4080ff;
	int SALT = 0xffffffff;
	int METH = 0xff090909;
	int BLANK = 0xff000000;
	int FLASH = 0xfffffafa;
    int ARBIT = 0xff7853ce;
	/**
	 * Same order and length as resourcenames, so colors[eindex] is the selected material's colour,
	 * with BLANK standing for ERASER.
	 */
	int[] colors = {WALL, FIRE, WATER, PLANT, SAND, CERA, OIL, SALT, SPOUT, BLANK};
	public static void main(String[] crap){
		EtchApplet ap = new EtchApplet();
		// Standalone start: initFrame builds the GUI itself, since init() is only called by an
		// applet host.
		ap.initFrame();
	}
	public void initFrame(){
		frame = new JFrame("Etch-a-Sketch Sand");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setLayout(null);
        frame.setSize(700, 700);
		resize(700, 700);
		setSize(700, 700);
		createGame();
		screen.setSize(700, 700);
		frame.add(this);
        frame.setVisible(true);
		// Starts the engine thread before focus is requested so keys reach the panel's listener.
		start();
		screen.requestFocus();
	}
    @Override
    public void init() {
        try {
            //Execute a job on the event-dispatching thread; creating this applet's GUI.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    createGame();
                }
            });
        } catch (Exception e) {
            System.err.println("createGUI didn't successfully complete");
        }
    }
	public void createGame(){
		// The listener is added to the applet, the panel and each label, so keys are handled
		// whichever of them holds focus.
		addKeyListener(this);
		screen = new JPanel();
		screen.setLayout(null);
		screen.setOpaque(false);
		System.out.println(System.getProperty("java.version"));
		screen.addKeyListener(this);
		screen.setFocusable(true);
		element = new JLabel(resourcenames[eindex]);
		element.setForeground(Color.BLUE);
		element.setSize(100, 15);
		element.setLocation(0, 0);
		element.addKeyListener(this);
		screen.add(element);
		pensize = new JLabel(penstr + pensizes[pindex]);
		pensize.setForeground(Color.BLUE);
		pensize.setSize(100, 15);
		pensize.setLocation(0, 15);
		pensize.addKeyListener(this);
		screen.add(pensize);
		gamespeed = new JLabel(spdstr + gamespeeds[sindex]);
		gamespeed.setForeground(Color.BLUE);
		gamespeed.setSize(120, 15);
		gamespeed.setLocation(0, 30);
		gamespeed.addKeyListener(this);
		screen.add(gamespeed);
		about = new JLabel();
		about.setForeground(Color.white);
		about.setSize(400, 400);
		about.setLocation(50, 50);
		about.addKeyListener(this);
		screen.add(about);
		about.setText("<html>Etch-a-Sketch Sand.<br>Developed by Northwind Studio<br>Application Adaptation by Jane Doe<br><br>Directions<br>Use the arrow keys to move the cursor<br>Press the space bar to draw<br>Use keys Q and W to select Elements<br>Use keys A and S to set pen size<br>Use keys Z and X to set game speed<br>Display help by pressing the H key <br><br>Sorry for the rather crude application adaptation, I know there are bugs, I barely got it to work in the first place.</html>");
		setContentPane(screen);
	}
	public void updateLabels(){
		boolean ch = false;
		// Stepping down wraps from the first entry to the last: eindex 0 becomes 9, ERASER.
		if(el){
			ch = true;
			eindex--;
			if(eindex < 0)eindex = resourcenames.length - 1;
		}
		if(er){
			ch = true;
			// Stepping up wraps with modulo: eindex 9 becomes (9+1)%10 = 0, WALL.
			eindex = (eindex + 1)%resourcenames.length;
		}
		if(pl){
			ch = true;
			pindex--;
			if(pindex < 0)pindex = pensizes.length - 1;
		}
		if(pr){
			ch = true;
			pindex = (pindex + 1)%pensizes.length;
		}
		if(sl){
			ch = true;
			sindex--;
			if(sindex < 0)sindex = gamespeeds.length - 1;
		}
		if(sr){
			ch = true;
			sindex = (sindex + 1)%gamespeeds.length;
		}
		// Clearing the flags after a change makes each press step once even though the key is
		// still held; key auto-repeat sets them again.
		if(ch){
			// Stamps the engine's lastdisp with the time of this change.
			etch.lastdisp = System.currentTimeMillis();
			sr=false;sl=false;pr=false;pl=false;er=false;el=false;
			element.setText(resourcenames[eindex]);
			pensize.setText(penstr + pensizes[pindex]);
			gamespeed.setText(spdstr + gamespeeds[sindex]);
			etch.setSpeed(gamespeeds[sindex]);
		}
	}
	public void run(){
		// The engine is created on this thread, not the event thread, so etch stays null until
		// this line runs.
		etch = new EtchEngine(this);
		screen.requestFocus();
		etch.helpdisp = System.currentTimeMillis();
		etch.run();
	}
    @Override
	public void start(){
        Thread t= new Thread(this);
        t.start();
    }
    @Override
	public void stop(){
    }
    public void keyTyped(KeyEvent key){
    }
	public void keyPressed(KeyEvent e){
        switch(e.getKeyCode()){
            case KeyEvent.VK_SPACE:
				dr = true;
				break;
			case KeyEvent.VK_H:
				// Sets helpdisp two seconds ahead of the current time.
				etch.helpdisp = System.currentTimeMillis() + 2000;
				break;
			case KeyEvent.VK_UP:
                mu = true;
                break;
            case KeyEvent.VK_DOWN:
                md = true;
                break;
            case KeyEvent.VK_LEFT:
                ml = true;
                break;
            case KeyEvent.VK_RIGHT:
                mr = true;
                break;
			case KeyEvent.VK_Q:
				el = true;
				break;
			case KeyEvent.VK_W:
				er = true;
				break;
			case KeyEvent.VK_A:
				pl = true;
				break;
			case KeyEvent.VK_S:
				pr = true;
				break;
			case KeyEvent.VK_Z:
				sl = true;
				break;
			case KeyEvent.VK_X:
				sr = true;
				break;
        }
    }
	public void keyReleased(KeyEvent e){
        switch(e.getKeyCode()){
            case KeyEvent.VK_SPACE:
				dr = false;
				break;
			case KeyEvent.VK_UP:
                mu = false;
                break;
            case KeyEvent.VK_DOWN:
                md = false;
                break;
            case KeyEvent.VK_LEFT:
                ml = false;
                break;
            case KeyEvent.VK_RIGHT:
                mr = false;
                break;
			case KeyEvent.VK_Q:
				el = false;
				break;
			case KeyEvent.VK_W:
				er = false;
				break;
			case KeyEvent.VK_A:
				pl = false;
				break;
			case KeyEvent.VK_S:
				pr = false;
				break;
			case KeyEvent.VK_Z:
				sl = false;
				break;
			case KeyEvent.VK_X:
				sr = false;
				break;
        }
    }
}
