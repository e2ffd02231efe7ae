/*
 * Runs Lua scripts for a controller model on one daemon worker thread, which takes tasks from a
 * blocking queue and runs each while holding this object's monitor, so compiles, input, bounds,
 * page and tick callbacks never overlap. Callers queue RunLuaExecutionTask objects, a fixed-rate
 * timer adds a Tick task, and rePaint runs its task directly on the calling thread under the same
 * monitor. The shared Globals hold a model table: writes from Lua go to the controller, and
 * controller updates come back in without being echoed. After each task the cached component types
 * are dropped and rebuilt lazily from the script's base table, and successful compiles collect doc
 * comments for the known-function listing.
 */
package torrerix.lua;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LoadState;
import org.luaj.vm2.LuaClosure;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaFunction;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaThread;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.compiler.LuaC;
import org.luaj.vm2.lib.Bit32Lib;
import org.luaj.vm2.lib.CoroutineLib;
import org.luaj.vm2.lib.DebugLib;
import org.luaj.vm2.lib.PackageLib;
import org.luaj.vm2.lib.StringLib;
import org.luaj.vm2.lib.TableLib;
import org.luaj.vm2.lib.ZeroArgFunction;
import org.luaj.vm2.lib.jse.CoerceJavaToLua;
import org.luaj.vm2.lib.jse.JseBaseLib;
import org.luaj.vm2.lib.jse.JseMathLib;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import torrerix.design.ScriptCompileError;
import torrerix.design.beans.ComponentElement;
import torrerix.design.beans.ComponentType;
import torrerix.model.Alignment;
import torrerix.model.ControlerModel;
import torrerix.model.GeneralInterface;
import torrerix.model.GraphicsInterface;
import torrerix.model.LuaInterface;

/**
 *			This class controls the LuaScript code. It is responsible for running
 * queued code in a different thread. It also maintains a copy of the luaTable
 * model for the Script, forwarding script changes to the controller model.
 */
public class LuaManager implements LuaInterface, Runnable {

	private final static Logger log = LoggerFactory.getLogger(LuaManager.class);
	private ControlerModel controlerModel;
	private GeneralInterface luaToEnvionmentInterface;
	private Globals serverGlobals;
	/**
	 * The debug.sethook function is kept here before the debug library is removed from the
	 * globals, so only Java code can install the instruction-count hook.
	 */
	private LuaValue sethook;
	/**
	 * Hook installed on every script thread; it throws a Java Error when the instruction count is
	 * reached, which stops the script.
	 */
	private LuaValue hookfunc;
 	private LuaTable modelTable;
	/**
	 * True only while updateModel writes into modelTable, so the overridden rawset does not send
	 * the value back to the controller or call ModelChanged.
	 */
	private boolean settingModelData = false;
	private Timer timer;
	/**
	 * Filled only when logging is on, one entry per finished task, and trimmed to the newest
	 * 10000.
	 */
	private List<ExecutionResults> listExecutionResults = new LinkedList<ExecutionResults>();
	/**
	 * Drained by run() on the worker thread, one task at a time, in the order tasks were added.
	 */
	private BlockingQueue<RunLuaExecutionTask> queue = new LinkedBlockingQueue<>();
	/**
	 * Keyed by script name, then by function name such as "ui.box", to the text of the block
	 * comment found just above that function.
	 */
	private Map<String, Map<String, String>> functionDocs = new HashMap<>();
	private Thread executionThread;
	private boolean logging;

	// Cached script callbacks, reset on every compilation
	private LuaFunction scriptSetBounds;
	private LuaFunction scriptPaint;
	private LuaFunction scriptTick;
	private LuaFunction scriptPressed;
	private LuaFunction scriptReleased;
	private LuaFunction setCurrentPage;
	private LuaFunction modelChanged;

	/**
	 * Null means the value must be rebuilt from Lua. The two lists start out empty rather than
	 * null, so before any task has finished their getters return empty lists without reading the
	 * script.
	 */
	private ComponentType pageComponentType = null;
	private List<ComponentType> panelComponentTypes = new ArrayList<ComponentType>();
	private List<ComponentType> componentTypes = new ArrayList<ComponentType>();
	/**
	 * The last bounds sent by setBounds, kept so performRestoreBounds can pass them to SetBounds
	 * again, for example before every paint.
	 */
	private LuaTable bounds;
	private Map<String, LuaHelpDefinition> knownFunctions = new HashMap<>();
	/**
	 * Set by startLuaFullCompile and cleared by a failing Compilation task or by the next rebuild
	 * in getKnownFunctions, so the function list is rebuilt once per successful full compile.
	 */
	private boolean fullCompileSuccessful = true;
	private List<CompilationListener> compilationListeners = new ArrayList<>();

	/**
	 * createServerGlobals must run before createModelTable, because the model table is stored into
	 * the globals it creates. The timer fires its first tick at once and then every 33 ms, and
	 * both the timer and the worker are daemon threads, so they do not keep the JVM alive.
	 */
	public LuaManager(ControlerModel controlerModel, boolean logging) {
		this.controlerModel = controlerModel;
		this.logging = logging;
		controlerModel.setLuaInterface(this);

		createServerGlobals();
		createModelTable();

		timer = new Timer(true);
		timer.scheduleAtFixedRate(new TickTimerTask(), 0, 33);
		executionThread = new Thread(this);
		executionThread.setDaemon(true);
		executionThread.start();
	}

