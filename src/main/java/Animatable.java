/**
 * Marks a layer that moves over time.
 */
public interface Animatable {
}
