/*
 * Copies example resources and two scripts into a temporary folder, opens them as a ProjectModel
 * and shows page main in a fresh frame before each test, disposing it after. Tests work the window
 * on the Swing thread, then wait for queued Lua work and read back what the scripts wrote into the
 * ControlerModel. Pixel checks paint the page panel into an image and convert phone pixels to
 * screen pixels by the screen's dpi over the phone's ppi.
 */
package torrerix.client.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import torrerix.client.phones.PhoneStats;
import torrerix.design.Page;
import torrerix.designer.ProjectModel;
import torrerix.lua.LuaManager;
import torrerix.model.ControlerModel;

/**
 * Opens a project folder and shows its page in a window, as torrerix.designer.Preview does, then
 * works the window and reads what Lua wrote into its model.
 */
public class PreviewTest
{
	/**
	 * b.lua calls helper while loading, and a.lua defines it, so this works only if a.lua runs
	 * first; every handler writes into model so results can be read back.
	 */
	private static final String SCRIPT = String.join("\n",
			"function SetBounds(bounds) model.width = bounds.width model.height = bounds.height end",
			"local suffix = helper()",
			"function SetCurrentPage(name) model.page = name .. suffix end",
			"function Paint(g)",
			"  model.paints = (model.paints or 0) + 1",
			"  g:setFont('missing.ttf', 20)",
			"  g:setColor(0, 0, 255, 255) g:fillRect(0, 0, 400, 400)",
			"  g:drawImage('logo.png', 400, 0, 400, 400)",
			"  g:drawImage('missing.png', 800, 0, 400, 400)",
			"  g:setFont('serif.ttf', 20) g:setColor(255, 255, 255, 255)",
			"  g:drawText('Wide text', 0, 400, 1000, 300, Alignment.Right)",
			"end",
			"function Pressed(button, x, y) model.pressed = button .. ' ' .. x .. ' ' .. y end",
			"function Released(button, x, y) model.released = button .. ' ' .. x .. ' ' .. y end",
			"function Tick() model.ticks = (model.ticks or 0) + 1 model.seconds = environment:GetSeconds() model.dpi = environment:GetDpi() end",
			"");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private ProjectModel projectModel;
	private ProjectPanel projectPanel;
	private JavaLuaPanel pagePanel;
	private JFrame frame;
	private List<JComboBox<?>> comboBoxes = new ArrayList<>();

	@Before
	public void openProject() throws Exception
	{
		// Copied from ../example, relative to the working directory.
		for (String name : new String[] { "logo.png", "serif.ttf", "click.wav" })
		{
			Files.copy(Paths.get("../example", name), folder.getRoot().toPath().resolve(name));
		}
		write("a.lua", "function helper() return '!' end\n");
		write("b.lua", SCRIPT);
		projectModel = new ProjectModel(folder.getRoot());
		projectModel.getLuaManager().waitForAllCompileToFinish();
		SwingUtilities.invokeAndWait(() ->
		{
			frame = new JFrame();
			projectPanel = new ProjectPanel(projectModel);
			frame.add(projectPanel);
			frame.setSize(800, 700);
			frame.setVisible(true);
			projectPanel.showPage(new Page("main"));
		});
		// Read by position: the first child holds the phone box at index 1 and the fill box at
		// index 3, the second child is the page panel.
		JPanel topPanel = (JPanel) projectPanel.getComponent(0);
		comboBoxes.add((JComboBox<?>) topPanel.getComponent(1));
		comboBoxes.add((JComboBox<?>) topPanel.getComponent(3));
		pagePanel = (JavaLuaPanel) projectPanel.getComponent(1);
	}

