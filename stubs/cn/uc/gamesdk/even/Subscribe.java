// Stand-in for the UC game SDK (sign-in, payment, exit dialog), which no registry serves: marks a
// receiver's method that the SDK calls when the event of that number happens.
package cn.uc.gamesdk.even;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subscribe {
	int event();
}
