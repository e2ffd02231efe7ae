package torrerix.lua;

import java.util.List;

/** What the scripts define under one name: a function with its parameters and doc, or a data entry.
 *
 */
public class LuaHelpDefinition {

	public enum Type {
		Function,
		Data
	}

	private Type type;
	private String name;
	private String args;
	private String help;
	private List<String> paramaters;

	public LuaHelpDefinition(Type type, String name, String args, String help) {
		this.type = type;
		this.name = name;
		this.args = args;
		this.help = help;
	}

	public LuaHelpDefinition(Type type, String name, String args) {
		this(type, name, args, null);
	}

	public Type getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	/** The parameter list, such as "(g, x)", or the data type, such as "number". */
	public String getArgs() {
		return args;
	}

	public String getHelp() {
		return help;
	}

	public List<String> getParamaters() {
		return paramaters;
	}

	public void setParamaters(List<String> paramaters) {
		this.paramaters = paramaters;
	}
}
