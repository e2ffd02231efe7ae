package torrerix.model;

/** Gives a project's resource, such as a font, image or sound, by its name.
 *
 * @param <T> The kind of resource
 */
public interface ResourcesSource<T> {
	T getResource(String name);
}
