/*
 * Describes the MyScrollBar bean to the JavaBeans Introspector: it names the bean class, supplies
 * 16x16 and 32x32 colour icons, and lists twelve explicitly declared properties with their getter
 * and setter names. It also adds the superclass's introspected BeanInfo so that inherited features
 * are reported too. All methods build fresh results from the beanClass field on each call.
 */
package com.rennoren.beans;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class MyScrollBarBeanInfo extends SimpleBeanInfo {

// Method Overrides and Implementations
//=====================================

//  BeanInfo overrides
//-----------------------------------------------------------------------------

    public BeanInfo[] getAdditionalBeanInfo() {
        try {
            BeanInfo[] result = new BeanInfo[1];

            // This returns a one-element array holding the superclass BeanInfo, and an
            // IntrospectionException becomes an unchecked Error with the exception text.
            result[0] = Introspector.getBeanInfo(beanClass.getSuperclass());
            return result;
        }

        catch (IntrospectionException e) {
            // Should never happen
            throw new Error(e.toString());
        }
    }

//  SimpleBeanInfo overrides
//-----------------------------------------------------------------------------

    public BeanDescriptor getBeanDescriptor() {
        BeanDescriptor result = new BeanDescriptor(beanClass);
        return result;
    }

    public Image getIcon(int iconKind) {
        Image result = null;

        // Only the two colour kinds load an image, by resource name through
        // SimpleBeanInfo.loadImage. The monochrome kinds and any other value leave the result
        // null.
        if (iconKind == BeanInfo.ICON_COLOR_16x16) result = loadImage("MyScrollBar16H.GIF");
        if (iconKind == BeanInfo.ICON_COLOR_32x32) result = loadImage("MyScrollBar32H.GIF");

        return result;
    }

    public PropertyDescriptor[] getPropertyDescriptors() {
        // Each PropertyDescriptor constructor checks that the named accessor methods exist on
        // MyScrollBar, so a renamed getter or setter makes this throw and end up as an Error
        // below. The focusTraversable property uses an "is" getter rather than "get".
        try {
            PropertyDescriptor vertical = new PropertyDescriptor("vertical", beanClass, "getVertical", "setVertical");
            PropertyDescriptor virtual = new PropertyDescriptor("virtual", beanClass, "getVirtual", "setVirtual");
            PropertyDescriptor preferredThickness = new PropertyDescriptor("preferredThickness", beanClass, "getPreferredThickness", "setPreferredThickness");
            PropertyDescriptor valueL = new PropertyDescriptor("valueL", beanClass, "getValueL", "setValueL");
            PropertyDescriptor minimumL = new PropertyDescriptor("minimumL", beanClass, "getMinimumL", "setMinimumL");
            PropertyDescriptor maximumL = new PropertyDescriptor("maximumL", beanClass, "getMaximumL", "setMaximumL");
            PropertyDescriptor visibleAmountL = new PropertyDescriptor("visibleAmountL", beanClass, "getVisibleAmountL", "setVisibleAmountL");
            PropertyDescriptor unitIncrementL = new PropertyDescriptor("unitIncrementL", beanClass, "getUnitIncrementL", "setUnitIncrementL");
            PropertyDescriptor blockIncrementL = new PropertyDescriptor("blockIncrementL", beanClass, "getBlockIncrementL", "setBlockIncrementL");
            PropertyDescriptor vstate = new PropertyDescriptor("vstate", beanClass, "getVstate", "setVstate");
            PropertyDescriptor focusTraversable = new PropertyDescriptor("focusTraversable", beanClass, "isFocusTraversable", "setFocusTraversable");
            PropertyDescriptor focusComponent = new PropertyDescriptor("focusComponent", beanClass, "getFocusComponent", "setFocusComponent");

            // Attaches an attribute named "ENUMERATION" to the vstate descriptor: a string pairing
            // the names VSTATE_LOW, VSTATE_MID and VSTATE_HIGH with the values 1, 2 and 3.
            vstate.setValue("ENUMERATION", "VSTATE_LOW=1, VSTATE_MID=2, VSTATE_HIGH=3");

            // The array order, not the declaration order above, is the order the properties are
            // reported in; for example, vstate comes fourth here.
            PropertyDescriptor[] result = new PropertyDescriptor[] { vertical, virtual, preferredThickness, vstate, minimumL, maximumL, valueL, visibleAmountL, focusComponent, unitIncrementL, blockIncrementL, focusTraversable };
            return result;
        }

        catch (IntrospectionException e) {
            // Should never happen
            throw new Error(e.toString());
        }
    }

// Fields
//=======

    private final Class beanClass = MyScrollBar.class;

} // MyScrollBarBeanInfo
