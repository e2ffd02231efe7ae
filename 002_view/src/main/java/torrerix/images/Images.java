package torrerix.images;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

/**
 * The view's own art, loaded from the images beside this class.
 */
public class Images
{
	/** Tiled behind a page when the fill is Texture: a plain grey tile. */
	public static final BufferedImage alpha = load("alpha.png");

	private static BufferedImage load(String name)
	{
		try
		{
			return ImageIO.read(Images.class.getResource(name));
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}
}
