/*
 * Describes the BorderPnl bean to the JavaBeans Introspector: a plain bean descriptor, no icon,
 * and one explicitly declared property named "Layout" bound to getLayout and setLayout. The
 * superclass's introspected BeanInfo is supplied as additional information so that inherited
 * features are still reported. Each method builds its result from the beanClass field.
 */
package com.rennoren.beans;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * Extension of SimpleBeanInfo for the BorderPnl class
 */

public class BorderPnlBeanInfo extends SimpleBeanInfo {

// Method Overrides and Implementations
//=====================================

//  BeanInfo child overrides
//-----------------------------------------------------------------------------

    public BeanInfo[] getAdditionalBeanInfo() {
        // Introspector.getBeanInfo on the superclass gives its full BeanInfo, and a failure there
        // is rethrown as an unchecked Error carrying the exception text.
        try {
            BeanInfo[] result = new BeanInfo[1];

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
        // Null means no icon is offered for any icon kind.
        return null;
    }

    public PropertyDescriptor[] getPropertyDescriptors() {
        try {
            PropertyDescriptor layout = new PropertyDescriptor("Layout", beanClass, "getLayout", "setLayout");

            PropertyDescriptor[] result = new PropertyDescriptor[] { layout };

            return result;
        }

        catch (IntrospectionException e) {
            // Should never happen
            throw new Error(e.toString());
        }
    }

// Fields
//=======

    private final Class beanClass = BorderPnl.class;

} // BorderPnlBeanInfo