	@After
	public void close() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> frame.dispose());
	}

	@Test
	public void opensScriptsInNameOrderAndShowsThePage() throws Exception
	{
		// "main!" shows both that a.lua ran before b.lua and that showPage reached SetCurrentPage.
		assertEquals("main!", model("page"));

		File broken = folder.newFolder("broken");
		Files.write(broken.toPath().resolve("bad.lua"), "x = 1\ny = = 2\n".getBytes("UTF-8"));
		String log = log(() ->
		{
			new ProjectModel(broken).getLuaManager().waitForAllCompileToFinish();
			return null;
		});
		assertTrue(log, log.contains("ERROR torrerix.lua.LuaManager - [string \"bad.lua\"]:2:"));
	}

	@Test
	public void paintsColourRectanglesTextAndImagesWithFallbacks() throws Exception
	{
		// This paint is only for its log: a missing image or font is reported by name, an existing
		// font is not.
		String log = log(this::paint);
		assertTrue(log, log.contains("Unable to find image 'missing.png'"));
		assertTrue(log, log.contains("Unable to find font 'missing.ttf'"));
		assertFalse(log, log.contains("'serif.ttf'"));

		BufferedImage image = paint();
		assertEquals(0x0000ff, pixel(image, 200, 200));
		// The logo covers phone x 400 to 800, so this point shows logo.png's own colour.
		assertEquals(0xe04040, pixel(image, 600, 200));
		// The missing image draws nothing over the Texture fill
		assertEquals(0xd8d8d8, pixel(image, 1000, 200));
		// Right aligned text, from about x 400 to 1000
		int first = -1;
		int last = -1;
		// Every column is scanned on every other row of the text box, keeping the first and last x
		// with a white pixel.
		for (int x = 0; x < 1100; x++)
		{
			for (int y = 400; y < 700; y += 2)
			{
				if (pixel(image, x, y) == 0xffffff)
				{
					first = first == -1 ? x : first;
					last = x;
				}
			}
		}
		// Right alignment into a box ending at x 1000 should put the text's right edge near 1000
		// and not past it.
		assertTrue(first + " to " + last, first > 250 && last > 950 && last <= 1000);
	}

	@Test
	public void anotherPhoneSendsItsSizeToLuaAndScalesThePage() throws Exception
	{
		PhoneStats first = pagePanel.getPhoneStats();
		// Picks the second phone; SetBounds should then get its size as Lua numbers, hence the
		// doubles.
		choose(comboBoxes.get(0), comboBoxes.get(0).getItemAt(1));
		PhoneStats phone = pagePanel.getPhoneStats();
		assertNotEquals(first.getPixelsPerInch(), phone.getPixelsPerInch());
		assertEquals((double) phone.getWidthPixels(), model("width"));
		assertEquals((double) phone.getHeightPixels(), model("height"));

		BufferedImage image = paint();
		// The blue rectangle ends at phone x 400, checked two screen pixels either side under the
		// new scale.
		int edge = (int) (400 * scale());
		assertEquals(0x0000ff, image.getRGB(edge - 2, 10) & 0xffffff);
		assertNotEquals(0x0000ff, image.getRGB(edge + 2, 10) & 0xffffff);
	}

	@Test
	public void fillAreaTakesTheChosenFillAndTurnsWithLua() throws Exception
	{
		// Near the top right corner of the landscape fill, where the page draws nothing
		PhoneStats phone = pagePanel.getPhoneStats();
		int x = Math.max(phone.getWidthPixels(), phone.getHeightPixels()) - 10;
		choose(comboBoxes.get(1), JavaLuaPanel.AlphaDisplay.Black);
		assertEquals(0x000000, pixel(paint(), x, 10));

		// In portrait the fill is expected turned, so black moves to (10, x) and (x, 10) falls
		// outside it and shows white.
		runLua("environment:SetPortrait()");
		BufferedImage image = paint();
		assertEquals(0xffffff, pixel(image, x, 10));
		assertEquals(0x000000, pixel(image, 10, x));

		choose(comboBoxes.get(1), JavaLuaPanel.AlphaDisplay.White);
		runLua("environment:SetLandscape()");
		assertEquals(0xffffff, pixel(paint(), x, 10));
	}

	@Test
	public void mousePressDragAndReleaseReachLuaInPhonePixels() throws Exception
	{
		SwingUtilities.invokeAndWait(() ->
		{
			pagePanel.dispatchEvent(new MouseEvent(pagePanel, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK, 50, 60, 1, false, MouseEvent.BUTTON1));
			pagePanel.dispatchEvent(new MouseEvent(pagePanel, MouseEvent.MOUSE_DRAGGED, 0, MouseEvent.BUTTON1_DOWN_MASK, 70, 80, 1, false, MouseEvent.NOBUTTON));
		});
		int screenDpi = Toolkit.getDefaultToolkit().getScreenResolution();
		int ppi = pagePanel.getPhoneStats().getPixelsPerInch();
		// Screen pixels become phone pixels with integer arithmetic: at 96 dpi with a 400 ppi
		// phone, 70 * 400 / 96 = 291. Pressed is expected to get the drag position, so the last
		// call wins.
		String dragged = "1 " + 70 * ppi / screenDpi + " " + 80 * ppi / screenDpi;
		assertEquals(dragged, model("pressed"));
		assertNull(model("released"));

		SwingUtilities.invokeAndWait(() ->
		{
			// A button that was never pressed is not released
			pagePanel.dispatchEvent(new MouseEvent(pagePanel, MouseEvent.MOUSE_RELEASED, 0, 0, 90, 90, 1, false, MouseEvent.BUTTON3));
			pagePanel.dispatchEvent(new MouseEvent(pagePanel, MouseEvent.MOUSE_RELEASED, 0, 0, 70, 80, 1, false, MouseEvent.BUTTON1));
		});
		// Only the button-1 release reaches Released, at the point where it happened.
		assertEquals(dragged, model("released"));
	}

	@Test
	public void tickRunsAboutThirtyTimesASecondAndRepaintRedraws() throws Exception
	{
		// The first 200 ms let the timer start before counting.
		Thread.sleep(200);
		double ticks = (Double) model("ticks");
		Thread.sleep(1000);
		double perSecond = (Double) model("ticks") - ticks;
		// About 30 ticks a second gives a one-second gap between 20 and 40.
		assertTrue("ticks " + perSecond, perSecond > 20 && perSecond < 40);
		assertTrue((Double) model("seconds") > 1);
		assertEquals((double) pagePanel.getPhoneStats().getPixelsPerInch(), model("dpi"));

		// Settling first keeps an already pending paint from counting as the one Repaint asked
		// for.
		settle();
		Object paints = model("paints");
		runLua("environment:Repaint()");
		// Swing paints a little later than the request
		for (int tries = 0; paints.equals(model("paints")) && tries < 100; tries++)
		{
			Thread.sleep(20);
		}
		assertNotEquals(paints, model("paints"));
	}

	@Test
	public void playAudioPlaysTheProjectsSoundAtItsChannelLevelsAndClosesIt() throws Exception
	{
		String log = log(() -> runLua("environment:PlayAudio('click.wav', 0.5, 0.5)\nenvironment:PlayAudio('click.wav', 0, 1)\nenvironment:PlayAudio('none.wav', 1, 1)"));
		// Levels 0.5 and 0.5 are expected as -6.02 dB, 20 times log10 of 0.5, centred; levels 0
		// and 1 as 0 dB, pan 1. The missing file is logged and neither plays nor closes a clip, so
		// each phrase appears twice.
		assertTrue(log, log.contains("plays 2205 frames of PCM_SIGNED 22050.0 Hz, 16 bit, mono, 2 bytes/frame, little-endian at -6.02 dB, pan 0.00"));
		assertTrue(log, log.contains("at 0.00 dB, pan 1.00"));
		assertEquals(log, 2, log.split("plays").length - 1);
		assertEquals(log, 2, log.split("closes its clip").length - 1);
		assertTrue(log, log.contains("Unable to find audio 'none.wav'"));
	}

	@Test
	public void sendActionReachesAGivenControlerAndIsDroppedWithoutOne() throws Exception
	{
		// With the project's own controler this checks only that nothing logs an exception.
		String log = log(() -> runLua("environment:SendAction('save', {'a'})"));
		assertFalse(log, log.contains("Exception"));

		List<String> commands = new ArrayList<>();
		ControlerModel controlerModel = new ControlerModel()
		{
			public void sendCommand(String command, String[] params)
			{
				commands.add(command + " " + String.join(",", params));
			}
		};
		LuaManager luaManager = new LuaManager(controlerModel, false);
		// Given only a Lua manager and the recording controler, the script's SendAction is
		// expected to reach sendCommand with its parameters in order.
		new JavaLuaPanel(luaManager, null, null, null, controlerModel);
		luaManager.compileLuaScript("send.lua", "environment:SendAction('save', {'a', 'b'})");
		luaManager.waitForAllCompileToFinish();
		// The compile was waited on just above; settle also drains the Swing queue before the
		// commands are read.
		settle();
		assertEquals(List.of("save a,b"), commands);
	}

	private void write(String name, String script) throws IOException
	{
		Files.write(folder.getRoot().toPath().resolve(name), script.getBytes("UTF-8"));
	}

	/** Waits until Lua has run what was queued and Swing what Lua asked for */
	private void settle() throws Exception
	{
		projectModel.getLuaManager().waitForAllCompileToFinish();
		// An empty Swing task returns only after every event queued before it has run.
		SwingUtilities.invokeAndWait(() -> { });
	}

	/** Runs a script in the project as its own scripts run; gives null, so that log can take it */
	private Object runLua(String script) throws Exception
	{
		projectModel.getLuaManager().compileLuaScript("run.lua", script);
		settle();
		return null;
	}

	private void choose(JComboBox<?> comboBox, Object item) throws Exception
	{
		SwingUtilities.invokeAndWait(() -> comboBox.setSelectedItem(item));
		settle();
	}

	private Object model(String name)
	{
		// Reads wait for queued Lua work first, so values it writes are in place.
		projectModel.getLuaManager().waitForAllCompileToFinish();
		return projectModel.getControlerModel().getModelData(name);
	}

	/** Paints the page panel into an image, as Swing paints it on the screen */
	private BufferedImage paint() throws Exception
	{
		BufferedImage image = new BufferedImage(pagePanel.getWidth(), pagePanel.getHeight(), BufferedImage.TYPE_INT_RGB);
		SwingUtilities.invokeAndWait(() ->
		{
			Graphics2D graphics = image.createGraphics();
			pagePanel.paint(graphics);
			graphics.dispose();
		});
		return image;
	}

	/** What one phone pixel measures on this screen */
	private double scale()
	{
		// For example, a 96 dpi screen with a 400 ppi phone gives 0.24, so phone x 400 is screen x
		// 96.
		return Toolkit.getDefaultToolkit().getScreenResolution() / (double) pagePanel.getPhoneStats().getPixelsPerInch();
	}

	private int pixel(BufferedImage image, int phoneX, int phoneY)
	{
		// The mask drops alpha so results compare with plain 0xRRGGBB values.
		return image.getRGB((int) (phoneX * scale()), (int) (phoneY * scale())) & 0xffffff;
	}

	/** Runs the action and gives what it printed: the log, on System.err, and System.out */
	private String log(Callable<?> action) throws Exception
	{
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		// The log and System.out go into one buffer, in the order written.
		System.setErr(System.out);
		try
		{
			action.call();
		}
		finally
		{
			// Restored in finally, so a failing action still leaves the real streams for later
			// tests.
			System.setOut(out);
			System.setErr(err);
		}
		return bytes.toString();
	}
}
