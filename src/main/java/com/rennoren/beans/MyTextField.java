package com.rennoren.beans;

import java.awt.TextField;

/**
 * The TextField used for the applet's value fields and status line.
 */
public class MyTextField extends TextField {

} // MyTextField
