/*
 * Hosts a Lua-driven phone screen inside a Swing panel and scales between the simulated phone's
 * pixel density and the desktop screen's. The Lua side draws through the panel: each paint wraps a
 * scaled copy of the graphics context and hands it to the Lua manager. The Lua side also calls
 * back through a GeneralInterface built in the constructor, which queues repaints, changes layout,
 * plays audio and forwards actions. Mouse events are converted into phone pixels and reported to
 * the Lua manager as presses and releases. setPhoneStats must be called before the panel paints or
 * receives mouse events, because phoneStats is read without a null check.
 */
package torrerix.client.view;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.HashSet;
import java.util.Set;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import torrerix.client.phones.PhoneStats;
import torrerix.images.Images;
import torrerix.model.ControlerModel;
import torrerix.model.GeneralInterface;
import torrerix.model.LuaInterface;
import torrerix.model.ResourcesSource;

/**
 * Listens to its own mouse events, so all input handling stays inside the panel.
 */
public class JavaLuaPanel extends JPanel implements MouseListener, MouseMotionListener
{
	
	private static final long serialVersionUID = 1L;
	private static final Logger log = LoggerFactory.getLogger(JavaLuaPanel.class);

	/**
	 * Receives all drawing, page bounds and pointer input, and gets the GeneralInterface callbacks
	 * in return.
	 */
	private LuaInterface luaManager;
	
	private ResourcesSource<Font> fontResource;
	private ResourcesSource<Image> imageResource;
	private ResourcesSource<AudioSource> audioResource;

	public enum ViewLayout
	{
		Landscape,
		Portrait
	}

	public enum AlphaDisplay
	{
		Texture,
		Black,
		White
	}
	
	/**
	 * Holds the button numbers, as strings, that were pressed inside the panel and are not yet
	 * released; it is read and changed only in the synchronized mouse methods.
	 */
	private Set<String> buttonsDragged = new HashSet<String>();
	private GeneralInterface generalInterface;
	private PhoneStats phoneStats;
	private ControlerModel controlerModel;
	private ViewLayout viewLayout = ViewLayout.Landscape;
	private ViewLayoutChangedListener viewLayoutChangedListener;
	/**
	 * Tiles Images.alpha behind the page when alphaDisplay is Texture; it is built once in the
	 * constructor.
	 */
	private TexturePaint paint;
	private AlphaDisplay alphaDisplay = AlphaDisplay.Texture;
	
