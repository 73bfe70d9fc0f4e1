package com.motorola.filemanager;

public final class R {

    public static final class styleable {
        public static final int[] ResizableView = { 0x7f010000, 0x7f010001 };

    }
}
