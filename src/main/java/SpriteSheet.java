/*
 * Groups an image, its Graphics context and two byte arrays of pixel and mask data, storing the
 * given references without checks.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet
{
	public Image image;
	public Graphics graphics;
	public byte[] pixelData;
	public byte[] maskData;
	
	public SpriteSheet(Image image, Graphics graphics, byte[] pixelData, byte[] maskData)
	{
		this.image = image;
		this.graphics = graphics;
		this.pixelData = pixelData;
		this.maskData = maskData;
	}
}