	/**
	 * Removing first keeps a listener from being registered twice, so it is notified once per
	 * task.
	 */
	public void addCompilationListener(CompilationListener compilationListener) {
		removeCompilationListener(compilationListener);
		compilationListeners.add(compilationListener);
	}

	public void removeCompilationListener(CompilationListener compilationListener) {
		compilationListeners.remove(compilationListener);
	}

	@Override
	public void setBounds(int left, int top, int width, int height) {
		// Queued rather than run directly, so the script sees the new bounds only after every task
		// queued earlier.
		queue.add(new RunLuaExecutionTask("SetBounds", LuaExecutionType.Execution) {
			@Override
			public ScriptCompileError doTask() throws Exception {
				try {
					// The cached function is cleared on each compile, so it is looked up again
					// from the globals after every recompile.
					if (scriptSetBounds == null) {
						LuaValue scriptSetBoundsValue = serverGlobals.get("SetBounds");
						if (scriptSetBoundsValue != null && scriptSetBoundsValue.isfunction()) {
							scriptSetBounds = scriptSetBoundsValue.checkfunction();
						} else {
							log.warn("No SetBounds function found in Lua code");
						}
					}
					if (scriptSetBounds != null) {
						// Right and bottom are inclusive pixel coordinates: left 10, top 20, width
						// 100, height 50 gives right 109 and bottom 69.
						bounds = new LuaTable();
						bounds.set("left", LuaValue.valueOf(left));
						bounds.set("top", LuaValue.valueOf(top));
						bounds.set("bottom", LuaValue.valueOf(top + height - 1));
						bounds.set("right", LuaValue.valueOf(left + width - 1));
						bounds.set("width", LuaValue.valueOf(width));
						bounds.set("height", LuaValue.valueOf(height));
						scriptSetBounds.call(bounds);
					}
				} catch (LuaError luaError) {
					log.warn(luaError.getMessage());
					System.out.println(luaError.getMessage());
					// A Lua error message usually starts with the chunk name followed by a colon,
					// so the text before the first colon is reported as the error's source.
					String[] parts = luaError.getMessage().split(":");
					return new ScriptCompileError(0, parts[0], luaError.getMessage());
				}
				return null;
			}
		});
	}

	/**
	 * Runs on whichever thread already holds the monitor, either the worker or rePaint. It
	 * re-sends the environment and the last bounds before script code that depends on them. When
	 * setBounds has never been called, bounds is null and SetBounds is not called.
	 */
	private ScriptCompileError performRestoreBounds() {
		try {
			if (luaToEnvionmentInterface != null) {
				serverGlobals.set("environment", CoerceJavaToLua.coerce(luaToEnvionmentInterface));
			}
			if (scriptSetBounds == null) {
				LuaValue scriptSetBoundsValue = serverGlobals.get("SetBounds");
				if (scriptSetBoundsValue != null && scriptSetBoundsValue.isfunction()) {
					scriptSetBounds = scriptSetBoundsValue.checkfunction();
				} else {
					log.warn("No SetBounds function found in Lua code");
				}
			}
			if (scriptSetBounds != null) {
				if (bounds != null) {
					scriptSetBounds.call(bounds);
				}
			}
		} catch (LuaError luaError) {
			log.warn(luaError.getMessage(), luaError);
			System.out.println(luaError.getMessage());
			String[] parts = luaError.getMessage().split(":");
			return new ScriptCompileError(0, parts[0], luaError.getMessage());
		}
		return null;
	}

	public void restoreBounds() {
		queue.add(new RunLuaExecutionTask("RestoreBounds", LuaExecutionType.Execution) {
			@Override
			public ScriptCompileError doTask() throws Exception {
				return performRestoreBounds();
			}
		});
	}

	@Override
	public void pressed(String id, int x, int y) {
		// checkfunction throws a LuaError when the script defines no Pressed function, and that
		// error is turned into a ScriptCompileError like any runtime error raised by the callback
		// itself.
		queue.add(new RunLuaExecutionTask("Pressed", LuaExecutionType.Execution) {
			@Override
			public ScriptCompileError doTask() throws Exception {
				try {
					if (scriptPressed == null) {
						scriptPressed = serverGlobals.get("Pressed").checkfunction();
					}
					if (scriptPressed != null) {
						scriptPressed.call(LuaValue.valueOf(id), LuaValue.valueOf(x), LuaValue.valueOf(y));
					}
				} catch (LuaError luaError) {
					log.warn(luaError.getMessage());
					new Exception(luaError.getMessage()).printStackTrace();
					String[] parts = luaError.getMessage().split(":");
					return new ScriptCompileError(0, parts[0], luaError.getMessage());
				}
				return null;
			}
		});
	}

	@Override
	public void released(String id, int x, int y) {
		queue.add(new RunLuaExecutionTask("Released", LuaExecutionType.Execution) {
			@Override
			public ScriptCompileError doTask() throws Exception {
				try {
					if (scriptReleased == null) {
						scriptReleased = serverGlobals.get("Released").checkfunction();
					}
					if (scriptReleased != null) {
						scriptReleased.call(LuaValue.valueOf(id), LuaValue.valueOf(x), LuaValue.valueOf(y));
					}
				} catch (LuaError luaError) {
					log.warn(luaError.getMessage());
					new Exception(luaError.getMessage()).printStackTrace();
					String[] parts = luaError.getMessage().split(":");
					return new ScriptCompileError(0, parts[0], luaError.getMessage());
				}
				return null;
			}
		});
	}

