/*
 * Checked exception that carries the R.string resource id of its error message in a public field.
 */
package calc.app;

public final class CalcException extends Exception {
    public int resourceId;

    public CalcException(int id) {
        this.resourceId = id;
    }
}
