/*
 * An empty interface that declares no methods and no constants.
 */
package app.gesture;

public interface SwipeListener {
}
