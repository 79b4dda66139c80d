package com.drasatia.domain;

import com.drasatia.module.Module;

import java.util.List;

/**
 * A property whose value is a schedule: when something happens and how it recurs.
 */
public class SchedulePropertyDescriptor extends PropertyDescriptor {

    public SchedulePropertyDescriptor(String pName, Class<?> pType, String pLabel, String pDescription,
            String pMimetype, Object pDefaultValue, List<Constraint> pConstraints, List<Module> pModules,
            boolean pReadOnly) {
        super(pName, pType, pLabel, pDescription, pMimetype, pDefaultValue, pConstraints, pModules, pReadOnly);
    }
}
