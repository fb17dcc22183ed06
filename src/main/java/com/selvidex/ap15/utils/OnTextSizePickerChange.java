package com.selvidex.ap15.utils;

/**
 * Callback for text size picker changes.
 */
public interface OnTextSizePickerChange {

   /**
    * Receives the picker position on both axes and returns an int to the caller.
    */
   int onChange(int verticalPos, int horizontalPos);
   
}
