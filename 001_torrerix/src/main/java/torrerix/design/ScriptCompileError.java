package torrerix.design;

/** An error from a Lua script: its 0-based line, the source it came from and its message.
 *
 */
public class ScriptCompileError {
	public final int line;
	public final String source;
	public final String description;
	/** Recorded where the error was made, so the log shows who reported it. */
	public final Throwable stacktrace = new Throwable("Script error reported here");

	public ScriptCompileError(int line, String source, String description) {
		this.line = line;
		this.source = source;
		this.description = description;
	}
}
