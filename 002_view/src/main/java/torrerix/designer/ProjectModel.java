/*
 * Opens a project folder: the constructor queues every .lua file in it in sorted name order, so
 * later scripts can use what earlier ones define, and the find methods load an image, TrueType
 * font or sound by file name, giving null where no such file exists. The model, Lua manager and
 * phone list are made with the object and handed out by the getters.
 */
package torrerix.designer;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import torrerix.client.phones.Phones;
import torrerix.client.view.AudioSource;
import torrerix.lua.LuaManager;
import torrerix.model.ControlerModel;

/**
 * One project opened from a folder: its scripts, compiled in name order, and its images, fonts and
 * sounds, found by file name in that folder.
 */
public class ProjectModel
{
	private File folder;
	private ControlerModel controlerModel = new ControlerModel();
	private LuaManager luaManager = new LuaManager(controlerModel, false);
	private Phones phones = new Phones();

	public ProjectModel(File folder) throws IOException
	{
		this.folder = folder;
		File[] scripts = folder.listFiles((dir, name) -> name.endsWith(".lua"));
		// Within one folder this is name order, so a.lua is queued before b.lua.
		Arrays.sort(scripts);
		for (File script : scripts)
		{
			// Queued under its file name, the name error messages show; callers wait with
			// waitForAllCompileToFinish.
			luaManager.compileLuaScript(script.getName(), new String(Files.readAllBytes(script.toPath()), StandardCharsets.UTF_8));
		}
	}

	public LuaManager getLuaManager()
	{
		return luaManager;
	}

	public ControlerModel getControlerModel()
	{
		return controlerModel;
	}

	public Phones getPhones()
	{
		return phones;
	}

	/** The project's file of that name, or null where there is none */
	private File find(String name)
	{
		File file = new File(folder, name);
		// isFile makes a folder of that name count as missing too.
		return file.isFile() ? file : null;
	}

	public Image findImage(String name) throws IOException
	{
		File file = find(name);
		return file == null ? null : ImageIO.read(file);
	}

	public Font findFont(String name) throws IOException, FontFormatException
	{
		File file = find(name);
		return file == null ? null : Font.createFont(Font.TRUETYPE_FONT, file);
	}

	public AudioSource findAudio(String name) throws IOException
	{
		File file = find(name);
		if (file == null)
		{
			return null;
		}
		try (AudioInputStream stream = AudioSystem.getAudioInputStream(file))
		{
			// The whole sound is read into memory for the Clip that PlayAudio opens.
			return new AudioSource(stream.getFormat(), stream.readAllBytes());
		}
		catch (UnsupportedAudioFileException e)
		{
			// Rethrown as an IOException carrying the file name, so callers handle one exception
			// type.
			throw new IOException(name + ": " + e.getMessage(), e);
		}
	}
}
