/*
 * Drives a LuaManager that reports to a ControlerModel. Each test queues scripts, waits for the
 * queue to drain, then checks what the manager derived: compile errors sent to listeners, known
 * functions and data, component types from the base table, model values passed both ways, and Lua
 * literals built from Java strings.
 */
package torrerix.lua;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import torrerix.design.ScriptCompileError;
import torrerix.design.beans.ComponentElement;
import torrerix.design.beans.ComponentType;
import torrerix.model.ControlerModel;

public class LuaManagerTest {

	private ControlerModel controlerModel = new ControlerModel();
	private LuaManager luaManager = new LuaManager(controlerModel, true);

	/**
	 * Waiting after each script keeps results in queue order, so they can be checked right after.
	 */
	private void compile(String name, String script) {
		luaManager.compileLuaScript(name, script);
		luaManager.waitForAllCompileToFinish();
	}

	@Test
	public void scriptErrorsReachListenersWithTheirLines() {
		List<ScriptCompileError> errors = new ArrayList<>();
		luaManager.addCompilationListener(new LuaManager.CompilationListener() {
			public void compileInProgress(LuaManager.LuaExecutionType type) {
			}

			public void compileCompleted(LuaManager.ExecutionResults result) {
				if (result.type == LuaManager.LuaExecutionType.Compilation) {
					errors.add(result.scriptCompileError);
				}
			}
		});
		compile("syntax.lua", "x = 1\ny = = 2\n");
		compile("run.lua", "x = 1\n\nlocal y = nil + 1\n");
		// An endless loop is expected to be stopped and reported as a resource limit error, not to
		// hang.
		compile("loop.lua", "while true do end\n");
		// A clean script still reaches the listener, with a null error.
		compile("fine.lua", "x = 1\n");

		assertEquals(1, errors.get(0).line);
		assertEquals("[string \"syntax.lua\"]", errors.get(0).source);
		assertEquals(2, errors.get(1).line);
		assertEquals("run.lua", errors.get(1).source);
		assertEquals("Script overran resource limits.", errors.get(2).description);
		assertEquals("loop.lua", errors.get(2).source);
		assertNull(errors.get(3));
	}

	@Test
	public void knownFunctionsListParametersDocsAndData() throws InterruptedException {
		// Asks for a rebuild of the known list; the loop below waits until it holds the built-in
		// print.
		luaManager.startLuaFullCompile();
		// The block comment above a function is expected as its help, and a table literal's fields
		// as Data entries whose args are Lua type names.
		compile("ui.lua", "--[[\n\tDraws the page\n]]--\nfunction ui_draw(g, x, ...)\nend\n"
				+ "ui = { size = 3, title = 'a', shown = true }\nfunction ui.press(button)\nend\n");
		Map<String, LuaHelpDefinition> known = luaManager.getKnownFunctions();
		// A tick queued at that moment leaves the rebuild to a later call
		for (int tries = 0; !known.containsKey("print") && tries < 100; tries++) {
			Thread.sleep(10);
			known = luaManager.getKnownFunctions();
		}

		LuaHelpDefinition draw = known.get("ui_draw");
		assertEquals("(g, x, ...)", draw.getArgs());
		assertEquals(List.of("g", "x", "..."), draw.getParamaters());
		assertEquals("Draws the page\n", draw.getHelp());
		assertEquals("(button)", known.get("ui.press").getArgs());
		assertEquals(LuaHelpDefinition.Type.Data, known.get("ui.size").getType());
		assertEquals("number", known.get("ui.size").getArgs());
		assertEquals("string", known.get("ui.title").getArgs());
		assertEquals("boolean", known.get("ui.shown").getArgs());
	}

	@Test
	public void componentTypesComeFromBase() {
		// Button keeps text and tint, from its component table; odd is expected dropped because
		// Sparkle is not in KNOWNEDIT_TYPES. Label still counts as a type though its table is
		// empty.
		compile("base.lua", "base = {\n"
				+ " components = { Button = { icon = 'button.ico',\n"
				+ "  text = { name = 'Text', property = 'text', type = 'Text', default = 'OK' },\n"
				+ "  odd = { name = 'Odd', property = 'odd', type = 'Sparkle' },\n"
				+ "  component = { tint = { name = 'Tint', property = 'tint', type = 'Options', options = 'red,green' } } },\n"
				+ "  Label = { } },\n"
				+ " panels = { Row = {\n"
				+ "  layoutContraints = { weight = { name = 'Weight', property = 'weight', type = 'Number', default = 1 } } } },\n"
				+ " page = { title = { name = 'Title', property = 'title', type = 'Text' } } }\n");

		List<ComponentType> types = luaManager.getKnownComponentTypes();
		assertEquals(2, types.size());
		ComponentType button = types.stream().filter(type -> type.getName().equals("Button")).findFirst().get();
		assertEquals("button.ico", button.getIcon());
		List<ComponentElement> properties = button.getProperties();
		assertEquals(2, properties.size());
		ComponentElement text = properties.get(0);
		assertEquals("text", text.getProperty());
		assertEquals(ComponentElement.EditType.Text, text.getType());
		assertEquals("OK", text.getDefaultValue());
		assertArrayEquals(new String[] { "red", "green" }, properties.get(1).getOptions());

		ComponentType row = luaManager.getKnownPanelComponentTypes().get(0);
		// Row gives no icon, so layout.ico is expected as the panel default, and its
		// layoutContraints entries as layout properties.
		assertEquals("layout.ico", row.getIcon());
		assertEquals("Weight", row.getLayoutProperties().get(0).getName());
		assertEquals("title", luaManager.getPageComponentType().getProperties().get(0).getProperty());
	}

	@Test
	public void modelReachesControlerAndLuaWithoutEcho() {
		compile("model.lua", "changes = ''\nfunction ModelChanged(name, value) changes = changes .. name .. ';' end\nmodel.level = 3\n");
		controlerModel.updateModelData("score", 7.0, false);
		// The expected "level;7" means ModelChanged ran for the script's own assignment to level
		// but not for score set from Java, while Lua's model still reads score as 7.
		compile("report.lua", "model.report = changes .. model.score\n");

		assertEquals(3.0, controlerModel.getModelData("level"));
		assertEquals("level;7", controlerModel.getModelData("report"));
	}

	@Test
	public void luaLiterals() {
		// An empty string, like null, is expected to become nil; other strings default to single
		// quotes with each backslash doubled.
		assertEquals("nil", luaManager.getLuaFormattedString(null));
		assertEquals("nil", luaManager.getLuaFormattedString(""));
		assertEquals("'a\\\\b'", luaManager.getLuaFormattedString("a\\b"));
		assertEquals("\"a'b\"", luaManager.getLuaFormattedString("a'b"));
		assertEquals("\"a'b\\\"c\"", luaManager.getLuaFormattedString("a'b\"c"));

		// Identifiers stay bare, digit strings become numeric keys, but 007 stays a quoted string
		// key so it is not read as 7; a dot splits a table name from its key.
		assertEquals("name", luaManager.createLuaKeyString("name"));
		assertEquals("[3]", luaManager.createLuaKeyString("3"));
		assertEquals("['007']", luaManager.createLuaKeyString("007"));
		assertEquals("a['b c']", luaManager.createLuaKeyStringTable("a.b c"));
		assertEquals(".name", luaManager.createLuaKeyStringLeft("name"));
		assertEquals("[2]", luaManager.createLuaKeyStringLeft("2"));
		assertEquals("['x-y']", luaManager.createLuaKeyStringLeft("x-y"));
	}
}
