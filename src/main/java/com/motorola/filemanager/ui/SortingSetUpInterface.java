/*
 * Declares a contract for reading and setting whether sorting runs in descending order.
 */
package com.motorola.filemanager.ui;

public interface SortingSetUpInterface {
    public boolean isDescending();

    public void setDescending(boolean sortOption);
}
