package torrerix.model;

import java.util.List;

import torrerix.design.beans.ComponentType;

/** This interface should be implemented in all classes that are implicated with Lua scripts.
 *
 */
public interface LuaInterface {
	
	/**
	 * Update all boolean related functions.
	 */
	void updateModel(String id, boolean value);
	
	/**
	 * Update all double related functions.
	 */
	void updateModel(String id, double value);
	
	/**
	 * String counterpart of the boolean and double updateModel overloads.
	 */
	void updateModel(String id, String value);
	
	List<ComponentType> getKnownComponentTypes();
	void compileLuaScript(String id, String script);
	void setBounds(int x, int y, int width, int height);
	void rePaint(GraphicsInterface gi);
	void pressed(String id, int x, int y);
	void released(String id, int x, int y);
	void setCurrentPage(String id);
	/**
	 * Hands over the GeneralInterface environment that Lua scripts interact with, such as Repaint,
	 * PlayAudio or Close.
	 */
	void setLuaToEnvionmentInterface(GeneralInterface eaci);
	void startLuaFullCompile();
}