	public JavaLuaPanel(LuaInterface luaManager,
			ResourcesSource<Font> fontResource,
			ResourcesSource<Image> imageResource,
			ResourcesSource<AudioSource> audioResource,
			final ControlerModel controlerModel)
	{
		// A null layout manager leaves child placement to explicit bounds.
		super(null);
		setDoubleBuffered(true);
		this.luaManager = luaManager;
		this.fontResource = fontResource;
		this.imageResource = imageResource;
		this.controlerModel = controlerModel;
		this.audioResource = audioResource;
		addMouseListener(this);
		addMouseMotionListener(this);
		
		// Callbacks the Lua side uses to reach the desktop environment; calls with no desktop
		// meaning are left empty.
		generalInterface = new GeneralInterface()
		{
			// Marks when this interface was created.
			private long millisStart = System.currentTimeMillis();
			
			public void Repaint()
			{
				// The repaint is queued on the Swing event thread whatever thread the Lua side
				// calls from.
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						repaint();
					}
				});
			}

			// Only the listener is told; the next paint uses the new layout for the background
			// fill.
			public void SetLandscape()
			{
				viewLayout = ViewLayout.Landscape;
				if (viewLayoutChangedListener != null) {
					viewLayoutChangedListener.viewLayoutChanged(viewLayout);
				}
			}

			public void SetPortrait()
			{
				viewLayout = ViewLayout.Portrait;
				if (viewLayoutChangedListener != null) {
					viewLayoutChangedListener.viewLayoutChanged(viewLayout);
				}
			}

			public void StopSleep(boolean preventSleepMode)
			{
				// Does not affect PC
			}

			public void SendAction(final String command, final String [] params)
			{
				// The command is sent later on the event thread; with a null controlerModel, as
				// ProjectPanel passes, the action is dropped.
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						if (controlerModel != null)controlerModel.sendCommand(command, params);
					}
				});
			}

			public void PlayAudio(String audioClipName, double left, double right)
			{
        try
        {
        	// A new clip is opened for every call and closed once it has played, and an unknown
        	// clip name returns before anything plays.
        	Clip clip = getClip();
          if (clip == null)return;
          
          // A missing resource returns before open, so the clip from getClip is never opened in
          // that case.
          AudioSource audioSource = audioResource.getResource(audioClipName);
          if (audioSource == null)return;
          
          clip.open(audioSource.format, audioSource.data, 0, audioSource.data.length);
          
          // The louder channel sets the gain, and the pan (mono) or balance (stereo) brings the
          // other channel down to its own level.
          double volume = Math.max(left, right);
          if (clip.isControlSupported(FloatControl.Type.MASTER_GAIN))
          {
          	FloatControl floatControl = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
          	// Converts linear volume to decibels, 20 * log10(volume): 1.0 gives 0 dB and 0.5 gives
          	// about -6.02 dB. Silence, 0, gives the control's minimum.
          	float dB = (float) Math.max(Math.log(volume) / Math.log(10.0) * 20.0, floatControl.getMinimum());
            floatControl.setValue(dB);
          }
          FloatControl.Type panType = audioSource.format.getChannels() == 1 ? FloatControl.Type.PAN : FloatControl.Type.BALANCE;
          if (volume > 0 && clip.isControlSupported(panType))
          {
          	// -1 is the left channel alone and 1 the right alone: left 0.5 and right 1 give 0.5.
          	((FloatControl) clip.getControl(panType)).setValue((float) ((right - left) / volume));
          }
          clip.addLineListener(new LineListener()
          {
          	public void update(LineEvent event)
          	{
          		if (event.getType() == LineEvent.Type.STOP)event.getLine().close();
          	}
          });
          clip.setFramePosition(0);
          clip.start();
        }
        catch (Exception e)
        {
        	// A LineUnavailableException from getClip or a failing open is only logged, so the Lua
        	// side never sees an audio error.
        	log.error(e.getMessage(), e);
        }
      
			}

			public double GetDpi()
			{
				// Returns the simulated phone's density, not the desktop screen's.
				return phoneStats.getPixelsPerInch();
			}

			public void Vibrate(double seconds)
			{
				// Does not affect PC
			}

			public double GetSeconds()
			{
        return (System.currentTimeMillis() - millisStart) / 1000.0;
			}

			public void SetAccelerometerModelOn(boolean updateModel)
			{
				// Does not affect PC
			}

			public void SetOrientationModelOn(boolean updateModel)
			{
				// Does not affect PC
			}
			
			public void Close()
			{
				// Does not affect PC
			}
		};
		
		// Registers the callbacks with the Lua manager before any painting can call into it.
		luaManager.setLuaToEnvionmentInterface(generalInterface);
		// The anchor rectangle matches the image size, so the texture repeats at its natural size
		// from the origin.
		paint = new TexturePaint(Images.alpha, new Rectangle(0, 0, Images.alpha.getWidth(), Images.alpha.getHeight()));
	}

	public AlphaDisplay getAlphaDisplay()
	{
		return alphaDisplay;
	}

	public void setAlphaDisplay(AlphaDisplay alphaDisplay)
	{
		this.alphaDisplay = alphaDisplay;
	}
	
	public void setViewLayoutChangedListener(ViewLayoutChangedListener viewLayoutChangedListener)
	{
		this.viewLayoutChangedListener = viewLayoutChangedListener;
	}

  /**
   * Each call asks AudioSystem for a fresh clip; PlayAudio closes it when it stops.
   */
  private Clip getClip()
      throws LineUnavailableException
  {
    return AudioSystem.getClip();
  }

	public PhoneStats getPhoneStats()
	{
		return phoneStats;
	}

	public ViewLayout getViewLayout()
	{
		return viewLayout;
	}

	/**
	 * Unlike SetLandscape and SetPortrait, this setter does not notify the listener.
	 */
	public void setViewLayout(ViewLayout viewLayout)
	{
		this.viewLayout = viewLayout;
	}

	/**
	 * Sets the Lua page bounds to the phone's full pixel size, then queues a repaint so the new
	 * size shows.
	 */
	public void setPhoneStats(PhoneStats phoneStats)
	{
		this.phoneStats = phoneStats;
		luaManager.setBounds(0, 0, phoneStats.getWidthPixels(), phoneStats.getHeightPixels());
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				repaint();
			}
		});
	}
	
	/**
	 * The background fill is drawn on the unscaled context in screen pixels, while the Lua page
	 * draws on a scaled copy in phone pixels.
	 */
	public void paintComponent(Graphics g)
	{
		Graphics2D g2d = (Graphics2D) g;
		super.paintComponent(g);
		
		int screenDpi = Toolkit.getDefaultToolkit().getScreenResolution();
		
		Graphics2D scaled = (Graphics2D) g2d.create();
		// Scales phone pixels to screen pixels: a 96 dpi screen and a 320 ppi phone give 0.3.
		scaled.scale(
				screenDpi / (double) phoneStats.getPixelsPerInch(),
				screenDpi / (double) phoneStats.getPixelsPerInch());
		
		
		SwingGraphics swingGraphics = new SwingGraphics(scaled); 
		// Maps font points to phone pixels: 72 / 320 gives 0.225 for a 320 ppi phone.
		swingGraphics.setFontRatio(72d / phoneStats.getPixelsPerInch());
		try
		{
			// Multiplying before dividing keeps integer precision: 1080 phone pixels at 320 ppi on
			// a 96 dpi screen give 1080 * 96 / 320 = 324.
			int phoneWidth = phoneStats.getWidthPixels() * screenDpi / phoneStats.getPixelsPerInch();
			int phoneHeight = phoneStats.getHeightPixels() * screenDpi / phoneStats.getPixelsPerInch();
			// The longer side is always taken as width, so Landscape fills wide and Portrait fills
			// tall regardless of how the phone lists its sizes.
			int width = Math.max(phoneWidth, phoneHeight);
			int height = Math.min(phoneWidth, phoneHeight);
			switch (alphaDisplay)
			{
			case Texture:
				g2d.setPaint(paint);
				break;
			case Black:
				g2d.setColor(Color.black);
				break;
			case White:
				g2d.setColor(Color.white);
				break;
			}
			switch (viewLayout)
			{
			case Landscape:
				g2d.fillRect(0, 0, width, height);
				break;
			case Portrait:
				g2d.fillRect(0, 0, height, width);
				break;
			}
			swingGraphics.graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			swingGraphics.setFontSource(fontResource);
			swingGraphics.setImageSource(imageResource);
			luaManager.rePaint(swingGraphics);
		}
		finally
		{
			// Disposes the scaled copy; g2d itself stays with Swing.
			swingGraphics.dispose();
		}
	}

	public void mouseClicked(MouseEvent e)
	{
	}

	public void mouseEntered(MouseEvent e)
	{
	}

	public void mouseExited(MouseEvent e)
	{
	}

	public synchronized void mousePressed(MouseEvent e)
	{
		int screenDpi = Toolkit.getDefaultToolkit().getScreenResolution();
		// Screen pixels become phone pixels with integer truncation: x 100 at 320 ppi on a 96 dpi
		// screen gives 32000 / 96 = 333.
		int x = e.getX() * phoneStats.getPixelsPerInch() / screenDpi;
		int y = e.getY() * phoneStats.getPixelsPerInch() / screenDpi;
		buttonsDragged.add("" + e.getButton());
		luaManager.pressed("" + e.getButton(), x, y);
	}

	public synchronized void mouseReleased(MouseEvent e)
	{
		// Only buttons recorded by mousePressed are released, so a release with no matching press
		// in this panel is ignored.
		if (buttonsDragged.contains("" + e.getButton()))
		{
			int screenDpi = Toolkit.getDefaultToolkit().getScreenResolution();
			int x = e.getX() * phoneStats.getPixelsPerInch() / screenDpi;
			int y = e.getY() * phoneStats.getPixelsPerInch() / screenDpi;
			buttonsDragged.remove("" + e.getButton());
			luaManager.released("" + e.getButton(), x, y);
		}
	}

	public synchronized void mouseDragged(MouseEvent e)
	{
		int screenDpi = Toolkit.getDefaultToolkit().getScreenResolution();
		int x = e.getX() * phoneStats.getPixelsPerInch() / screenDpi;
		int y = e.getY() * phoneStats.getPixelsPerInch() / screenDpi;
		// A drag is reported as a new press for every held button at the moving position.
		for (final String button:buttonsDragged)
		{
			luaManager.pressed(button, x, y);
		}
	}

	public void mouseMoved(MouseEvent e)
	{
	}
	
	interface ViewLayoutChangedListener
	{
		void viewLayoutChanged(ViewLayout viewLayout);
	}
}
