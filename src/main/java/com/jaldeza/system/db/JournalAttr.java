/*
 * Declares a field annotation kept at runtime, so its values can be read by reflection; every
 * element has a default, so a bare annotation is valid.
 */
package com.jaldeza.system.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Inherited
@Retention(RetentionPolicy.RUNTIME)
public @interface JournalAttr {
	String label() default "none";

	String defaultText() default "none";

	String classifID() default "none";

	/**
	 * isId and isLang hold booleans as the text "true" or "false", so readers must compare
	 * strings.
	 */
	String isId() default "false";

	String isLang() default "false";

	int codeObject() default 0;

	String classifField() default "none";

	String dateMask() default "dd.MM.yyyy";
}
