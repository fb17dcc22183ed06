package com.selvidex.ap15.utils;

/**
 * Callback for text size picker changes.
 */
public interface OnTextSizePickerChange {

   /**
    * Receives the index of the changed value and its new value, and returns the value to store.
    */
   int onChange(int index, int value);
   
}
