package torrerix.model;

/** Where text stands in its box; Lua scripts reach the values through the Alignment table. */
public enum Alignment {
	Left,
	Center,
	Right
}
