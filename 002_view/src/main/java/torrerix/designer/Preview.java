/*
 * Opens the project folder named by the first argument, waits until all its queued scripts have
 * run, then on the Swing thread shows a window whose panel displays the page named by the second
 * argument.
 */
package torrerix.designer;

import java.io.File;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import torrerix.client.view.ProjectPanel;
import torrerix.design.Page;

/**
 * Starts the preview: opens the project folder given first and shows the page named second.
 */
public class Preview
{
	public static void main(String[] args) throws IOException
	{
		ProjectModel projectModel = new ProjectModel(new File(args[0]));
		// The window appears only after every queued script has finished.
		projectModel.getLuaManager().waitForAllCompileToFinish();
		SwingUtilities.invokeLater(() ->
		{
			JFrame frame = new JFrame("Preview: " + args[0]);
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			ProjectPanel projectPanel = new ProjectPanel(projectModel);
			frame.add(projectPanel);
			frame.setSize(600, 700);
			frame.setVisible(true);
			projectPanel.showPage(new Page(args[1]));
		});
	}
}
