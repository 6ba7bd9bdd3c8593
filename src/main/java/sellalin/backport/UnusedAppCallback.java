package sellalin.backport;

import android.os.IInterface;

public interface UnusedAppCallback extends IInterface {
}
