package torrerix.design.beans;

import java.util.Set;
import java.util.TreeSet;

/** One editable property of a component type, as a Lua "base" table declares it.
 *
 */
public class ComponentElement {

	public enum EditType {
		Text,
		Number,
		Boolean,
		Options,
		Color,
		Image,
		Font,
		Audio
	}

	/** The names of all EditType values, so a type from Lua is checked before EditType.valueOf. */
	public static final Set<String> KNOWNEDIT_TYPES = new TreeSet<String>();
	static {
		for (EditType editType : EditType.values()) {
			KNOWNEDIT_TYPES.add(editType.name());
		}
	}

	private String name;
	private String property;
	private EditType type;
	private Object defaultValue;
	private String[] options;

	public ComponentElement(String name, String property, EditType type, Object defaultValue, String[] options) {
		this.name = name;
		this.property = property;
		this.type = type;
		this.defaultValue = defaultValue;
		this.options = options;
	}

	public String getName() {
		return name;
	}

	public String getProperty() {
		return property;
	}

	public EditType getType() {
		return type;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	public String[] getOptions() {
		return options;
	}
}
