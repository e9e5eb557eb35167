/*
 * Stand-in for Google+ people: loaded people.
 */
package com.google.android.gms.plus.model.people;

import com.google.android.gms.common.data.DataBuffer;

import java.util.List;

public class PersonBuffer extends DataBuffer<Person> {

    public PersonBuffer(List<Person> entries) {
        super(entries);
    }
}
