/*
 * Builds a designer view: a toolbar with a phone-ratio chooser and a fill-mode chooser above a
 * JavaLuaPanel that renders the project's Lua pages. The three inner resource sources look up
 * fonts, images and audio in the project model for the Lua panel. A missing image or font is
 * replaced by a placeholder, while missing audio stays null. Changing the ratio re-shows the
 * current page with the new phone size.
 */
package torrerix.client.view;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import torrerix.client.phones.PhoneStats;
import torrerix.design.Page;
import torrerix.designer.ProjectModel;
import torrerix.model.ResourcesSource;

public class ProjectPanel extends JPanel
{
  private static final Logger log = LoggerFactory.getLogger(ProjectPanel.class);
  private static final long serialVersionUID = 1L;
	/**
	 * Zero-filled ABGR pixels make this a fully transparent 16 by 16 placeholder.
	 */
	public final static Image IMAGE_NOT_FOUND = new BufferedImage(16, 16, BufferedImage.TYPE_4BYTE_ABGR);
	public final static Font FONT_NOT_FOUND = (new JLabel()).getFont();

	private ProjectModel projectModel;
	private JavaLuaPanel pagePanel;
	private JComboBox<PhoneStats> ratioComboBox;
	private Page page;
	
	public ProjectPanel(ProjectModel projectModel)
	{
		super(new BorderLayout());
		this.projectModel = projectModel;
		build();
	}
	
	private void build()
	{
		final JComboBox<JavaLuaPanel.AlphaDisplay> fillComboBox = new JComboBox<JavaLuaPanel.AlphaDisplay>(JavaLuaPanel.AlphaDisplay.values());
		fillComboBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						pagePanel.setAlphaDisplay((JavaLuaPanel.AlphaDisplay) fillComboBox.getSelectedItem());
						repaint();
					}
				});
			}
		});
		
		// The first listed phone is selected by default; the project must list at least one, since
		// build passes the selection straight to setPhoneStats.
		ratioComboBox = new JComboBox<PhoneStats>(projectModel.getPhones().getPhoneStats().toArray(new PhoneStats[0]));
		ratioComboBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						// Re-shows the stored page so the new ratio is applied; page may still be
						// null here.
						showPage(page);
					}
				});
			}
		});
		JPanel topPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		topPanel.add(new JLabel("View Ratio"));
		topPanel.add(ratioComboBox);
		topPanel.add(new JLabel("Fill Area"));
		topPanel.add(fillComboBox);
		// A null ControlerModel makes SendAction calls from the Lua side do nothing in the
		// designer.
		pagePanel = new JavaLuaPanel(projectModel.getLuaManager(), new FontSource(), new ImageSource(), new AudioResource(), null);
		pagePanel.setBackground(Color.WHITE);
				pagePanel.setPhoneStats((PhoneStats) ratioComboBox.getSelectedItem());
		add(topPanel, BorderLayout.NORTH);
		add(pagePanel, BorderLayout.CENTER);
	}
	
	public void showPage(Page page)
	{
		this.page = page;
		pagePanel.setPhoneStats((PhoneStats) ratioComboBox.getSelectedItem());
		// Before any page is shown only the newly chosen ratio is applied.
		projectModel.getLuaManager().setCurrentPage(page == null ? null : page.getName());
		repaint();
	}

	class ImageSource implements ResourcesSource<Image>
	{
		public Image getResource(String name)
		{
			try
			{
				Image image = projectModel.findImage(name);
				if (image == null)
				{
					image = IMAGE_NOT_FOUND;
					log.warn("Unable to find image '" + name + "'");
				}
				return image;
			}
			catch (final IOException e)
			{
				log.warn(e.getMessage(), e);
				return null;
			}
		}
	}

	class AudioResource implements ResourcesSource<AudioSource>
	{
		public AudioSource getResource(String name)
		{
			try
			{
				// No placeholder is used for audio; a null result makes PlayAudio return without
				// sound.
				AudioSource audio = projectModel.findAudio(name);
				if (audio == null)log.warn("Unable to find audio '" + name + "'");
				return audio;
			}
			catch (IOException e)
			{
				log.warn(e.getMessage(), e);
				return null;
			}
		}
	}
	
	class FontSource implements ResourcesSource<Font>
	{
		public Font getResource(String name)
		{
			try
			{
				Font font = projectModel.findFont(name);
				if (font == null)
				{
					font = FONT_NOT_FOUND;
					log.warn("Unable to find font '" + name + "'");
				}
				return font;
			}
			catch (final Exception e)
			{
				log.warn(e.getMessage(), e);
				return null;
			}
		}
	}
}
