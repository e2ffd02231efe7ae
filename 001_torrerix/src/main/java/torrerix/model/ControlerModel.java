package torrerix.model;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The model that Lua's "model" table mirrors, and where commands from Lua's SendAction land.
 *
 */
public class ControlerModel {

	private final static Logger log = LoggerFactory.getLogger(ControlerModel.class);
	private LuaInterface luaInterface;
	private Map<String, Object> modelData = new ConcurrentHashMap<>();

	public void setLuaInterface(LuaInterface luaInterface) {
		this.luaInterface = luaInterface;
	}

	/** Keeps the value; one that did not come from Lua goes on to Lua's model. */
	public void updateModelData(String name, boolean value, boolean fromLua) {
		modelData.put(name, value);
		if (!fromLua) {
			luaInterface.updateModel(name, value);
		}
	}

	public void updateModelData(String name, double value, boolean fromLua) {
		modelData.put(name, value);
		if (!fromLua) {
			luaInterface.updateModel(name, value);
		}
	}

	public void updateModelData(String name, String value, boolean fromLua) {
		modelData.put(name, value);
		if (!fromLua) {
			luaInterface.updateModel(name, value);
		}
	}

	public Object getModelData(String name) {
		return modelData.get(name);
	}

	/** Nothing in this project takes a command further, so it is logged. */
	public void sendCommand(String command, String[] params) {
		log.info("Command " + command + " " + Arrays.toString(params));
	}
}
