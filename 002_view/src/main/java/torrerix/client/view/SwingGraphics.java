package torrerix.client.view;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;

import torrerix.model.Alignment;
import torrerix.model.GraphicsInterface;
import torrerix.model.ResourcesSource;

/**
 * The GraphicsInterface that Lua's Paint draws with in the preview, on a Graphics2D already scaled
 * to phone pixels.
 */
public class SwingGraphics implements GraphicsInterface
{
	final Graphics2D graphics;
	/** Points per phone pixel */
	private double fontRatio = 1;
	private ResourcesSource<Font> fontSource;
	private ResourcesSource<Image> imageSource;

	public SwingGraphics(Graphics2D graphics)
	{
		this.graphics = graphics;
	}

	public void setFontRatio(double fontRatio)
	{
		this.fontRatio = fontRatio;
	}

	public void setFontSource(ResourcesSource<Font> fontSource)
	{
		this.fontSource = fontSource;
	}

	public void setImageSource(ResourcesSource<Image> imageSource)
	{
		this.imageSource = imageSource;
	}

	public void dispose()
	{
		graphics.dispose();
	}

	public void setColor(int red, int green, int blue, int alpha)
	{
		graphics.setColor(new Color(red, green, blue, alpha));
	}

	public void fillRect(int x, int y, int width, int height)
	{
		graphics.fillRect(x, y, width, height);
	}

	public void setFont(String name, double size)
	{
		// The source gives null where the font can't be read; the last font stays.
		Font font = fontSource.getResource(name);
		if (font != null)
		{
			// Points to phone pixels, e.g. 9 points at 0.225 points per pixel give 40 pixels.
			graphics.setFont(font.deriveFont((float) (size / fontRatio)));
		}
	}

	public void drawText(String text, int x, int y, int width, int height, Alignment alignment)
	{
		FontMetrics metrics = graphics.getFontMetrics();
		int textWidth = metrics.stringWidth(text);
		int left = x;
		switch (alignment)
		{
		case Left:
			break;
		case Center:
			left = x + (width - textWidth) / 2;
			break;
		case Right:
			left = x + width - textWidth;
			break;
		}
		graphics.drawString(text, left, y + (height - metrics.getHeight()) / 2 + metrics.getAscent());
	}

	public void drawImage(String name, int x, int y, int width, int height)
	{
		Image image = imageSource.getResource(name);
		graphics.drawImage(image, x, y, width, height, null);
	}
}
