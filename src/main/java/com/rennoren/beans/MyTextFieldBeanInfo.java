/*
 * Describes the MyTextField bean to the JavaBeans Introspector with a bare bean descriptor and no
 * icon. It does not override getPropertyDescriptors, but adds the superclass's introspected
 * BeanInfo so that inherited features are reported.
 */
package com.rennoren.beans;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.SimpleBeanInfo;

public class MyTextFieldBeanInfo extends SimpleBeanInfo {

// Method Overrides and Implementations
//=====================================

//  BeanInfo child overrides
//-----------------------------------------------------------------------------

    public BeanInfo[] getAdditionalBeanInfo() {
        try {
            BeanInfo[] result = new BeanInfo[1];

            // A failing superclass lookup is rethrown as an unchecked Error with the exception
            // text.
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
        // Null tells tools that no icon is available for any kind.
        return null;
    }

// Fields
//=======

    private final Class beanClass = MyTextField.class;

} // MyTextFieldBeanInfo
