/*
 * Plain pair of a file name and an icon id, held in public mutable fields.
 */
package com.lorvidex.neurozoid.data;

public class DirItem {
    public String fileName;
    public int iconId;

    public DirItem(String fileName, int iconId) {
        this.fileName = fileName;
        this.iconId = iconId;
    }
}