	@Override
	public void rePaint(GraphicsInterface graphics) {
		// Unlike the other callbacks, this task runs at once on the calling thread. The monitor
		// makes it wait until the worker finishes its current task, and the caller's graphics
		// object is used before rePaint returns.
		synchronized(this) {
			new RunLuaExecutionTask("Paint", LuaExecutionType.Execution) {
				@Override
				public ScriptCompileError doTask() throws Exception {
					ScriptCompileError error = null;
					try {
						// Bounds are re-sent first so the script's layout matches the last
						// setBounds. If that fails, Paint is not called.
						error = performRestoreBounds();
						if (error == null) {
							if (scriptPaint == null) {
								scriptPaint = serverGlobals.get("Paint").checkfunction();
							}
							if (scriptPaint != null) {
								// Define alignment table to access the alignment enums
								LuaTable alignments = new LuaTable();
								for (Alignment alignment : Alignment.values()) {
									alignments.rawset(alignment.name(), CoerceJavaToLua.coerce(alignment));
								}
								serverGlobals.rawset("Alignment", alignments);
								// Paint the current graphics
								LuaValue luaGraphics = CoerceJavaToLua.coerce(graphics);
								scriptPaint.call(luaGraphics);
							}
						}
					} catch (LuaError luaError) {
						log.warn(luaError.getMessage());
						new Exception(luaError.getMessage()).printStackTrace();
						String[] parts = luaError.getMessage().split(":");
						error = new ScriptCompileError(0, parts[0], luaError.getMessage());
					}
					return error;
				}
			}.run();
		}
	}

	@Override
	public void setCurrentPage(String pageName) {
		queue.add(new RunLuaExecutionTask("SetCurrentPage", LuaExecutionType.Execution) {
			@Override
			public ScriptCompileError doTask() throws Exception {
				try {
					if (setCurrentPage == null) {
						setCurrentPage = serverGlobals.get("SetCurrentPage").checkfunction();
					}
					// A null page name is ignored rather than passed to the script.
					if (setCurrentPage != null && pageName != null) {
						setCurrentPage.call(pageName);
					}
				} catch (LuaError luaError) {
					log.warn(luaError.getMessage());
					new Exception(luaError.getMessage()).printStackTrace();
					String[] parts = luaError.getMessage().split(":");
					return new ScriptCompileError(0, parts[0], luaError.getMessage());
				}
				return null;
			}
		});
	}

	/**
	 * Built lazily from base.page and cleared after every task. Like the other component type
	 * getters it holds the monitor that tasks run under, so a task can't clear it before it returns.
	 */
	public synchronized ComponentType getPageComponentType() {
		if (pageComponentType == null) {
			findPageComponentType();
		}
		return pageComponentType;
	}

	/**
	 * Reads base.page from the globals. When base or base.page is missing, the field stays null
	 * and the getter returns null.
	 */
	private void findPageComponentType() {
		// single threaded execution
		synchronized(this) {
			LuaValue base = serverGlobals.get("base");
			if (!base.isnil()) {
				base = base.get("page");
				if (base != null && base.istable()) {
					LuaTable components = base.checktable();
					List<ComponentElement> properties = new ArrayList<ComponentElement>();
					pageComponentType = new ComponentType("Page", null, properties, null);
					addProperties(properties, components);
				} else {
					System.out.println("Can't find page");
				}
			} else {
				System.out.println("Can't find base");
			}
		}
	}

	@Override
	public synchronized List<ComponentType> getKnownComponentTypes() {
		// The field is set to null after every task, so the first call after a task rebuilds the
		// list from base.components and later calls reuse it.
		if (componentTypes == null) {
			rebuildKnownComponentTypes();
		}
		return componentTypes;
	}

	/**
	 * Each table entry of base.components becomes one ComponentType named by its key, with the
	 * icon taken from the entry's icon string or defaulting to text.ico. Properties come from the
	 * entry, then from its optional component sub-table. Entries that are not tables are skipped.
	 * The field is replaced only when base.components exists.
	 */
	private void rebuildKnownComponentTypes() {
		// single threaded execution
		synchronized(this) {
			List<ComponentType> componentTypes = new ArrayList<ComponentType>();
			LuaValue base = serverGlobals.get("base");
			if (!base.isnil()) {
				base = base.get("components");
				if (!base.isnil() && base.istable()) {
					LuaTable components = base.checktable();
					for (LuaValue key : components.keys()) {
						LuaValue item = components.get(key);
						if (!item.isnil() && item.istable()) {
							LuaTable table = item.checktable();
							List<ComponentElement> properties = new ArrayList<ComponentElement>();
							List<ComponentElement> layoutProperties = new ArrayList<ComponentElement>();
							addProperties(properties, table);
							LuaValue icon = table.get("icon");
							String iconString = "text.ico";
							if (icon.isstring()) {
								iconString = icon.checkjstring();
							}
							componentTypes.add(new ComponentType(key.toString(), iconString, properties, layoutProperties));
							LuaTable component = table.get("component").opttable(null);
							if (component != null) {
								addProperties(properties, component);
							}
						}
					}
					this.componentTypes = componentTypes;
				} else {
					System.out.println("Can't find components");
				}
			} else {
				System.out.println("Can't find base");
			}
		}
	}

