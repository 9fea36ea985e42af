// Stand-in for the B4A (Basic4Android) runtime's BA object, which is not published to any
// package registry: only the members this SDK uses. A B4A app hands it to SeldaNixV1.
package anywheresoftware.b4a;

import android.content.Context;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class BA {
    public Context context;

    public BA(Context context) {
        this.context = context;
    }

    /** The name a B4A program sees the wrapped class under. */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface ShortName {
        String value();
    }

    /** The library version shown in the B4A IDE. */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Version {
        float value();
    }
}
