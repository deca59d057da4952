/*
 * Connects the MIDlet lifecycle to the shared App: the constructor builds and initializes it,
 * startApp shows it, and destroyApp hands shutdown to App.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainApp extends MIDlet
{
	public MainApp()
	{
		// Guard keeps a second construction from replacing the existing App instance.
		if(App.instance == null)
		{
			App.instance = new App(this);
			App.init();
		}
	}
	
	public void startApp()
	{
		App.display = Display.getDisplay(this);
		App.display.setCurrent(App.instance);
	}
	
	public void pauseApp()
	{

	}
	
	public void destroyApp(boolean unconditional)
	{
		App.destroy();
	}
	
	public static InputStream openResource(Class c, String name)
	{
		return c.getResourceAsStream(name);
	}
}