	public GeneralInterface getLuaToEnvionmentInterface() {
		return luaToEnvionmentInterface;
	}

	@Override
	public void setLuaToEnvionmentInterface(GeneralInterface luaToEnvionmentInterface) {
		// single threaded execution
		synchronized(this) {
			this.luaToEnvionmentInterface = luaToEnvionmentInterface;
			serverGlobals.set("environment", CoerceJavaToLua.coerce(luaToEnvionmentInterface));
		}
	}

	public synchronized List<ComponentType> getKnownPanelComponentTypes() {
		if (panelComponentTypes == null) {
			rebuildKnownPanelComponentTypes();
		}
		return panelComponentTypes;
	}

	/**
	 * Like rebuildKnownComponentTypes but reads base.panels, defaults the icon to layout.ico, and
	 * also fills layout properties from each entry's optional layoutContraints table.
	 */
	private void rebuildKnownPanelComponentTypes() {
		// single threaded execution
		synchronized(this) {
			List<ComponentType> componentTypes = new ArrayList<ComponentType>();
			LuaValue base = serverGlobals.get("base");
			if (!base.isnil()) {
				base = base.get("panels");
				if (!base.isnil() && base.istable()) {
					LuaTable components = base.checktable();
					for (LuaValue key : components.keys()) {
						LuaValue item = components.get(key);
						if (!item.isnil() && item.istable()) {
							LuaTable table = item.checktable();
							List<ComponentElement> properties = new ArrayList<ComponentElement>();
							List<ComponentElement> layoutProperties = new ArrayList<ComponentElement>();
							addProperties(properties, table);
							LuaValue icon = table.get("icon");
							String iconString = "layout.ico";
							if (icon.isstring()) {
								iconString = icon.checkjstring();
							}
							ComponentType componentType = new ComponentType(key.toString(), iconString, properties, new ArrayList<ComponentElement>());
							componentType.setLayoutProperties(layoutProperties);
							componentTypes.add(componentType);
							LuaTable component = table.get("component").opttable(null);
							if (component != null) {
								addProperties(properties, component);
							}
							LuaValue layoutLuaTable = table.get("layoutContraints");
							if (layoutLuaTable != null && !layoutLuaTable.isnil() && layoutLuaTable.istable()) {
								LuaTable layout = layoutLuaTable.checktable();
								addProperties(layoutProperties, layout);
							}
						}
					}
					this.panelComponentTypes = componentTypes;
				} else {
					System.out.println("Can't find panels");
				}
			} else {
				System.out.println("Can't find base");
			}
		}
	}

	/**
	 * Returns null for a missing or non-string value, which addProperties uses to skip incomplete
	 * entries.
	 */
	private String getStringOrNull(String key, LuaTable table) {
		LuaValue val = table.get(key);
		return val.isstring() ? val.checkjstring() : null;
	}

	/**
	 * Booleans become Boolean, and strings and numbers both become their string form, for example
	 * 3 becomes "3".
	 */
	private Object getObjectOrNull(String key, LuaTable table) {
		LuaValue val = table.get(key);
		Object value = null;
		if (val.isboolean()) {
			value = val.toboolean();
		} else if (val.isstring()) {
			value = val.toString();
		} else if (val.isnumber()) {
			value = val.toString();
		} else if (val.isint()) {
			value = val.toint();
		} else if (val.isnumber()) {
			value = val.todouble();
		}
		return value;
	}

	/**
	 * Metatable entries are added first through recursion, then the table's own entries. Keys
	 * starting with "_" are skipped. An entry counts only if it is a table with string name,
	 * property and type fields. Its options string is split on commas, so "a,b" gives {"a","b"}. A
	 * type not in KNOWNEDIT_TYPES is logged and dropped.
	 */
	private void addProperties(List<ComponentElement> properties, LuaTable table) {
		// Add meta elements first, then override
		LuaValue metaTable = table.getmetatable();
		if (metaTable != null && metaTable.istable()) {
			addProperties(properties, metaTable.checktable());
		}
		for (LuaValue key : table.keys()) {
			LuaValue value = table.get(key);
			String keyString =  key.toString();
			if (!keyString.startsWith("_")) {
				if (value.istable()) {
					LuaTable componentElementTable = value.checktable();
					String name = getStringOrNull("name", componentElementTable);
					String property = getStringOrNull("property", componentElementTable);
					String type = getStringOrNull("type", componentElementTable);
					String options = getStringOrNull("options", componentElementTable);
					Object defaultValue = getObjectOrNull("default", componentElementTable);
					if (name != null && property != null && type != null) {
						String[] optionsSelections = null;
						if (options != null) {
							optionsSelections = options.split(",");
						}
						if (ComponentElement.KNOWNEDIT_TYPES.contains(type)) {
							ComponentElement componentElement = new ComponentElement(name, property, ComponentElement.EditType.valueOf(type), defaultValue, optionsSelections);
							properties.add(componentElement);
						} else {
							LuaManager.log.error("Unknown EditType: " + type);
						}
					}
				}
			}
		}
	}

