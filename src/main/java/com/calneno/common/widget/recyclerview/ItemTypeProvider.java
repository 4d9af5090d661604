/*
 * Lets an item choose its holder by an integer type instead of by its class.
 */
package com.calneno.common.widget.recyclerview;

/**
 * An item that chooses its holder by type: {@link TalentSupportAdapter#register(Class, int)}.
 */
public interface ItemTypeProvider {
    int getItemType();
}
