/*
 * An empty interface that extends Android's IInterface and adds no methods of its own.
 */
package unusedapprestrictions.backport;

import android.os.IInterface;

public interface UnusedAppCallback extends IInterface {
}