	/**
	 * Builds a Lua literal for a Java string. Backslashes are doubled first, so the quote escaping
	 * added later is not doubled again. For example, abc gives 'abc', it's gives "it's", and a
	 * string with both quote kinds gets its double quotes escaped. Null and empty strings both
	 * give nil.
	 */
	public String getLuaFormattedString(String source) {
		String result = source;
		if (source == null) {
			// nil
			result = "nil";
		} else {
			// double all \ (for escaping)
			source = source.replace("\\", "\\\\");
			if (source == null || source.length() == 0) {
				// use nil for empty string
				result = "nil";
			} else if (source.indexOf("'") == -1) {
				// surround with single quotes
				result = "'" + source + "'";
			} else if (source.indexOf("\"") == -1) {
				// surround with double quotes
				result = "\"" + source + "\"";
			} else {
				// escape all double quotes and surround with double quotes
				result = "\"" + source.replace("\"", "\\\"") + "\"";
			}
		}
		return result;
	}

	/**
	 * Identifier-like keys stay bare and positive integers without a leading zero become [12].
	 * Anything else becomes a quoted index, so "0" gives ['0'] and "a-b" gives ['a-b'].
	 */
	public String createLuaKeyString(String key) {
		if (key.matches("^[_A-Za-z][_A-Za-z0-9]*$")) {
			return key;
		} else {
			if (key.matches("^[1-9][0-9]*$")) {
				return("[" + key + "]");
			} else {
				return("[" + getLuaFormattedString(key) + "]");
			}
		}
	}

	/**
	 * Each dotted part is converted on its own: the first as a key, the rest as appended after
	 * it, so "a.b.3" gives a.b[3].
	 */
	public String createLuaKeyStringTable(String key) {
		String[] parts = key.split("\\.");
		StringBuffer sb = new StringBuffer();
		for (String part : parts) {
			if (sb.length() > 0) {
				sb.append(createLuaKeyStringLeft(part));
			} else {
				sb.append(createLuaKeyString(part));
			}
		}
		return sb.toString();
	}

	/**
	 * Same rules as createLuaKeyString, except that an identifier gets a leading dot so it can
	 * follow an earlier part.
	 */
	public String createLuaKeyStringLeft(String key) {
		if (key.matches("^[_A-Za-z][_A-Za-z0-9]*$")) {
			return("." + key);
		} else {
			if (key.matches("^[1-9][0-9]*$")) {
				return("[" + key + "]");
			} else {
				return("[" + getLuaFormattedString(key) + "]");
			}
		}
	}

