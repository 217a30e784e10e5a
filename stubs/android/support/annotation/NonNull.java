// Stand-in for the Android support library's NonNull annotation.
package android.support.annotation;

import java.lang.annotation.Documented;

@Documented
public @interface NonNull {
}
