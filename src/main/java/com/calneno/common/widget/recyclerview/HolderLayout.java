/*
 * Marks a holder class with the layout resource id to inflate for it; the annotation is kept at
 * runtime so the adapter can read it by reflection.
 */
package com.calneno.common.widget.recyclerview;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The layout a {@link TalentSupportHolder} class inflates for its item view.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface HolderLayout {
    int value();
}
