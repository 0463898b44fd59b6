/*
 * Tells Gson to leave out every field that carries the annotation given to the constructor; whole
 * classes are never skipped.
 */
package org.calvovio.gson;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

import java.lang.annotation.Annotation;

public class AnnotationExclusionStrategy implements ExclusionStrategy {
	private final Class<? extends Annotation> annotation; 
	
	public AnnotationExclusionStrategy(Class<? extends Annotation> annotation) {
		this.annotation = annotation;
	}

	@Override
	public boolean shouldSkipClass(Class<?> klass) {
		return false;
	}

	@Override
	public boolean shouldSkipField(FieldAttributes f) {
		// A null result means the field lacks the annotation, so the field is kept.
		if (f.getAnnotation(annotation) != null) return true;
		
		return false;
	}

}
