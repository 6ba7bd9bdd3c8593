/*
 * Pairs a BigDecimal with an optional label; the no-argument constructor leaves value at -1 and
 * label null.
 */
package calc.app;

import java.math.BigDecimal;

public final class ValueLabel {
    public BigDecimal value = new BigDecimal(-1);
    public String label;

    public ValueLabel() {
    }

    public ValueLabel(BigDecimal value) {
        this.value = value;
    }

    public ValueLabel(BigDecimal value, String label) {
        this.value = value;
        this.label = label;
    }
}
