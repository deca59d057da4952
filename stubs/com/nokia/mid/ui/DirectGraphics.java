package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the phone maker's DirectGraphics, which no registry serves: draws an image
 * mirrored with MIDP 2.0 Graphics.drawRegion.
 */
public class DirectGraphics
{
	public static final int FLIP_HORIZONTAL = 0x2000;
	public static final int FLIP_VERTICAL = 0x4000;

	private Graphics g;

	DirectGraphics(Graphics g)
	{
		this.g = g;
	}

	public void drawImage(Image img, int x, int y, int anchor, int manipulation)
	{
		int t = Sprite.TRANS_NONE;
		if ((manipulation & FLIP_HORIZONTAL) != 0)
			t = (manipulation & FLIP_VERTICAL) != 0 ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR;
		else if ((manipulation & FLIP_VERTICAL) != 0)
			t = Sprite.TRANS_MIRROR_ROT180;
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), t, x, y, anchor);
	}
}
