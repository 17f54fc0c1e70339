// Example host for EtchApplet: does what an applet viewer does, since none runs on current JDKs.
// A visible frame holds a new applet, then init() and start() are called, nothing more.
// Run after building: java -cp target/classes examples/AppletHost.java
import javax.swing.JFrame;

public class AppletHost {
	public static void main(String[] args){
		JFrame frame = new JFrame("Etch-a-Sketch Sand (applet)");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setSize(500, 400);
		EtchApplet applet = new EtchApplet();
		frame.add(applet);
		frame.setVisible(true);
		// init() runs only after the frame is visible, so the applet already has its laid-out size
		// when the game starts.
		applet.init();
		applet.start();
	}
}
