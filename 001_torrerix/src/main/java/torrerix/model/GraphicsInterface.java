package torrerix.model;

/** What Lua scripts draw with in Paint(graphics). Positions and sizes are in phone pixels.
 *
 * @see GeneralInterface
 *
 */
public interface GraphicsInterface {

	/** Colour for what is drawn next, each part from 0 to 255 */
	void setColor(int red, int green, int blue, int alpha);

	void fillRect(int x, int y, int width, int height);

	/** Font for the text drawn next
	 *
	 * @param name Name of the project's font
	 * @param size Size in points
	 */
	void setFont(String name, double size);

	/** Draws the text aligned in the given box, centred vertically */
	void drawText(String text, int x, int y, int width, int height, Alignment alignment);

	/** Draws the project's image by name, scaled to the given box */
	void drawImage(String name, int x, int y, int width, int height);
}
