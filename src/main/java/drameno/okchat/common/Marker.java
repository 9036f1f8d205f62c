package drameno.okchat.common;

/**
 * Marker interface.
 */
public interface Marker {
}
