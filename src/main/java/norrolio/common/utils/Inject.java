/*
 * Marker annotation for constructors, kept at runtime so it can be read by reflection, as on
 * LoggedExceptionHandlerImpl.
 */
package norrolio.common.utils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.CONSTRUCTOR)
@Retention(RetentionPolicy.RUNTIME)
public @interface Inject {
}