	private void createModelTable() {
		// Writes from Lua, such as model.speed = 5, arrive here. The value goes to the controller,
		// is stored, and then ModelChanged(name, value) is called if the script defines it. Values
		// of other types, such as tables, are stored but not forwarded.
		modelTable = new LuaTable() {
			@Override
			public void rawset(LuaValue name, LuaValue value) {
				try {
					// Locked on the table so a Lua write and an updateModel call on another thread
					// cannot interleave with settingModelData.
					synchronized(modelTable) {
						if (!settingModelData) {
							if (value.isboolean()) {
								controlerModel.updateModelData(name.toString(), value.toboolean(), true);
							} else if (value.type() == LuaValue.TNUMBER) {
								// Not isnumber(), which is also true for a string such as "007"
								controlerModel.updateModelData(name.toString(), value.todouble(), true);
							} else if (value.isstring()) {
								controlerModel.updateModelData(name.toString(), value.toString(), true);
							}
						}
						super.rawset(name, value);
						
						// Errors raised in ModelChanged are logged here, so the value stays stored
						// even when the callback fails.
						try {
							if (!settingModelData) {
								if (modelChanged == null) {
									LuaValue modelChangedVar = serverGlobals.get("ModelChanged");
									if (modelChangedVar.isfunction()) {
										modelChanged = modelChangedVar.checkfunction();
									}
								}
								if (modelChanged != null) {
									modelChanged.call(name, value);
								}
							}
						} catch (LuaError luaError) {
							log.warn(luaError.getMessage());
							new Exception(luaError.getMessage()).printStackTrace();
						} catch (Exception e) {
							log.error(e.getMessage(), e);
						}
					}
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
			}
		};
		serverGlobals.set("model", modelTable);
	}

	@Override
	public void updateModel(String name, boolean value) {
		// Holding the table's lock across the flag and the write keeps a concurrent Lua write from
		// seeing the flag set. The finally clears the flag even if the write throws.
		synchronized(modelTable) {
			try {
				settingModelData = true;
				modelTable.set(LuaValue.valueOf(name), LuaValue.valueOf(value));
			} finally {
				settingModelData = false;
			}
		}
	}

	@Override
	public void updateModel(String name, double value) {
		synchronized(modelTable) {
			try {
				settingModelData = true;
				modelTable.set(LuaValue.valueOf(name), LuaValue.valueOf(value));
			} finally {
				settingModelData = false;
			}
		}
	}

	@Override
	public void updateModel(String name, String value) {
		synchronized(modelTable) {
			try {
				settingModelData = true;
				modelTable.set(LuaValue.valueOf(name), LuaValue.valueOf(value));
			} finally {
				settingModelData = false;
			}
		}
	}

	/**
	 * Only a limited set of libraries is loaded: base, package, bit32, table, string, coroutine
	 * and math, plus the compiler. The debug library is loaded only long enough to take sethook
	 * out of it.
	 */
	public void createServerGlobals() {
		// single threaded execution
		synchronized(this) {
			serverGlobals = new Globals();
			serverGlobals.load(new JseBaseLib());
			serverGlobals.load(new PackageLib());
			serverGlobals.load(new Bit32Lib());
			serverGlobals.load(new TableLib());
			serverGlobals.load(new StringLib());
			serverGlobals.load(new CoroutineLib());
			serverGlobals.load(new JseMathLib());
			LoadState.install(serverGlobals);
			LuaC.install(serverGlobals);
			serverGlobals.load(new DebugLib());
			
			// Limit total number of instructions a script may run
			this.sethook = serverGlobals.get("debug").get("sethook");
			serverGlobals.set("debug", LuaValue.NIL);
			this.hookfunc = new ZeroArgFunction() {
				@Override
				public LuaValue call() {
					throw new Error("Script overran resource limits.");
				}
			};
		}
	}

	/**
	 * The chunk runs as a coroutine on a new LuaThread so the hook can be attached to it alone. In
	 * the Varargs from resume, argument 1 is the success flag and argument 2 the error message.
	 * Syntax errors come out of load as a LuaError instead.
	 */
	public Varargs executeLuaScript(String name, String script) throws LuaError {
		Varargs varargs;
		// single threaded execution
		synchronized(this) {
			
			// Compile the chunk
			LuaValue chunk = serverGlobals.load(script, name, serverGlobals);

			// Create a LuaThread to run the chunk
			LuaThread thread = new LuaThread(serverGlobals, chunk);

			// Set the hook to halt the script if it goes too long (note: returns multiple values)
			final int instruction_count = 100000;
			// With an empty mask and a count, the hook is called every count instructions, so the
			// script is stopped after 100000 instructions.
			sethook.invoke(LuaValue.varargsOf(new LuaValue[] { thread, hookfunc, LuaValue.EMPTYSTRING, LuaValue.valueOf(instruction_count) }));

			// Run the script
			varargs = thread.resume(LuaValue.NIL);
		}
		return varargs;
	}
	
	/**
	 * Walks the table recursively, recording each function under its dotted path with a signature
	 * built from the closure's parameter names, for example box(x, y, ...). Java functions get
	 * "()". Data entries are recorded only below the top level. tablesChecked prevents loops, such
	 * as _G._G, and paths through __aAllParents or __aParents are not followed.
	 */
	private void rebuildKnownFunctions(String base, LuaTable luaTable, Set<LuaTable> tablesChecked) {
		tablesChecked.add(luaTable);
		for (LuaValue key : luaTable.keys()) {
			LuaValue item = luaTable.get(key);
			if (item.isfunction()) {
				StringBuffer args = new StringBuffer("(");
				List<String> params = new ArrayList<String>();
				LuaFunction luaFunction = item.checkfunction();
				if (luaFunction instanceof LuaClosure) {
					LuaClosure luaClosure = (LuaClosure) luaFunction;
					// The first numparams local variables of a Lua prototype are its parameters,
					// in order.
					for (int t = 0; t < luaClosure.p.numparams; t++) {
						if (args.length() > 1) {
							args.append(", ");
						}
						args.append(luaClosure.p.locvars[t].varname.tojstring());
						params.add(luaClosure.p.locvars[t].varname.tojstring());
					}
					if (luaClosure.p.is_vararg == 1) {
						if (args.length() > 1) {
							args.append(", ");
						}
						args.append("...");
						params.add("...");
					}
				}
				args.append(")");
				// Check and see if documentation exists for this function
				String help = "";
				String function = base + key.tostring();
				// Takes the help text from the first script whose docs contain this path. When
				// several scripts document the same name, HashMap iteration order decides which
				// one is used.
				for (String script: functionDocs.keySet()) {
					if (functionDocs.get(script).containsKey(function)) {
						help = functionDocs.get(script).get(function);
						break;
					}

				}
				LuaHelpDefinition luaHelpDefinition = new LuaHelpDefinition(LuaHelpDefinition.Type.Function, function, args.toString(), help);
				luaHelpDefinition.setParamaters(params);
				knownFunctions.put(function, luaHelpDefinition);
			} else {
				if (base.length() > 0) {
					// Only outside global table currently
					if (item.isnumber()) {
						knownFunctions.put(base + key.tostring(), new LuaHelpDefinition(LuaHelpDefinition.Type.Data, "" + key.tostring(), "number"));
					} else if (item.isboolean()) {
						knownFunctions.put(base + key.tostring(), new LuaHelpDefinition(LuaHelpDefinition.Type.Data, "" + key.tostring(), "boolean"));
					} else if	(item.isstring()) {
						knownFunctions.put(base + key.tostring(), new LuaHelpDefinition(LuaHelpDefinition.Type.Data, "" + key.tostring(), "string"));
					}
				}
			}
			if (item.istable()) {
				LuaTable subTable = item.checktable();
				if (!tablesChecked.contains(subTable)) {
					if ((base + key + ".").indexOf(".__aAllParents.") == -1 && (base + key + ".").indexOf(".__aParents.") == -1) {
						rebuildKnownFunctions(base + key + ".", subTable, tablesChecked);
					}
				}
			}
		}
	}
	
	/**
	 * Starts a fresh map from _G with an empty prefix, so global functions are recorded under
	 * their bare names.
	 */
	private void rebuildKnownFunctions() {
		knownFunctions = new HashMap<>();
		LuaValue globalValue = serverGlobals.get("_G");
		if (globalValue.istable()) {
			LuaTable globalTable = globalValue.checktable();
			rebuildKnownFunctions("", globalTable, new HashSet<LuaTable>());
		}
	}

	public Map<String, LuaHelpDefinition> getKnownFunctions() {
		// Rebuilds only after a full compile has started, and only while no task is waiting in the
		// queue. Otherwise it returns the previous map unchanged.
		if (knownFunctions == null || fullCompileSuccessful) {
			if (queue.size() == 0) {
				rebuildKnownFunctions();
				fullCompileSuccessful = false;
			}
		}
		return knownFunctions;
	}

	@Override
	public void startLuaFullCompile() {
		fullCompileSuccessful = true;
	}

	@Override
	public void compileLuaScript(String name, String script) {
		// single threaded execution
		synchronized(this) {
			// A name containing ".generated." runs as a Model task and every other name as a
			// Compilation task. Only Compilation failures clear fullCompileSuccessful.
			RunLuaExecutionTask runLuaExecutionTask = new RunLuaExecutionTask(name,
					name.indexOf(".generated.") == -1 ? LuaExecutionType.Compilation : LuaExecutionType.Model) {
				@Override
				public ScriptCompileError doTask() throws Exception {
					// All cached callbacks are cleared before running the new script, so each is
					// looked up again and never points at a function from an older compile.
					scriptSetBounds = null;
					scriptPaint = null;
					scriptTick = null;
					scriptPressed = null;
					scriptReleased = null;
					setCurrentPage = null;
					modelChanged = null;
					
					ScriptCompileError error = null;
					try {
						Varargs result = executeLuaScript(name, script);

						if (!result.checkboolean(1)) {
							// Unsuccessful;
							System.out.println("[[" + name + "]] -> " + result);
							String errorMessage = result.tojstring(2);
							int marker = errorMessage == null ? -1 : errorMessage.indexOf(":");
							if (marker != -1) {
								error = new ScriptCompileError(Integer.parseInt(errorMessage.substring(marker + 1, errorMessage.indexOf(" ", marker))) - 1, errorMessage.substring(0, marker), errorMessage);
							} else {
								error = new ScriptCompileError(0, name, errorMessage);
							}
						} else {
							// successful
							addDocs(name, script);
						}
					} catch (LuaError luaError) {
						if (getType() == LuaExecutionType.Compilation) {
							fullCompileSuccessful = false;
						}
						log.warn(luaError.getMessage());
						System.out.println(luaError.getMessage());
						String[] parts = luaError.getMessage().split(":");
						error = new ScriptCompileError(Integer.parseInt(parts[1]) - 1, parts[0], luaError.getMessage());
					}
					return error;
				}

				// A doc block is a line reading "--[[" and a line reading "]]--", after trimming.
				// The line right after the closing marker must start with "function " and contain
				// "(". For example, a block holding "Draws a box" followed by "function ui.box(x,
				// y)" maps ui.box to "Draws a box\n". The script's earlier docs are replaced as a
				// whole.
				private void addDocs(String name, String script) {
					Map<String, String> docs = new HashMap<>();
					LineNumberReader reader = new LineNumberReader(new StringReader(script));
					StringBuffer sb = new StringBuffer();
					boolean inRemark = false;
					try {
						String line = reader.readLine();
						while (line != null) {
							if (inRemark) {
								if ("]]--".equals(line.trim())) {
									// Look for next line of function definition
									line = reader.readLine();
									if (line != null && line.startsWith("function ") && line.indexOf("(") != -1) {
										String functionName = line.substring("function ".length(), line.indexOf("(")).trim();
										docs.put(functionName, sb.toString());
									}
									// Reset for next definition
									inRemark = false;
									sb = new StringBuffer();
								} else {
									line = line.replace("\t", "   ");
									sb.append(line.trim());
									sb.append("\n");
								}
							} else {
								if ("--[[".equals(line.trim())) {
									inRemark = true;
								}
							}
							line = reader.readLine();
						}
						functionDocs.put(name, docs);
					} catch (IOException e) {
						log.error(e.getMessage(), e);
					}
				}
			};
			queue.add(runLuaExecutionTask);
		}
	}

	/**
	 * Returns once every task queued before the call has run. The worker takes a task off the
	 * queue before it runs it, so an empty queue is not enough: a marker task is queued last and
	 * waited for. The worker notifies on queue after every task.
	 */
	public void waitForAllCompileToFinish() {
		RunLuaExecutionTask marker = new RunLuaExecutionTask("Wait", LuaExecutionType.Execution) {
			@Override
			public ScriptCompileError doTask() {
				return null;
			}
		};
		synchronized(queue) {
			queue.add(marker);
			while (!marker.isDone()) {
				try {
					queue.wait();
				} catch (InterruptedException e) {
					log.error(e.getMessage(), e);
					break;
				}
			}
		}
	}

	@Override
	public void run() {
		// Each task runs under this object's monitor, the same lock rePaint and the synchronized
		// getters take. Waiters on the queue are woken after every task, whether it succeeded or
		// failed.
		while (true) {
			try {
				RunLuaExecutionTask runLuaExecutionTask = queue.take();
				if (runLuaExecutionTask != null) {
					synchronized(this) {
						runLuaExecutionTask.run();
					}
				}
				synchronized(queue) {
					queue.notifyAll();
				}
			} catch (InterruptedException e) {
				// Interrupting the worker thread is the only way this loop ends.
				break;
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * One record per task when logging is on. Child tasks share their parent's id, and the time is
	 * measured around doTask in milliseconds.
	 */
	public class ExecutionResults {
		public long id;
		public double msExecutionTime;
		public String name;
		public String logs;
		public ScriptCompileError scriptCompileError;
		public Exception origionTrace;
		public Exception errorStackTrace;
		public LuaExecutionType type;
	}

	public enum LuaExecutionType {
		Execution,
		Compilation,
		Model
	}

	public interface CompilationListener {
		public void compileInProgress(LuaExecutionType type);
		public void compileCompleted(ExecutionResults result);
	}

	/**
	 * Subclasses supply doTask, and run wraps it with listener notifications, optional timing and
	 * the reset of cached component types.
	 */
	public abstract class RunLuaExecutionTask implements Runnable {
		private long id;
		private String name;
		private LuaExecutionType type;
		private boolean done = false;

		public RunLuaExecutionTask(String name, LuaExecutionType type) {
			this.name = name;
			this.type = type;
			// currentId is static and is set only while a task runs, so a task created inside
			// another task's doTask takes the running task's id instead of a new one. The counters
			// are shared by every LuaManager instance.
			if (currentId != -1) {
				// Child task being started
				this.id = currentId;
			} else {
				this.id = nextId++;
			}
		}

		public LuaExecutionType getType() {
			return type;
		}

		abstract ScriptCompileError doTask() throws Exception;

		@Override
		public void run() {
			// Also taken by the worker before calling run, so the lock is re-entered. Listeners
			// are therefore called while the monitor is held.
			synchronized(LuaManager.this) {
				// Inform listeners of compile in progress
				for (CompilationListener compilationListener : compilationListeners) {
					compilationListener.compileInProgress(type);
				}
				
				// Normal task processing
				ExecutionResults executionResults = null;
				ScriptCompileError scriptCompileError = null;
				long startNs = 0L;
				try {
					if (logging) {
						executionResults = new ExecutionResults();
						executionResults.name = name;
						executionResults.id = id;
						executionResults.type = type;
						executionResults.origionTrace = new Exception("Origionated From");
						startNs = System.nanoTime();
					}
					currentId = id;

					scriptCompileError = doTask();
					if (scriptCompileError != null) {
						log.error(scriptCompileError.description, scriptCompileError.stacktrace);
					}
					// Throw out any earlier compilation for component types
					pageComponentType = null;
					panelComponentTypes = null;
					componentTypes = null;
				} catch (Exception e) {
					log.error(e.getMessage(), e);
					if (executionResults != null) {
						executionResults.errorStackTrace = e;
					}
				} finally {
					// The finally always records the result, notifies listeners and marks the task
					// done, so a waiter is released even when doTask throws. compileCompleted
					// receives null when logging is off.
					currentId = -1;
					if (executionResults != null) {
						executionResults.msExecutionTime = (System.nanoTime() - startNs) / 1000000.0;
						executionResults.scriptCompileError = scriptCompileError;
						listExecutionResults.add(executionResults);
						// Removing index 0 drops the oldest entry, keeping at most 10000.
						if (listExecutionResults.size() > 10000) {
							listExecutionResults.remove(0);
						}
					}
					// Inform listeners of compilation completed
					for (CompilationListener compilationListener : compilationListeners) {
						compilationListener.compileCompleted(executionResults);
					}
					done = true;
				}
			}
		}

		public boolean isDone() {
			return done;
		}
	}

	private static long currentId = -1;
	private static long nextId = 1;

	/**
	 * Runs on the timer thread and only queues work, so Tick always runs on the worker. A new task
	 * is added every period even if earlier ones are still waiting.
	 */
	public class TickTimerTask extends TimerTask {
		@Override
		public void run() {
			try {
				queue.add(new RunLuaExecutionTask("Compile", LuaExecutionType.Execution) {
					@Override
					public ScriptCompileError doTask() {
						try {
							// The environment is re-sent on every tick, and Tick is called only
							// once an environment interface has been set.
							serverGlobals.set("environment", CoerceJavaToLua.coerce(luaToEnvionmentInterface));
							if (scriptTick == null) {
								LuaValue scriptTickValue = serverGlobals.get("Tick");
								if (!scriptTickValue.isnil()) {
									scriptTick = scriptTickValue.checkfunction();
								}
							}
							if (scriptTick != null) {
								if (luaToEnvionmentInterface != null) {
									scriptTick.call();
								}
							}
						} catch (LuaError luaError) {
							log.warn(luaError.getMessage());
							new Exception(luaError.getMessage()).printStackTrace();
							String[] parts = luaError.getMessage().split(":");
							return new ScriptCompileError(0, parts[0], luaError.getMessage());
						} catch (Exception e) {
							log.warn(e.getMessage());
							e.printStackTrace();
							return new ScriptCompileError(0, "", e.getMessage());
						}
						return null;
					}
				});
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
	}
}
