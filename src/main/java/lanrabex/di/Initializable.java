/*
 * Declares a single no-argument initialize callback.
 */
package lanrabex.di;

public interface Initializable {
    void initialize();
}
