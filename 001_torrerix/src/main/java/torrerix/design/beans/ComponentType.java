/*
 * Holds the name, icon and two ComponentElement lists of one component, panel or page kind read
 * from the Lua base table: its own editable properties and its layout properties. The getters
 * return the stored lists themselves.
 */
package torrerix.design.beans;

import java.util.List;

/** A kind of component, panel or page that the Lua "base" table declares, with its editable properties.
 *
 */
public class ComponentType {
	private String name;
	private String icon;
	private List<ComponentElement> properties;
	private List<ComponentElement> layoutProperties;

	public ComponentType(String name, String icon, List<ComponentElement> properties, List<ComponentElement> layoutProperties) {
		this.name = name;
		this.icon = icon;
		this.properties = properties;
		this.layoutProperties = layoutProperties;
	}

	public String getName() {
		return name;
	}

	public String getIcon() {
		return icon;
	}

	public List<ComponentElement> getProperties() {
		return properties;
	}

	public List<ComponentElement> getLayoutProperties() {
		return layoutProperties;
	}

	/**
	 * Of all the fields, only the layout list can be replaced after construction.
	 */
	public void setLayoutProperties(List<ComponentElement> layoutProperties) {
		this.layoutProperties = layoutProperties;
	}
}
