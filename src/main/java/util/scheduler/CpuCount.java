/*
 * Reads the processor count available to the JVM once, when the class loads, and returns that same
 * value on every call.
 */
package util.scheduler;

final class CpuCount {
    public static final int ZERO;
    private static final int CPU_COUNT;

    static {
        ZERO = 0;
        CPU_COUNT = Runtime.getRuntime().availableProcessors();
    }

    public static final int cpuCount() {
        return CPU_COUNT;
    }
}
