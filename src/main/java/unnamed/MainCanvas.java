/*
 * Full-screen MIDP canvas that paints nothing and reports a fixed 240 by 320 size instead of the
 * device's.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class MainCanvas extends Canvas{
	
	static final int identity(int x){
		return x;
	}
	
	public MainCanvas(){
		setFullScreenMode(true);
	}
	
	public int getHeight(){
		return 320;
	}
	public int getWidth(){
		return 240;
	}
	
	public void paint(Graphics g) {
	}
}
